/*
 * Tests which screen startApp shows first, depending on the JAD, the stored login and the network
 * properties: disclaimer, sign-in, offline or roaming warning. It also checks that exit from these
 * screens ends the MIDlet. Each test ends by stopping the MIDlet and emptying the record stores.
 */
package com.sonyericsson.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.LoginScreen;

/** startApp picks the first screen, then the main screen runs. */
public class StartTest {
    @After
    public void stop() {
        Emulator.stop();
        Emulator.resetRms();
    }

    @Test
    public void firstRunShowsDisclaimerThenSignInThenStoredLoginStartsSignedIn() throws Exception {
        Phone.service();
        // The unchanged JAD shows the disclaimer first.
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.JAD, Phone.HOME);
        assertEquals(ViewId.DISCLAIMER, Phone.view());
        Emulator.key(-6);
        assertTrue(Phone.screen() instanceof LoginScreen);
        Phone.signIn("alice", "secret");
        Phone.waitFor("timeline", () -> Twitter.tweetList.size() > 0);
        assertEquals("alice", Twitter.currentUser);

        // The second launch keeps the first launch's records, because resetRms runs only after the
        // test. The stored login therefore signs in without typing.
        String jad = Phone.jad("legalDisclaimer", "N");
        Emulator.start("com.sonyericsson.twitter.Twitter", jad, Phone.HOME);
        // Cleared so the wait below sees tweets from this launch's load.
        Twitter.tweetList.removeAllElements();
        Phone.waitFor("signed in", () -> Phone.screen() == Twitter.getMainScreen().timeline);
        Phone.waitFor("timeline", () -> Twitter.tweetList.size() > 0);
    }

    @Test
    public void noRadioShowsOfflineScreenAndExitEnds() throws Exception {
        // Only mcc is set and rat is absent, so the offline view is shown.
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.JAD, new String[] { "com.sonyericsson.net.mcc=240" });
        assertEquals(ViewId.OFFLINE, Phone.view());
        Emulator.key(-7);
        assertTrue(Emulator.destroyed());
    }

    @Test
    public void roamingWarnsOnceAndDeclineExits() throws Exception {
        String jad = Phone.jad("legalDisclaimer", "N");
        String[] abroad = { "com.sonyericsson.net.rat=3", "com.sonyericsson.net.mcc=234", "com.sonyericsson.net.cmcc=240" };
        Emulator.start("com.sonyericsson.twitter.Twitter", jad, abroad);
        assertEquals(ViewId.ROAMING, Phone.view());
        Emulator.key(-6);
        assertTrue(Phone.screen() instanceof LoginScreen);
        // A second check in the same launch returns false, so the warning is not repeated.
        assertTrue("warned once per launch", !Twitter.instance.checkRoaming());
        // A fresh launch warns again.
        Emulator.start("com.sonyericsson.twitter.Twitter", jad, abroad);
        assertEquals(ViewId.ROAMING, Phone.view());
        Emulator.key(-7);
        assertTrue(Emulator.destroyed());
    }
}
