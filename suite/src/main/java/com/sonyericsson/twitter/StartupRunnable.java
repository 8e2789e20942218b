package com.sonyericsson.twitter;

/**
 * Runs after startApp: when the start screen of a stored login is shown, signs in with it.
 */
public class StartupRunnable implements Runnable {
    private final Twitter twitter;

    public StartupRunnable(Twitter twitter) {
        this.twitter = twitter;
    }

    public void run() {
        MainCanvas canvas = Twitter.getMainScreen();
        if (canvas.isStarting()) {
            canvas.signInStored();
        }
    }
}
