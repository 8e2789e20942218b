/*
 * Handles UI events only from the sync view: it returns to the home screen and refreshes it, and
 * ignores events from other views.
 */
package com.sonyericsson.twitter;

import unnamed.Navigator;
import unnamed.UiListener;

/**
 * Leaves the sync view for the refreshed timeline.
 */
public class NavigationListener implements UiListener {
    private final Twitter twitter;

    public NavigationListener(Twitter twitter) {
        this.twitter = twitter;
    }

    public void onUiEvent(int viewId, int command) {
        if (viewId == ViewId.SYNCING) {
            Navigator.show(null);
            Twitter.refreshScreen();
        }
    }
}
