/*
 * Stand-in for the phone's Sony Ericsson application manager (com.sonyericsson.ams): knows the
 * suite's two MIDlets and the homescreen manager, keeps their started state only.
 */
package com.sonyericsson.ams;

import java.util.Hashtable;

public class ApplicationManager {
    private static final String VENDOR = "Sony Ericsson Mobile Communications AB";
    private static ApplicationManager instance;
    private final Hashtable<String, Application> apps = new Hashtable<String, Application>();

    private ApplicationManager() {
        String[] names = {"Twitter", "Twitter Homescreen", "HSManager"};
        for (int i = 0; i < names.length; i++) {
            apps.put(names[i] + "/" + VENDOR, new Application());
        }
    }

    public static synchronized ApplicationManager getApplicationManager() {
        if (instance == null) {
            instance = new ApplicationManager();
        }
        return instance;
    }

    /** The known application, or null. */
    public Application getApplication(String name, String vendor) {
        return apps.get(name + "/" + vendor);
    }

    public void startApplication(String name, String vendor) {
        Application a = getApplication(name, vendor);
        if (a != null) {
            a.start();
        }
    }
}
