package com.sonyericsson.twitter;

import javax.microedition.lcdui.Graphics;

import unnamed.Resources;

/**
 * A short message drawn at the bottom of the main screen for a few seconds; an animated one slides
 * in from the left.
 */
public class Notification {
    public final String type;

    public final String message;

    private final boolean animate;

    private final long created = System.currentTimeMillis();

    public Notification(String type, String message, boolean animate) {
        this.type = type;
        this.message = message;
        this.animate = animate;
    }

    boolean isExpired() {
        return System.currentTimeMillis() - created > 4000;
    }

    void paint(Graphics g, int y) {
        int w = Resources.screenWidth - 8;
        int x = 4;
        long age = System.currentTimeMillis() - created;
        if (animate && age < 300) {
            x -= (int) ((300 - age) * w / 300);
        }
        g.drawImage(Twitter.createGradient(w, 22, 1), x, y, 0);
        g.setColor(0xFFFFFF);
        g.setFont(Resources.smallFont);
        g.drawString(message, x + 6, y + 4, Graphics.TOP | Graphics.LEFT);
    }
}
