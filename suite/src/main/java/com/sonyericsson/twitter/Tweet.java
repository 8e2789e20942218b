package com.sonyericsson.twitter;

/**
 * One post or direct message. createdAt looks like "Wed Aug 27 13:08:45 +0000 2008".
 */
public class Tweet {
    public String id = "", text = "", userName = "", screenName = "", imageUrl = "", createdAt = "", source = "";
    public boolean favorited;
}
