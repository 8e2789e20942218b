package com.sonyericsson.twitter;

import java.util.Vector;

/**
 * Shows saved tweets as the timeline of request requestId, for a change of what is shown.
 */
public class UpdateTask implements Runnable {
    private final Vector tweets;

    public UpdateTask(Twitter twitter, int requestId, Vector tweets) {
        this.tweets = tweets;
        new Thread(this).start();
    }

    public void run() {
        Twitter.tweetList = tweets;
        Twitter.refreshScreen();
    }
}
