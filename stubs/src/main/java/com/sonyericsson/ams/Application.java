/* Stand-in for the phone's Sony Ericsson application manager entry (com.sonyericsson.ams): keeps state only. */
package com.sonyericsson.ams;

public class Application {
    private boolean started;

    public synchronized void start() { started = true; }
    public synchronized void stop() { started = false; }
    public synchronized boolean isStarted() { return started; }
}
