/*
 * Tests of the homescreen widget, run in an emulator after the main Twitter application has signed
 * a user in and saved a timeline. Most tests go through widget(), which leaves the fetched
 * timeline in the static mainTweets for comparison, then inspect the widget's canvas, its client
 * singleton and the record stores, reaching private members by reflection. The @After method stops
 * the emulator and clears RMS, so each test starts without the previous test's stored user or
 * timeline.
 */
package com.sonyericsson.twitter;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sonyericsson.ams.ApplicationManager;

import se.vitamin.ui.ButtonList;

/** The homescreen widget, after the main application has signed in. */
public class WidgetTest {
    private static final String WIDGET = "com.sonyericsson.twitter.TwitterClient";
    /**
     * Timeline the main application fetched in widget(), used as the expected content of the
     * widget's saved and shown tweets.
     */
    private static Vector<?> mainTweets;

    @After
    public void stop() {
        Emulator.stop();
        // Clearing RMS matters for withoutStoredUserItClosesDown, which needs no signed-in user
        // left behind by an earlier test.
        Emulator.resetRms();
    }

    /** First run of the main application (disclaimer accepted, alice signed in), then the widget. */
    static TwitterCanvas widget(String[] props) throws Exception {
        Phone.service();
        // A fresh vector keeps the wait below from being satisfied by a previous run's tweets.
        Twitter.tweetList = new Vector<Object>();
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.JAD, Phone.HOME);
        Emulator.key(-6);
        Phone.signIn("alice", "secret");
        Phone.waitFor("timeline", () -> Twitter.tweetList.size() > 0 && !Twitter.busy);
        mainTweets = Twitter.tweetList;
        // Nulling the singleton lets callers tell whether the widget start created a new instance.
        TwitterClient._instance = null;
        Emulator.start(WIDGET, Phone.JAD, props);
        return (TwitterCanvas) Emulator.current();
    }

    @Test
    public void startsInStandbyWithTheSavedThenFetchedTweets() throws Exception {
        TwitterCanvas canvas = widget(Phone.HOME);
        assertFalse(canvas.activeMode);
        Vector<?> saved = TwitterClient._instance.getTimelineRMS();
        assertEquals(mainTweets.size(), saved.size());
        for (int i = 0; i < saved.size(); ++i) {
            Tweet a = (Tweet) mainTweets.elementAt(i), b = (Tweet) saved.elementAt(i);
            // Each field is concatenated into one string, so a difference in any field fails
            // without relying on how Tweet compares itself.
            assertEquals(a.id + a.text + a.userName + a.screenName + a.imageUrl + a.createdAt + a.source + a.favorited,
                    b.id + b.text + b.userName + b.screenName + b.imageUrl + b.createdAt + b.source + b.favorited);
        }
        // Waits until tweets are shown and the queue is drained, so areIn is complete before
        // counting.
        Phone.waitFor("bubbles", () -> canvas.tweetsForCurrentView.size() > 0 && canvas.tweetQueue.getAll().isEmpty());
        assertEquals(mainTweets.size(), canvas.areIn.size());
        // An unknown screen name must not get bob's avatar.
        assertNotSame(TwitterClient.getAvatarImage("nobody"), TwitterClient.getAvatarImage("bob"));
        synchronized (canvas) { // no timeline answer saves in between
            Tweet first = (Tweet) mainTweets.elementAt(0);
            // The text's UTF-8 length is twice its character count, testing that the save copes
            // with multibyte text.
            first.text = String.join("", java.util.Collections.nCopies(140, "\u0436")); // 280 UTF-8 bytes
            // saveTweets is private and static, so it is invoked through reflection with a null
            // receiver.
            Method save = Twitter.class.getDeclaredMethod("saveTweets", Vector.class);
            save.setAccessible(true);
            save.invoke(null, mainTweets);
            assertEquals(first.text, ((Tweet) TwitterClient._instance.getTimelineRMS().elementAt(0)).text);
            Method load = Twitter.class.getDeclaredMethod("loadTweets");
            load.setAccessible(true);
            // The widget writes its copy back (areIn is non-empty here), and the main
            // application's loadTweets must still read the same texts.
            TwitterClient._instance.saveTimelineRMS(canvas.areIn.size() > 0 ? TwitterClient._instance.getTimelineRMS() : null);
            assertEquals(Phone.texts(mainTweets), Phone.texts((Vector<?>) load.invoke(null)));
        }
    }

    @Test
    public void withoutStoredUserItClosesDown() throws Exception {
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.JAD, Phone.HOME);
        // The main application is started but no one signs in, so the widget finds no stored user.
        Emulator.key(-6);
        TwitterClient._instance = null;
        try {
            Emulator.start(WIDGET, Phone.JAD, Phone.HOME);
            fail("the widget stayed");
        } catch (IllegalStateException closedDown) {
            // A non-null instance shows the widget was created before it closed.
            assertNotNull("it was started", TwitterClient._instance);
        }
    }

    @Test
    public void softKeyActivatesBackGoesToStandbyAndSelectOpensTheMainApp() throws Exception {
        TwitterCanvas canvas = widget(Phone.HOME);
        TwitterClient client = TwitterClient._instance;
        client.getHomescreen().press();
        assertTrue(canvas.activeMode);
        assertEquals(0, Phone.get(canvas, "sel"));
        Method destroy = TwitterClient.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        try {
            // Refusing destruction while active surfaces as MIDletStateChangeException wrapped by
            // reflection, and the refusal also returns the canvas to standby.
            destroy.invoke(client, true);
            fail("destroyed while active");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof MIDletStateChangeException);
        }
        assertFalse(canvas.activeMode);
        client.getHomescreen().press();
        // Select in active mode starts the main application and puts the widget back in standby.
        Emulator.key(-5);
        assertFalse(canvas.activeMode);
        assertTrue(ApplicationManager.getApplicationManager()
                .getApplication("Twitter", "Sony Ericsson Mobile Communications AB").isStarted());
    }

    @Test
    public void typeDialogSavesTheChoiceAndReloads() throws Exception {
        TwitterCanvas canvas = widget(Phone.HOME);
        TwitterClient._instance.getHomescreen().press();
        // This key sequence opens the type dialog, moves to a choice and confirms it, which is
        // expected to give standby id 4.
        Emulator.key(-6);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(4, TwitterClient.standbyId);
        // The choice is stored as byte 5 of the first settings record.
        assertEquals(4, RecordStore.openRecordStore("TwitterSettings", false).getRecord(1)[5]);
        // The reload shows five tweets, the last with this text.
        Phone.waitFor("public", () -> canvas.areIn.size() == 5 && ((TweetMessage) canvas.areIn.elementAt(4)).getTweet()
                .text.equals("Lunch at the old town market"));
        ButtonList options = (ButtonList) Phone.get(Phone.get(canvas, "dialog"), "_options");
        options.selectButton(2);
        // Rebuilding text for a language change must keep the dialog's selected option.
        TwitterClient.languageUpdate();
        assertEquals(2, options.getIndex());
    }

    @Test
    public void offeredUpdateIsAskedAndYesOpensItAndExits() throws Exception {
        TwitterCanvas canvas = widget(Phone.HOME);
        TwitterClient client = TwitterClient._instance;
        Phone.waitFor("update check", () -> (Boolean) Phone.get(client, "hasUpdate"));
        client.getHomescreen().press();
        assertNotNull(Phone.get(canvas, "listener"));
        Emulator.key(-6);
        // Answering yes requests the download descriptor first and then the widget exits.
        assertEquals("http://localhost:8765/download/Twitter.jad", Emulator.requests.get(0));
        assertTrue(Emulator.destroyed());
    }

    @Test
    public void refusedModelIsNotAskedAndRoamingFetchesNothing() throws Exception {
        // These properties describe the network and the phone model; the test expects the model to
        // be refused by the updater and the network to count as roaming.
        String[] props = { "com.sonyericsson.net.rat=3", "com.sonyericsson.net.mcc=234", "com.sonyericsson.net.cmcc=240",
                "microedition.platform=SonyEricssonK610i" };
        TwitterCanvas canvas = widget(props);
        TwitterClient client = TwitterClient._instance;
        Phone.waitFor("update check", () -> Phone.get(client, "updater") != null
                && !((TwitterUpdater) Phone.get(client, "updater")).isWorking());
        assertTrue(((TwitterUpdater) Phone.get(client, "updater")).rejected());
        assertTrue((Boolean) Phone.get(canvas, "roaming"));
        // No timeline request was made while roaming.
        assertEquals(-1, Phone.get(canvas, "reqId"));
        client.getHomescreen().press();
        // With the update refused, pressing the widget sets no listener for an update question.
        assertNull(Phone.get(canvas, "listener"));
    }
}
