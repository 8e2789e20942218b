/*
 * Tests timeline loading for each type, the favorites and messages tabs, a reload of saved tweets
 * after a settings change, and the error screen and popup for a failed or non-XML answer. Each
 * test ends by stopping the MIDlet and emptying the record stores.
 */
package com.sonyericsson.twitter;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import unnamed.ErrorReporter;

/** Timelines, favorites and messages, reload of saved tweets. */
public class TimelineTest {
    @After
    public void stop() {
        Emulator.stop();
        Emulator.resetRms();
    }

    /**
     * Selects the type, starts the load with handleAction(0), and polls until busy clears.
     */
    private static void load(int type) throws Exception {
        Twitter.setTimelineType(type);
        Twitter.handleAction(0);
        Phone.waitFor("timeline " + type, () -> !Twitter.busy);
    }

    @Test
    public void eachTimelineTypeShowsItsPosts() throws Exception {
        Phone.signedIn();
        assertEquals("Landed & heading downtown <finally>", Phone.texts(Twitter.tweetList).get(0));
        load(1);
        assertEquals(Arrays.asList("Lunch at the old town market"), Phone.texts(Twitter.tweetList));
        // Type 2 lists the posts of timelineUser.
        Twitter.timelineUser = "bob";
        load(2);
        assertEquals(Arrays.asList("Landed & heading downtown <finally>", "Ferry ride to the archipelago, 5 km out"),
                Phone.texts(Twitter.tweetList));
        // With a radius of 4 km, the ferry post said to be 5 km out is excluded. As 4 miles, about
        // 6.4 km, it is included.
        Twitter.displayMode = 4;
        load(1);
        assertEquals("4 km do not reach the ferry", 1, Twitter.tweetList.size());
        Twitter.useKilometers = false;
        load(1);
        assertEquals("4 miles do", 2, Twitter.tweetList.size());
        Twitter.useKilometers = true;
        load(4);
        assertEquals(5, Twitter.tweetList.size());
        // The first tweet's avatar must have been fetched for its imageUrl.
        assertNotNull("avatar", Twitter.getImageFor(((Tweet) Twitter.tweetList.elementAt(0)).imageUrl));
    }

    @Test
    public void favoritesAndMessagesTabsLoad() throws Exception {
        Phone.signedIn();
        Emulator.key(-4);
        MainCanvas main = Twitter.getMainScreen();
        Phone.waitFor("favorites", () -> main.favorites.getTweets().size() > 0);
        assertEquals(Arrays.asList("Ferry ride to the archipelago, 5 km out"), Phone.texts(main.favorites.getTweets()));
        Emulator.key(-4);
        Phone.waitFor("messages", () -> MainCanvas.directMessages.getMessages().size() > 0);
        assertEquals("bob", ((Tweet) MainCanvas.directMessages.getMessages().elementAt(0)).screenName);
    }

    @Test
    public void changedTypeShowsSavedTweetsFirst() throws Exception {
        Phone.signedIn();
        Twitter.saveSettings();
        RecordStore settings = RecordStore.openRecordStore("TwitterSettings", false);
        byte[] b = settings.getRecord(1);
        // Overwrites byte 5 of the saved settings. The test expects loadSettings to read it back
        // as timelineType 4.
        b[5] = 4;
        settings.setRecord(1, b, 0, b.length);
        Thread.sleep(20);
        RecordStore data = RecordStore.openRecordStore("TwitterData", false);
        byte[] saved = data.getRecord(1);
        // After a short sleep, rewrites the saved tweets record with its own bytes, so the data
        // store changes after the settings store.
        data.setRecord(1, saved, 0, saved.length);
        java.util.List<String> shown = Phone.texts(Twitter.tweetList);
        // A fresh list, so the wait sees only tweets that loadSettings restores.
        Twitter.tweetList = new java.util.Vector();
        Twitter.loadSettings();
        Phone.waitFor("saved tweets", () -> Twitter.tweetList.size() > 0);
        assertEquals(4, Twitter.timelineType);
        assertEquals(shown, Phone.texts(Twitter.tweetList));
    }

    @Test
    public void failedLoadShowsErrorScreenAndOtherBodyInvalidResponse() throws Exception {
        Phone.signedIn();
        // Port 1 refuses the connection, so the ErrorReporter screen with ERROR_CONNECTION is
        // shown.
        Twitter.connection = new ConnectionManager(Twitter.instance, "localhost", "1");
        Twitter.handleAction(0);
        Phone.waitFor("error", () -> !Twitter.busy);
        assertSame(ErrorReporter.getScreen(), Phone.screen());
        assertEquals(TextIds.ERROR_CONNECTION, ErrorReporter.getScreen().textId);

        // A JDK HttpServer on a free port, chosen by port 0, answers each path with a 200 status
        // and the 5 bytes "hello". The app expects XML and shows the invalid response popup.
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("localhost", 0), 0);
        other.createContext("/", x -> {
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("hello".getBytes());
            x.close();
        });
        other.start();
        Twitter.connection = new ConnectionManager(Twitter.instance, "localhost", "" + other.getAddress().getPort());
        Twitter.handleAction(0);
        Phone.waitFor("answer", () -> !Twitter.busy);
        other.stop(0);
        assertEquals(unnamed.Resources.getString(ViewId.INVALID_RESPONSE), Phone.popup());
    }
}
