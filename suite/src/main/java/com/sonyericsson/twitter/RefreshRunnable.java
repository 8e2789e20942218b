/*
 * Polls once a second and starts a SyncTask once the interval has passed, if connected, not busy
 * and no earlier task still runs; it stops when auto refresh is off or another Twitter instance
 * takes over.
 */
package com.sonyericsson.twitter;

/**
 * Refreshes the timeline every Twitter.refreshInterval minutes while auto refresh is on, through a
 * SyncTask.
 */
public class RefreshRunnable implements Runnable {
    private final Twitter twitter;

    private boolean running = false;

    public RefreshRunnable(Twitter twitter) {
        this.twitter = twitter;
    }

    public void run() {
        // A second run returns at once while one loop is going.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        long last = System.currentTimeMillis();
        while (Twitter.autoRefresh && Twitter.instance == twitter) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // E.g. an interval of 5 gives 300000 ms; last resets even when the sync is skipped, so
            // the next try waits a full interval.
            if (System.currentTimeMillis() - last >= Twitter.refreshInterval * 60000L) {
                last = System.currentTimeMillis();
                SyncTask task = twitter.syncTask;
                if (Twitter.connection.isConnected() && !Twitter.busy && (task == null || !task.isRunning())) {
                    twitter.syncTask = new SyncTask(twitter);
                    new Thread(twitter.syncTask).start();
                }
            }
        }
        running = false;
    }
}
