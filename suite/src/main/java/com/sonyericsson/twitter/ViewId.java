package com.sonyericsson.twitter;

/**
 * Ids of the views that MainCanvas.showView shows, and the text of an unreadable answer.
 */
public final class ViewId {
    public static final int SYNCING = 1;
    public static final int OFFLINE = 2;
    public static final int DISCLAIMER = 3;
    public static final int ROAMING = 4;
    public static final int START = 5;
    public static final int ERROR = 6;
    public static final int INVALID_RESPONSE = 139;

    private ViewId() {
    }
}
