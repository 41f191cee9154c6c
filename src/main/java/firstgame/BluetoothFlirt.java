/*
 * Runs the MIDlet's whole user interface: a menu of profile, search, flirt-list, chat, settings,
 * camera and update screens over data held in appState. The constructor creates the helper objects
 * and builds the profile, search and settings forms; startApp then checks the trial expiry and the
 * stored licence flag before buildMenues creates the two menus. Commands arrive through the two
 * commandAction overloads, and the int field state records which screen is showing, so Back, OK
 * and list selections know what to commit and where to return. Every screen change goes through
 * showDisplayable, which remembers the outgoing screen for invoke. Chat text goes out either over
 * a stream connection to the peer's stored connection URL or as an SMS, depending on smsMode.
 */
package firstgame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Besides the two lcdui listener interfaces it implements Callback, whose invoke method returns to
 * the previously shown screen.
 */
public class BluetoothFlirt
  extends MIDlet
  implements CommandListener, ItemCommandListener, Callback
  {

    /**
     * Opened with platformRequest by launchUpdate; the MIDlet then destroys itself so the platform
     * can install.
     */
    static String jadUrl = "http://mobile.datingapp.example/apps/datingapp.jad";
    /**
     * Read in full by checkForUpdate; its first eight characters are compared with the
     * MIDlet-Version property.
     */
    static String versionUrl = "http://mobile.datingapp.example/version.php";
	// trial period
    static int expiryYear = 2005;
    static int expiryMonth = 4;
    static int expiryDay = 31;
    // fields len
    static int nicknameMaxLength = 18;
    private static int ageMaxLength = 3;
    private static int lengthMaxLength = 3;
    private static int weightMaxLength = 3;
    private static int phoneMaxLength = 20;
    // states
    private static int cameraState = 2;
    private static int profileState = 1;
    private static int mainMenuState = 0;
    private static int editState = 4;
    private static int searchState = 10;
    private static int locationState = 5;
    private static int typeState = 6;
    private static int genderState = 7;
    private static int musicState = 8;
    private static int sportState = 9;
    private static int genderSelectState = 11;
    static int savedFlirtsState = 12;
    static int lastFlirtsState = 13;
    static int settingsState = 14;
    static int soundState = 15;
    static int secondMenuState = 16;
    static int creditsState = 17;
    static int installState = 18;
    static int helpState = 19;
    static int licenceState = 20;
    static int helpOkState = 21;
    /**
     * Decides how commandAction treats Back, OK and list selection; each show method sets it to
     * match the screen it displays.
     */
    int state = mainMenuState; // start at Flirtbildschirm
    /**
     * Written only by changeValue, so an OK or Back in the edit box returns to the form that
     * opened it, profile or search.
     */
    int previousState = mainMenuState;
    /**
     * When true, sendChatMessage sends an SMS to the pending flirt's phone number instead of
     * writing to a stream connection.
     */
    boolean smsMode = false;
	Display display;
    static String smsPort = "6535";    
    // GLOBAL
    Displayable previousDisplayable;
    Alert infoAlert;
    /**
     * Holds the own profile, the pending and current flirt records, the settings record and the
     * received and saved record lists shown in the flirt lists.
     */
    FlirtData appState;
    ChatListCanvas chatScreen;
    SmsFlirtConnection server;
    
    // Item Klasse
    ImageCustomItem profileItem;
    Image profileImage;
    TextField nicknameField;
    TextField ageField;
    StringItem nicknameItem;
    StringItem ageItem; 
    StringItem profileGenderItem;
    StringItem minAgeItem;
    StringItem maxAgeItem;
    StringItem lengthItem;
    StringItem weightItem;
    StringItem locationItem;
    StringItem phoneItem;
    StringItem typeItem;
    StringItem musicItem;
    StringItem sportItem;
    StringItem searchGenderItem;
    StringItem flirtTextItem;
    StringItem soundItem;
    
    // Forms und Canvas
    Form profileForm;
    Form searchForm;
    Form cameraForm;
    Form updateForm;
    Form flirtForm;
    Form settingsForm;
    
    // Listen
    List mainMenu = null;
    List secondMenu = null;
    /**
     * Shared by all the selection lists; only the most recent one is kept, and the Back branch of
     * commandAction reads its selection according to state.
     */
    List activeList;
    List flirtList;
    // Objekte für Kamera
    private Player player;
    private VideoControl videoControl;
    PictureServerThread pictureServer;
    /**
     * Keeps stopNotifier from closing the picture server's notifier a second time.
     */
    boolean notifierClosed = false;
    
    // Suchthread
    DeviceDiscoveryThread flirtSearch;
    /**
     * Holds the busy flag that sendChatMessage sets around an outgoing stream connection so two
     * sends don't open links at once.
     */
    ReconnectBackoff connectionGuard;
    
    // Editbox
    TextBox editBox; 
    
    //Commands
    private Command debugCommand = new Command("Debug", Command.ITEM, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command okCommand = new Command("OK",Command.OK, 12);
    private Command cancelCommand = new Command("Cancel",Command.CANCEL, 11);

    private Command backCommand = new Command("Back",Command.BACK,
						  1);
    private Command mainCommand = new Command("Main", Command.SCREEN, 3);
    private Command newCommand = new Command("New",Command.SCREEN , 2);
    private Command captureCommand = new Command("Capture", Command.SCREEN, 3);
    private Command changeCommand = new Command("Change",Command.SCREEN , 3);
    private Command chatSmsCommand = new Command("Chat via SMS",Command.ITEM , 1);
    private Command chatBluetoothCommand = new Command("Chat via Bluetooth",Command.ITEM , 2);
    private Command saveNetCommand = new Command("Save via Net",Command.ITEM , 3);
    private Command saveCommand = new Command("Save",Command.ITEM , 4);
    private Command infoNetCommand = new Command("Info via Net",Command.ITEM , 5);
    private Command infoBluetoothCommand = new Command("Info via Bluetooth",Command.ITEM , 6);
    private Command deleteCommand = new Command("Delete",Command.ITEM , 5);
    private Command stopMusicCommand = new Command("Stop Music",Command.ITEM , 8);
    private Command updateCommand = new Command("Update",Command.OK , 1);
    private Command agreeCommand = new Command("Agree",Command.OK , 1);



  	/**
  	 * Shown first in the constructor and again in destroyApp while connections are being shut
  	 * down.
  	 */
  	HeartCanvas splashScreen;
  	LogScreen logger;
  	
	/**
	 * Read by toggleFlirt to choose between starting a search and halting it; it is changed only
	 * by resetFlirtLabel and setStopFlirtLabel, together with the menu label.
	 */
	private boolean flirtRunning;
	/**
	 * Shown by checkLicence until the licence is accepted with Agree.
	 */
	static String licenceText ="BluetoothFlirt, test version\n" +
	"-limited in time-\n" +
	"Licence Agreement (for the time being in german, shortly in english)\n" +
	"-concept status-\n" +
	"more informations: www.datingapp.example\n\n" +
	"LIZENZVEREINBARUNG UND BEGRENZTE GARANTIE\n" +
	"Mit dem Runterladen oder Installieren dieser Software akzeptieren Sie die Bedingungen der begrenzten Garantie.\n" +
	"Dieses Softwareprodukt wird „wie es ist“ angeboten. Sie erklären ausdrücklich, dass die Verwendung der Software auf Ihr eigenes Risiko erfolgt. Die Software wird ohne Mängelgewähr und ohne jegliche Garantie geliefert.\n" +
	"Muster Soft erklärt ausdrücklich alle ausdrücklichen oder gesetzlichen Garantien, einschließlich stillschweigend erteilter Garantien hinsichtlich der Marktgängigkeit und Eignung für einen bestimmten Zweck, für nichtig.\n" +
	"In keinem Fall, auch nicht bei Fahrlässigkeit haften Muster Soft oder deren Anbieter für beim Einsatz der Software eintretende Schäden, indirekte Schäden, spezielle Schäden oder Folgeschäden (einschließlich entgangener Gewinne, Geschäftsunterbrechungen, Verlust von Geschäftsinformationen und ähnlichem), Aufgrund des Einsatzes, des Missbrauchs oder der Unmöglichkeit des Einsatzes dieses Muster Soft Produktes.\n" +
	"Diese Lizenzvereinbarung erlaubt es Ihnen dieses Produkt ausschließlich auf der Maschine (durch IMEI Nummer identifiziert), für die es entwickelt und lizensiert wurde, zu benutzen.\n" +
	"Alles Rechte jeder Art, die nicht ausdrücklich in dieser Lizenz erteilt werden, sind ausnahmslos Eigentum von Muster Soft.\n" +
	"Folgendes ist unzulässig:\n" +
	"Modifizieren und Übersetzen der Software, Reverse-Engineering, Dekompilieren, Disassemblieren und die Erstellung von ganz oder teilweise auf dieser Software basierenden Produkten.\n" +
	"Diese Lizenzvereinbarung gewährt keine weitergehende Rechte an eigentumsrechtlich geschützten Informationen oder Patenten, Urheberrechten oder sonstigen im Eigentum oder unter Kontrolle von Muster Soft befindlichen Rechten.\n";
	
	

		
	/**
	 * The order matters: the display is fetched before the splash screen is set, logger exists
	 * before anything logs, and appState is built before initProfile, initSearch and initSettings
	 * read from it.
	 */
	public BluetoothFlirt()
	{
	  mainMenu = null;
	  secondMenu = null;
	  splashScreen = new HeartCanvas();
	  display = Display.getDisplay(this);
      display.setCurrent(splashScreen);
	  logger = new LogScreen(this);
	  Log.debug("btf started");
	  connectionGuard = new ReconnectBackoff(this);
	  appState = new FlirtData(this);
	  Log.debug("Marker fd");
	
	  flirtRunning = false;
	  // Started at construction and kept running until destroyApp calls stopNotifier.
	  pictureServer = new PictureServerThread(this);
	  pictureServer.start();
	  flirtSearch = null;
	  server = new SmsFlirtConnection(this, smsPort);
	  chatScreen = new ChatListCanvas(this);
	  infoAlert = new Alert("Info");
	  Log.debug("Marker");
	  profileForm = new Form("Profile");
	  searchForm = new Form("Search Parameter");
	  cameraForm = new Form("Camera");
	  flirtForm = new Form("Show Flirt");
	  settingsForm = new Form("Settings");
	  
	  // Placeholder only; initProfile replaces it with an item carrying the stored picture.
	  profileItem = new ImageCustomItem("");
	  ageField = null;
	  nicknameField = null;
	  
	  initProfile();
	  initSearch();
	  initSettings();
	}

	/**
	 * Reuses one Alert for every message; with a FOREVER timeout it stays up until the user
	 * dismisses it.
	 */
	public void showInfo(String message)
	  {
	    infoAlert.setType(AlertType.INFO);
	    infoAlert.setTimeout(Alert.FOREVER);
	    infoAlert.setString(message);
	    showDisplayable(infoAlert);
	  }
    /**
     * If the remembered screen is the one already showing, going back would change nothing, so the
     * main menu is shown instead.
     */
    public void invoke()
    {
      if(previousDisplayable.equals(display.getCurrent()))
      {
        showMainMenu();
      }
      else
      {
        display.setCurrent(previousDisplayable);
      }
    }

    /**
     * Builds the expiry instant from the static fields at hour zero; minutes, seconds and
     * milliseconds keep the values Calendar.getInstance gave for now, and Calendar's lenient mode
     * rolls a day past a month's end into the next month.
     */
    public boolean isTrialValid()
    {
      boolean status = false;
      logger.log("alive()");
      Calendar calendar = Calendar.getInstance();
      logger.log("set year");
      calendar.set(Calendar.YEAR,expiryYear);
      calendar.set(Calendar.MONTH, expiryMonth);
      calendar.set(Calendar.DAY_OF_MONTH,expiryDay);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      java.util.Date expiryDate = calendar.getTime();
      long day = expiryDate.getTime();
      logger.log("day: "+ day);
      logger.log("current: "+ System.currentTimeMillis());
      // The trial is valid while the current time is at or before that instant, and has run out
      // once it is later.
      if(System.currentTimeMillis() > day)
      {
        return status;
      }
      else
      {
        status = true;
      }
      return status;
    }

    /**
     * The text box carries Update, Cancel and Debug; Update leads to launchUpdate, and Cancel
     * exits only when state is helpState or licenceState, otherwise it returns to the main menu.
     */
    public void askUpdate2(String title, String message)
	  {
      logger.log("askUpdate()");
      TextBox editBox2 = new TextBox(title, message, 1024, TextField.ANY);
      editBox2.addCommand(updateCommand);
      editBox2.addCommand(cancelCommand);
	  editBox2.addCommand(debugCommand);
	  editBox2.setCommandListener(this);
      logger.log("after textbox");
	  showDisplayable(editBox2);
	  }
	/**
	 * Reads the whole response one byte at a time, each byte becoming one char, and the streams
	 * are closed in reverse order of opening whatever happens; currentVersion serves only as the
	 * title of the prompt.
	 */
	public void checkForUpdate(String currentVersion) throws IOException{
		StreamConnection connection = null;
		InputStream in = null;
		DataInputStream in2 = null;
		try
		{
		logger.log("before StreamConnection");
		connection = (StreamConnection)Connector.open(versionUrl);
		logger.log("before inputstream");
		in = connection.openInputStream();
		in2 = new DataInputStream(in);
		StringBuffer b = new StringBuffer();
		int data;
		logger.log("before read");
		while ((data=in2.read()) != -1){
		  logger.log("*");
		  b.append((char)data);
		}
		logger.log("after read");
		// keep only the first 8 characters of the answer
		if (b.length() > 8)
		  b.delete(8,b.length());
		logger.log("New Url: "+ b.toString()+ " " +b.toString().length());
		String oldVersion = this.getAppProperty("MIDlet-Version");
		logger.log("after get old: "+ oldVersion+ " "+oldVersion.length());
		if (!b.toString().equals(oldVersion)){
		  // Setting installState before the prompt means Cancel on it goes back to the main menu.
		  state=installState; // update state
  		  askUpdate2(currentVersion,"Install new Version?\n   V " +b.toString());
        }
		else
		  showInfo("No new update available!");
		logger.log("after display");
		}finally{
			if (in2!=null)
				in2.close();
			if (in != null)
				in.close();
			if (connection!=null)
				connection.close();
		}
	}

  
  /**
   * takes a snapshot from the camera and stores it as the profile picture
   */
  public void captureSnapshot()
  {    
    // The snapshot is requested as a JPEG of 160 by 120, the same size initializeCamera gives the
    // viewfinder.
    try
    {
      byte[] snapshot = videoControl.getSnapshot("encoding=jpeg&width=160&height=120");
      // The player is stopped and closed before the picture is stored; on a MediaException none of
      // this runs and the camera screen stays as it is.
      videoControl = null;
      player.stop();
      player.close();
      appState.current.picture = new byte[snapshot.length];
      appState.setPicture(snapshot);
      // initProfile rebuilds every profile item, which is what makes the new picture appear in the
      // form.
      initProfile();
      showProfile();
      ConnectionWaiter waiter = new ConnectionWaiter(this);
      waiter.start();
      }
      catch (MediaException me)
      {
        Log.debug("MediaException: " +me);
       }
    }

	
	/**
	 * handles all changes on the Profile
	 * 
	 * @param title title of the Profile item to change
	 */
	public void changeValue(String title)
	  {
	    String value = null;
	    int maxlength = 0;
	    
	    // Titles are compared by reference against the same string literals that createProfileItem
	    // and commandAction use.
	    if (title == "Nickname: ")
	    {
          value = appState.profile.getNickname();
		  maxlength =nicknameMaxLength;
	    }
	    else if (title == "Age: ")
	    {
		  value = String.valueOf(appState.profile.getAge());
		  maxlength =ageMaxLength;
	    }
	    else if (title == "Length: ")
	    {
		  value = String.valueOf(appState.profile.getLength());
		  maxlength =lengthMaxLength;
	    }
	    else if (title == "Weight: ")
	    {
		  value = String.valueOf(appState.profile.getWeight());
		  maxlength = weightMaxLength;
	    }
	    else if (title == "Flirttext: ")
	    {
		  value = String.valueOf(appState.getFlirtText());
		  if (value.equals(""))
		  {
		    // An empty flirt text is shown as this placeholder; if the user confirms it unchanged,
		    // the placeholder itself becomes the stored text.
		    value = "nicht ausgefüllt";
		  }
		  
		  maxlength = 2 * 200;
	    }
	    
	    else if (title == "Phone: ")
	    {
		  value = appState.getPhoneNumber();
		  maxlength = phoneMaxLength;
	    }
	    else if (title == "min. Age: ") // ..so wie Age
	    {
		  value = String.valueOf(appState.profile.getMinAge());
		  maxlength =ageMaxLength;
	    }
	    else if (title == "max. Age: ") // ..so wie Age
	    {
		  value = String.valueOf(appState.profile.getMaxAge());
		  maxlength =ageMaxLength;
	    }
	    System.out.println("changeValue called");
	    editBox = new TextBox(title, value, maxlength, TextField.ANY);
	    // Constraints are set after construction; a numeric box starts from String.valueOf of an
	    // int, so its initial text already satisfies NUMERIC.
	    if (title == "Phone: ")
	    {
	      editBox.setConstraints(TextField.PHONENUMBER);
	    }
	    if (title == "Length: " || title == "Weight: " || title == "max. Age: " || title == "min. Age: " || title == "Age: ")
	    {
	      editBox.setConstraints(TextField.NUMERIC);
	    }
	    
	    editBox.addCommand(backCommand);
	    editBox.addCommand(okCommand);
	    editBox.setCommandListener(this);
	    showDisplayable(editBox);
	    // previousState is taken before state changes, so it is profileState or searchState here,
	    // the form the user came from.
	    previousState = state;
	    state = editState;
	  }

	
 /*****************************************************
  * SHOW DIFFERENT LISTS
  */

	
	  public void showGenderList()
	  {
	    // Exclusive list of the profile's gender names with the stored gender preselected; Back in
	    // genderState stores the chosen index.
	    activeList = new List("Gender: ",Choice.EXCLUSIVE );
	    String[] genders = appState.profile.genderNames;
	    for (int j = 0; j < genders.length; j++)
	    {
	      activeList.append(genders[j],null);
	    }
	    // The index from getGender must be within genderNames, or setSelectedIndex throws.
	    activeList.setSelectedIndex(appState.profile.getGender(),true);
	    activeList.addCommand(backCommand);
	    activeList.setCommandListener(this);
	    state = genderState;
	    showDisplayable(activeList);
	  }

  /**
   * The stored location index picks the preselected entry and must lie within regionNames; Back in
   * locationState saves the selection.
   */
  public void showLocationList()
  {
	  activeList = new List("Location: ",Choice.EXCLUSIVE );
	  String[] locations = appState.profile.regionNames;
	  for (int j = 0; j < locations.length; j++)
	  {
	    activeList.append(locations[j],null);
	  }
	  activeList.setSelectedIndex(appState.profile.getLocation(),true);
	  activeList.addCommand(backCommand);
	  activeList.setCommandListener(this);
	  state = locationState;
	  showDisplayable(activeList);
  }

  /**
   * Entry 0 of musicGenreNames is not listed, because joinSelected shows it only when no flag is
   * set; list entry j-1 stands for name j and for bit j-1 of the music flags.
   */
  public void showMusicList()
  {
  	activeList = new List("Music: ", Choice.MULTIPLE);
  	String[] genres = appState.profile.musicGenreNames;
  	for(int j=1; j < genres.length;j++)
  	{
  	    activeList.append(genres[j],null);
  	}
  	// The all-true start is overwritten entry by entry in the loop below.
  	boolean[] selection = new boolean[genres.length-1];
  	for(int k=0;k <selection.length; k++)
  	{
  		selection[k]=true;
  	}
  	int musicGenresSelected = appState.profile.getMusicFlags();
  	for(int m=1;m < appState.profile.musicGenreNames.length; m++)
  	{
  	    // Example: flags 5 (binary 101) set bits 0 and 2, so list entries 0 and 2, names 1 and 3,
  	    // start checked.
  	    if ((musicGenresSelected & (1 << (m-1))) >0)
  	    {
  	    	
  	    	selection[m-1]=true;
  	     
  	    }
  	    else
  	    {
  	     
  	    	selection[m-1] = false;
  	      
  	    }
  	}
  	activeList.setSelectedFlags(selection);
  	activeList.addCommand(backCommand);
  	activeList.setCommandListener(this);
  	state = musicState;
  	showDisplayable(activeList);
  }

    /**
     * Uses the extended gender names and the search gender, so its selection goes to
     * setSearchGender in the genderSelectState branch of Back.
     */
    public void showGenderSelector()
    {
    activeList = new List("Gender: ",Choice.EXCLUSIVE );
    String[] genders = appState.profile.genderNamesExtended;
    for (int j = 0; j < genders.length; j++)
    {
      activeList.append(genders[j],null);
    }
    activeList.setSelectedIndex(appState.profile.getSearchGender(),true);
    activeList.addCommand(backCommand);
    activeList.setCommandListener(this);
    state = genderSelectState;
    showDisplayable(activeList);
    }
	
	/**
	 * Index 0 means sound on, index 1 off; showSoundList, initSettings and the soundState branch
	 * of Back all rely on this order.
	 */
	String[] soundOptions = {"on", "off"};
	
	public void showSoundList()
	{
	activeList = new List("Sound: ",Choice.EXCLUSIVE );
	for (int j = 0; j < soundOptions.length; j++)
	{
	  activeList.append(soundOptions[j],null);
	}
	// Starts at off and switches to on only when the stored SOUND setting is true.
	int selectedIndex = 1;
	if (appState.settingsRecord.getSetting("SOUND") == true)
	{
	    
		selectedIndex = 0;
	    
	}

	activeList.setSelectedIndex(selectedIndex,true);
	activeList.addCommand(backCommand);
	activeList.setCommandListener(this);
	state = soundState;
	showDisplayable(activeList);
	}

    /**
     * Same scheme as the music list: name j appears as list entry j-1 and maps to bit j-1 of the
     * sport flags.
     */
    public void showSportList()
    {
  	activeList = new List("Sport: ", Choice.MULTIPLE);
  	String[] sports = appState.profile.sportNames;
  	for(int j=1; j < sports.length;j++)
  	{
  	    activeList.append(sports[j],null);
  	}
  	boolean[] selection = new boolean[sports.length-1];
  	for(int k=0;k <selection.length; k++)
  	{
  		selection[k]=true;
  	}
	
  	int sportTypesSel = appState.profile.getSportFlags();
  	for(int m=1;m < appState.profile.sportNames.length; m++)
  	{
  	    if ((sportTypesSel & (1 << (m-1))) >0)
  	    {
  	    	
  	    	selection[m-1]=true;
  	     
  	    }
  	    else
  	    {
  	     
  	    	selection[m-1] = false;
  	      
  	    }
  	}
  	activeList.setSelectedFlags(selection);
  	activeList.addCommand(backCommand);
  	activeList.setCommandListener(this);
  	state = sportState;
  	showDisplayable(activeList);
  }
  /**
   * Exclusive list of personality names with the stored type index preselected; Back in typeState
   * saves it.
   */
  public void showTypeList()
  {
  	activeList = new List("Type: ",Choice.EXCLUSIVE );
  	String[] types = appState.profile.personalityNames;
  	for (int j = 0; j < types.length; j++)
  	{
  	  activeList.append(types[j],null);
  	}
  	activeList.setSelectedIndex(appState.profile.getTypeIndex(),true);
  	activeList.addCommand(backCommand);
  	activeList.setCommandListener(this);
  	state = typeState;
  	showDisplayable(activeList);
  }

/****************************************************************************************** 
 * 
 * Implements the CommandListener-Capabilities
 * 
 *
 */
public void stopNotifier()
{
  logger.log("cleannotifier called");
  synchronized(pictureServer.stripeSender){
  pictureServer.halt();
  try{
  logger.log("before wait");
  pictureServer.stripeSender.wait();
  logger.log("after wait");
  
  }catch (InterruptedException e){
    logger.log("InterruptedException: " + e);
  }
  }
  try
  {
  logger.log("before notifier.close");
  
  // The notifier is closed only once; the flag is set after a successful close, so a failed close
  // is tried again next time.
  if (!notifierClosed)
  pictureServer.notifier.close();
  logger.log("after notifier.close");
  notifierClosed=true;
  }
  catch (IOException ioe)
  {
  logger.log("IOException: ::" + ioe);
  logger.log("by destroyApp");
  }
}

  /**
   * Handles item commands: New on the picture item opens the camera, and Change opens the editor
   * or list that matches the item's label.
   */
  public void commandAction(Command c, Item i)
  {
	if (c.getLabel() == "New")
	{
	  showCamera();
	}

	if (c.getLabel() == "Change")
	{
	  
	  if (i.getLabel()== "Nickname: ")
	  {
	    Log.debug("Nickname aufgerufen!");
	    changeValue(i.getLabel());

	  }
	  else if (i.getLabel()== "Age: ")
	  {
	    Log.debug("Age aufgerufen!");
	  
	    changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "Length: ")
	  {
	    Log.debug("Length aufgerufen!");
    
	    changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "Flirttext: ")
	  {
	  	  
	    changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "Phone: ")
	  {
	  	  
	  	  changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "Weight: ")
	  {
	    
	    changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "Location: ")
	  {
	    Log.debug("Location aufgerufen");
	    showLocationList();
	  }
	  
	  else if (i.getLabel()== "Type: ")
	  {
	    showTypeList();
	  }
	  else if (i.getLabel()== "Gender: " && state == profileState)
	  {
	    showGenderList();
	  } 
	  else if (i.getLabel()== "Music: ")
	  {
	    Log.debug("Music aufgerufen");
	    showMusicList();
	  }	   
	  else if (i.getLabel()== "Sport: ")
	  {
	    Log.debug("Sport aufgerufen");
	    showSportList();
	  }	   
	  else if (i.getLabel() == "Gender: " && state == searchState)
	  {
	    showGenderSelector();
	  }
	     
	  else if (i.getLabel()== "min. Age: " && state == searchState)
	  {
	    changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "max. Age: " && state == searchState)
	  {	  
	    changeValue(i.getLabel());
	  }
	  else if (i.getLabel()== "Sound: ")
	  {
	    Log.debug("Sound: ");
	    showSoundList();
	  }
	}
  }
  
  /**
   * handles commands, i.e. implements the CommandListener
   * 
   * @param c the command
   * @param cD the displayable the command came from
   */
  public void commandAction(Command c, Displayable cD)
  {
	Log.debug("Command Action");
	String commandLabel = c.getLabel();
	if (commandLabel.equals("Exit"))
	{
	  Log.debug("Exit aufgerufen");
	  try
	  {
	    destroyApp(true);
	  }
	   catch (MIDletStateChangeException msce)
	   {
	     Log.debug("MIDletStateChanceException: " +msce);
   		 showInfo(""+msce);
	   }
	}
	else if (commandLabel.equals("Back"))
	{
	  Log.debug("Back aufgerufen");
	  // Back on a list screen commits the list's selection into appState and updates the matching
	  // item before returning to its form.
	  if(state == profileState || state == searchState)
	  {
	    showMainMenu();
	  }
	  else if (state == cameraState)
	  {
	    // the camera is released when its form is left; showCamera makes a new player
	    if (player != null)
	      player.close();
	    showProfile();
	  }
	  else if (state == editState && previousState == profileState)
	  {
	    showProfile();
	  }
	  else if (state == editState && previousState == searchState)
	  {
	    showSearch();
	  }
	  else if (state == locationState)
	  {
	    // An exclusive list always has one entry selected, since the show methods preselect one,
	    // so getSelectedIndex gives a valid index here.
	    appState.profile.setLocation(activeList.getSelectedIndex());
	    locationItem.setText(appState.profile.regionNames[appState.profile.getLocation()]);

	    showProfile();
	  }
	  else if (state == typeState)
	  {
	    appState.profile.setTypeIndex(activeList.getSelectedIndex());
	    typeItem.setText(appState.profile.personalityNames[appState.profile.getTypeIndex()]);
	    showProfile();
	  }
	  else if (state == genderState)
	  {
	    appState.profile.setGender((byte)activeList.getSelectedIndex());
	    profileGenderItem.setText(appState.profile.genderNames[appState.profile.getGender()]);
	    showProfile();
	  }
	  else if (state == genderSelectState)
	  {
	    appState.profile.setSearchGender((byte)activeList.getSelectedIndex());
	    searchGenderItem.setText(appState.profile.genderNamesExtended[appState.profile.getSearchGender()]);
	    showSearch();
	  }
 	  else if (state == musicState)
 	  {
 		// Rebuilds the bit mask from the checked entries: entry k sets bit k, so entries 0 and 2
 		// checked give 1 | 4 = 5.
 		boolean[] selection = new boolean[appState.profile.musicGenreNames.length-1];
 		activeList.getSelectedFlags(selection);
 		int musicGenresSel = 0;
 		for(int k=0; k<selection.length; k++)
 		{
 	
 			if (selection[k])
 			{
 				musicGenresSel |= (1 << k);
 			}
 		
 		}
 		appState.profile.setMusicFlags(musicGenresSel);
 		musicItem.setText(joinSelected(appState.profile.musicGenreNames, appState.profile.getMusicFlags()));
		showProfile();
 	  }
 	  else if (state == sportState)
 	  {
 		boolean[] selection = new boolean[appState.profile.sportNames.length-1];
 		activeList.getSelectedFlags(selection);
 		int sportGenresSel = 0;
 		for(int k=0; k<selection.length; k++)
 		{
 			if (selection[k])
 			{
 				sportGenresSel |= (1 << k);
 			}
 		}
 		appState.profile.setSportFlags(sportGenresSel);
 		sportItem.setText(joinSelected(appState.profile.sportNames, appState.profile.getSportFlags()));
		showProfile();
 	  }
 	  else if (state == soundState)
	  {
      Log.debug("SOUND");
		
		// Index 0 of soundOptions means on, so only that choice yields true.
		boolean sound = false;
		if (activeList.getSelectedIndex() == 0)
			sound = true;
      appState.settingsRecord.setLicenceAccepted(sound);
	    
	    soundItem.setText(soundOptions[activeList.getSelectedIndex()]);
	    showSettings();
	  
	  }
	}
	else if (commandLabel.equals("Cancel"))
	{
	   Log.debug("Cancel aufgerufen");
	   // These two states belong to the expired-trial prompt and the licence form, where Cancel
	   // ends the MIDlet; elsewhere it returns to the main menu.
	   if (state == helpState || state == licenceState){
		try
		  {
			destroyApp(true);
		  }
		catch (MIDletStateChangeException msce){}
	   }
	   else
	     showMainMenu();
	}

	else if (commandLabel.equals("Main"))
	{
	  Log.debug("Main aufgerufen");
	  showMainMenu();
	}
    else if (commandLabel.equals("Update"))
	{
	  Log.debug("Update called");
	  launchUpdate();
	}
    else if (commandLabel.equals("Agree"))
	{
	  // Agreeing creates the menus, which don't exist before the licence is accepted, and then
	  // shows the main one.
	  appState.settingsRecord.setSound2(true);
	  buildMenues();
	  showMainMenu();
	}
	else if (commandLabel.equals("OK"))
	{
	  Log.debug("OK aufgerufen");
	  // helpOkState is set by showInfoScreen, whose only command is OK.
	  if (state == helpOkState )
	  {
	    showMainMenu();
	  }
	  else if (state == editState)
	  {
	    try
	    {
	    // The title is matched against the same literals changeValue passed when it created
	    // editBox.
	    if (editBox.getTitle() == "Nickname: ")
	    {
	      appState.profile.setNickname(editBox.getString());
	      nicknameItem.setText(appState.profile.getNickname());
	    }
	    else if (editBox.getTitle() == "Age: ")
	    {
	      // parseInt throws NumberFormatException when the numeric box is empty; the value then stays
	      // as it was and the form is shown again.
	      appState.profile.setAge(Integer.parseInt(editBox.getString()));
	      ageItem.setText(String.valueOf(appState.profile.getAge()));
	    }
	    else if (editBox.getTitle() == "Length: ")
	    {
	      appState.profile.setLength(Integer.parseInt(editBox.getString()));
	      lengthItem.setText(String.valueOf(appState.profile.getLength()));
	    }
	    else if (editBox.getTitle() == "Weight: ")
	    {
	      appState.profile.setWeight(Integer.parseInt(editBox.getString()));
	      weightItem.setText(String.valueOf(appState.profile.getWeight()));
	    }
	    else if (editBox.getTitle() == "Flirttext: ")
	    {
	      appState.setFlirtText(editBox.getString());
	      String flirtTextTemp = appState.getFlirtText();
	      if (flirtTextTemp.equals(""))
		{
		  flirtTextTemp = "nicht ausgefüllt";
		}
	      flirtTextItem.setText(flirtTextTemp);
	    }
	    else if (editBox.getTitle() == "Phone: ")
	    {
	      appState.setPhoneNumber(editBox.getString());
	      phoneItem.setText(String.valueOf(appState.getPhoneNumber()));
	    }
	    else if (editBox.getTitle() == "min. Age: ")
	    {
	      appState.profile.setMinAge(Integer.parseInt(editBox.getString()));
	      minAgeItem.setText(String.valueOf(appState.profile.getMinAge()));
	    }
	    else if (editBox.getTitle() == "max. Age: ")
	    {

	      // Min and max age are stored separately; nothing here checks that min stays below max.
	      appState.profile.setMaxAge(Integer.parseInt(editBox.getString()));
	      maxAgeItem.setText(String.valueOf(appState.profile.getMaxAge()));
	    }
	    }
	    catch (NumberFormatException nfe)
	    {
	      Log.debug("NumberFormatException: " + nfe);
	    }
	    // Returns to the form that opened the editor, also after a NumberFormatException left the
	    // value unchanged.
	    if (previousState == profileState)
	    {
	      showProfile();
	    }
	    else if (previousState == searchState)
	    {
	      showSearch();
	    }
	  }
	}
	else if (commandLabel.equals("Capture"))
	{
	  // make snaphot
	  // store array in global variable/Application
	  Log.debug("Capture aufgerufen");
	  captureSnapshot();
	}
	else if (commandLabel.equals("Debug"))
	{
	  // Debug opens the log screen only while logging is enabled, and does nothing else.
	  if (logger.isLogEnabled())
	    showDisplayable(logger);
	}

	
	    else if (state == mainMenuState)
	    {
	      Log.debug("Liste");
	      List currentList = (List) display.getCurrent();
		  // Cases follow the order of the elements array in buildMenues; entry 0 starts or stops
		  // the flirt search.
		  switch (currentList.getSelectedIndex())
		  {
		    case 0:
	            toggleFlirt();
	              break;
	            case 1:
	              showProfile();
	              break;
	            case 2:
	              showSearch();
	              break;
	            case 3:
	              showLastFlirts();
	              break;
	            case 4:
	              showSavedFlirts();
	              break;
	            case 5:
	              showSecondMenu();
	              break;
	    
	          }
	    }
	        else if (state == secondMenuState)
	    { 
	      List secondList = (List) display.getCurrent();
	      // Positions follow elements2 in buildMenues: 4, labelled Info, shows the credits canvas,
	      // 5, labelled Update, checks the version server, and 6, labelled Help, shows the help
	      // form.
	      switch (secondList.getSelectedIndex())
	      {
	    
	        case 0: 
	          showMainMenu();
	          Log.debug("main menu wanted");
	          break;
	        case 1:
	          showDisplayable(chatScreen);
	          break;
     	    case 2:
              showSettings();
	    
	          break;
	        case 3:
	    	  openWebsite();	      
	          
	          break;
	        case 4:
	         showCreditsScreen();  
             break;
	        case 5:
              Log.debug("handleUpdateTest() called");
              try
	          {

		         // The version check runs inside this command callback; a failed connection is
		         // only logged, and no message is shown.
		         checkForUpdate("New Version available");
	          }
              catch (IOException ioe)
	          {
		        Log.debug("IOException: " +ioe);
		        logger.log("IOException: " +ioe);
	          }
	          break;

	        case 6:
	          showInfoScreen();
              break;
	    }
	  }
	}

	  /**
	   * Lists the names whose bits are set, one per line, or names[0] when no bit is set. Example
	   * with names {none, Rock, Pop, Jazz} and flags 5: bits 0 and 2 give Rock and Jazz, each
	   * followed by a newline.
	   */
	  public String joinSelected(String[] selectionItems, int selectedItems)
	  {
        StringBuffer items = new StringBuffer("");
		if (selectedItems != 0)
		{
		  // Name i stands for bit i-1, so bits at or beyond length-1 are ignored.
		  for(int i=1; i < selectionItems.length; i++)
		  {
			if((selectedItems &(1<<(i-1))) > 0)
			{
			  items.append(selectionItems[i]);
			  items.append("\n");
			}
		  }
	    }
	    else
        {
		  items.append(selectionItems[0]);
	    }
	
	    return items.toString();
	  }


    /**
     * The unconditional flag is ignored; the splash screen is shown, the SMS connection closed and
     * the picture server stopped before notifyDestroyed, and stopNotifier can block until the
     * server answers.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
      logger.log("destroyapp called");
	  display.setCurrent(splashScreen);
	  logger.log(Thread.activeCount()+ " Threads vor");
             
      try
      {
       server.connection.close();
      }
      catch (IOException ioe)
      {
        Log.debug("IOE: "+ioe);
      }
       
	  stopNotifier();   
	  logger.log(Thread.activeCount()+ " Threads nach");
	  logger.log("notifyDestroyed will be called");
	  notifyDestroyed();
		   		
	}


  /**
   * A new search thread is created each time one starts; flirtRunning is not changed here.
   */
  public void toggleFlirt()
  {
    Log.debug("handleFlirt, flirtStatus: " + flirtRunning);
    // status = false, wenn noch nicht gefirtet wurde
    if (!flirtRunning)
    {
      flirtSearch = new DeviceDiscoveryThread(this);
      flirtSearch.start();
      
    }
    else
    {
      flirtSearch.halt();
    }

  }
	  
    /**
     * Builds a fresh help form each time; its OK command returns to the main menu through the
     * helpOkState branch.
     */
    public void showInfoScreen()
    {
      state = helpOkState;
      Form infoScreen = new Form("Help Menü");
      infoScreen.append(new StringItem("Help Main", "This is a first test version of Bluetoothflirt.\nHelp Files will be implemented in later versions."));
      infoScreen.addCommand(okCommand);
      infoScreen.setCommandListener(this);
      showDisplayable(infoScreen);
    }
    
    /**
     * state is set before the canvas is shown; the canvas gets this MIDlet to call back.
     */
    public void showCreditsScreen(){
      state=creditsState;
      showDisplayable(new FlirtCanvas(this));
    }

  
  /**
   * shows a list with the last flirts
   */
  public void showLastFlirts()
  {
    // state must be set before showFlirtList, which adds Save only in lastFlirtsState.
    state = lastFlirtsState;
    Log.debug("handleLastFlirts aufgerufen");
    showFlirtList(appState.receivedRecords);
    Log.debug("weiter");
  }

  /**
   * secondMenu must already be built by buildMenues.
   */
  public void showSecondMenu()
  {
    state = secondMenuState;
    showDisplayable(secondMenu);
  }  
  
  /**
   * shows the profile form
   */
  public void showProfile()
  {
    state = profileState;
    showDisplayable(profileForm);
  }
  
  /**
   * shows a list with the saved flirts
   */
    public void showSavedFlirts()
  {
    state = savedFlirtsState;
    Log.debug("handleSavedFlirts aufgerufen");
    showFlirtList(appState.historyRecords);
  }

  public void showSearch()
  {
    state = searchState;
    showDisplayable(searchForm);
  }

    public void showSettings()
  {
    state = settingsState;
    showDisplayable(settingsForm);
  }
  
  /**
   * destroyApp already calls notifyDestroyed, so the second call follows one that was made
   * already; a refused platform request leaves the MIDlet running.
   */
  public void launchUpdate(){
    try{
    logger.log("update() begin");
    platformRequest(jadUrl);
    destroyApp(true);
    notifyDestroyed();
    logger.log("after notdestroy");
    }catch(ConnectionNotFoundException ce){
      logger.log("ClassNotFoundException: "+ ce);
    }catch(MIDletStateChangeException mce){
      logger.log("MIDletStateChangeException: "+mce);
    }
   
  }
  
  /**
   * platformRequest hands the URL to the platform; a failure is only printed to standard output.
   */
  public void openWebsite(){
    String url="http://mobile.datingapp.example/";
    try{
      this.platformRequest(url);
    }catch (ConnectionNotFoundException cne){
      System.out.println(cne);
    }
  }

  
  /**
   * initialize stuff for the camera screen
   */

    public void initializeCamera()
  {
    // The camera is used only when the platform reports video capture support and it opens;
    // otherwise a text notice is shown instead.
    String snapSupport = System.getProperty("supports.video.capture");
    // The form is cleared first so opening the camera again doesn't stack a second viewfinder or
    // notice.
    cameraForm.deleteAll();
    if (snapSupport != null && snapSupport.equals("true"))
    {
        try
        {
          player = Manager.createPlayer("capture://video");
	  player.realize();

	videoControl = (VideoControl) player.getControl("VideoControl");
	cameraForm.addCommand(captureCommand);
	// USE_GUI_PRIMITIVE returns an Item that can be appended to a Form; its preferred size matches
	// the 160 by 120 snapshot.
	Item videoControlItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
	videoControlItem.setPreferredSize(160,120);
	cameraForm.append(videoControlItem);
	cameraForm.addCommand(backCommand);
	cameraForm.addCommand(captureCommand);
	try
	{
	  player.start();
	}
	 catch (MediaException me)
	 {
	   Log.debug("MediaException: " +me);
	 }
	 catch (NullPointerException npe)
	 {
	   Log.debug("Exception: "+npe);
	 }
	}
	 // a camera that can't be opened gets the same notice as a device without one
	 catch (MediaException me)
	 {
	   Log.debug("MediaException: " +me);
	   logger.log("MediaException: "+me);
	   cameraForm.append("Snapper cannot use this device to take pictures.");
	 }
	 catch (IOException ioe)
	 {
	   Log.debug("IOException: " +ioe);
	   Log.debug("by initializeCamera");
	   cameraForm.append("Snapper cannot use this device to take pictures.");
	 }
    }
    else
    {
        cameraForm.append("Snapper cannot use this device to take pictures.");
    }
    cameraForm.addCommand(backCommand);
    cameraForm.setCommandListener(this);

  }
	
  /*******************************************************************************
   * Flirts
   */

  
  /**
   * 
   * Displays a list with the last flirts
   * 
   */
  public void showFlirtList(Vector records)
  {
	Log.debug("initializeFlirts aufgerufen");
	flirtList = new List("Flirts", Choice.IMPLICIT);
	int recordNo = records.size();
	// An empty vector gets a placeholder entry and only Back, so none of the record commands can
	// act on it.
	if (recordNo == 0)
	{
	  flirtList.append("no flirts",null);
	  flirtList.addCommand(backCommand);
	  flirtList.setCommandListener(new FlirtListListener(this));
	  showDisplayable(flirtList);
	}
	else
	{	
	  Log.debug("size!=0");
	
	  for (int i = recordNo-1; i >= 0 && i > recordNo-6; i--)
		{
		  FlirtEntry record = (FlirtEntry)records.elementAt(i);
		  flirtList.append(record.profile.getNickname(),null);
		}
	  flirtList.addCommand(backCommand);
	  flirtList.addCommand(deleteCommand);
	  flirtList.addCommand(infoBluetoothCommand);
	  flirtList.addCommand(chatBluetoothCommand);
	  flirtList.addCommand(chatSmsCommand);
	  // Save is offered only for received flirts, not for the already saved list.
	  if (state == lastFlirtsState)
	  {
	    flirtList.addCommand(saveCommand);
	    }
	    flirtList.setCommandListener(new FlirtListListener(this));
	    showDisplayable(flirtList);
	  }
  }


/*******************************************************************************
 *  
 * SHOW DIFFERENT VIEWS
 *
 ********************************************************************************/
  /**
   * Initialize the Items of the Profile-form
   * 
   * 
   */
  public void initProfile()
  {
    Log.debug("Begin of ini profile");
    profileImage = appState.getLocalImage();
    profileItem = new ImageCustomItem("");
    profileItem.setPreferredSize(160,120);
    profileItem.setImage(profileImage);

    profileItem.addCommand(newCommand);
    profileItem.setDefaultCommand(newCommand);
    profileItem.setItemCommandListener(this);
	  
    // Each stored index used below must lie within its names array, or the lookup throws.
    nicknameItem = createProfileItem("Nickname: ", "" + appState.profile.getNickname());
    ageItem = createProfileItem("Age: ", "" + appState.profile.getAge());
    profileGenderItem = createProfileItem("Gender: ", "" + appState.profile.genderNames[appState.profile.getGender()]);
    lengthItem = createProfileItem("Length: ", "" + appState.profile.getLength());
    weightItem = createProfileItem("Weight: ", "" + appState.profile.getWeight());
    locationItem = createProfileItem("Location: ", "" + appState.profile.regionNames[appState.profile.getLocation()]);
    typeItem = createProfileItem("Type: ", "" + appState.profile.personalityNames[appState.profile.getTypeIndex()]);
	musicItem = createProfileItem("Music: ", "" + joinSelected(appState.profile.musicGenreNames, appState.profile.getMusicFlags()));
	sportItem = createProfileItem("Sport: ", "" + joinSelected(appState.profile.sportNames, appState.profile.getSportFlags()));
	flirtTextItem = createProfileItem("Flirttext: ", "" + appState.getFlirtText());
	phoneItem = createProfileItem("Phone: ", "" +appState.getPhoneNumber());


    // Clearing the form before appending keeps repeated calls from duplicating items.
    profileForm.deleteAll();
    profileForm.addCommand(backCommand);
    profileForm.append(nicknameItem);
    profileForm.append(profileGenderItem);

    profileForm.append(ageItem);

    profileForm.append(lengthItem);
    profileForm.append(weightItem);

    profileForm.append(locationItem);
    profileForm.append(typeItem);

    profileForm.append(musicItem);
    profileForm.append(sportItem);
    profileForm.append(flirtTextItem);
    profileForm.append(profileItem); //profil picture
    profileForm.append(phoneItem);

    profileForm.setCommandListener(this);

    Log.debug("end of ini profile");
  }

  /**
   * Same pattern as initProfile for the three search parameters, with the gender taken from the
   * extended names.
   */
  public void initSearch()
  {

      
    searchGenderItem = createProfileItem("Gender: ", "" +appState.profile.genderNamesExtended[appState.profile.getSearchGender()]);
    minAgeItem = createProfileItem("min. Age: ", "" + appState.profile.getMinAge());
    maxAgeItem = createProfileItem("max. Age: ", "" + appState.profile.getMaxAge());

    searchForm.deleteAll();
    searchForm.append(searchGenderItem);
    searchForm.append(minAgeItem);
    searchForm.append(maxAgeItem);
    searchForm.addCommand(backCommand);
    searchForm.setCommandListener(this);
  }



  /**
   * Unlike the other init methods it appends without clearing, and it runs only from the
   * constructor.
   */
  public void initSettings()
 {
 	
	int selectedIndex = 1;
	if (appState.settingsRecord.getSetting("SOUND") == true)
	{
	    
		selectedIndex = 0;
	    
	}

   soundItem = createProfileItem("Sound: ", "" +soundOptions[selectedIndex]); 
   // The sound item's Change goes to this class's item handler, while the form's own Back command
   // goes to a separate BackCommandListener.
   soundItem.setItemCommandListener(this);

   settingsForm.append(soundItem);
   settingsForm.addCommand(backCommand);
   settingsForm.setCommandListener(new BackCommandListener(this));
 }



 
	 /**
	  * Makes the record the pending flirt, which later chat and SMS sends address, and fills a new
	  * flirtForm; the form is not displayed here.
	  */
	 public void showFlirtDetails(FlirtEntry record, String formTitle)
	   {

	    appState.pending = record;
		String[] genders = new String[2];
	    genders[0] = "m";
	    genders[1] = "f";
 	    byte[] imageBytes = record.picture;
	    Image picture = null;
	    // A picture of one byte or less is treated as no picture.
	    if (imageBytes != null && imageBytes.length > 1)
	    {
	      picture = Image.createImage(imageBytes,0,imageBytes.length);
	    }


	    flirtForm = new Form(formTitle);
	    // Spacers are made 10 pixels narrower than the form so they fit on one row.
	    int wi = flirtForm.getWidth(); 
	    wi=wi-10;
	    logger.log("formwidth: "+wi);
	    // genders has only two entries, so getGender must return 0 or 1 here.
	    StringItem headerItem = new StringItem(record.profile.getNickname(), "" +genders[record.profile.getGender()] + " - " +record.profile.getAge() + " y  " +appState.matchScore(record) + " %");

	    Spacer spacer = null;
	    flirtForm.append(headerItem);
	    spacer = new Spacer(wi, 2);
	    flirtForm.append(spacer);
        if (picture != null)
	    {   
	      flirtForm.append(picture);
	      spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	    }

	    // The flirt text item is left out when the record has no text.
	    if (record.flirtText != null && record.flirtText != "")
	    {
	      flirtForm.append(new StringItem("Flirttext:", "" +record.flirtText + "\n"));
	    }	
	    	    spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	      flirtForm.append(new StringItem("Length: ", "" +record.profile.getLength() + " cm\n"));
          spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	      flirtForm.append(new StringItem("Weight: ", "" +record.profile.getWeight() + " kg\n"));
          spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	      flirtForm.append(new StringItem("Location: ", "" +record.profile.regionNames[record.profile.getLocation()] + "\n"));
	      spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	      flirtForm.append(new StringItem("Type: ", "" +record.profile.personalityNames[record.profile.getTypeIndex()] + "\n"));
	      spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	      flirtForm.append(new StringItem("Music:", "" +joinSelected(record.profile.musicGenreNames, record.profile.getMusicFlags())));
	      spacer = new Spacer(wi, 2);
	      flirtForm.append(spacer);
	      flirtForm.append(new StringItem("Sport:", "" +joinSelected(record.profile.sportNames, record.profile.getSportFlags())));
	      StringItem newLine = new StringItem(null, null);
	      flirtForm.append(newLine);

	      Log.debug("" +record.type + "flirtstatus bei weiche");
	    // The title is compared by reference, so the Save command appears only when callers pass
	    // this exact literal.
	    if (formTitle == "Last Flirt" )
	    {
	      flirtForm.addCommand(saveCommand);
        }
	      
	      

	    flirtForm.addCommand(deleteCommand);
	    flirtForm.addCommand(infoBluetoothCommand);
	    flirtForm.addCommand(stopMusicCommand);
	    flirtForm.addCommand(chatBluetoothCommand);
	    flirtForm.addCommand(chatSmsCommand);
	    flirtForm.addCommand(backCommand);
	    // Commands on this form go to a CommandHandler, not to this class's commandAction.
	    flirtForm.setCommandListener(new CommandHandler(this));
	}


  
  /**
   * LAYOUT_2 selects MIDP 2 layout rules, and the two newline flags give every item its own row;
   * Change is the default command, so selecting the item opens its editor.
   */
  public StringItem createProfileItem(String caption, String value)
  {
    int stringProperties = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER;
    StringItem item = new StringItem(caption, value);
    item.addCommand(changeCommand);
    item.setDefaultCommand(changeCommand);
    item.setItemCommandListener(this);
    item.setLayout(stringProperties);
    return item;
  }
  

  /**
   * 
   * Shows the main Menu
   * 
   */
  public void showMainMenu()
  {
    Log.debug("mainMenu()");
    showDisplayable(mainMenu);
    state = mainMenuState;
  }

  /**
   * The entry order here fixes the case numbers in commandAction, so reordering an array means
   * renumbering the matching switch.
   */
  void buildMenues(){

    String[] elements = {"Flirt","Profile","Search Parameter" ,"Last Flirts","Saved Flirts", "more >>"};
    String[] elements2 = {"<< recent","Chat Screen", "Settings", "Web", "Info", "Update", "Help"};
    mainMenu = new List("Main Menu", List.IMPLICIT, elements, null);

    secondMenu = new List("Second Menu", List.IMPLICIT, elements2, null);
	mainMenu.addCommand(exitCommand);
	// On the main menu Debug appears only while logging is enabled, on the second menu always.
	if (logger.isLogEnabled())mainMenu.addCommand(debugCommand);
    mainMenu.setCommandListener(this);

    secondMenu.addCommand(exitCommand);
	secondMenu.addCommand(debugCommand);
    secondMenu.setCommandListener(this);

  }


  /**
   * Implement the MIDlet capabilites
   * 
   * 
   */
  public void pauseApp()
  {
  }
  
  /**
   * Sends one text message over an already open connection; the caller owns and closes it.
   */
  public void sendSmsText(MessageConnection con, String txt)
    throws IOException, InterruptedIOException
  {
    TextMessage msg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
    msg.setPayloadText(txt);
    con.send(msg);
  }


  /**
   * Every screen change should go through here so previousDisplayable stays accurate for invoke.
   */
  public void showDisplayable(Displayable displayable)
  {
    previousDisplayable = display.getCurrent();
    display.setCurrent(displayable);
  }
	  
	 /**
	  * 
	  * Display the screen with the camera view
	  *
	  */
	 public void showCamera()
	 {
	   state = cameraState;
	   Log.debug("Camera");
	   
	   initializeCamera();
	   Log.debug("after initializeCamera");
	   showDisplayable(cameraForm);
	   
	 }








  /**
   * Implements the abstract method from MIDlet to start the MIDlet
   * 
   */
  
  
  public void startApp()
	{
      boolean alive = isTrialValid();
      if (!alive)
      {
        state = helpState;
        askUpdate2("Testversion expired", "Download\nactual Version?");
	
      }

      else
      {
        checkLicence();
      }
 }

  /**
   * Runs once the trial check has passed: the licence form until the licence is accepted, then
   * the main menu.
   */
  void checkLicence()
      {
        // Until the LICENCE setting is true the licence form is shown on each start, and state
        // becomes licenceState so Cancel there exits.
        boolean licenceOK = appState.settingsRecord.getSetting("LICENCE");
	    if (licenceOK == false)
        {
	      state = licenceState;
	      Form licenceForm = new Form("Licence");
	      StringItem message = new StringItem("Licence", licenceText );
	      licenceForm.addCommand(cancelCommand);
	      licenceForm.addCommand(agreeCommand);
	      licenceForm.setCommandListener(this);
	      licenceForm.append(message);
	      showDisplayable(licenceForm);
          
		     
        }				
		else
		{
		  buildMenues();
	  	  showMainMenu();
		}
	  }
  /**
   * The menu label and flirtRunning are changed together so the first entry always names what
   * toggleFlirt will do next.
   */
  public void resetFlirtLabel()
  {
    mainMenu.set(0,"Flirt",null);
	flirtRunning = false;
  }
  public void setStopFlirtLabel()
  {
    mainMenu.set(0,"Stop Flirt",null);
	flirtRunning = true;

  }

 
   /**
    * Synchronized so two sends from different threads don't interleave on the busy flag or the
    * chat screen.
    */
   public synchronized void sendChatMessage(String text)
   {
    logger.log("writeMessageScreenDone");
    Log.debug("writeMessageScreenDone called: "+ text);
    if (!smsMode)
    {
      StreamConnection con = null;
      DataOutputStream out = null;
      try
      {
        logger.log("vor streamconnection");
		// When another connection holds the busy flag, nothing is sent and the user only sees a
		// notice.
		if (!connectionGuard.isBtBusy())
		{
		  connectionGuard.setBtBusy(true);
		  con = (StreamConnection)Connector.open(appState.pending.connectionUrl, Connector.READ_WRITE);
		  logger.log("vor DaOut");
		  out = con.openDataOutputStream();
		  // The peer must read four UTF strings in this order: the command word, the sender's
		  // connection URL, the sender's nickname and the message text.
		  out.writeUTF("SEND CHATTEXT");
		  out.writeUTF(appState.current.connectionUrl);
		  out.writeUTF(appState.current.profile.nickname);
		  out.writeUTF(text);
		  out.flush();
		  logger.log("after flush");
		  out.close();
		  logger.log("after out.close");
		  con.close();
		  connectionGuard.setBtBusy(false);
		}
		else // connection occupied
		{
		showInfo("currently con not possible");
		}
        logger.log("after con.close");
      }
	  catch (IOException ioe)
      {
		// Each failure path clears the busy flag so a later send can open a connection again.
		connectionGuard.setBtBusy(false);
        Log.debug("IOException: "+ioe);
        Log.debug("by writeMessageScreenDone");
		logger.log("IOExeption:");
		logger.log(""+ioe);
      }
	  catch (Exception e)
	  {
		connectionGuard.setBtBusy(false);
		logger.log("Exception:");
		logger.log(""+e);
	  }
	  finally
	  {
		// a send that failed releases its link too
		try
		{
		  if (out != null)
		    out.close();
		  if (con != null)
		    con.close();
		}
		catch (IOException ioe)
		{
		  logger.log(""+ioe);
		}
	  }
      // The message is added to the chat screen as the own side's entry and the chat screen shown,
      // after the stream attempt.
      chatScreen.addMessage(false,appState.profile.getNickname(),text);
      showDisplayable(chatScreen);
    }
    else
    {
      // send sms
     if (!appState.pending.phoneNumber.equals("-") && !appState.pending.phoneNumber.equals(""))
      {
  
        try
        {
            String addr = "sms://" + appState.pending.phoneNumber
             + ":" + smsPort;
          MessageConnection con = (MessageConnection) Connector.open(addr);
          try
          {
            sendSmsText(con, text);
          }
          finally
          {
            // The connection is closed even when sending throws, and the message reaches the chat
            // screen only after a successful send.
            con.close();
          }
          chatScreen.addMessage(false,appState.profile.getNickname(),text);
          showDisplayable(chatScreen);
        }
        catch (IOException ioe)
        {
          Log.debug("IOException: "+ioe);
          Log.debug("by writeMessageScreenDone");
        }
		  catch (IllegalArgumentException iae)
		  {
			showInfo("No correct phonenumber");
			logger.log("Phone: ");
			logger.log(appState.pending.phoneNumber);
			Log.debug("IllegalArgumentException: "+iae);
		
		}
	}
    else
    {
      showInfo("No phonenumber!");
	  logger.log("Phone: ");
	  logger.log(appState.pending.phoneNumber);

    }
    }
  }
  
  }
