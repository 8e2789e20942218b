package com.sonyericsson.twitter;

/**
 * One background refresh of the timeline. Done while the application is in the background, it
 * leaves the sync view pending; done in front, it shows a notification.
 */
public class SyncTask implements Runnable {
    private final Twitter twitter;

    private boolean running = true;

    private boolean cancelled = false;

    public SyncTask(Twitter twitter) {
        this.twitter = twitter;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        cancelled = true;
    }

    public void run() {
        boolean background = !Twitter.getMainScreen().isShown();
        Twitter.handleAction(0);
        while (Twitter.busy && !cancelled) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        if (!cancelled) {
            if (background || !Twitter.getMainScreen().isShown()) {
                twitter.syncPending = true;
            } else {
                Twitter.addNotification("sync", unnamed.Resources.getString(TextIds.TIMELINE_UPDATED), true);
            }
        }
        running = false;
    }
}
