/*
 * Holds one person's profile: nickname, size, weight and age, location and type indices, search
 * preferences, and music and sport interests packed as bit masks. Other code reads it through the
 * getters and the hasMusic and hasSport tests. Only key has a setter; the other fields are written
 * directly through package access. Each instance also carries fixed label lists, and the region,
 * music, sport and personality lists begin with a no-selection label at index 0.
 */
package firstgame;

import javax.bluetooth.DataElement;

/**
 * Plain data holder; fields are package-visible and only key has a setter.
 */
class UserProfile {
	int stripeCount;
	int stripeIndex;
	String nickname;
	int length;
	int weight;
	int age;
	int location;
	int typeIndex; 
	String key;
	String stripe;
	byte searchGender;
	int musicFlags; // Bitmaske
	int sportFlags;
	byte gender;
	int minAge;
	int maxAge;
	/**
	 * Bluetooth SDP value slot; it starts null because the constructor never assigns it.
	 */
	DataElement dataElement;
	StringBuffer textBuffer;
	int recordFlag;

	/**
	 * Strings start empty so their getters return non-null until changed; dataElement and
	 * textBuffer stay null, and recordFlag is 0 by default.
	 */
	public UserProfile() {
		key             = ""; 
		stripe          = "";
		stripeCount     = 0;
		stripeIndex     = 0;
		nickname        = "";
		age             = 0;
		length          = 0;
		weight          = 0;
		location        = 0;
		typeIndex       = 0;
		musicFlags      = 0;
		sportFlags      = 0;
		gender          = 0;
		searchGender    = 0;
		minAge          = 0;
		maxAge          = 0;
	} 

	/**
	 * Getters return the fields directly; the String getters hand out the stored references.
	 */
	public int getAge() {
		return age;
	}
	
	public String getKey() {
		return key;
	}
	
	public int getLength() {
		return length;
	}
	
	public byte getGender() {
		return gender;
	}

	public int getLocation() {
		return location;
	}
	
	public int getMaxAge() {
		return maxAge;
	}
	
	public int getMinAge() {
		return minAge;
	}
	
	public int getMusicFlags() {
		return musicFlags;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public byte getSearchGender() {
		return searchGender;
	}
	
	public int getSportFlags() {
		return sportFlags;
	}
	
	public String getStripe() {
		return stripe;
	}

	public int getStripeCount() {
		return stripeCount;
	}

	public int getStripeIndex() {
		return stripeIndex;
	}

	public int getTypeIndex() {
		return typeIndex;
	}
	
	/**
	 * Nothing in this class assigns recordFlag, so this returns 0 unless other code writes the
	 * field.
	 */
	public int getRecordFlag() {
		return recordFlag;
	}
	
	public int getWeight() {
		return weight;
	}

	public boolean hasMusic(int music) {
		boolean hasIt = false;

		// True only when every bit set in music is also set in musicFlags, so a mask with several
		// bits needs all of them. For example, with musicFlags 0b0110, music 0b0010 gives true and
		// 0b1010 gives false. A music value of 0 always gives true.
		if (music == (musicFlags & music)) {
			hasIt = true;
		}

		return hasIt;
	}

	public boolean hasSport(int sport) {
		boolean hasIt = false;

		// Same all-bits test as hasMusic, applied to sportFlags. For example, with sportFlags
		// 0b0101, sport 0b0001 gives true and 0b0011 gives false.
		if (sport == (sportFlags & sport)) {
			hasIt = true;
		}

		return hasIt;
	}

	/**
	 * A null key is stored as is and later returned by getKey.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	//**************************************** 
	//* LISTEN
	//****************************************

	public final String[] genderNames = {"männlich", "weiblich"};

	/**
	 * Adds a third label, so index 2 is valid here but out of range for genderNames.
	 */
	public final String[] genderNamesExtended = {"männlich", "weiblich", "Mensch"};

	/**
	 * Holds 23 labels, valid indices 0 to 22. Being final fixes only the array reference, so its
	 * elements can still be reassigned, and each UserProfile holds its own array.
	 */
	public final String[] regionNames = {"keine Auswahl", 
	                                              "Baden-Württenberg", 
	                                              "Bayern",
	                                              "Berlin",
	                                              "Brandenburg",
	                                              "Bremen",
	                                              "Hamburg",
	                                              "Hessen",
	                                              "MVP",
	                                              "Niedersachsen",
	                                              "NRW",
	                                              "Rheinland-Pfalz",
	                                              "Saarland",
	                                              "Sachsen",
	                                              "Sachen-Anhalt",
	                                              "Schleswig-Holstein",
	                                              "Thüringen",
	                                              "Belgien",
	                                              "Niederlande",
	                                              "Schweiz",
	                                              "Österreich",
	                                              "Europe",
	                                              "andere"};

	/**
	 * Holds 18 labels, indices 0 to 17, with the no-selection label at index 0.
	 */
	public final String[] musicGenreNames = {"keine Musikrichtung ausgewählt", 
	                                   "Pop", 
	                                   "Schlager", 
	                                   "Rock", 
	                                   "Rock'n Roll", 
	                                   "Hard Rock", 
	                                   "Metal", 
	                                   "Punk",
	          	                       "Blues",
	  	                               "Reggae",
	  								   "House",
	  								   "Techno",
	  								   "Jazz",
	  	                               "Volksmusik",
	  								   "Country",
	  								   "Filmmusik",
	  								   "Klassik",
	  								   "Oper"};

	/**
	 * Holds 17 labels, indices 0 to 16, with the no-selection label at index 0.
	 */
	public final String[] sportNames = {"keine Sportart ausgewählt", 
	                                    "Badmington", 
	                                     "Basketball", 
	                                     "Fußball", 
	                                     "Golf", 
	                                     "Handball", 
	                                     "Joggen", 
	                                     "Inline", 
	                                     "Rad", 
	                                     "Ski",
	                                     "Snowboard", 
	                                     "Schwimmen", 
	                                     "Segeln", 
	                                     "Squash",
	                                     "Surfen",
	                                     "Tauchen",
	                                     "Tennis"};
	
	/**
	 * Holds 16 labels, indices 0 to 15, with the no-selection label at index 0.
	 */
	public final String[] personalityNames = {"keine Auswahl",
			                                   "nett",
			                                   "lieb",
			                                   "normal",
			                                   "cool",
			                                   "ausgeflippt",
			                                   "verrückt",
			                                   "frech",
			                                   "hip",
			                                   "Gentleman",
			                                   "Draufgänger",
			                                   "Casanova",
			                                   "Kumpel",
			                                   "Clown",
			                                   "Zicke",
			                                   "Tussi"};  
}
