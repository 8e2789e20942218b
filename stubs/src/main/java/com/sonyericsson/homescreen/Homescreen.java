/*
 * Stand-in for the phone's Sony Ericsson idle screen (com.sonyericsson.homescreen). It keeps the
 * standby state; while in standby the soft key set with setKey is offered as a Command on the
 * MIDlet's current Displayable, and pressing it (or press()) calls keyPressed(2) on the listeners.
 */
package com.sonyericsson.homescreen;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Homescreen {
    private final MIDlet midlet;
    private Display display;
    private final Vector<KeyListener> listeners = new Vector<KeyListener>();
    private Command key;
    private Displayable shownOn;
    private boolean standby = true;
    private boolean standbyInformation;

    Homescreen(MIDlet midlet) {
        this.midlet = midlet;
        Thread t = new Thread() {
            public void run() {
                try {
                    display = Display.getDisplay(midlet);
                    while (display.getCurrent() == null) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    return; // interrupted, or the MIDlet is gone
                }
                update();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Shows the soft key on the current Displayable in standby, removes it otherwise. */
    private synchronized void update() {
        Displayable d = standby && display != null ? display.getCurrent() : null;
        if (shownOn != null && (shownOn != d || key == null)) {
            shownOn.removeCommand(key);
            shownOn = null;
        }
        if (d != null && key != null && shownOn == null) {
            try { // route the soft key's command here, the rest to the MIDlet's own listener
                Method m = Displayable.class.getDeclaredMethod("getCommandListener");
                m.setAccessible(true);
                final CommandListener own = (CommandListener) m.invoke(d);
                if (!(own instanceof Router)) {
                    d.setCommandListener(new Router(own));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            d.addCommand(key);
            shownOn = d;
        }
    }

    private class Router implements CommandListener {
        private final CommandListener own;

        Router(CommandListener own) {
            this.own = own;
        }

        public void commandAction(Command c, Displayable d) {
            if (c == key) {
                press();
            } else if (own != null) {
                own.commandAction(c, d);
            }
        }
    }

    public void addKeyListener(KeyListener l) {
        listeners.addElement(l);
    }

    public synchronized void setKey(int softKey, String label) {
        if (shownOn != null) {
            shownOn.removeCommand(key);
            shownOn = null;
        }
        key = new Command(label, Command.BACK, 1);
        update();
    }

    public void setKey(int softKey, Image icon) {
        setKey(softKey, "Twitter");
    }

    public void setStandbyInformation(boolean on) {
        standbyInformation = on;
    }

    public synchronized void enterStandby() {
        standby = true;
        update();
    }

    public synchronized void leaveStandby() {
        standby = false;
        update();
    }

    /** Delivers the soft key to the listeners (as on the phone, key 2). */
    public void press() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).keyPressed(2);
        }
    }
}
