/*
 * Runs the MIDlet that starts the client, picks its first screen and routes server replies into
 * the shared timeline list. startApp reads application properties and stored settings, builds the
 * parsers, canvas and connection manager, then starts a startup thread. handleAction sends a
 * timeline request and keeps its id in activeRequestId, and onResponse parses only the reply that
 * carries that id into tweetList, saves it to a record store and refreshes the canvas. Most state
 * is static and reached through the instance field, so startApp must run before the static helpers
 * that use mainScreen, connection or instance. Settings, the saved timeline and a roaming flag
 * each live in their own record store, with byte layouts written and read here, while images are
 * cached in hashtables: gradients by size and style, avatars through a key-to-key-to-image chain
 * that cleanupImages prunes.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ErrorReporter;
import unnamed.UiListener;

/**
 * The main midlet for the Twitter client. This is also the main class to
 * interact with to generate requests to the server.
 */
public class Twitter extends MIDlet implements StateListener, RequestListener {
    /**
     * Width and height of the round-corner image, set in loadImages together with cornerAlpha.
     */
    static int cornerWidth;
    static int cornerHeight;

    /**
     * Ten spinner frames, loaded once by loadImages; null until then.
     */
    public static Image spinnerFrames[] = null;

    public static Image logoImage = null;
    
    /**
     * Set only by applyDefaults, so it is true when no stored settings were found during this run;
     * startApp then shows the disclaimer first.
     */
    private static boolean dataLoaded = false;

    public static boolean enabled = true;

    public static boolean rememberLogin = true;

    private Registry registry;

    /**
     * Stored in settings byte 0 and passed to the nearby-timeline request; a change in it triggers
     * a reload only when timelineType is 1.
     */
    public static int displayMode = 2;

    /**
     * Stored in settings byte 2, so it must fit in -128..127; the default 102 does.
     */
    public static int colorScheme = 102;

    public static boolean showInStandby = true;
    
    public static boolean useKilometers = true;

    /**
     * Stored in a single settings byte; applyDefaults maps the property value -1 to 60.
     */
    public static int refreshInterval = 1;
    
    public static boolean autoRefresh = true;

    public static Image avatarFrame = null;

    /**
     * Replaced by the parser's result vector on each accepted timeline reply and emptied by
     * handleAction before a new request.
     */
    public static Vector tweetList = new Vector();

    private Display display;

    /**
     * Static so the static helpers can reach it; null until startApp creates it.
     */
    private static MainCanvas mainScreen;

    public static ConnectionManager connection;

    private static Image defaultAvatar;

    /**
     * Parses nearby and user timelines; xmlParser handles the home and public ones.
     */
    private JsonParser jsonParser = null;

    public static String currentUser = null;

    public static Twitter instance = null;

    /**
     * Id of a post request: a reply with this id triggers a timeline reload instead of replacing
     * tweetList, and its error goes to the canvas's own error screen.
     */
    private int pendingRequestId = -1;

    /**
     * Id of the latest timeline request; handleResponse drops replies with any other id, so a late
     * reply to a superseded request cannot overwrite tweetList.
     */
    private static int activeRequestId = -1;

    /**
     * Source of local ids for reloads from saved tweets; it is pre-decremented, so the first such
     * id is -2.
     */
    private static int requestCounter = -1;

    /**
     * Holds the four-character text "null" by default; loadSettings compares the stored user
     * against the previous value.
     */
    public static String timelineUser = "null";

    /**
     * Gradient images keyed by the string built in createGradient; nothing in this class removes
     * entries.
     */
    private static Hashtable imageCache = new Hashtable();

    /**
     * One alpha byte per pixel of the round-corner image, row by row; it also acts as the flag
     * that the first block of loadImages has run.
     */
    protected static byte[] cornerAlpha = null;

    /**
     * 0 home, 1 nearby, 2 user, 4 public; handleAction resets any other value to 0. Stored in
     * settings byte 5.
     */
    public static int timelineType = 0;
    
    /**
     * Set by handleAction(0) and cleared when the matching reply or an error arrives, or by
     * resetState.
     */
    public static boolean busy = false;

    SyncTask syncTask;

    /**
     * Read and cleared by showPendingScreen.
     */
    boolean syncPending = false;
    
    private XmlParser xmlParser;
    
    private static boolean initialized = false;

    private ContentHandlerServer handlerServer;
    
    /**
     * Cleared once a roaming warning has been given, when the stored flag says not to check, or
     * when the RoamingWarnings property is N; after that checkRoaming returns false.
     */
    private boolean roamingCheck = true;
    
    /**
     * After startApp it is 1 when NationalRoaming is Y and 0 otherwise; mode 1 makes checkRoaming
     * also compare network codes.
     */
    private int roamingMode = -1;

    /**
     * URL from a content handler request that arrived while not connected.
     */
    public String pendingUrl = null;

    /**
     * URL of the request found at startup; invocationRequestNotify ignores one later arrival of
     * the same URL and then clears this field.
     */
    private String lastUrl = null;

    private Runnable refreshRunnable = new RefreshRunnable(this);

    private UiListener navigationListener = new NavigationListener(this);

    private Runnable startupRunnable = new StartupRunnable(this);

    
    
    /**
     * Stops the connection first, then the homescreen application and any running sync task, and
     * closes the connection last.
     */
    protected void destroyApp(boolean unconditional) {
        connection.stop();
        stopHomescreen();
        if (syncTask != null && syncTask.isRunning()) {
            syncTask.cancel();
        }
        connection.close();
    }

    
    
    protected void pauseApp() {
    }

    
    
    /**
     * Resets both parsers and clears busy; the parsers exist only after startApp has run.
     */
    public final void resetState() {
        xmlParser.reset();
        jsonParser.reset();
        busy = false;
    }

    /**
     * Refresh the content on the active screen
     */
    public static void refreshScreen() {
        // Delegates to the canvas, which startApp must already have created.
        mainScreen.refresh();
    }
    
    /**
     * Opens the account signup page in the system browser
     */
    public final void openSignup() {
        try {
            // platformRequest hands the URL to the platform; any exception is only printed, so a
            // failure leaves the app as it was.
            platformRequest("https://twitter.com/signup");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shutdowns the client and the midlet
     * 
     */
    public final void shutdown() {
        try {
            // Exceptions from the cleanup are printed so that notifyDestroyed is still reached.
            destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tells the platform the MIDlet has finished; it is called whether or not destroyApp
        // succeeded.
        notifyDestroyed();
    }

    /**
     * Tiles an activeBorder around a graphics context
     * 
     * @param g
     *            The graphics context to draw on
     * @param x
     *            The starting x position
     * @param y
     *            The starting y position
     * @param width
     *            The width of the area
     * @param height
     *            The height of the area
     * @param isActive
     *            Draws the active border if true, else the inactive one
     */
    public static void drawBorder(Graphics g, int x, int y, int width, int height, boolean isActive) {
        // Top and bottom edges are tiled in 50-pixel steps, sides in 10-pixel steps; corners are
        // 11 pixels wide and start 10 pixels above the bottom. Both border arrays must have been
        // filled by loadImages first.
        int maxWidthTile = 50;
        int minWidthTile = 10;
        int iconWidth = 11;
        int iconHeight = 3;
        // x2 is one pixel past the right edge; the right side tiles are placed relative to it.
        int y2 = y + height, x2 = x + width + 1;

        // Length of the edge run between the corners, width - 11 - 13 + 3, that is width - 21.
        // With width 200 it is 179, giving 3 full 50-pixel tiles (xTiles) and a 29-pixel
        // remainder.
        int width2 = width - iconWidth - 13 + iconHeight;

        int xTiles = width2 / maxWidthTile;

        if (isActive) {
            // Continuing width 200: full tiles start at x+11, x+61 and x+111, and the 29-pixel
            // partial tile sits at x+161, so the edge ends at x+190.
            int innerWidth = width2 % maxWidthTile;
            int temp = x + iconWidth;
            for (int i = 0; i < xTiles; ++i) {
                // Index 4 is the top edge and index 0 the bottom edge; the active bottom edge is
                // drawn 3 pixels above y2.
                g.drawImage(activeBorders[4], temp, y, 0);
                g.drawImage(activeBorders[0], temp, y2 - iconHeight, 0);
                temp += maxWidthTile;
            }
            if (innerWidth != 0) {
                // drawRegion clips the tile to its leftmost innerWidth pixels so the run ends at
                // the exact length.
                g.drawRegion(activeBorders[4], 0, 0, innerWidth, activeBorders[4]
                        .getHeight(), Sprite.TRANS_NONE, temp, y, 0);
                g.drawRegion(activeBorders[0], 0, 0, innerWidth, activeBorders[0]
                        .getHeight(), Sprite.TRANS_NONE, temp, y2 - iconHeight, 0);
            }

            // draw the bottom corners
            g.drawImage(activeBorders[1], x, y2 - minWidthTile, 0);
            // Right corners start 11 pixels left of x+width, x+189 for width 200; index 1 is
            // bottom-left and index 7 bottom-right.
            g.drawImage(activeBorders[7], x + width - iconWidth, y2 - minWidthTile, 0);

            // draw the top corners
            g.drawImage(activeBorders[3], x, y, 0);
            // Index 3 is top-left and index 5 top-right, both drawn at y.
            g.drawImage(activeBorders[5], x + width - iconWidth, y, 0);

            // draw the sides
            int yTiles = (height - 2 * minWidthTile) / minWidthTile;
            // Side tiles fill the height between the 10-pixel corners: with height 95, (95-20)/10
            // gives 7 full tiles from y+10 and a 5-pixel remainder at y+80.
            temp = y + minWidthTile;
            int innerHeight = (height - 2 * minWidthTile) % minWidthTile;
            for (int i = 0; i < yTiles; ++i) {
                // Index 6 is the right side, drawn at x2-6 (x+width-5); index 2 is the left side
                // at x.
                g.drawImage(activeBorders[6], x2 - 6, temp, 0);
                g.drawImage(activeBorders[2], x, temp, 0);
                temp += minWidthTile;
            }
            if (innerHeight != 0) {
                // The last side tile is clipped to innerHeight rows.
                g.drawRegion(activeBorders[6], 0, 0, activeBorders[6].getWidth(), innerHeight,
                        Sprite.TRANS_NONE, x2 - 6, temp, 0);
                g.drawRegion(activeBorders[2], 0, 0, activeBorders[2].getWidth(), innerHeight,
                        Sprite.TRANS_NONE, x, temp, 0);
            }

        } else {

            // The inactive branch uses inactiveBorders with the same tile indices, but its bottom
            // edge sits 1 pixel above y2.
            int innerWidth = width2 % maxWidthTile;
            int temp = x + iconWidth;
            for (int i = 0; i < xTiles; ++i) {
                g.drawImage(inactiveBorders[4], temp, y, 0);
                g.drawImage(inactiveBorders[0], temp, y2 - 1, 0);
                temp += maxWidthTile;
            }
            if (innerWidth != 0) {
                g.drawRegion(inactiveBorders[4], 0, 0, innerWidth, inactiveBorders[4].getHeight(),
                        Sprite.TRANS_NONE, temp, y, 0);
                g.drawRegion(inactiveBorders[0], 0, 0, innerWidth, inactiveBorders[0].getHeight(),
                        Sprite.TRANS_NONE, temp, y2 - 1, 0);
            }

            // draw the bottom corners
            g.drawImage(inactiveBorders[1], x, y2 - minWidthTile, 0);
            // Inactive right corners are placed right after the last edge tile, x+190 for width
            // 200.
            g.drawImage(inactiveBorders[7], temp + innerWidth, y2 - minWidthTile, 0);

            // draw the top corners
            g.drawImage(inactiveBorders[3], x, y, 0);
            g.drawImage(inactiveBorders[5], temp + innerWidth, y, 0);

            // draw the sides
            int yTiles = (height - 2 * minWidthTile) / minWidthTile;
            temp = y + minWidthTile;
            int innerHeight = (height - 2 * minWidthTile) % minWidthTile;
            for (int i = 0; i < yTiles; ++i) {
                // The inactive right side is drawn at x2-2, that is x+width-1.
                g.drawImage(inactiveBorders[6], x2 - 2, temp, 0);
                g.drawImage(inactiveBorders[2], x, temp, 0);
                temp += minWidthTile;
            }
            if (innerHeight != 0) {
                g.drawRegion(inactiveBorders[6], 0, 0, inactiveBorders[6].getWidth(), innerHeight,
                        Sprite.TRANS_NONE, x2 - 2, temp, 0);
                g.drawRegion(inactiveBorders[2], 0, 0, inactiveBorders[2].getWidth(), innerHeight,
                        Sprite.TRANS_NONE, x, temp, 0);
            }
        }
    }

    /**
     * Eight images each, indexed as drawBorder uses them: 0 bottom edge, 1 bottom-left, 2 left
     * side, 3 top-left, 4 top edge, 5 top-right, 6 right side, 7 bottom-right.
     */
    private static Image[] activeBorders = null;

    private static Image[] inactiveBorders = null;

    /**
     * Loads all images required by the twitter client
     * 
     * @return true if the images was loaded
     */
    private synchronized boolean loadImages() {
        String baselink = "/border/active/";
        String inactiveLink = "/border/inactive/";
        // cornerAlpha is assigned before the border images load, so if one of them throws, the
        // later entries stay null and a later call does not try this block again.
        if (cornerAlpha == null) {
            try {
                int num = 8;

                avatarFrame = Image.createImage("/avatarframe.png");

                Image m = Image.createImage("/roundcorner.png");
                cornerWidth = m.getWidth();
                cornerHeight = m.getHeight();
                cornerAlpha = new byte[cornerWidth * cornerHeight];
                int alphaImage[] = new int[cornerWidth * cornerHeight];

                // getRGB fills alphaImage with ARGB ints, using the image width as scan length so
                // rows are packed with no gaps.
                m.getRGB(alphaImage, 0, cornerWidth, 0, 0, cornerWidth, cornerHeight);

                for (int i = 0; i < cornerWidth * cornerHeight; ++i) {
                    // The shift brings the alpha channel into the low byte, which the cast keeps;
                    // an alpha of 0x80 is stored as -128, so readers must mask with 0xFF to get
                    // 128.
                    cornerAlpha[i] = (byte) (alphaImage[i] >> 24);
                }

                activeBorders = new Image[num];
                inactiveBorders = new Image[num];
                for (int i = 0; i < num; i++) {
                    // Files are named by index, 0.png to 7.png in each folder, matching the
                    // indices drawBorder uses.
                    activeBorders[i] = Image.createImage(baselink + i + ".png");
                    inactiveBorders[i] = Image.createImage(inactiveLink + i + ".png");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loaded in its own try block so a border failure does not stop the spinner; a failure
        // partway leaves the later frames null.
        if (spinnerFrames == null) {
            spinnerFrames = new Image[10];
            try {
                for (int i = 0; i < spinnerFrames.length; i++) {
                    spinnerFrames[i] = Image.createImage("/spinner/spinner" + i + ".png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns true whatever failed above, so callers cannot tell whether the images loaded.
        return true;
    }

    /**
     * Start the midlet
     */
    protected void startApp() {
        // Must be set first: loadSettings may call applyDefaults, which reads properties through
        // instance.
        instance = this;
        
        // Puts the four-byte "none" placeholder in the data store, so loadTweets finds no saved
        // timeline until saveTweets writes one.
        initDataStore();
        
        // National roaming check
        String property = getAppProperty("NationalRoaming");
        // Y selects mode 1, which also compares network codes; any other value or no property
        // selects mode 0.
        if (property != null && property.equalsIgnoreCase("Y")) {
            roamingMode = 1;
        } else {
            roamingMode = 0;
        }
        
        property = getAppProperty("RoamingWarnings");
        if (property != null && property.equalsIgnoreCase("N")) {
            roamingCheck = false;
        }
        
        // The stored flag is 1 + roamingMode (1 or 2) when checking and 0 when not;
        // readRoamingFlag only tests whether it is above 0.
        if (roamingCheck) {
            writeRoamingFlag((byte)(1 + roamingMode));
        } else {
            // no roaming check
            writeRoamingFlag((byte)0);
        }

        property = getAppProperty("useKilometers");
        if (property != null && property.equalsIgnoreCase("N")) {
            useKilometers = false;
        }
        
        // On the first start this runs before connection exists, so the reload branch in
        // loadSettings is skipped then.
        loadSettings();
        
        xmlParser = new XmlParser();
        jsonParser = new JsonParser();

        display = Display.getDisplay(this);
        mainScreen = new MainCanvas(this);

        // Registry used later by invokeToggle.
        registry = Registry.getRegistry(this.getClass().getName());
        loadImages();

        String proxy = getAppProperty("carrierProxy");
        String port = null;
        try {
            // The proxy is used only when it has non-blank text.
            if (proxy != null && proxy.length() != 0 && proxy.trim().length() != 0) {
                int idx = proxy.lastIndexOf(':');
                if (idx >= 0 && proxy.charAt(idx + 1) != '/') {
                    port = proxy.substring(idx + 1);
                    proxy = proxy.substring(0, idx);
                } else {
                    port = "8080";
                }
            } else {
                proxy = null;
            }
        } catch (Exception e) {
            // A colon at the very end makes charAt throw, and then ConnectionManager receives null
            // for both values.
            port = null;
            proxy = null;
        }

        connection = new ConnectionManager(this, proxy, port);

        try {
            // A failure leaves defaultAvatar or logoImage null; getImageFor then returns null for
            // unknown keys.
            defaultAvatar = Image.createImage("/default_profile_normal.png");
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // start the handler server
        try {
            // Registers this MIDlet as listener so later requests arrive in
            // invocationRequestNotify.
            handlerServer = Registry.getServer(this.getClass().getName());
            handlerServer.setListener(this);
            // A request that launched the app is read without waiting; its URL becomes pendingUrl
            // and is kept in lastUrl so invocationRequestNotify skips the same URL once.
            Invocation inv = handlerServer.getRequest(false);
            if (inv != null) {
                pendingUrl = inv.getURL();
                if (pendingUrl != null) {
                    lastUrl = pendingUrl;
                }
            }
        } catch (ContentHandlerException ce) {
            System.out.println("Error: content handler server");
        }
        
        // The disclaimer is on unless the legalDisclaimer property is N.
        boolean disclaimer = true;
        property = getAppProperty("legalDisclaimer");
        if (property != null && property.equalsIgnoreCase("N")) {
            disclaimer = false;
        }

        // pick the first screen to show
        if (System.getProperty("com.sonyericsson.net.rat") == null) {
            // Checks run in order: without the network property read above, the offline screen;
            // then the disclaimer on a run with no stored settings; then the roaming warning; then
            // login when none is stored; else the start screen.
            mainScreen.showOfflineScreen();
        } else if (dataLoaded && disclaimer) {
            // The stored login is reset before the disclaimer is shown.
            ConnectionManager.resetLogin();
            mainScreen.showDisclaimer();
        } else if (checkRoaming()) {
            mainScreen.showRoamingWarning();
        } else if (!connection.hasStoredLogin()) {
            mainScreen.showLoginScreen();
        } else {
            mainScreen.showStartScreen();
        }

        // The startup thread starts before the canvas becomes current, so its work runs alongside
        // the first screen.
        Thread startupThread = new Thread(startupRunnable);
        startupThread.start();
        display.setCurrent(mainScreen);
        mainScreen.start();
    }

    /**
     * Start the refresh thread
     */
    public final void startRefreshThread() {
        // Each call with autoRefresh on starts a new thread running the same refreshRunnable.
        if (Twitter.autoRefresh) {
            Thread refreshThread = new Thread(refreshRunnable);
            refreshThread.start();
        }
    }

    /**
     * Handler for content handler server requests
     * 
     * @param server
     *            The server that received the request
     */
    public void invocationRequestNotify(ContentHandlerServer server) {
        // Polls the stored handlerServer without blocking; null means no request is waiting.
        Invocation inv = handlerServer.getRequest(false);
        if (inv != null) {
            final String url = inv.getURL();

            // The URL read at startup is skipped once and lastUrl cleared, so a later arrival of
            // it is handled normally.
            if (lastUrl != null && url != null && lastUrl.equals(url)) {
                lastUrl = null;
                return;
            }

            // A URL equal to pendingUrl, ignoring case, is already queued and is ignored.
            if (url != null && (pendingUrl == null || !pendingUrl.equalsIgnoreCase(url))) {
                boolean connected = connection.isConnected();
                if (connected) {
                    pendingUrl = null;
                    // Navigation history is cleared, so back does not lead to screens from before
                    // this request.
                    MainCanvas.history.removeAllElements();
                    // If the content view is active, its photo path is replaced in place, with the
                    // menu hidden first; otherwise the canvas opens the URL.
                    if (mainScreen.contentView.active) {
                        if (mainScreen.menuVisible) {
                            mainScreen.hideMenu();
                        }
                        mainScreen.contentView.setPhotoPath(url, false);
                    } else {
                        mainScreen.openUrl(url, false);
                    }
                } else {
                    // Stored for later while there is no connection.
                    pendingUrl = url;
                }

                // setCurrent(null) asks the platform to bring the MIDlet to the foreground; the
                // canvas is then made current.
                display.setCurrent(null);
                display.setCurrent(mainScreen);
            }
        }
    }

    /**
     * Clean up the images from the currently in use collection
     */
    public final void cleanupImages() {
        // Collects every key still in view: the current user plus the image URL of each tweet in
        // the timeline, favorites and direct messages.
        Vector usedImages = new Vector();
        usedImages.addElement(currentUser);
        if (tweetList != null) {
            for (int i = 0; i < tweetList.size(); i++) {
                usedImages.addElement(((Tweet) tweetList.elementAt(i)).imageUrl);
            }
        }

        Vector p = mainScreen.favorites.getTweets();
        if (p != null) {
            for (int i = 0; i < p.size(); i++) {
                usedImages.addElement(((Tweet) p.elementAt(i)).imageUrl);
            }
        }

        p = MainCanvas.directMessages.getMessages();
        if (p != null) {
            for (int i = 0; i < p.size(); i++) {
                usedImages.addElement(((Tweet) p.elementAt(i)).imageUrl);
            }
        }
        // activeImages holds keys of loaded images; each one not in usedImages is dropped from
        // both maps and from the list.
        for (int i = 0; i < activeImages.size(); i++) {
            final Object key = activeImages.elementAt(i);
            if (usedImages.contains(key)) {
                System.out.println("in use");
            } else {
                // imageUrlToKey maps this key to the key that keyToImage uses, the same chain
                // getImageFor follows; both entries are removed.
                Object url = imageUrlToKey.get(key);
                if (url != null) {
                    keyToImage.remove(url);
                    imageUrlToKey.remove(key);
                }
                activeImages.removeElementAt(i);
                // Removal shifts later elements down by one, so i is stepped back to test the
                // element that moved into slot i.
                i--;
            }
        }

        // Asks the VM to reclaim the dropped images.
        System.gc();
    }

    /**
     * Show the pending refresh screen if required
     */
    public final void showPendingScreen() {
        // The syncing view is shown only when autoRefresh is on; otherwise syncPending stays set
        // for a later call.
        if (syncPending && Twitter.autoRefresh) {
            syncPending = false;
            mainScreen.showView(ViewId.SYNCING, navigationListener);
        }
    }

    /**
     * Stops the homescreen application
     */
    public static void stopHomescreen() {
        // Stops the homescreen application if the application manager finds it; any exception,
        // including a missing application, is only logged.
        ApplicationManager am = ApplicationManager.getApplicationManager();

        try {
            Application a = am.getApplication("Twitter Homescreen",
                    "Sony Ericsson Mobile Communications AB");
            if (a != null) {
                a.stop();
            }
        } catch (Exception e) {
            System.out.println("Application not found");
        }
    }


    /**
     * Maps a URL or user key to the key under which keyToImage holds the image.
     */
    static Hashtable imageUrlToKey = new Hashtable();

    /**
     * Images by key; loadImage also returns an entry from here when given that key directly.
     */
    static Hashtable keyToImage = new Hashtable();

    /**
     * Create a gradient image for use as background roundcornered buttons
     * 
     * @param width
     *            The bredth of the image
     * @param height
     *            The height of the image
     * @param gradient
     *            which colorset the image should be created with
     * @return A roundcornered gradient image
     */
    public static Image createGradient(int width, int height, int gradient) {
        // Uses smoothed corners and full alpha 255.
        return createGradient(width, height, gradient, true, 255);
    }

    /**
     * Key of the most recently requested gradient, shared by all callers.
     */
    private static String lastImageKey;

    public static Image createGradient(int width, int height, int gradient, boolean smoothedCorners) {
        return createGradient(width, height, gradient, smoothedCorners, 255);
    }

    public static Image createGradient(int width, int height, int gradient, boolean smoothedCorners, int alpha) {
        // The key is width:height: followed by the corner flag digit, the gradient and the alpha,
        // e.g. 40:20:13:255 for smoothed gradient 3.
        lastImageKey = width + ":" + height + ":" + (smoothedCorners ? 1 : 0) + gradient + ":" + alpha;

        // An image made once for a key is reused by every later call with the same size, corner
        // flag, gradient and alpha.
        if (imageCache.containsKey(lastImageKey)) {
            return (Image) imageCache.get(lastImageKey);
        }
        Image i = null;
        switch (gradient) {
        case 0:
            // Each case passes four color values and a final value to Utils.createGradient; cases
            // 0, 1, 3 and 4 pass 6, the others 0.
            i = Utils.createGradient(width, height, 12906488, 8705257, 8309470, 4430513,
                    alpha, smoothedCorners, 6);
            break;
        case 1:
            i = Utils.createGradient(width, height, 12973538, 6938798, 6938798, 2340481,
                    alpha, smoothedCorners, 6);
            break;
        case 3:
            i = Utils.createGradient(width, height, 13103096, 8247020, 8247020, 2794950,
                    alpha, smoothedCorners, 6);
            break;
        case 4:
            i = Utils.createGradient(width, height, 8705257, 4234422, 3380658, 1343649, alpha,
                    smoothedCorners, 6);
            break;
        case 5:
            i = Utils.createGradient(width, height, 50320, 33889, 33889, 22079, alpha,
                    smoothedCorners, 0);
            break;
        case 7:
            i = Utils.createGradient(width, height, 10280951, 3325166, 3325166, 1084859,
                    alpha, smoothedCorners, 0);
            break;
        case 9:
            i = Utils.createGradient(width, height, 16777215, 16777215, 16777215, 13421772,
                    alpha, smoothedCorners, 0);
            break;
        case 10:
            i = Utils.createGradient(width, height, 0, 0, 0, 2236962, alpha, smoothedCorners, 0);
            break;
        default:
            System.out.println("Unknown gradient");
            break;
        }

        imageCache.put(lastImageKey, i);

        return i;
    }

    /**
     * Get an image for a keystring
     * 
     * @param key
     *            The keystring for the image
     * @return The image that is identified by the key, or the default avatar
     */
    public static Image getImageFor(String key) {
        Image img = null;

        // Follows key to imageUrlToKey to keyToImage; a missing mapping or image gives
        // defaultAvatar.
        if (imageUrlToKey.containsKey(key)) {
            final String externKey = (String) imageUrlToKey.get(key);
            img = (Image) keyToImage.get(externKey);
        }

        if (img == null) {
            return defaultAvatar;
        }

        return img;
    }

    /**
     * Keys of currently loaded images; cleanupImages prunes it.
     */
    Vector activeImages = new Vector();

    /**
     * Notifications added by addNotification, reached through the static instance.
     */
    Vector notifications = new Vector();

    
    /**
     * Works on the list of the MIDlet held in instance.
     */
    public static void removeNotification(Notification n) {
        Twitter.instance.notifications.removeElement(n);
    }

    
    
    public static Notification addNotification(String type, String message, boolean animate) {
        // When type is a key in imageUrlToKey, nothing is added and null is returned, so callers
        // must handle null.
        if (imageUrlToKey.containsKey(type)) {
            return null;
        }
        Notification n = new Notification(type, message, animate);
        instance.notifications.addElement(n);
        return n;
    }

    /**
     * Perform an action for tab handling
     * 
     * @param action
     *            0 reloads the current timeline, 3 and 4 reload the other
     *            tabs
     */
    public static void handleAction(int action) {
        if (action == 0) {
            // busy is set and the list emptied before requesting, so no old tweets are shown while
            // waiting.
            busy = true;
            tweetList.removeAllElements();

            // The id is kept before handleResponse, which holds the same lock, sees its answer.
            synchronized (instance) {
                // perform a timeline update
                if (timelineType == 0) {
                    // Home and public timelines go to the XML parser, nearby and user to the JSON
                    // one; handleResponse later picks the result by the reply's first characters.
                    activeRequestId = connection.requestHomeTimeline(
                            null, null, -1, -1, null, instance.xmlParser);
                } else if (timelineType == 1) {
                    activeRequestId = connection.requestNearbyTimeline(
                            displayMode, useKilometers, true, -1, -1, null, instance.jsonParser);
                } else if (timelineType == 2) {
                    activeRequestId = connection.requestUserTimeline(
                            timelineUser, -1, -1, null, instance.jsonParser);
                } else if (timelineType == 4) {
                    activeRequestId = connection.requestPublicTimeline(null, instance.xmlParser);
                } else {
                    // this timeline type is invalid, reset to home
                    timelineType = 0;
                    activeRequestId = connection.requestHomeTimeline(
                            null, null, -1, -1, null, instance.xmlParser);
                }
            }
            
            // The list was just emptied, so this normally shows the wait screen tied to the new
            // request id.
            if (tweetList.size() == 0) {
                mainScreen.showProgress(mainScreen.waitScreen, activeRequestId, false);
            }
        } else if (action == 3) {
            // Actions 3 and 4 reload favorites or direct messages without touching busy or
            // activeRequestId.
            mainScreen.favorites.reload();
        } else if (action == 4) {
            MainCanvas.directMessages.refresh();
        }
    }

    /**
     * Handle a response message from the server
     */
    public final synchronized void onResponse(int requestId, String response) {
        // Replies from the connection manager enter here; the lock on this MIDlet runs them one at
        // a time and never during the request block in handleAction.
        handleResponse(requestId, response, true);
    }

    private synchronized void handleResponse(int requestId, String response, boolean usePost) {
        // A reply starting with "90" is an error: the wait screen is hidden, busy cleared, and
        // nothing further is done.
        if (response.startsWith("90")) {
            mainScreen.waitScreen.hide();
            // Errors for any id other than the post id go to the ErrorReporter screen with its
            // details cleared first; errors for the post go to the canvas's error screen.
            if (requestId != pendingRequestId) {
                System.out.println("error " + requestId);
                ErrorReporter.setDetails(null);
                mainScreen.showError(ErrorReporter.getScreen(), response);
            } else {
                mainScreen.showError(mainScreen.errorScreen, response);
            }
            busy = false;
            return;
        }

        // A successful post triggers a fresh timeline request and the canvas's post callback; the
        // reply body is not parsed.
        if (requestId == pendingRequestId) {
            handleAction(0);
            MainCanvas.onPosted();
            return;
        }

        // A reply whose id is neither the post id nor the latest timeline id is dropped and busy
        // is left as it is.
        if (activeRequestId == requestId) {
            // Runs while tweetList still holds the previous list.
            cleanupImages();
            // "<?xml" takes the XML parser's result and "{" the JSON parser's; any other reply
            // shows the invalid-response message and tweetList stays unchanged.
            if (response.startsWith("<?xml")) {
                tweetList = xmlParser.getResult();
                System.gc();
                if (tweetList.size() > 0) {
                    // Only a non-empty result is saved, so an empty reply keeps the previously
                    // saved timeline.
                    saveTweets(tweetList);
                }
                mainScreen.refresh();
                System.gc();
            } else if (response.startsWith("{")) {
                tweetList = jsonParser.getResult();
                System.gc();
                if (tweetList.size() > 0) {
                    saveTweets(tweetList);
                }
                mainScreen.refresh();
                System.gc();
            } else {
                mainScreen.showMessage(null, ViewId.INVALID_RESPONSE);
            }

            busy = false;
        }
    }

    /**
     * Modification time of the settings store when loaded, or the time of the last saveSettings;
     * loadTweets rejects saved tweets older than this.
     */
    private static long lastSaveTime;

    
    
    static Image loadImage(String url) {
        StreamConnection conn = null;
        InputStream iStrm = null;
        try {
            // Given a keyToImage key, the cached image is returned without network access.
            if (keyToImage.containsKey(url)) {
                return (Image) keyToImage.get(url);
            }
            conn = (StreamConnection) Connector.open(url);
            iStrm = conn.openInputStream();
            // available() counts only the bytes ready at this moment, so the figure added can be
            // smaller than the image.
            connection.addBytesReceived(iStrm.available());
            // The image is returned without being put into keyToImage.
            return Image.createImage(iStrm);
        } catch (Exception e) {
        } finally {
            // Runs after a successful return too, closing the stream and then the connection; any
            // failure above makes the method return null.
            try {
                if (iStrm != null) {
                    iStrm.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Start the homescreen
     * 
     * @param defaultApp
     *            If true will start the default homescreen
     */
    public final void startHomescreen(boolean defaultApp) {
        try {
            // The toggle is sent only when the HSManager application is found.
            ApplicationManager am = ApplicationManager.getApplicationManager();
            Application a = am.getApplication("HSManager",
                    "Sony Ericsson Mobile Communications AB");

            if (a != null) {
                try {
                    if (!defaultApp) {
                        // A missing property makes length() throw; the inner catch logs it and no
                        // toggle is sent.
                        String uri = getAppProperty("SEMC-ToggleInput");
                        if (uri.length() > 0) {
                            invokeToggle(uri);
                        }
                    } else {
                        // The default homescreen is requested by a toggle with no data.
                        invokeToggle(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception me) {
            // the Twitter homescreen is started below in any case
        } finally {
            // Whatever happened above, this tries to start the homescreen application when it is
            // not already running.
            try {
                ApplicationManager am = ApplicationManager.getApplicationManager();
                Application a = am.getApplication("Twitter Homescreen",
                        "Sony Ericsson Mobile Communications AB");
                if (a != null && !a.isStarted()) {
                    a.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Invoke the defaultHomescreen
     * 
     * @param uri
     *            The absolute path to the ui file for the homescreen
     */
    private void invokeToggle(String uri) {
        Invocation invocation = new Invocation();
        // Without the content handler server id property nothing is invoked.
        String id = getAppProperty("SEMC-ContentHandlerServerID");
        if (id == null) {
            return;
        }
        invocation.setID(id);
        invocation.setAction("open");
        if (uri != null) {
            // The uri is sent as bytes in the platform default encoding; null sends no data.
            invocation.setData(uri.getBytes());
        } else {
            invocation.setData(null);
        }
        // The invocation asks for a response; errors from invoke are only logged.
        invocation.setResponseRequired(true);
        try {
            registry.invoke(invocation);
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

    /**
     * Delete the persistant storage
     */
    public static void deleteSettings() {
        String name = "TwitterSettings";

        try {
            // Removes the whole settings store; any exception, such as a missing store, is ignored
            // and the in-memory values stay as they are.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {

        }
    }

    /**
     * Load the persistant data. If no data can be found will apply default
     * values
     */
    public static void loadSettings() {
        String suite = "Twitter";
        String vendor = "Sony Ericsson Mobile Communications AB";
        String name = "TwitterSettings";
        RecordStore settings = null;
        
        try {
            // check for simulator platform
            if (System.getProperty("microedition.platform")
                    .equalsIgnoreCase("SonyEricsson_JP8_240x320/JAVASDK")) {
                // On the emulator the store is opened as this suite's own, without creating it.
                settings = RecordStore.openRecordStore(name, false);
            } else {
                // Elsewhere it is opened as a shared store by name, vendor and suite; MIDP throws
                // RecordStoreNotFoundException when it does not exist.
                settings = RecordStore.openRecordStore(name, vendor, suite);
            }

            // An empty store applies defaults; fields not set by properties keep their initial
            // values.
            if (settings.getNumRecords() == 0) {
                applyDefaults();
                return;
            }
            // Kept so loadTweets can reject a tweets record written before these settings.
            lastSaveTime = settings.getLastModified();

            // Record 1 as written by saveSettings: byte 0 displayMode, 2 colorScheme, 3 standby, 4
            // autoRefresh, 5 timelineType, 6 refreshInterval, and the timeline user in UTF-8 from
            // byte 8.
            byte[] b = settings.getRecord(1);

            // Previous values are kept to detect a change that needs new timeline data.
            final int lastDisplayMode = displayMode;
            final int lastTimelineType = timelineType;
            final String lastTimelineUser = timelineUser;

            // Bytes are signed, so a stored value above 127 reads back negative.
            displayMode = b[0];
            // byte 1 is unused
            colorScheme = b[2];
            showInStandby = (b[3] == 1);
            System.out.println("show in standby " + showInStandby);
            Twitter.autoRefresh = (b[4] == 1);
            timelineType = b[5];
            refreshInterval = b[6];
            // Every byte after offset 8 belongs to the user name; a record of exactly 8 bytes
            // gives an empty name.
            timelineUser = new String(b, 8, b.length - 8, "UTF8");
            
            // Example: the default timelineType 0 against a stored 2 differs, so data is reloaded;
            // a stored 1 with an unchanged type reloads only if displayMode changed.
            if (lastTimelineType != timelineType ||
                    (timelineType == 1 && lastDisplayMode != displayMode) ||
                    (timelineType == 2 && !lastTimelineUser.equals(timelineUser))) {
                // preference changed, reload data
                if (connection != null && connection.isConnected()) {
                    Vector savedTweets = loadTweets();
                    if (savedTweets != null && !savedTweets.isEmpty()) {
                        // Saved tweets are shown through an UpdateTask under a fresh local id,
                        // which also becomes activeRequestId so replies to older ids are dropped.
                        activeRequestId = --requestCounter;
                        new UpdateTask(instance, activeRequestId, savedTweets);
                    } else {
                        // With nothing usable saved, a network request is made instead.
                        Twitter.handleAction(0);
                    }
                }
            }

        } catch (RecordStoreNotFoundException notFound) {
            // A missing store also applies defaults.
            applyDefaults();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (settings != null) {
                    settings.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    private static void applyDefaults() {
        // Marks that no settings were stored, which makes startApp show the disclaimer.
        dataLoaded = true;
        String property = instance.getAppProperty("DefaultRefreshInterval");
        try {
            if (property != null) {
                // "-1" means 60; any other text is parsed as an int, and text that fails to parse
                // leaves refreshInterval unchanged.
                if (property.equalsIgnoreCase("-1")) {
                    refreshInterval = 60;
                } else {
                    refreshInterval = Integer.parseInt(property);
                }
            }
        } catch (Exception je) {
        }
        
        property = instance.getAppProperty("DefaultShowInStandby");
        if (property != null) {
            // Y gives true and any other present value false; an absent property keeps the current
            // value.
            if (property.equalsIgnoreCase("Y")) {
                showInStandby = true;
            } else {
                showInStandby = false;
            }
        }
        
        property = instance.getAppProperty("DefaultTimelineGlobal");
        if (property != null) {
            if (property.equalsIgnoreCase("Y")) {
                // Y picks the public timeline (4), other values home (0); an absent property keeps
                // the current value.
                timelineType = 4;
            } else {
                timelineType = 0;
            }
        }
    }

    /**
     * Initialize the data store
     */
    public static void initDataStore() {
        String name = "TwitterData";
        RecordStore data = null;
        try {
            // Creates the store if needed with AUTHMODE_ANY and writable set, so it can also be
            // opened by name, vendor and suite as saveTweets and loadTweets do.
            data = RecordStore.openRecordStore(name, true,
                    RecordStore.AUTHMODE_ANY, true);

            // Overwrites record 1 with the placeholder, so each start begins with no saved
            // timeline.
            byte[] database = "none".getBytes("UTF8");

            if (data.getNumRecords() > 0) {
                data.setRecord(1, database, 0, database.length);
            } else {
                data.addRecord(database, 0, database.length);
            }

        } catch (RecordStoreNotFoundException notFound) {
        } catch (Exception e) {
            System.out.println("RMS failure");
            e.printStackTrace();
        } finally {
            try {
                if (data != null) {
                    data.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }

    }

    /**
     * Save a tweet vector to persistant storage
     * 
     * @param tweets
     *            The vector of tweets to be saved
     */
    private static void saveTweets(Vector tweets) {
        System.out.println("Saving data");
        String name = "TwitterData";
        String suite = "Twitter";
        String vendor = "Sony Ericsson Mobile Communications AB";
        RecordStore data = null;
        try {
            data = RecordStore.openRecordStore(name, vendor, suite);

            // Relies on initDataStore having created record 1; with an empty store nothing is
            // saved.
            if (data.getNumRecords() == 0) {
                return;
            }
            byte[] fullByte;

            // Calculate space
            int byteCount = 0;
            // Each tweet's seven string fields are encoded first so the buffer can be sized
            // exactly; a null field makes getBytes throw and the catch below skips the save.
            byte[][][] tweetByteData = new byte[tweets.size()][7][];
            byte[] tweetFav = new byte[tweets.size()];
            for (int i = 0; i < tweets.size(); ++i) {
                final Tweet tweet = (Tweet) tweets.elementAt(i);
                tweetByteData[i][0] = tweet.id.getBytes("UTF8");
                tweetByteData[i][1] = tweet.text.getBytes("UTF8");
                tweetByteData[i][2] = tweet.userName.getBytes("UTF8");
                tweetByteData[i][3] = tweet.screenName.getBytes("UTF8");
                tweetByteData[i][4] = tweet.imageUrl.getBytes("UTF8");
                tweetByteData[i][5] = tweet.createdAt.getBytes("UTF8");
                tweetByteData[i][6] = tweet.source.getBytes("UTF8");
                byteCount += tweetByteData[i][0].length + tweetByteData[i][1].length
                        + tweetByteData[i][2].length + tweetByteData[i][3].length
                        + tweetByteData[i][4].length + tweetByteData[i][5].length
                        + tweetByteData[i][6].length;

                tweetFav[i] = (byte) (tweet.favorited ? 1 : 0);
            }

            int bytePos = 0;
            int varSize;

            // each field has two length bytes, each tweet a favorite byte
            fullByte = new byte[byteCount + 15 * tweets.size()];

            for (int j = 0; j < tweets.size(); ++j) {
                // Debug output of the write position per tweet and per field.
                System.out.println("_" + j + "_" + bytePos);
                for (int i = 0; i < tweetByteData[j].length; ++i) {
                    System.out.println("_" + i + "_" + bytePos);
                    // Example: a field "abc" is written as 0, 3, then its three bytes; a length
                    // above 65535 does not fit in two bytes.
                    varSize = tweetByteData[j][i].length;
                    // The length is kept in two bytes, high byte first, as loadTweets reads it.
                    fullByte[bytePos] = (byte) (varSize >> 8);
                    fullByte[bytePos + 1] = (byte) varSize;
                    bytePos += 2;
                    for (int k = 0; k < varSize; ++k) {
                        fullByte[bytePos] = tweetByteData[j][i][k];
                        ++bytePos;
                    }
                }

                // After the seven fields comes one byte, 1 for favorited and 0 otherwise.
                fullByte[bytePos] = tweetFav[j];
                ++bytePos;
            }

            // Replaces record 1 as a whole, which updates the store's modification time.
            data.setRecord(1, fullByte, 0, fullByte.length);

        } catch (RecordStoreNotFoundException notFound) {
        } catch (Exception e) {
            System.out.println("RMS failure");
            e.printStackTrace();
        } finally {
            try {
                if (data != null) {
                    data.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }

    }

    /**
     * Load the tweets saved in persistant storage
     * 
     * @return A vector of tweets
     */
    private static Vector loadTweets() {
        String name = "TwitterData";
        String suite = "Twitter";
        String vendor = "Sony Ericsson Mobile Communications AB";
        RecordStore data = null;
        Vector tweets = null;
        try {
            data = RecordStore.openRecordStore(name, vendor, suite);

            // An empty store gives null.
            if (data.getNumRecords() == 0) {
                return tweets;
            }

            // stored tweets are older than the settings
            if (data.getLastModified() < lastSaveTime) {
                return null;
            }

            final byte[] fullData = data.getRecord(1);
            // initDataStore writes the 4-byte UTF-8 "none" at each start. A saved timeline is
            // never that short, because every tweet costs at least 15 bytes.
            if (fullData.length == 4) {
                // only the "none" placeholder is stored
                return null;
            }
            // The wait screen is shown before parsing and not hidden here.
            mainScreen.waitScreen.show();
            // Initial capacity 20; the vector grows as needed.
            tweets = new Vector(20);
            
            int loadPos = 0;
            int varSize;
            int tweetByteVar = 0;
            String storedString = "";
            Tweet nthTweet = new Tweet();
            // Each pass reads one tweet, seven length-prefixed strings followed by one favorite
            // byte, the same order saveTweets writes.
            while (loadPos < fullData.length) {
                while (tweetByteVar < 7) {
                    // Java bytes are signed, so each length byte is masked back to 0..255.
                    varSize = ((fullData[loadPos] & 0xFF) << 8) | (fullData[loadPos + 1] & 0xFF);
                    loadPos += 2;
                    // Example: bytes 0, 3 and then three UTF-8 bytes give a three-byte string, and
                    // loadPos advances by 5 in all.
                    storedString = new String(fullData, loadPos, varSize, "UTF8");
                    switch (tweetByteVar) {
                    case 0:
                        nthTweet.id = storedString;
                        break;
                    case 1:
                        nthTweet.text = storedString;
                        break;
                    case 2:
                        nthTweet.userName = storedString;
                        break;
                    case 3:
                        nthTweet.screenName = storedString;
                        break;
                    case 4:
                        nthTweet.imageUrl = storedString;
                        break;
                    case 5:
                        nthTweet.createdAt = storedString;
                        break;
                    case 6:
                        nthTweet.source = storedString;
                        break;
                    }
                    loadPos += varSize;
                    ++tweetByteVar;
                }
                // Reset so the next tweet starts at field 0.
                tweetByteVar = 0;
                nthTweet.favorited = (fullData[loadPos] == 1);
                ++loadPos;

                tweets.addElement(nthTweet);
                nthTweet = null;
                System.gc();
                // A new Tweet is created only while bytes remain, so the loop ends with nthTweet
                // null after the last one.
                if (loadPos < fullData.length) {
                    nthTweet = new Tweet();
                }
            }

        } catch (RecordStoreNotFoundException notFound) {
            // data not found
        } catch (Exception e) {
            System.out.println("RMS failure");
            e.printStackTrace();
            // A record cut short throws on an index past its end; the partial vector is then
            // discarded and null returned.
            tweets = null;
        } finally {
            try {
                if (data != null) {
                    data.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
        return tweets;
    }

    /**
     * Saves the current settings to persistant storage
     */
    public static void saveSettings() {
        System.out.println("saving settings");
        RecordStore settings = null;
        String name = "TwitterSettings";

        try {
            // Created if missing, with the same shared access as the data store.
            settings = RecordStore.openRecordStore(name, true,
                    RecordStore.AUTHMODE_ANY, true);

            byte[] lastUser = timelineUser.getBytes("UTF8");
            // Eight fixed bytes then the user name; byte 1 stays 0.
            byte[] b = new byte[8 + lastUser.length];
            b[0] = (byte) displayMode;
            // byte 1 is unused
            b[2] = (byte) colorScheme;
            
            b[3] = (byte) (showInStandby ? 1 : 0);
            b[4] = (byte) (autoRefresh ? 1 : 0);
            b[5] = (byte) timelineType;
            // Each value is cast to one byte, so only -128 to 127 round-trip; a refreshInterval of
            // 200 would read back as -56.
            b[6] = (byte) refreshInterval;
            b[7] = (byte) (useKilometers ? 1 : 0);
            // timeline user name
            for (int i = 0; i < lastUser.length; ++i) {
                b[i + 8] = lastUser[i];
            }
            if (settings.getNumRecords() == 0) {
                settings.addRecord(b, 0, b.length);
            } else {
                // The settings always occupy the single record 1.
                settings.setRecord(1, b, 0, b.length);
            }
            // loadTweets then treats any tweets record modified before now as stale.
            lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (settings != null) {
                    settings.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }

    }

    /**
     * Set the current timeline type
     * 
     * @param timeline
     *            The timeline type to use
     */
    public static void setTimelineType(int timeline) {
        // Stores and saves the value only; no request is made here.
        timelineType = timeline;
        saveSettings();
    }
    /**
     * Set the refersh interval
     * 
     * @param interval
     *            Refersh interval
     */
    public static void setRefreshInterval(int interval) {
        // Stores and saves the value only; the refresh thread is not restarted here.
        refreshInterval = interval;
        saveSettings();
    }

    /**
     * Refresh the current mainScreen
     */
    public static void refreshMainScreen() {
        // Delegates to the canvas's redraw, unlike refreshScreen, which calls refresh.
        mainScreen.redraw();
    }

    /**
     * Check for roaming
     * 
     * @return True if the user is roaming
     */
    public final boolean checkRoaming() {
        // Once cleared, every later call returns false at once.
        if (!roamingCheck) {
            return false;
        }

        // A stored flag of 0 turns checking off for the rest of the run.
        if (!readRoamingFlag()) {
            roamingCheck = false;
            return false;
        }

        String cmcc = System.getProperty("com.sonyericsson.net.cmcc");
        String mcc = System.getProperty("com.sonyericsson.net.mcc");

        // Missing properties count as "0", so two missing values compare equal.
        if (cmcc == null) {
            cmcc = "0";
        }
        if (mcc == null) {
            mcc = "0";
        }
        // When mcc differs from cmcc a warning is due; checking stops and flag 0 is stored, and
        // startApp writes the flag again on the next start.
        if (!mcc.equalsIgnoreCase(cmcc)) {
            roamingCheck = false;
            writeRoamingFlag((byte) 0);
            return true;
        }

        // national roaming also compares the network codes
        if (roamingMode == 1) {
            // Mode 1 also compares mnc with cmnc in the same way.
            String cmnc = System.getProperty("com.sonyericsson.net.cmnc");
            String mnc = System.getProperty("com.sonyericsson.net.mnc");

            if (cmnc == null) {
                cmnc = "0";
            }
            if (mnc == null) {
                mnc = "0";
            }
            if (!mnc.equalsIgnoreCase(cmnc)) {
                roamingCheck = false;
                writeRoamingFlag((byte) 0);
                return true;
            }
        }
        
        // Matching codes leave roamingCheck set, so a later call checks again.
        return false;
    }

    /**
     * True if check for roaming, false if no warning
     * 
     * @return Roaming check flag value
     */
    private static boolean readRoamingFlag() {

        String suite = "Twitter";
        String name = "TwitterRS";
        String vendor = "Sony Ericsson Mobile Communications AB";
        RecordStore settings = null;

        try {
            // Opened as a shared store by name, vendor and suite.
            settings = RecordStore.openRecordStore(name, vendor, suite);

            if (settings.getNumRecords() == 0) {
                // An empty store means the check is on.
                return true;
            }

            byte[] b = settings.getRecord(1);
            // Only a flag of 0 or below turns the check off; startApp writes 1 or 2 to turn it on.
            return b[0] > 0;
        } catch (RecordStoreNotFoundException notFound) {
            // no warning
        } catch (Exception e) {
            System.out.println("RMS failure");
            e.printStackTrace();
        } finally {
            try {
                if (settings != null) {
                    settings.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
        // A missing store or any error also leaves the check on.
        return true;
    }

    private static void writeRoamingFlag(byte value) {
        RecordStore settings = null;
        String name = "TwitterRS";

        try {
            // Created if missing; the flag is always a single byte in record 1.
            settings = RecordStore.openRecordStore(name, true,
                    RecordStore.AUTHMODE_ANY, true);
            byte[] b = new byte[1];
            b[0] = value;
            if (settings.getNumRecords() == 0) {
                settings.addRecord(b, 0, b.length);
            } else {
                settings.setRecord(1, b, 0, b.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (settings != null) {
                    settings.closeRecordStore();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    /**
     * Package-level access to the canvas, null until startApp creates it.
     */
    static MainCanvas getMainScreen() {
        return mainScreen;
    }
}
