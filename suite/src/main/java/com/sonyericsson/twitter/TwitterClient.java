/*
 * Runs a homescreen widget MIDlet that shows recent tweets, keeps its settings and a cached
 * timeline in record stores, and caches rounded avatar thumbnails and gradient images in static
 * tables. startApp runs init once. init loads settings, sets the soft key, loads the mask and
 * border images, and closes the MIDlet unless a stored login exists; only then does it build the
 * canvas and enter standby. Key code 2 switches from standby to active mode, or exits once
 * notifyCloseDown has been called. Static helpers such as clearAvatars and languageUpdate reach
 * the canvas through _instance, so they depend on init having created it.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.homescreen.Homescreen;
import com.sonyericsson.homescreen.HomescreenMIDlet;
import com.sonyericsson.homescreen.KeyListener;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import se.vitamin.ui.QuestionListener;
import se.vitamin.ui.UI;

/**
 * Acts as the homescreen key listener and the API listener, and holds the mode flags that keep the
 * homescreen and the canvas in step.
 */
public class TwitterClient extends HomescreenMIDlet implements KeyListener, APIListener
{
	/**
	 * Soft key logo; it stays null if loading fails, and init then labels the key with text.
	 */
	Image LSK = null;
	private TwitterUpdater updater;
	
	//================================================
	//Changeable settings
	//================================================
	public static Image avatarFrame=null;
	/**
	 * Last settings record read or written; saveSettings copies its unchanged bytes into each new
	 * record, so it must first be filled by loadSettings.
	 */
	private byte[] recordarray=null;
	/**
	 * Time the settings were last stored; getTimelineRMS ignores a timeline record modified before
	 * this.
	 */
	private static long recordTimeStamp;
	public static boolean useKilometers=true;
	public static int addLocation=0;
	public static int range=2;
	public static int updateRate=5;
	public static int standbyId=0;
	public static String trend="null";
	public static boolean autoUpdates=true;
	
	//================================================
	//Avatars
	//================================================
	private static Hashtable avatars= new Hashtable();
	private static Hashtable images = new Hashtable();
	private static final int THUMB_HEIGHT = 48;
	private static final int THUMB_WIDTH = 48;
	/**
	 * Alpha channel of the corner mask image, rw by rh pixels, with the colour bits cleared; it is
	 * applied to the four corners of each avatar.
	 */
	static int[] roundalpha=null;
	private static Image defaultAvatar;
	static int rw;
	static int rh;
	//================================================

	
	public TwitterClient()
	{
		// Only the first instance is kept, so the static helpers always talk to that one.
		if(_instance==null)
			_instance=this;
		try{
		LSK = Image.createImage("/L_SK_Logo.png");
		}
		catch(Exception e){e.printStackTrace();}
		initiated=false;
		paused=false;
		// Starting in standby means destroyApp skips its canvas check, which lets closeDown run
		// before any canvas exists.
		standByMode=true;
		appManager=ApplicationManager.getApplicationManager();
		apiHandler= new APIHandler(this);
        UI.init();
        TimeStamp.init();
        
        txtShrinker=new TextShrinker();
	}

	/**
	 * Reads record 1 of the settings store. Its layout is: byte 0 range, byte 4 auto-update flag,
	 * byte 5 standby view id, byte 6 update rate, byte 7 kilometre flag, and the trend term as
	 * UTF-8 from byte 8 on. Bytes 1 to 3 are kept only so saveSettings can write them back.
	 */
	public void loadSettings()
	{ 
		System.out.println("loading settings");
		
		String RMS_NAME = "TwitterSettings";
		String RMS_MIDLET = "Twitter";
		String RMS_VENDOR = "Sony Ericsson Mobile Communications AB";
		RecordStore r = null;
		try
		{
			r = RecordStore.openRecordStore(RMS_NAME, RMS_VENDOR, RMS_MIDLET);
			// An empty store leaves every setting at its default and records no timestamp.
			if(r.getNumRecords()==0)
			{
				System.out.println("NULL");
				return;
			}
			recordTimeStamp = r.getLastModified();
			System.out.println("record time: "+recordTimeStamp);

			recordarray=r.getRecord(1);
			
			range=recordarray[0];
			standbyId=recordarray[5];
			updateRate=recordarray[6];

			autoUpdates=(recordarray[4]==1);
			useKilometers=(recordarray[7]==1);

			// The trend term fills the rest of the record, so no length prefix is stored; an
			// 8-byte record gives an empty trend.
			trend=new String(recordarray, 8, recordarray.length-8, "UTF8");
		}
		catch(RecordStoreNotFoundException rnf)
		{
			// With no settings store, the MIDlet shuts itself down, and init then returns because
			// closedDown is set.
			closeDown();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (r != null)
			{
				try
				{ 
					r.closeRecordStore();
				}
				catch (Exception e) { }
				r = null;
			}
		}
		
		// During init the canvas does not exist yet, so this push only happens on later calls.
		if(canvas!=null)
		{
			canvas.setPreference(standbyId, range,trend);
			canvas.setRefreshRate(updateRate);
			
			// updateRate is in minutes; for example 5 gives 300000 ms.
			System.out.println("update_delay: "+updateRate*60000);
		}	
	}

	
	/**
	 * Updates the static range, view and trend even when the store cannot be written. It then
	 * rebuilds record 1 with bytes 0 and 5 and the trend changed, and every other byte copied from
	 * recordarray.
	 */
	public void saveSettings(int view, int range, String trendterm)
	{
		String RMS_NAME = "TwitterSettings";
		String RMS_MIDLET = "Twitter";
		String RMS_VENDOR = "Sony Ericsson Mobile Communications AB";
		RecordStore r = null;
		
		TwitterClient.range=range;
		standbyId=view;
		trend=trendterm;
		
		try
		{
			r = RecordStore.openRecordStore(RMS_NAME, RMS_VENDOR, RMS_MIDLET);
			if(r.getNumRecords()==0)
			{
				System.out.println("NULL");
				return;
			}
			byte[] t=trend.getBytes("UTF8");
			byte[] n=new byte[8+t.length];
			n[0]=(byte)TwitterClient.range;
			n[5]=(byte)standbyId;
			n[1]=recordarray[1];
			n[2]=recordarray[2];
			n[3]=recordarray[3];
			n[4]=recordarray[4];
			n[6]=recordarray[6];
			n[7]=recordarray[7];
			for(int i=0;i<t.length;i++)
			{
				n[i+8]=t[i];
			}
			
			recordarray=n;
			r.setRecord(1, recordarray, 0, recordarray.length);
			// Matches the stamp to this write so a timeline saved after it still counts as current
			// in getTimelineRMS.
			recordTimeStamp = System.currentTimeMillis();
		}
		catch(RecordStoreNotFoundException rnf)
		{
			return;
		}
		catch (Exception e) {
			System.out.println("RMS failure");
			e.printStackTrace();
			return;
		}
		finally
		{
			if (r != null)
			{
				try
				{ 
					r.closeRecordStore();
				}
				catch (Exception e) { }
				r = null;
			}
		}
	}
	
	
	
	/**
	 * Overwrites record 1 of the data store with the given tweets, but only when that record
	 * already exists. For each tweet it writes seven fields, each as a 2-byte big-endian length
	 * followed by UTF-8 bytes, then one favourite byte.
	 */
	public void saveTimelineRMS(Vector in)
	{
		System.out.println("Saving data");
		String RMS_NAME = "TwitterData";
		String RMS_MIDLET = "Twitter";
		String RMS_VENDOR = "Sony Ericsson Mobile Communications AB";
		RecordStore r = null;
		
		try
		{
			r = RecordStore.openRecordStore(RMS_NAME, RMS_VENDOR, RMS_MIDLET);
			if(r.getNumRecords()==0)
			{
				return;
			}
			
			
			int num=in.size();
			// The first pass encodes every field so the total byte count is known before the
			// output buffer is sized.
			byte[][][] data=new byte[num][7][];
			byte[] favorited=new byte[num];
			int size=0;
			for(int i=0;i<num;i++)
			{
				Tweet t=(Tweet)in.elementAt(i);
				
				data[i][0]=t.id.getBytes("UTF8");
				data[i][1]=t.text.getBytes("UTF8");
				data[i][2]=t.userName.getBytes("UTF8");
				data[i][3]=t.screenName.getBytes("UTF8");
				data[i][4]=t.imageUrl.getBytes("UTF8");
				data[i][5]=t.createdAt.getBytes("UTF8");
				data[i][6]=t.source.getBytes("UTF8");
				
				size+=data[i][0].length;
				size+=data[i][1].length;
				size+=data[i][2].length;
				size+=data[i][3].length;
				size+=data[i][4].length;
				size+=data[i][5].length;
				size+=data[i][6].length;
				
				favorited[i]=(byte)(t.favorited?1:0);
			}
			
			// Each tweet adds 15 bytes on top of its text: seven 2-byte lengths plus the favourite
			// byte. Seven fields totalling 100 bytes take 115.
			byte[] b=new byte[size+num*15];
			int c=0;
			for(int i=0;i<num;i++)
			{
				for(int j=0;j<7;j++)
				{
					int len=data[i][j].length;
					// High byte first, then low byte; getTimelineRMS reads the length back in the
					// same order.
					b[c]=(byte)(len>>8);
					b[c+1]=(byte)len;
					c+=2;
					for(int k=0;k<len;k++)
					{
						b[c]=data[i][j][k];
						c++;
					}
				}
				b[c]=favorited[i];
				c++;
			}
			
			data=null;
			favorited=null;
			
			
			r.setRecord(1, b, 0, b.length);
		}
		catch(RecordStoreNotFoundException rnf)
		{
			return;
		}
		catch (Exception e) {
			System.out.println("RMS failure");
			e.printStackTrace();
			return;
		}
		finally
		{
			if (r != null)
			{
				try
				{ 
					r.closeRecordStore();
				}
				catch (Exception e) { }
				r = null;
			}
		}
		
		
	}
	
	/**
	 * Rebuilds tweets from the record written by saveTimelineRMS. It returns null for a missing or
	 * empty store, a record older than the settings, a 4-byte record, or any parse failure.
	 */
	public Vector getTimelineRMS()
	{
		String RMS_NAME = "TwitterData";
		String RMS_MIDLET = "Twitter";
		String RMS_VENDOR = "Sony Ericsson Mobile Communications AB";
		RecordStore r = null;
		try
		{
			r = RecordStore.openRecordStore(RMS_NAME, RMS_VENDOR, RMS_MIDLET);
			if(r.getNumRecords()==0)
			{
				return null;
			}
			
			// A timeline stored before the latest settings change is not used, so the canvas does
			// not start from data fetched under old settings.
			if(r.getLastModified()<recordTimeStamp)
			{
				return null;
			}
			
			byte[] data=r.getRecord(1);
			if(data.length==4)
				return null;

			Vector v=new Vector(20);
			
			int c=0;
			int len=data.length;
			int i=0;
			int element=0;
			int strlen=0;
			Tweet t=new Tweet();
			
			while(c<len)
			{
				System.out.println(i+"_"+c);
				for(;element<7;element++)
				{
					System.out.println(element+"_"+c);
					// Masking each byte with 0xFF stops sign extension; bytes 0x01 and 0x2C give
					// length 300.
					strlen=((data[c]&0xFF)<<8)|(data[c+1]&0xFF);
					c+=2;
					String s=new String(data,c, strlen, "UTF8");
					
					switch(element)
					{
						case 0: t.id=s; break;
						case 1: t.text=s; break;
						case 2: t.userName=s; break;
						case 3: t.screenName=s; break;
						case 4: t.imageUrl=s; break;
						case 5: t.createdAt=s; break;
						case 6: t.source=s; break;
					}
					
					c+=strlen;
				}
				// Resetting element lets the inner loop read all seven fields of the next tweet.
				element=0;
				t.favorited=data[c]==1;
				c++;
				
				v.addElement(t);
				t=null;
				System.gc();
				// A fresh Tweet is made only when bytes remain, so each tweet added is a separate
				// object.
				if(c<len)t=new Tweet();
				i++;
			}
			
			return v;
		}
		catch(RecordStoreNotFoundException rnf)
		{
			return null;
		}
		catch (Exception e) {
			System.out.println("RMS failure");
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (r != null)
			{
				try
				{ 
					r.closeRecordStore();
				}
				catch (Exception e) { }
				r = null;
			}
		}
		
	}
	
	
	
	
	
	
	public static final int TITEL_Y=40;
	
	/**
	 * Set by notifyCloseDown; the next key-2 press then exits instead of entering active mode.
	 */
	private boolean closing_down=false;
	/**
	 * Set by closeDown so init stops after loadSettings has shut the MIDlet down.
	 */
	private boolean closedDown=false;
	
	private static Hashtable gradients = new Hashtable();
	
	
	public static String userName= "demouser";
	private boolean hasUpdate=false;
	public static APIHandler apiHandler;
	private static Vector avatarCleaner = new Vector();
	
	private int public_time_line;
	
	private static final String MAIN_APPLICATION="Twitter";
	private static final String MIDLET_SUITE_VENDOR="Sony Ericsson Mobile Communications AB";

	
	public static TwitterClient _instance=null;
	
	private boolean initiated;
	private boolean paused;
	private TwitterCanvas canvas;
	private Homescreen homescreen;
	private boolean standByMode;
	private ApplicationManager appManager;
	public static TextShrinker txtShrinker;
	
	
	private Display display;
	
	/**
	 * When the widget is in active mode with an active canvas, it goes back to standby and throws,
	 * which skips the refresh and handler shutdown. The callers in this class catch the exception
	 * and still call notifyDestroyed.
	 */
	protected void destroyApp(boolean arg0)
			throws MIDletStateChangeException {
		
		if (!standByMode && canvas.active)
		{
			enterStandByMode();
			throw new MIDletStateChangeException();
		}
		
		if(canvas!=null)
			canvas.endRefresh();
		apiHandler.stop();
		apiHandler.close();
		
	}
	
	public void notifyCloseDown()
	{
		closing_down=true;
	}
	
	 /**
	  * Key code 2 is the default soft key that init registers; other key codes are ignored here.
	  */
	 public void keyPressed(int key) 
	    {
	    	switch (key) 
	        {
	            case 2:
	            {
	            	if (closing_down)
	            	{
	            		try
		        	    {
		        		destroyApp(true);
		        	    }
		        	    catch(Exception e)
		        	    {
		        		e.printStackTrace();
		        	    }
		            	try
		            	{
		            		notifyDestroyed();
		            	}
		            	catch(Exception e)
		            	{
		            		e.printStackTrace();
		            	}
		            	break;
	            	}
	            	enterActiveMode();
	            	break;
	            	
	            }
	        }     
	    }
	 
	 
	 public static boolean refreshInSleepMode=false;
	 
	/**
	 * Starts the full application through the application manager by name and vendor, then puts
	 * the widget back in standby.
	 */
	public void launchMainApplication() 
	{
		appManager.startApplication(MAIN_APPLICATION, MIDLET_SUITE_VENDOR); 
		enterStandByMode();
	}
     /**
      * The order matters here: settings must be loaded before the closedDown check, the mask and
      * border images before any avatar or border drawing, and a stored login before the canvas is
      * built. initiated is set only at the end, so a run cut short by closeDown leaves it false.
      */
     protected void init() 
     {
     	display = Display.getDisplay(this);
     	
     	loadSettings();
     	if(closedDown)
     		return;
     	
     	homescreen=getHomescreen();
     	if(UI.newPlatform)
     	{
     		new IndirectionHS(homescreen);
     	}
     	homescreen.addKeyListener(this);
     	
     	// The application property picks the soft key: "1" gives key code 70, "2" gives 3, and
     	// anything else, or no property, keeps 2.
     	String key=this.getAppProperty("twitterSoftKey");
     	if(key==null)key="0";
     	int softkey=2;
     	if(key.equals("1"))
     		softkey=70;
     	else if(key.equals("2"))
     		softkey=3;
     		
     	System.out.println("Settings softkey "+softkey+" from jad "+key);
     	if(LSK==null)
     		homescreen.setKey(softkey,"Twitter");
     	else
     		homescreen.setKey(softkey,LSK);
     	
     	homescreen.setStandbyInformation(true);
     	
     	String r=this.getAppProperty("refreshInSleepMode");
     	if(r!=null&&r.equalsIgnoreCase("Y"))
     		refreshInSleepMode=true;

     	// The images are loaded once per process because the fields are static; if one fails, the
     	// rest of this block is skipped and the remaining fields stay null.
     	if(roundalpha==null)
     	{
     		try
     		{
		     	defaultAvatar = Image.createImage("/default_profile_normal.png");
		     	avatarFrame= Image.createImage("/avatarframe.png");
		     	
		     	Image roundCorner=Image.createImage("/roundcorner.png");
				rw=roundCorner.getWidth();
				rh=roundCorner.getHeight();
				roundalpha=new int[rw*rh];
				roundCorner.getRGB(roundalpha, 0, rw, 0, 0, rw, rh);
				
				for(int i=0;i<rw*rh;i++)
		     	{
					// Keeps only the alpha byte of each mask pixel, so ORing it into an avatar
					// pixel whose alpha has been cleared sets only that pixel's transparency.
					roundalpha[i]&=0xFF000000;
		     	}
				
				
				_activeBorder=new Image[8];
				_inactiveBorder=new Image[8];
				for(int i=0;i<8;i++)
				{
					_activeBorder[i]=Image.createImage("/border/active/"+i+".png");
					_inactiveBorder[i]=Image.createImage("/border/inactive/"+i+".png");
				}
					
				
				
		     	
     		}
     		catch(Exception e)
     		{
     			e.printStackTrace();
     		}
     	}
     	
     	boolean hasUser=apiHandler.hasStoredLogin();
     	
     	if(!hasUser)
    	{
     		closeDown();
     		return;
    	}
     	
     	try
     	{
     		canvas= new TwitterCanvas(this);
     	}
     	catch(Exception e)
     	{
     	  	System.out.println("Shut down!");
     	  	closeDown();
     	  	return;
     	}
    	canvas.repaint();
    	

         try
         {
     	    canvas.init();
     	}
     	catch(Exception e)
     	{
     		e.printStackTrace();
     		System.out.println("Error");
              closeDown();
              return;
         }
     
         
         
         
         // standByMode is already true here, so this call does not change the mode; the canvas is
         // only made current.
         enterStandByMode();
     	
         display.setCurrent(canvas);
         
     	// The update check runs on its own thread so network work does not hold up init.
     	if(autoUpdates)
     	{
     		Thread t=new Thread(updateRunnable);
     		t.start();
     	}
     	
     	initiated=true;
     }
     	
     	

	  protected void pauseApp() 
	     {
	     	// Only clears the paused flag; nothing else is released on pause.
	     	if(paused)
	     		paused=false;
	     }

	  
	  /**
	   * Marks the MIDlet as closed, then runs destroyApp and notifyDestroyed, each with its own
	   * catch so a failure in the first does not stop the second.
	   */
	  private void closeDown()
	  {
     		closedDown=true;
     		try
     	    {
    		System.out.println("Error333");
     	    	destroyApp(true);
     	    }
     	    catch(Exception e)
     	    {
     	    	System.out.println("Error4444");
     	    	e.printStackTrace();
     	    }
         	try
         	{
         		notifyDestroyed();
         	}
         	catch(Exception e)
         	{
         		e.printStackTrace();
         	}
     	}
     
     	

	     protected void startApp() throws MIDletStateChangeException
	     {
	     	// Later resumes skip init, but only if an earlier init ran to the end.
	     	if(!initiated)
	     	{
	     		init();
	     	}
	     }
	     
	     /**
	      * Does nothing when already in standby; otherwise the homescreen, the canvas mode and the
	      * standby information change together and the flag is set last.
	      */
	     public void enterStandByMode()
	     {
	     	if(!standByMode)
	     	{
	     		homescreen.enterStandby();
				canvas.setInActiveScreenMode();
				homescreen.setStandbyInformation(true);
				standByMode=true;
	     	}
	     }
	     
	     public void enterActiveMode()
	     {
	    	 // leaveStandby is called on every press, but the canvas is reset only when coming out
	    	 // of standby.
	    	 homescreen.leaveStandby();
				if(standByMode)
				{
					canvas.setStandardPositionsForBubbles();
					canvas.selectLatestMessage();
					canvas.setActiveScreenMode();
					homescreen.setStandbyInformation(false);
					standByMode=false;
				}
	     }


	     public void onResponse(int ID, String response) {


	     }
    public void getLatestTweets()
    {
    	
    }
    
    /**
     * Fetches an avatar once per screen name and builds a 48 by 48 thumbnail with rounded corners.
     * Larger images are cropped to their top-left 48 by 48 pixels. Pixels a smaller image does not
     * cover stay 0, which is fully transparent since alpha is processed.
     */
    public static void loadAvatarImage(String screenname, String imageurl, boolean friends_friend)
	{
		if(avatars.containsKey(screenname))
			return;
		Image avatar=loadImage(imageurl);
		
       	if(avatar!=null)
       	{
       		int[] rgb=new int[THUMB_HEIGHT*THUMB_WIDTH];
       		
       		int w=THUMB_WIDTH;
    		int h=THUMB_HEIGHT;
    		
    		// Limits the copy to the source size so getRGB stays inside the image; the scan length
    		// stays THUMB_WIDTH so rows line up with the thumbnail buffer.
    		if(w>avatar.getWidth())w=avatar.getWidth();
    		if(h>avatar.getHeight())h=avatar.getHeight();
    		
       		avatar.getRGB(rgb, 0, THUMB_WIDTH, 0, 0, w, h);
       		avatar=null;
       		int pos,maskpos;
			// apply the corner mask to all four corners
			for(int y=0;y<rh;y++)
	     	{
	     		for(int x=0;x<rw;x++)
	     		{
	     			// Mask pixel (x, y) is mirrored to (x, 47-y), (47-x, y) and (47-x, 47-y), so
	     			// one corner image shapes all four corners.
	     			pos=y*THUMB_WIDTH+x;
	     			maskpos=x+y*rw;
	     			rgb[pos]=(rgb[pos]&0x00FFFFFF)|roundalpha[maskpos];

	     			pos=(THUMB_HEIGHT-1-y)*THUMB_WIDTH+x;
	     			rgb[pos]=(rgb[pos]&0x00FFFFFF)|roundalpha[maskpos];	     			

	     			pos=y*THUMB_WIDTH+(THUMB_WIDTH-1-x);
	     			rgb[pos]=(rgb[pos]&0x00FFFFFF)|roundalpha[maskpos];
	     			
	     			pos=(THUMB_HEIGHT-1-y)*THUMB_WIDTH+(THUMB_WIDTH-1-x);
	     			rgb[pos]=(rgb[pos]&0x00FFFFFF)|roundalpha[maskpos];
	     		}
	     	}
       		avatar=Image.createRGBImage(rgb,THUMB_WIDTH, THUMB_HEIGHT, true);
       		
       		images.put(imageurl,avatar);
       		avatars.put(screenname,imageurl);
       		// Only these names are removed by clearAvatars later; avatars loaded with
       		// friends_friend set stay cached.
       		if(!friends_friend)
       			avatarCleaner.addElement(screenname);
       		
        }			
	}
	
	/**
	 * Collects the screen names still shown or queued on the canvas, plus the user's own name,
	 * then drops any tracked avatar not among them. This needs _instance and its canvas to exist.
	 */
	public static void clearAvatars()
	{
		System.out.println("clearing avatars");
		Vector v=new Vector();
		v.addElement(userName);

		if(_instance.canvas.tweetsForCurrentView!=null)
		{
			for(int i=0;i<_instance.canvas.tweetsForCurrentView.size();i++)
			{
				Tweet t=((TweetMessage)_instance.canvas.tweetsForCurrentView.elementAt(i)).getTweet();
				v.addElement(t.screenName);
			}
		}
		Vector external=_instance.canvas.tweetQueue.getAll();
		if(external!=null)
		{
			for(int i=0;i<external.size();i++)
			{
				Tweet t=((TweetMessage)external.elementAt(i)).getTweet();
				v.addElement(t.screenName);
			}
		}
		external=_instance.canvas.areIn;
		if(external!=null)
		{
			for(int i=0;i<external.size();i++)
			{
				Tweet t=((TweetMessage)external.elementAt(i)).getTweet();
				v.addElement(t.screenName);
			}
		}
		external=_instance.canvas.outGoing;
		if(external!=null)
		{
			for(int i=0;i<external.size();i++)
			{
				Tweet t=((TweetMessage)external.elementAt(i)).getTweet();
				v.addElement(t.screenName);
			}
		}
		if(_instance.canvas.incoming!=null)
		{
			Tweet t=_instance.canvas.incoming.getTweet();
			v.addElement(t.screenName);
		}
			
		
		for(int i=0;i<avatarCleaner.size();i++)
		{
			Object o=avatarCleaner.elementAt(i);
			if(!v.contains(o))
			{
				Object url=avatars.get(o);
				if(url!=null)
				{
					images.remove(url);
					avatars.remove(o);
				}
				// The index is stepped back after each removal so the element that moves into this
				// slot is not skipped.
				avatarCleaner.removeElementAt(i);
				i--;
			}
		}
		
		System.gc();
	}
	
	/**
	 * The result is kept in hasUpdate. If the canvas is in active mode and not showing the bird,
	 * the popup appears now; otherwise updateCheck shows it later.
	 */
	private Runnable updateRunnable = new Runnable() 
    {
    	public void run()
    	{
    		updater=new TwitterUpdater();
    		hasUpdate=updater.update(TwitterClient.this);
    		if(hasUpdate&&autoUpdates && canvas.activeMode && !canvas.showBird)
    		{
    			hasUpdate = false;
    			canvas.showQuestionPopup(95, updateQuestionListener);
    		}
    	}
    };
    
    private QuestionListener updateQuestionListener = new QuestionListener() 
    {

		// Accepting downloads the update and then exits; either way the popup is hidden.
		public void response(boolean yes) 
		{
			if(yes)
			{
				updater.downloadUpdate();
				try
				{
					destroyApp(true);
				}
				catch(Exception e )
				{
					e.printStackTrace();
				}
				notifyDestroyed();
			}
			canvas.hidePopup();
		}
	};
    
    /**
     * Shows a pending update question at most once, since hasUpdate is cleared before the popup
     * opens.
     */
    public void updateCheck()
    {
    	if(hasUpdate&&autoUpdates)
		{
			hasUpdate = false;
			canvas.showQuestionPopup(95, updateQuestionListener);
		}
    }
    
	/**
	 * Falls back to the default avatar when the name is unknown or its image entry was removed.
	 */
	public static Image getAvatarImage(String screenname)
	{
		if(avatars.containsKey(screenname))
		{
			String url=(String)avatars.get(screenname);
			Image img=(Image)images.get(url);
			if(img==null)return defaultAvatar;
			
			return img;
		}
		return defaultAvatar;
	}
	
	/**
	 * Returns the cached image for the URL, or opens the URL and decodes the stream. On any error
	 * it returns null, and the finally block closes the stream and the connection.
	 */
	private static Image loadImage(final String url)
	{
		StreamConnection c = null;
	    InputStream s = null;
    	try
    	{
	    	if(images.containsKey(url))
	    	{
	    		return (Image)images.get(url);
	    	}
	    	
	    	c =(StreamConnection)Connector.open(url);
	    	s = c.openInputStream();
	    		
	    	// Only the bytes available right away are counted, which can be fewer than the whole
	    	// image.
	    	apiHandler.addBytesReceived(s.available());
	    		
	        return Image.createImage(s);
    	}
    	catch(Exception e)
     	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		try
    		{
    			if(s!=null)s.close();
    			if(c!=null)c.close();
    		}
    		catch(Exception e) { }
    	}
    	
    	return null;
	}
	
	
	public static void languageUpdate() {
		_instance.canvas.languageUpdate();
		
	}

	
	/**
	 * Shows the given screen, then on a separate thread, about 100 ms later, makes the homescreen
	 * leave standby.
	 */
	public void openTextBox(Displayable d)
	{
		display.setCurrent(d);
		Thread t=new Thread(textBoxFixer);
		t.start();
		
	}
	
	private Runnable textBoxFixer = new Runnable() 
    {
    	public void run()
    	{
    		try{
    			Thread.sleep(100);
    			homescreen.leaveStandby();
    		}
    		catch(Exception e)
    		{e.printStackTrace();}	
    	}
    };
    
    
    
    
    //================================================
	//	Roaming check
	//================================================
	
    private boolean checkRoam=true;
    
	/**
	 * Reports roaming at most once per instance: after any answer except "checking disabled",
	 * checkRoam is cleared. A stored value of 0 turns the check off. Otherwise the mcc and cmcc
	 * properties are compared, and when the value is 2 the mnc and cmnc properties are compared
	 * too.
	 */
	public boolean checkRoaming()
	{
		if(!checkRoam)
		{
			return false;
		}
		int i = getRoamSync();
		if(i==0)
		{
			checkRoam=false;
			return false;
		}
		
		String cmcc=System.getProperty("com.sonyericsson.net.cmcc");
        String mcc=System.getProperty("com.sonyericsson.net.mcc");
        
        // Missing properties default to "0", so when both are absent they compare equal and no
        // roaming is reported.
        if(cmcc==null) cmcc="0";
        if(mcc==null) mcc="0";
        
        if(!mcc.equalsIgnoreCase(cmcc))
        {
        	checkRoam=false;
        	return true;
        }
        
        if(i==2)
        {
        String cmnc=System.getProperty("com.sonyericsson.net.cmnc");
        String mnc=System.getProperty("com.sonyericsson.net.mnc");
        
        if(cmnc==null) cmnc="0";
        if(mnc==null) mnc="0";
        
        if(!mnc.equalsIgnoreCase(cmnc))
        {
        	checkRoam=false;
        	return true;
        }
        }
		
		return false;
	}
	
	
	/**
	 * Returns the first byte of record 1 in the roaming store, or 0 when the store is missing,
	 * empty or unreadable.
	 */
	private static int getRoamSync()
	{
		String RMS_NAME = "TwitterRS";
		String RMS_MIDLET = "Twitter";
		String RMS_VENDOR = "Sony Ericsson Mobile Communications AB";
		RecordStore r = null;
		try
		{
			r = RecordStore.openRecordStore(RMS_NAME, RMS_VENDOR, RMS_MIDLET);
			if(r.getNumRecords()==0)
			{
				return 0;
			}
			byte[] b=r.getRecord(1);
			return b[0];
		}
		catch(RecordStoreNotFoundException rnf)
		{
			return 0;
		}
		catch (Exception e) {
			System.out.println("RMS failure");
			e.printStackTrace();
			return 0;
		}
		finally
		{
			if (r != null)
			{
				try
				{ 
					r.closeRecordStore();
				}
				catch (Exception e) { }
				r = null;
			}
		}
		
	}
    
    //================================================
	//	Round border
	//================================================
    
    private static Image[] _activeBorder;
    /**
     * Eight border images per state, loaded in init: 0 bottom edge, 1 bottom-left corner, 2 left
     * edge, 3 top-left corner, 4 top edge, 5 top-right corner, 6 right edge, 7 bottom-right
     * corner.
     */
    private static Image[] _inactiveBorder;
    
    private static final int TWITTER_SW_WIDTH = 11;
    private static final int TWITTER_SE_WIDTH = 13;
    private static final int TWITTER_SE_OFFSET = -11;
    private static final int TWITTER_S_WIDTH = 50;
    private static final int TWITTER_SW_OFFSET = 0;
    private static final int TWITTER_S_OFFSET = -3;

    /**
     * Draws a border by tiling edge images between corner images. The rectangle must be at least
     * 24 pixels wide and 20 high for the edges to fit, and init must have loaded the border
     * images.
     */
    public static void drawRoundBorder(
            final Graphics g,
            final int x,
            final int y,
            final int w,
            final int h, final boolean active) 
    {

        final int bottom = y + h;
        final int right = x + w;

        int left = x + TWITTER_SW_WIDTH;
        // The width left for the top and bottom edges after the two corners; for w = 130 it is
        // 106, which gives two 50-pixel tiles.
        final int width = w - TWITTER_SW_WIDTH - TWITTER_SE_WIDTH;
        int segments = width / TWITTER_S_WIDTH;
        int offset;


            if(active)
            {

	            offset = width % TWITTER_S_WIDTH;
        
	            for (int i = 0; i < segments; i++) {
	                g.drawImage(_activeBorder[4], left, y, 0);
	                g.drawImage(_activeBorder[0], left, bottom - 3, 0);
	                left += TWITTER_S_WIDTH;
			}
	
	            // The last tile is clipped to end at x + width + 13, which is right - 11, where
	            // the right corners start; for w = 130 that is an 8-pixel piece after the tiles
	            // end at x + 111.
	            if (left < x + width + TWITTER_SE_WIDTH) {
	                g.drawRegion(_activeBorder[4], 0, 0, x + width
	                        + TWITTER_SE_WIDTH - left, _activeBorder[4].getHeight(),
	                        Sprite.TRANS_NONE, left, y, 0);
	                g.drawRegion(_activeBorder[0], 0, 0, x + width
	                        + TWITTER_SE_WIDTH - left, _activeBorder[0].getHeight(),
	                        Sprite.TRANS_NONE, left, bottom - 3, 0);
	            }
	
	            g.drawImage(_activeBorder[1], x + TWITTER_SW_OFFSET, y + h - 10, 0);
	            g.drawImage(_activeBorder[7], x + w + TWITTER_SE_OFFSET, y + h - 10, 0);
	
	            g.drawImage(_activeBorder[3], x + TWITTER_SW_OFFSET, y, 0);
	            g.drawImage(_activeBorder[5], x + w + TWITTER_SE_OFFSET, y, 0);
	
            // The side edges fill the h - 20 pixels between the corners in 10-pixel tiles; for h =
            // 65 there are four tiles plus a 5-row slice ending at y + 55, where the bottom
            // corners begin.
            int height = h - 20;
            segments = height / 10;
            int top = y + 10;
            offset = height % 10;
            for (int i = 0; i < segments; i++) {
            	g.drawImage(_activeBorder[6], right - 5, top, 0);
            	g.drawImage(_activeBorder[2], x, top, 0);
            	top += 10;
            }
            
            if (offset != 0) {
	    g.drawRegion(_activeBorder[6], 0, 0, _activeBorder[6].getWidth(),
                        offset, Sprite.TRANS_NONE, right - 5, top, 0);
	    g.drawRegion(_activeBorder[2], 0, 0, _activeBorder[2].getWidth(),
                        offset, Sprite.TRANS_NONE, x, top, 0);
            }


	        
	        
        }
        else
        {
        	// The inactive branch draws the same layout, but the bottom edge is placed 1 pixel up
        	// and the right edge 2 pixels in, against 3 and 5 in the active branch.
        	offset = width % TWITTER_S_WIDTH;
            
            for (int i = 0; i < segments; i++) {
                g.drawImage(_inactiveBorder[4], left, y, 0);
                g.drawImage(_inactiveBorder[0], left, bottom - 1, 0);
                left += TWITTER_S_WIDTH;
		}
		
            if (left < x + width + TWITTER_SE_WIDTH) {
                g.drawRegion(_inactiveBorder[4], 0, 0, x + width
                        + TWITTER_SE_WIDTH - left, _inactiveBorder[4].getHeight(),
                        Sprite.TRANS_NONE, left, y, 0);
                g.drawRegion(_inactiveBorder[0], 0, 0, x + width
                        + TWITTER_SE_WIDTH - left, _inactiveBorder[0].getHeight(),
                        Sprite.TRANS_NONE, left, bottom - 1, 0);
            }
	
            g.drawImage(_inactiveBorder[1], x + TWITTER_SW_OFFSET, y + h - 10, 0);
            g.drawImage(_inactiveBorder[7], x + w + TWITTER_SE_OFFSET, y + h - 10, 0);
	
            g.drawImage(_inactiveBorder[3], x + TWITTER_SW_OFFSET, y, 0);
            g.drawImage(_inactiveBorder[5], x + w + TWITTER_SE_OFFSET, y, 0);
	
            int height = h - 20;
            segments = height / 10;
            int top = y + 10;
            offset = height % 10;
            for (int i = 0; i < segments; i++) {
            	g.drawImage(_inactiveBorder[6], right - 2, top, 0);
            	g.drawImage(_inactiveBorder[2], x, top, 0);
            	top += 10;
            }
            
            if (offset != 0) {
                g.drawRegion(_inactiveBorder[6], 0, 0, _inactiveBorder[6].getWidth(),
                        offset, Sprite.TRANS_NONE, right - 2, top, 0);
                g.drawRegion(_inactiveBorder[2], 0, 0, _inactiveBorder[2].getWidth(),
                        offset, Sprite.TRANS_NONE, x, top, 0);
            }
	        
        }
        
    }
    /**
     * Holds the cache key built on each call; it is shared static state.
     */
    private static String hashString;
    
    

	/**
	 * Uses the full alpha of 255 and the boolean flag set to true.
	 */
	public static Image createGradient(int w, int h, int type) {
		return createGradient(w, h, type, true, 255);
	}
	
	public static Image createGradient(int w, int h, int type, int alpha) {
		return createGradient(w, h, type, true, alpha);
	}
	
	public static Image createGradient(int w, int h, int type, boolean a) {
		return createGradient(w, h, type, a, 255);
	}

	/**
	 * Caches one image per parameter set under a key such as "100:20:0:255:true" for w=100, h=20,
	 * type 0, alpha 255 and a true flag. Types not listed store null, so later calls with the same
	 * parameters return null without printing the warning again.
	 */
	public static Image createGradient(int w, int h, int type, boolean a, int alpha){
		hashString = w + ":" + h + ":" + type + ":" + alpha + ":" + a;
		if( gradients.containsKey(hashString) )	return (Image)gradients.get(hashString);
		Image img = null;
		switch(type){
			case 0: img = Utils.createGradient(w, h, 12906488, 8705257, 8309470, 4430513, alpha, a, 6); break;
			case 1: img = Utils.createGradient(w, h, 12973538, 6938798, 6938798, 2340481, alpha, a, 6); break;
			case 4: img = Utils.createGradient(w, h, 8705257, 4234422, 3380658, 1343649, alpha, a, 6); break;
			case 5: img = Utils.createGradient(w, h, 50320, 33889, 33889, 22079, alpha, a, 0); break;
			case 8: img = Utils.createGradient(w, h, 13103096, 8247020, 8247020, 2794950, alpha, a, 6); break;
			case 9: img = Utils.createGradient(w, h, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xCCCCCC, alpha, a, 0); break;
			case 10: img = Utils.createGradient(w, h, 0x000000, 0x000000, 0x000000, 0x222222, alpha, a, 0); break;
			case 11: img = Utils.createGradient(w, h, 10280951, 3325166, 3325166, 1084859, alpha, a, 0); break;
			default: System.out.println("Unknown gradient"); break;
		}
		gradients.put(hashString, img);
		return img;
	}
}
