/*
 * Drives the main MIDlet with Emulator key presses to post new tweets, replies, retweets, direct
 * messages, located posts and photo posts, then checks the result through Phone's reflective field
 * reads and HTTP GETs to the local service on port 8765. Each test begins with Phone.signedIn or
 * its own Emulator.start. The send and sent helpers expect a compose TweetWindow to be current and
 * a popup to answer the post. After each test the MIDlet is stopped and the record stores are
 * emptied.
 */
package com.sonyericsson.twitter;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.After;
import org.junit.Test;

import unnamed.LoginScreen;
import unnamed.Resources;
import unnamed.TweetWindow;
import unnamed.Widget;

/** Compose and post, location, photo, a photo handed in by another application. */
public class ComposeTest {
    @After
    public void stop() {
        Emulator.stop();
        // The record stores are emptied after stop, so the next test's launch finds no stored
        // login or settings. StartTest shows that a stored login signs the app in at start.
        Emulator.resetRms();
    }

    /** Moves the focus down to the Send button and presses it, then waits for the answer. */
    static void send() throws Exception {
        // Read on each call, so this is whichever compose window the main canvas holds now.
        TweetWindow compose = Twitter.getMainScreen().contentView;
        // Presses down at most four times and stops once sendButton has focus. The bound ends the
        // loop even if Send is never reached, and select then acts on whatever control is focused.
        for (int i = 0; i < 4 && !((Widget) Phone.get(compose, "sendButton")).hasFocus(); ++i) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        // Polls every 50 ms, up to 100 times, until the main canvas shows a popup, which is the
        // answer to the post.
        Phone.waitFor("answer", () -> SignInTest.popupShown());
    }

    /** Menu, New tweet. */
    static void compose() {
        // The soft key opens the menu, and select takes the entry the tests rely on being New
        // tweet.
        Emulator.key(-6);
        Emulator.key(-5);
    }

    static void sent() throws Exception {
        assertEquals(Resources.getString(TextIds.POST_SENT), Phone.popup());
        // Dismisses the popup. The callers then assert which screen the app returned to.
        Emulator.key(-5);
    }

    @Test
    public void newTweetIsPostedAndBackGoesHome() throws Exception {
        Phone.signedIn();
        compose();
        assertTrue(Phone.screen() instanceof TweetWindow);
        Phone.type("Hello from the phone");
        send();
        sent();
        assertSame(Twitter.getMainScreen().timeline, Phone.screen());
        // Starts a load of the selected timeline, as TimelineTest.load does. Waiting on busy makes
        // sure the list is read only after the load ends.
        Twitter.handleAction(0);
        Phone.waitFor("timeline", () -> !Twitter.busy);
        // Index 0 is expected to hold the newest post.
        assertEquals("Hello from the phone", ((Tweet) Twitter.tweetList.elementAt(0)).text);
    }

    @Test
    public void replyRetweetAndMessageGoBackByHistory() throws Exception {
        Phone.signedIn();
        // Select on the timeline opens this first entry on the status screen. It is kept so the
        // reply and the retweet can be checked against its id, name and text.
        Tweet first = (Tweet) Twitter.tweetList.elementAt(0);
        Emulator.key(-5);
        assertSame(MainCanvas.statusScreen, Phone.screen());
        // Select on the status screen opens the reply compose. The typed text reaches the service
        // prefixed with "@name ", as the later assertion shows.
        Emulator.key(-5);
        Phone.type("see you");
        send();
        sent();
        assertSame(MainCanvas.statusScreen, Phone.screen());
        // One step down and select picks the next status action. Its text is sent unchanged and
        // arrives as "RT @name: text".
        Emulator.key(-2);
        Emulator.key(-5);
        send();
        sent();
        assertSame(MainCanvas.statusScreen, Phone.screen());
        String timeline = Phone.http("bob", "bobpass", "/statuses/home_timeline.xml");
        assertTrue(timeline, timeline.contains("<in_reply_to_status_id>" + first.id + "</in_reply_to_status_id>"));
        XmlParser parser = new XmlParser();
        parser.parse(timeline);
        // Newest first: the retweet, sent later, is at index 0 and the reply is at index 1.
        assertEquals("RT @" + first.screenName + ": " + first.text, Phone.texts(parser.getResult()).get(0));
        assertEquals("@" + first.screenName + " see you", Phone.texts(parser.getResult()).get(1));
        // The soft key leaves the status screen. Each of the two later -4 presses moves one tab
        // along, first to favorites and then to messages, as in TimelineTest.
        Emulator.key(-7);
        Emulator.key(-4);
        Phone.waitFor("favorites", () -> !Twitter.getMainScreen().waitScreen.visible);
        Emulator.key(-4);
        // Waits for both the messages and the hidden wait screen, so select lands on a message and
        // not on the wait screen.
        Phone.waitFor("messages", () -> MainCanvas.directMessages.getMessages().size() > 0
                && !Twitter.getMainScreen().waitScreen.visible);
        Emulator.key(-5);
        Phone.type("Friday it is");
        send();
        sent();
        // Back by history lands on the messages view, where the compose was opened.
        assertSame(MainCanvas.directMessages, Phone.screen());
        assertTrue(Phone.http("bob", "bobpass", "/direct_messages.xml").contains("<text>Friday it is</text>"));
    }

    @Test
    public void tooLongTextIsRefused() throws Exception {
        Phone.signedIn();
        compose();
        // new char[141] is filled with '\0', and each of those becomes 'x', giving 141 letters.
        // The app must refuse that length.
        Phone.type(new String(new char[141]).replace('\0', 'x'));
        send();
        assertEquals(Resources.getString(TextIds.TEXT_TOO_LONG), Phone.popup());
        Emulator.key(-5);
        // After the refusal the compose window stays current, so the text can still be edited.
        assertTrue(Phone.screen() instanceof TweetWindow);
    }

    @Test
    public void locationIsLookedUpBeforeThePost() throws Exception {
        Phone.signedIn();
        compose();
        Phone.type("Here I am");
        // Down, then -1, then select work the control below the text field. The post is expected
        // to carry a location, because it later shows up in timeline type 1.
        Emulator.key(-2);
        Emulator.key(-1);
        Emulator.key(-5);
        send();
        sent();
        // Type 1 is the timeline this test waits on under the name "nearby".
        Twitter.setTimelineType(1);
        Twitter.handleAction(0);
        Phone.waitFor("nearby", () -> !Twitter.busy);
        assertEquals("Here I am", ((Tweet) Twitter.tweetList.elementAt(0)).text);
    }

    @Test
    public void photoFromTheCameraIsUploaded() throws Exception {
        Phone.signedIn();
        compose();
        Phone.type("Snap");
        Emulator.key(-2);
        // Select on the control below the text starts the camera. photoData fills in later, so it
        // is polled for.
        Emulator.key(-5);
        TweetWindow compose = Twitter.getMainScreen().contentView;
        Phone.waitFor("photo", () -> Phone.get(compose, "photoData") != null);
        send();
        sent();
        String posts = Phone.http("alice", "secret", "/statuses/public_timeline.xml");
        // The posted text is the typed text, a space, and a photo URL on the local service.
        assertTrue(posts, posts.contains("<text>Snap http://localhost:8765/photos/"));
    }

    @Test
    public void photoHandedInWaitsForSignInThenIsUploaded() throws Exception {
        Path photo = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/root1/photo.png");
        Files.createDirectories(photo.getParent());
        Files.copy(Paths.get("src/main/resources/logo.png"), photo,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Phone.service();
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.jad("legalDisclaimer", "N"), Phone.HOME);
        // Hands the file URL to the app through the content handler Registry, as another
        // application would. The ID equals the MIDlet class name.
        Invocation inv = new Invocation();
        inv.setID("com.sonyericsson.twitter.Twitter");
        inv.setURL("file:///root1/photo.png");
        Registry.getRegistry("test").invoke(inv);
        // Before sign-in, the URL is kept as pendingUrl and the sign-in screen is shown.
        assertEquals("file:///root1/photo.png", Twitter.instance.pendingUrl);
        assertTrue(Phone.screen() instanceof LoginScreen);
        Phone.signIn("alice", "secret");
        // Once signed in, the app opens the compose window for the pending photo on its own.
        Phone.waitFor("compose", () -> Phone.screen() instanceof TweetWindow);
        Phone.type("My photo");
        send();
        sent();
        String posts = Phone.http("alice", "secret", "/statuses/public_timeline.xml");
        assertTrue(posts, posts.contains("<text>My photo http://localhost:8765/photos/"));
    }
}
