package firstgame;

import javax.bluetooth.DataElement;

/**
 * Plain data holder; fields are package-visible and only name has a setter.
 */
class UserProfile {
	int age;
	int weight;
	String description;
	int ageGroup;
	int regionIndex;
	int genderIndex;
	int hairColor;
	int eyeColor; 
	String name;
	String nickname;
	/**
	 * A byte has room for only eight flag bits.
	 */
	byte genreFlags;
	int interestFlags; // Bitmaske
	int sportFlags;
	byte sexIndex;
	int musicIndex;
	int sportIndex;
	DataElement dataElement;
	StringBuffer textBuffer;
	int personalityIndex;  // z.B. nett, lieb zicke etc

	/**
	 * Strings start empty so their getters return non-null until changed; dataElement and
	 * textBuffer stay null, and personalityIndex is 0 by default.
	 */
	public UserProfile() {
		name            = ""; 
		nickname        = "";
		age             = 0;
		weight          = 0;
		description     = "";
		genderIndex           = 0;
		ageGroup        = 0;
		regionIndex          = 0;
		hairColor       = 0;
		eyeColor        = 0;
		interestFlags   = 0;
		sportFlags      = 0;
		sexIndex        = 0;
		genreFlags      = 0;
		musicIndex      = 0;
		sportIndex      = 0;
	} 

	public int getGenderIndex() {
		return genderIndex;
	}
	
	public String getName() {
		return name;
	}
	
	public int getAgeGroup() {
		return ageGroup;
	}
	
	public byte getSexIndex() {
		return sexIndex;
	}

	public int getHairColor() {
		return hairColor;
	}
	
	public int getSportIndex() {
		return sportIndex;
	}
	
	public int getMusicIndex() {
		return musicIndex;
	}
	
	public int getInterestFlags() {
		return interestFlags;
	}
	
	public String getDescription() {
		return description;
	}
	
	public byte getGenreFlags() {
		return genreFlags;
	}
	
	public int getSportFlags() {
		return sportFlags;
	}
	
	public String getNickname() {
		return nickname;
	}

	public int getAge() {
		return age;
	}

	public int getWeight() {
		return weight;
	}

	public int getEyeColor() {
		return eyeColor;
	}
	
	public int getPersonalityIndex() {
		return personalityIndex;
	}
	
	public int getRegionIndex() {
		return regionIndex;
	}

	public boolean hasInterest(int interest) {
		boolean hasIt = false;

		if (interest == (interestFlags & interest)) {
			hasIt = true;
		}

		return hasIt;
	}

	public boolean hasSport(int sport) {
		boolean hasIt = false;

		if (sport == (sportFlags & sport)) {
			hasIt = true;
		}

		return hasIt;
	}

	/**
	 * A null name is stored as is and later returned by getName.
	 */
	public void setName(String name) {
		this.name = name;
	}

	//**************************************** 
	//* LISTEN
	//****************************************

	public final String[] genderNames = {"männlich", "weiblich"};

	/**
	 * These lists are instance fields: final fixes only the array reference, elements stay
	 * writable, and each profile allocates its own copies. The first two entries match
	 * genderNames; index 2 exists only here.
	 */
	public final String[] genderNamesExtended = {"männlich", "weiblich", "Mensch"};

	/**
	 * Entry 0 means no choice; 23 entries give valid indices 0 to 22.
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
	 * Entry 0 means no genre chosen; 18 entries give valid indices 0 to 17.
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
	 * Entry 0 means no sport chosen; 17 entries give valid indices 0 to 16.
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
	 * Entry 0 means no choice; 16 entries give valid indices 0 to 15.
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
