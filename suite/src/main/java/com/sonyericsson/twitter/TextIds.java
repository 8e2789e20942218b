/*
 * Numeric text ids shared by the screens, the menu and the soft key bar; MainCanvas resolves each
 * through Resources.getString, and an id held in a soft key slot both labels the key and names the
 * command it runs.
 */
package com.sonyericsson.twitter;

/**
 * Ids of the main application's texts in /strings.txt. Command ids double as the text ids of their
 * soft key labels.
 */
public final class TextIds {
    /**
     * SELECT and BACK label the center and right keys while the menu is open; OK is the single
     * command of the error screens.
     */
    public static final int SELECT = 11;
    public static final int BACK = 13;
    public static final int OK = 15;
    public static final int EXIT = 27;
    public static final int EDIT = 39;
    public static final int USERNAME = 100;
    public static final int PASSWORD = 101;
    public static final int SIGN_IN = 102;
    public static final int SIGN_UP = 103;
    public static final int REMEMBER_ME = 104;
    public static final int LOGIN_FAILED = 105;
    public static final int LOCATION = 106;
    public static final int PHOTO = 107;
    public static final int SEND = 108;
    public static final int TITLE_UPDATE = 109;
    public static final int TITLE_REPLY = 110;
    public static final int TITLE_RETWEET = 111;
    public static final int TITLE_DIRECT_MESSAGE = 112;
    public static final int TEXT_TOO_LONG = 113;
    public static final int POST_SENT = 114;
    /**
     * ERROR_CONNECTION is chosen for codes starting "901", ERROR_SERVER for any other error code.
     */
    public static final int ERROR_CONNECTION = 115;
    public static final int ERROR_SERVER = 116;
    public static final int OFFLINE = 117;
    public static final int DISCLAIMER = 118;
    public static final int ROAMING = 119;
    public static final int ACCEPT = 120;
    public static final int DECLINE = 121;
    public static final int TAB_TIMELINE = 122;
    public static final int TAB_FAVORITES = 123;
    public static final int TAB_MESSAGES = 124;
    public static final int EMPTY = 125;
    public static final int MENU = 126;
    public static final int NEW_TWEET = 127;
    public static final int REFRESH = 128;
    public static final int REPLY = 129;
    public static final int RETWEET = 130;
    public static final int USER_TWEETS = 131;
    public static final int SEND_MESSAGE = 132;
    public static final int VIEW_USER = 133;
    /**
     * These menu labels get ": " plus ON or OFF, or the interval in minutes, appended.
     */
    public static final int AUTO_REFRESH = 134;
    public static final int REFRESH_INTERVAL = 135;
    public static final int SHOW_IN_STANDBY = 136;
    public static final int SIGNING_IN = 137;
    public static final int LOADING = 138;
    public static final int TIMELINE_UPDATED = 140;
    public static final int QUESTION_EXIT = 141;
    public static final int ON = 142;
    public static final int OFF = 143;
    public static final int SHOWING = 144;

    /**
     * Private, so no instance exists and only the constants are used.
     */
    private TextIds() {
    }
}
