/*
 * Tests start screens that depend on network system properties, the refresh timer and display
 * switching, the exit confirmation and the timeline choice. The MIDlet is driven with Emulator
 * keys, and state is read through Twitter statics and Phone's reflective reads. Each test ends by
 * stopping the MIDlet and emptying the record stores.
 */
package com.sonyericsson.twitter;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.sonyericsson.ams.ApplicationManager;

import unnamed.LoginScreen;
import unnamed.Resources;

/** National roaming, auto refresh and the sync view, notifications, exit, popups. */
public class ScreensTest {
    @After
    public void stop() {
        Emulator.stop();
        Emulator.resetRms();
    }

    @Test
    public void nationalRoamingAlsoComparesNetworkCodes() throws Exception {
        // The country codes match but mnc 02 differs from cmnc 01: same country, other network.
        String[] otherNetwork = { "com.sonyericsson.net.rat=3", "com.sonyericsson.net.mcc=240",
                "com.sonyericsson.net.cmcc=240", "com.sonyericsson.net.mnc=02", "com.sonyericsson.net.cmnc=01" };
        String jad = Phone.jad("legalDisclaimer", "N");
        Emulator.start("com.sonyericsson.twitter.Twitter", jad, otherNetwork);
        // While NationalRoaming is N, a different network code alone does not count as roaming, so
        // sign-in is shown.
        assertTrue(Phone.screen() instanceof LoginScreen);
        // Writes a sibling copy of the temporary JAD, named with "-n", that differs only by
        // NationalRoaming: Y.
        String national = jad.replace(".jad", "-n.jad");
        java.nio.file.Files.write(java.nio.file.Paths.get(national), new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(jad)), "UTF-8").replace("NationalRoaming: N", "NationalRoaming: Y").getBytes("UTF-8"));
        Emulator.start("com.sonyericsson.twitter.Twitter", national, otherNetwork);
        assertEquals(ViewId.ROAMING, Phone.view());
    }

    @Test
    public void autoRefreshNotifiesInFrontAndShowsSyncViewAfterBackground() throws Exception {
        Phone.signedIn();
        Twitter twitter = Twitter.instance;
        // An interval of 0 makes the auto refresh fire at once.
        Twitter.refreshInterval = 0;
        Phone.waitFor("notification", () -> twitter.notifications.size() > 0);
        assertEquals(Resources.getString(TextIds.TIMELINE_UPDATED),
                ((Notification) twitter.notifications.elementAt(0)).message);
        Display display = Display.getDisplay(twitter);
        // Another Displayable on screen puts the app in the background. The next refresh must then
        // set syncPending rather than notify.
        display.setCurrent(new Form("another application"));
        Phone.waitFor("sync in the background", () -> twitter.syncPending);
        // Set back to 60 before returning to the front, so no further refresh fires during the
        // rest of the test.
        Twitter.refreshInterval = 60;
        display.setCurrent(Twitter.getMainScreen());
        Phone.waitFor("sync view", () -> Phone.view() == ViewId.SYNCING);
        // Select on the sync view leads to the timeline, and the notification is then removed.
        Emulator.key(-5);
        assertSame(Twitter.getMainScreen().timeline, Phone.screen());
        Phone.waitFor("notification gone", () -> twitter.notifications.size() == 0);
    }

    @Test
    public void exitAsksThenStopsTheWidgetAndEnds() throws Exception {
        Phone.signedIn();
        ApplicationManager am = ApplicationManager.getApplicationManager();
        String vendor = "Sony Ericsson Mobile Communications AB";
        assertTrue("shown in standby", am.getApplication("Twitter Homescreen", vendor).isStarted());
        // The first -7 asks with a popup, the second closes it without exiting, and a third -7
        // followed by select confirms and ends the MIDlet.
        Emulator.key(-7);
        assertEquals(Resources.getString(TextIds.QUESTION_EXIT), Phone.popup());
        Emulator.key(-7);
        assertNull(Phone.popup());
        assertFalse(Emulator.destroyed());
        Emulator.key(-7);
        Emulator.key(-5);
        assertTrue(Emulator.destroyed());
        assertFalse(am.getApplication("Twitter Homescreen", vendor).isStarted());
    }

    @Test
    public void timelineChoiceConfirmsWithItsName() throws Exception {
        Phone.signedIn();
        Emulator.key(-6);
        // From the menu, five down presses reach the entry that the test expects to be Everyone,
        // timeline type 4.
        for (int i = 0; i < 5; ++i) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        assertEquals("Showing Everyone", Phone.popup());
        assertEquals(4, Twitter.timelineType);
        Emulator.key(-5);
        assertNull(Phone.popup());
    }
}
