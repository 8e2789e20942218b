/* Stand-in for the phone's Sony Ericsson idle screen MIDlet base class (com.sonyericsson.homescreen). */
package com.sonyericsson.homescreen;

import javax.microedition.midlet.MIDlet;

public abstract class HomescreenMIDlet extends MIDlet {
    private Homescreen homescreen;

    public synchronized Homescreen getHomescreen() {
        if (homescreen == null) {
            homescreen = new Homescreen(this);
        }
        return homescreen;
    }
}
