/*
 * Tests sign-in against the local service: a successful login, an empty field that sends nothing,
 * a refused password, an unreachable host, and the sign-up link that goes through platformRequest.
 * Each test ends by stopping the MIDlet and emptying the record stores.
 */
package com.sonyericsson.twitter;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import unnamed.LoginScreen;
import unnamed.Resources;

/** Sign in and the sign-up link. */
public class SignInTest {
    @After
    public void stop() {
        Emulator.stop();
        Emulator.resetRms();
    }

    @Test
    public void signInKeepsTheUserAndShowsTheTimeline() throws Exception {
        Phone.signedIn();
        assertEquals("alice", Twitter.currentUser);
        assertSame(Twitter.getMainScreen().timeline, Phone.screen());
        assertEquals(5, Twitter.tweetList.size());
    }

    @Test
    public void emptyFieldSendsNothingAndRefusalShowsLoginFailed() throws Exception {
        Phone.service();
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.jad("legalDisclaimer", "N"), Phone.HOME);
        // With the password left empty, no request goes out, so neither the wait screen nor a
        // popup appears.
        Phone.signIn("alice", "");
        assertFalse(Twitter.getMainScreen().waitScreen.visible);
        assertNull(Phone.popup());
        // Two -1 presses move the focus back from where signIn left it to the still empty password
        // field.
        Emulator.key(-1);
        Emulator.key(-1);
        Phone.type("wrong");
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        // screen and connection are checked first, because popup reads the main canvas and the
        // assertion below uses the connection.
        Phone.waitFor("refusal", () -> Phone.screen() != null && Twitter.connection != null && popupShown());
        assertEquals(Resources.getString(TextIds.LOGIN_FAILED), Phone.popup());
        assertFalse(Twitter.connection.isConnected());
        Emulator.key(-5);
        assertTrue(Phone.screen() instanceof LoginScreen);
    }

    @Test
    public void unreachableServiceShowsErrorTextAndSignUpOpensThePage() throws Exception {
        // Nothing listens on port 1, so the login fails with a connection error. The local service
        // is not started here.
        Emulator.start("com.sonyericsson.twitter.Twitter", Phone.jad("carrierProxy", "localhost:1"), Phone.HOME);
        Emulator.key(-6);
        Phone.signIn("alice", "secret");
        Phone.waitFor("error", SignInTest::popupShown);
        assertEquals(Resources.getString(TextIds.ERROR_CONNECTION), Phone.popup());
        Emulator.key(-5);
        // After the error, down and select reach the sign-up link. Emulator records the URL
        // instead of opening it.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals("https://twitter.com/signup", Emulator.requests.get(0));
    }

    /**
     * Turns popup's checked exception into a RuntimeException, so the check fits a
     * BooleanSupplier.
     */
    static boolean popupShown() {
        try {
            return Phone.popup() != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
