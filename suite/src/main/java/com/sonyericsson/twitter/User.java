package com.sonyericsson.twitter;

/**
 * A user of the service as shown on the user screen.
 */
public class User {
    public String name = "", screenName = "", imageUrl = "";

    public User(String screenName, String name, String imageUrl) {
        this.screenName = screenName;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
