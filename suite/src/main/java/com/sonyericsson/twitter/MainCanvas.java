/*
 * Drives the whole client screen: one current AppScreen at a time, painted under notifications,
 * the menu, the wait indicator, a soft key bar and an optional popup. Keys go from keyPressed to
 * the popup first, else the menu, else the current screen and finally its soft key commands. A
 * background thread started by start ticks every 100 ms, drops expired notifications and asks for
 * repaints. Start-up runs the disclaimer, then the roaming warning, then either a stored sign-in
 * whose answer arrives in onResponse or the login screen; onLoggedIn then loads the timeline and
 * starts refreshing. Static members let other classes reach the single instance, so the
 * constructor must have run first.
 */
package com.sonyericsson.twitter;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import unnamed.AppScreen;
import unnamed.ErrorReporter;
import unnamed.LoginScreen;
import unnamed.Navigator;
import unnamed.Popup;
import unnamed.PopupListener;
import unnamed.Resources;
import unnamed.TextInput;
import unnamed.TweetWindow;
import unnamed.TwitterPopup;
import unnamed.UiListener;

/**
 * The main canvas of the client. It shows one screen at a time with its three soft keys (-6, -5
 * and -7 fire the commands set with setSoftKey), the timeline, favorites and messages tabs (left
 * and right switch them), the menu, popups, the wait indicator and notifications.
 */
public class MainCanvas extends Navigator implements Runnable, CommandListener, UiListener, PopupListener, StateListener {
    /**
     * Back stack of screens; emptied whenever the compose screen is opened fresh from the menu or
     * by openUrl.
     */
    public static Stack history = new Stack();

    public static DetailScreen statusScreen;

    public static DetailScreen userScreen;

    public static TweetListScreen directMessages;

    public TweetListScreen timeline;

    public TweetListScreen favorites;

    public TweetWindow contentView;

    public WaitScreen waitScreen;

    public ErrorReporter errorScreen;

    public boolean menuVisible = false;

    /**
     * Set by the constructor; showScreen and onPosted dereference it, so they need a constructed
     * canvas.
     */
    private static MainCanvas instance;

    /**
     * Entries are text ids; 45, 92, 166 and 49 are the timeline-type choices, mapped to types 0,
     * 1, 2 and 4 by typeLabel and menuCommand.
     */
    private static final int[] MENU = { TextIds.NEW_TWEET, TextIds.REFRESH, 45, 92, 166, 49, TextIds.AUTO_REFRESH,
            TextIds.REFRESH_INTERVAL, TextIds.SHOW_IN_STANDBY, TextIds.EXIT };

    /**
     * Refresh intervals in minutes, stepped through in order by the REFRESH_INTERVAL menu entry.
     */
    private static final int[] INTERVALS = { 1, 5, 15, 30, 60 };

    private final Twitter twitter;

    /**
     * Indexed by tab: 0 timeline, 1 favorites, 2 messages.
     */
    private final TweetListScreen[] tabs = new TweetListScreen[3];

    private int tab = 0;

    private AppScreen screen;

    private LoginScreen loginScreen;

    private ErrorReporter startScreen;

    private Popup popup;

    /**
     * Text ids of the left, center and right labels; -1 means no label and no command for that
     * key.
     */
    private final int[] softKeys = { -1, -1, -1 };

    private int menuIndex = 0;

    private TextInput editedInput;

    private boolean editing = false;

    private final Command okCommand = new Command(Resources.getString(TextIds.OK), Command.OK, 1);

    private final Command backCommand = new Command(Resources.getString(TextIds.BACK), Command.BACK, 2);

    /**
     * Id of the pending stored sign-in; onResponse ignores answers for any other id.
     */
    private int loginRequestId = -1;

    /**
     * Counts 100 ms ticks of run; drives the periodic repaint and the wait animation.
     */
    private long frame = 0;

    public MainCanvas(Twitter twitter) {
        instance = this;
        this.twitter = twitter;
        // The second argument, 0, 3 or 4, matches the action codes that load each list through
        // Twitter.handleAction.
        timeline = tabs[0] = new TweetListScreen(this, 0);
        favorites = tabs[1] = new TweetListScreen(this, 3);
        directMessages = tabs[2] = new TweetListScreen(this, 4);
        statusScreen = new DetailScreen(this);
        userScreen = new DetailScreen(this);
        contentView = new TweetWindow(this, null);
        waitScreen = new WaitScreen(this);
        // errorScreen is kept for sign-in errors; a separate reporter of the same kind goes to
        // ErrorReporter.setScreen.
        errorScreen = view(ViewId.ERROR, -1, new int[] { -1, TextIds.OK, -1 });
        ErrorReporter.setScreen(view(ViewId.ERROR, -1, new int[] { -1, TextIds.OK, -1 }));
    }

    private ErrorReporter view(int viewId, int textId, int[] commands) {
        return new ErrorReporter(this, viewId, textId, commands, this, Twitter.logoImage);
    }

    /** Starts the animation thread. */
    public void start() {
        new Thread(this).start();
    }

    /**
     * Loops until another canvas becomes Twitter's main screen. Example: with nothing animating,
     * frame % 10 == 0 repaints once per ten ticks, about once a second; the wait indicator, shown
     * notifications or text editing force a repaint every tick.
     */
    public void run() {
        while (Twitter.getMainScreen() == this) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            ++frame;
            // Copied to a local so a screen change from another thread between the check and the
            // call cannot give a null.
            AppScreen s = screen;
            if (s != null) {
                s.tick(System.currentTimeMillis());
            }
            Vector n = twitter.notifications;
            // Walks from the end, so if an expired entry leaves the vector, the entries still to
            // check keep their index.
            for (int i = n.size() - 1; i >= 0; --i) {
                if (((Notification) n.elementAt(i)).isExpired()) {
                    Twitter.removeNotification((Notification) n.elementAt(i));
                }
            }
            if (waitScreen.visible || n.size() > 0 || editing || frame % 10 == 0) {
                repaint();
            }
        }
    }

    /** The home screen: the current tab when signed in, else the sign-in screen. */
    public void setScreen(AppScreen s) {
        // A null request picks the home: the current tab when connected or when no login screen
        // was ever created, else the login screen.
        if (s == null) {
            s = Twitter.connection.isConnected() || loginScreen == null ? tabs[tab] : loginScreen;
        }
        waitScreen.visible = false;
        menuVisible = false;
        // The old screen is deactivated only when it differs, so re-showing the same screen just
        // reactivates it.
        if (screen != null && screen != s) {
            screen.deactivate();
        }
        screen = s;
        // Labels are cleared before activation, so none of the old screen's survive unless the new
        // screen sets them again.
        softKeys[0] = softKeys[1] = softKeys[2] = -1;
        s.activate();
        s.syncFocus();
        s.refreshLeftSoftKey();
        s.refreshRightSoftKey();
        repaint();
    }

    public static void showScreen(AppScreen s) {
        instance.setScreen(s);
    }

    /** Shows tab 0 (timeline), 1 (favorites) or 2 (messages); favorites and messages load. */
    public void showTab(int index) {
        tab = index;
        setScreen(tabs[index]);
        // Tab 1 loads with action 3 and tab 2 with action 4; the timeline tab is not reloaded
        // here.
        if (index > 0) {
            Twitter.handleAction(index == 1 ? 3 : 4);
        }
    }

    public int getTab() {
        return tab;
    }

    public void setSoftKey(int index, int command) {
        // Repaints only when the label actually changes.
        if (softKeys[index] != command) {
            softKeys[index] = command;
            repaint();
        }
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    protected void keyPressed(int key) {
        // Priority: an open popup takes every key, then the menu; the screen gets nothing while
        // the wait indicator is up.
        if (popup != null) {
            popup.handleKeyDown(key);
        } else if (menuVisible) {
            menuKey(key);
        } else if (screen != null && !waitScreen.visible) {
            // Positive codes are character keys and go first to the focused field; only keys that
            // neither the field nor the screen consumes fall through to the soft keys.
            if (key > 0 && screen.handleKeyInput(key)) {
                // typed into the focused field
            } else if (!screen.handleKeyDown(key)) {
                // Maps -6, -5 and -7 to slots 0, 1 and 2; e.g. -5 runs softKeys[1] through
                // handleCommand.
                int slot = key == -6 ? 0 : key == -5 ? 1 : key == -7 ? 2 : -1;
                if (slot >= 0 && softKeys[slot] >= 0) {
                    screen.handleCommand(softKeys[slot], 0);
                }
            }
        }
        repaint();
    }

    protected void keyRepeated(int key) {
        // Only -1 and -2 repeat while held, so a held key keeps moving through lists and the menu.
        if (key == -1 || key == -2) {
            keyPressed(key);
        }
    }

    protected void keyReleased(int key) {
        if (screen != null) {
            screen.handleKeyUp(key);
        }
    }

    /**
     * Each time the canvas becomes visible, settings are reloaded before showPendingScreen runs.
     */
    protected void showNotify() {
        Twitter.loadSettings();
        twitter.showPendingScreen();
    }

    /**
     * Layers, back to front: background, screen, notifications, menu, wait indicator, soft key
     * bar, popup, then the labels, so labels stay on top of a popup.
     */
    protected void paint(Graphics g) {
        int w = Resources.screenWidth, h = Resources.screenHeight;
        // The clip is reset after each part that may narrow it, so later layers are not cut off.
        g.setClip(0, 0, w, h);
        g.setColor(0x2C6EA8);
        g.fillRect(0, 0, w, h);
        if (screen != null) {
            screen.paint(g);
        }
        g.setClip(0, 0, w, h);
        Vector n = twitter.notifications;
        for (int i = 0; i < n.size(); ++i) {
            ((Notification) n.elementAt(i)).paint(g, h - Resources.SOFTKEY_HEIGHT - 24 * (i + 1));
        }
        if (menuVisible) {
            paintMenu(g);
        }
        if (waitScreen.visible) {
            waitScreen.paintWait(g, (int) frame);
        }
        g.setClip(0, 0, w, h);
        g.setColor(0x10304C);
        g.fillRect(0, h - Resources.SOFTKEY_HEIGHT, w, Resources.SOFTKEY_HEIGHT);
        if (popup != null) {
            popup.paintPopup(g, 0, 0);
            g.setClip(0, 0, w, h);
        }
        g.setColor(0xFFFFFF);
        g.setFont(Resources.boldFont);
        int y = h - Resources.SOFTKEY_HEIGHT + 2;
        int[] anchors = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };
        int[] xs = { 4, w / 2, w - 4 };
        for (int i = 0; i < 3; ++i) {
            // While the menu is open, the screen's labels are replaced by SELECT in the center and
            // BACK on the right.
            int c = menuVisible ? (i == 1 ? TextIds.SELECT : i == 2 ? TextIds.BACK : -1) : softKeys[i];
            if (c >= 0) {
                g.drawString(Resources.getString(c), xs[i], y, Graphics.TOP | anchors[i]);
            }
        }
    }

    private void paintMenu(Graphics g) {
        int lineHeight = Resources.normalFont.getHeight() + 4;
        // The box sits just above the soft key bar; e.g. a 16 pixel font gives lineHeight 20 and,
        // for the ten entries, a box 206 pixels tall.
        int top = Resources.screenHeight - Resources.SOFTKEY_HEIGHT - MENU.length * lineHeight - 6;
        g.setColor(0xF0F4F8);
        g.fillRect(4, top, Resources.screenWidth - 8, MENU.length * lineHeight + 6);
        g.setFont(Resources.normalFont);
        for (int i = 0; i < MENU.length; ++i) {
            int y = top + 3 + i * lineHeight;
            if (i == menuIndex) {
                g.setColor(0x5DA9DD);
                g.fillRect(6, y, Resources.screenWidth - 12, lineHeight);
            }
            g.setColor(0);
            g.drawString(menuLabel(MENU[i]), 10, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private String menuLabel(int id) {
        String s = Resources.getString(id);
        if (id == TextIds.AUTO_REFRESH) {
            return s + ": " + Resources.getString(Twitter.autoRefresh ? TextIds.ON : TextIds.OFF);
        } else if (id == TextIds.SHOW_IN_STANDBY) {
            return s + ": " + Resources.getString(Twitter.showInStandby ? TextIds.ON : TextIds.OFF);
        } else if (id == TextIds.REFRESH_INTERVAL) {
            return s + ": " + Twitter.refreshInterval + " min";
        } else if (id == 45 || id == 92 || id == 166 || id == 49) {
            // The current timeline type is marked with "* "; the others get two spaces so the
            // labels stay aligned.
            return (id == typeLabel(Twitter.timelineType) ? "* " : "  ") + s;
        }
        return s;
    }

    private static int typeLabel(int type) {
        // Type 0 and any type other than 1, 2 or 4 give 45.
        return type == 1 ? 92 : type == 2 ? 166 : type == 4 ? 49 : 45;
    }

    public void showMenu() {
        menuVisible = true;
        menuIndex = 0;
        repaint();
    }

    public void hideMenu() {
        menuVisible = false;
        repaint();
    }

    private void menuKey(int key) {
        if (key == -1 || key == -2) {
            // Wraps in both directions: adding MENU.length - 1 steps back one; e.g. from 0 with
            // ten entries, (0 + 9) % 10 = 9, the last entry.
            menuIndex = (menuIndex + (key == -1 ? MENU.length - 1 : 1)) % MENU.length;
        } else if (key == -7) {
            hideMenu();
        } else if (key == -5 || key == -6) {
            hideMenu();
            menuCommand(MENU[menuIndex]);
        }
    }

    /** Carries out a menu entry (a text id of MENU). */
    void menuCommand(int id) {
        if (id == TextIds.NEW_TWEET) {
            history.removeAllElements();
            contentView.startNewTweet();
            setScreen(contentView);
        } else if (id == TextIds.REFRESH) {
            // Same action codes as showTab: 0 for the timeline, 3 for favorites, 4 for messages.
            Twitter.handleAction(tab == 0 ? 0 : tab == 1 ? 3 : 4);
        } else if (id == 45 || id == 92 || id == 166 || id == 49) {
            int type = id == 92 ? 1 : id == 166 ? 2 : id == 49 ? 4 : 0;
            if (type == 2) {
                // The user timeline is pointed at the signed-in user before it loads.
                Twitter.timelineUser = Twitter.currentUser;
            }
            showTimeline(type, id);
        } else if (id == TextIds.AUTO_REFRESH) {
            Twitter.autoRefresh = !Twitter.autoRefresh;
            Twitter.saveSettings();
            twitter.startRefreshThread();
        } else if (id == TextIds.REFRESH_INTERVAL) {
            // Moves to the next interval; 60 and any value not in INTERVALS wrap to 1, because the
            // loop never matches the last entry. E.g. 5 becomes 15, 60 becomes 1.
            int next = INTERVALS[0];
            for (int i = 0; i < INTERVALS.length - 1; ++i) {
                if (Twitter.refreshInterval == INTERVALS[i]) {
                    next = INTERVALS[i + 1];
                }
            }
            Twitter.setRefreshInterval(next);
        } else if (id == TextIds.SHOW_IN_STANDBY) {
            Twitter.showInStandby = !Twitter.showInStandby;
            Twitter.saveSettings();
            if (Twitter.showInStandby) {
                twitter.startHomescreen(false);
            } else {
                Twitter.stopHomescreen();
            }
        } else if (id == TextIds.EXIT) {
            // The popup calls back onChoice with the answer; a yes shuts the application down.
            showPopup(new TwitterPopup(0, TextIds.QUESTION_EXIT, 50, 100, Resources.normalFont, this), null);
        }
    }

    /** Switches the timeline to a type (0 home, 1 nearby, 2 user, 4 public), saves and loads it. */
    public void showTimeline(int type, int labelId) {
        // Always lands on tab 0, the timeline, and reloads it; the popup fills labelId into the
        // SHOWING text through "%s".
        Twitter.setTimelineType(type);
        tab = 0;
        setScreen(timeline);
        Twitter.handleAction(0);
        showPopup(new TwitterPopup(0, labelId, "%s", TextIds.SHOWING, 70, 140, Resources.normalFont, true), null);
    }

    public void onChoice(boolean yes) {
        closePopup();
        if (yes) {
            twitter.shutdown();
        }
    }

    public void showPopup(Popup p, AppScreen returnTo) {
        waitScreen.visible = false;
        menuVisible = false;
        // The popup returns to returnTo only while that screen is still active; otherwise,
        // including null, to the screen shown now.
        p.returnScreen = returnTo != null && returnTo.active ? returnTo : screen;
        popup = p;
        repaint();
    }

    public void showMessage(AppScreen s, int textId) {
        showPopup(new TwitterPopup(0, textId, 70, 140, Resources.normalFont, false), s);
    }

    public void closePopup() {
        // Closing reactivates the current screen and restores its soft keys.
        popup = null;
        if (screen != null) {
            screen.activate();
            screen.refreshLeftSoftKey();
            screen.refreshRightSoftKey();
        }
        repaint();
    }

    /** Shows the text of a "90..." error code: on an error screen, or as a message over a screen. */
    public void showError(AppScreen s, String code) {
        // Any code starting "901" gets the connection text; every other code, such as "902", gets
        // the server text.
        int textId = code.startsWith("901") ? TextIds.ERROR_CONNECTION : TextIds.ERROR_SERVER;
        // An error screen shows the text itself; other screens stay and get a message popup over
        // them.
        if (s instanceof ErrorReporter) {
            ((ErrorReporter) s).textId = textId;
            setScreen(s);
        } else {
            showMessage(s, textId);
        }
    }

    /** Shows the wait indicator until the answer to the request arrives. */
    public void showProgress(AppScreen s, int requestId, boolean cancelable) {
        synchronized (Twitter.connection) {
            // an answer that came first has already moved on
            waitScreen.visible = Twitter.connection.isPending(requestId);
        }
        repaint();
    }

    public void refresh() {
        waitScreen.visible = false;
        // Selection returns to the first tweet, and avatars of the new list start loading in the
        // background.
        timeline.select(0);
        loadAvatars(Twitter.tweetList);
        repaint();
    }

    public void redraw() {
        repaint();
    }

    public void showView(int viewId, UiListener listener) {
        setScreen(new ErrorReporter(this, viewId, TextIds.TIMELINE_UPDATED, new int[] { -1, TextIds.OK, -1 },
                listener, Twitter.logoImage));
    }

    public void showOfflineScreen() {
        setScreen(view(ViewId.OFFLINE, TextIds.OFFLINE, new int[] { -1, -1, TextIds.EXIT }));
    }

    public void showDisclaimer() {
        setScreen(view(ViewId.DISCLAIMER, TextIds.DISCLAIMER, new int[] { TextIds.ACCEPT, -1, TextIds.DECLINE }));
    }

    public void showRoamingWarning() {
        setScreen(view(ViewId.ROAMING, TextIds.ROAMING, new int[] { TextIds.ACCEPT, -1, TextIds.DECLINE }));
    }

    public void showLoginScreen() {
        if (loginScreen == null) {
            loginScreen = new LoginScreen(this, null);
        }
        setScreen(loginScreen);
    }

    /** The start screen of a stored login; StartupRunnable signs in with it. */
    public void showStartScreen() {
        // A new start screen each time; isStarting compares against it by identity, so
        // StartupRunnable signs in only while this exact screen shows.
        startScreen = view(ViewId.START, TextIds.SIGNING_IN, new int[] { -1, -1, TextIds.EXIT });
        setScreen(startScreen);
    }

    boolean isStarting() {
        return screen != null && screen == startScreen;
    }

    /** Signs in with the stored login; the answer comes to onResponse. */
    void signInStored() {
        // Synchronized on the canvas like onResponse, so an answer arriving at once waits until
        // loginRequestId holds the new id instead of being dropped.
        synchronized (this) {
            loginRequestId = Twitter.connection.loginStored(this);
        }
        showProgress(startScreen, loginRequestId, false);
    }

    public synchronized void onResponse(int requestId, String response) {
        // Only the stored sign-in's answer is handled; answers to other requests end here.
        if (requestId != loginRequestId) {
            return;
        }
        if (response.startsWith("90")) {
            showError(errorScreen, response);
        } else if (response.indexOf("<error>") != -1) {
            ConnectionManager.resetLogin();
            showLoginScreen();
            showMessage(loginScreen, TextIds.LOGIN_FAILED);
        } else {
            Twitter.currentUser = Twitter.connection.getUserName();
            Navigator.show(null);
            onLoggedIn();
        }
    }

    public void onUiEvent(int viewId, int command) {
        // EXIT or DECLINE on any view quits, so declining the disclaimer or the roaming warning
        // ends the application.
        if (command == TextIds.EXIT || command == TextIds.DECLINE) {
            twitter.shutdown();
        } else if (viewId == ViewId.DISCLAIMER) {
            // accepted: the saved settings mark the first run as done
            Twitter.saveSettings();
            if (twitter.checkRoaming()) {
                showRoamingWarning();
            } else {
                continueStart();
            }
        } else if (viewId == ViewId.ROAMING) {
            // Accepting the roaming warning resumes start-up the same way as a disclaimer without
            // roaming.
            continueStart();
        } else {
            Navigator.show(null);
        }
    }

    private void continueStart() {
        // With a stored login, the start screen shows while signInStored runs; otherwise the user
        // signs in by hand.
        if (Twitter.connection.hasStoredLogin()) {
            showStartScreen();
            signInStored();
        } else {
            showLoginScreen();
        }
    }

    /** After a sign-in: load the timeline, start the refresh and the widget, open what waits. */
    public void onLoggedIn() {
        Twitter.handleAction(0);
        twitter.startRefreshThread();
        if (Twitter.showInStandby) {
            twitter.startHomescreen(false);
        }
        // pendingUrl is cleared before opening, so it is used once.
        if (twitter.pendingUrl != null) {
            String url = twitter.pendingUrl;
            twitter.pendingUrl = null;
            openUrl(url, true);
        }
    }

    /** Opens the compose screen with a photo path handed in by another application. */
    public void openUrl(String url, boolean refresh) {
        history.removeAllElements();
        contentView.startNewTweet();
        setScreen(contentView);
        contentView.setPhotoPath(url, refresh);
    }

    public static void openLink() {
        Twitter.instance.openSignup();
    }

    public static void onPosted() {
        instance.showMessage(null, TextIds.POST_SENT);
    }

    /** Edits a text field in a MIDP TextBox and comes back. */
    public void editText(TextInput input) {
        editedInput = input;
        String text = input.getText();
        // Capacity is at least 1000 characters, or the current text's length when longer, so the
        // existing text always fits.
        TextBox box = new TextBox(Resources.getString(TextIds.EDIT), text, Math.max(1000, text.length()),
                input.isMasked() ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        Display.getDisplay(twitter).setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        // Only OK copies the text back; BACK discards the edit. Either way the canvas returns and
        // the screen is invalidated to redraw.
        if (c == okCommand && editedInput != null) {
            editedInput.setText(((TextBox) d).getString());
        }
        editedInput = null;
        Display.getDisplay(twitter).setCurrent(this);
        if (screen != null) {
            screen.invalidate();
        }
    }

    /** Takes a photo with the phone's camera for the compose screen; without one it gives up. */
    public void takePhoto() {
        // Runs on its own thread because the capture calls block.
        new Thread(new Runnable() {
            public void run() {
                byte[] photo = null;
                Player camera = null;
                try {
                    camera = Manager.createPlayer("capture://video");
                    camera.realize();
                    VideoControl video = (VideoControl) camera.getControl("VideoControl");
                    video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.this);
                    camera.start();
                    photo = video.getSnapshot(null);
                } catch (Exception e) {
                    // no camera
                } finally {
                    // The player is closed in finally, whether the snapshot worked or threw.
                    if (camera != null) {
                        camera.close();
                    }
                }
                // Any failure leaves photo null, and the compose screen cancels its photo instead.
                if (photo != null) {
                    contentView.setPhoto(photo);
                } else {
                    contentView.cancelPhoto();
                }
                repaint();
            }
        }).start();
    }

    /** Downloads the avatars of the tweets into Twitter's image caches. */
    public void loadAvatars(Vector tweets) {
        // Copies the tweets first, so the download thread walks a snapshot while the caller's
        // vector may change.
        final Vector list = new Vector();
        for (int i = 0; i < tweets.size(); ++i) {
            list.addElement(tweets.elementAt(i));
        }
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < list.size(); ++i) {
                    String url = ((Tweet) list.elementAt(i)).imageUrl;
                    // Skips tweets without an image URL and URLs already cached; each URL is its
                    // own cache key.
                    if (url.length() > 0 && !Twitter.imageUrlToKey.containsKey(url)) {
                        Image img = Twitter.loadImage(url);
                        if (img != null) {
                            Twitter.keyToImage.put(url, img);
                            Twitter.imageUrlToKey.put(url, url);
                            twitter.activeImages.addElement(url);
                            // Repaints after each image, so avatars appear as they arrive.
                            repaint();
                        }
                    }
                }
            }
        }).start();
    }
}
