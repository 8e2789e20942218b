/*
 * Holds the visibility flag of the wait indicator and draws it; show and hide set the flag and
 * invalidate. paintWait draws a 120 by 70 box centred on the screen, the spinner image for the
 * frame when loaded, an arc advanced by the frame, and the loading text.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Graphics;

import unnamed.AppScreen;
import unnamed.Navigator;
import unnamed.Resources;

/**
 * The wait indicator that MainCanvas draws over the current screen while a request is out.
 */
public class WaitScreen extends AppScreen {
    public boolean visible = false;

    public WaitScreen(Navigator navigator) {
        super(navigator, null);
    }

    public void show() {
        visible = true;
        invalidate();
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    void paintWait(Graphics g, int frame) {
        int w = 120, h = 70, x = (Resources.screenWidth - w) / 2, y = (Resources.screenHeight - h) / 2;
        g.setColor(0x10304C);
        g.fillRoundRect(x, y, w, h, 12, 12);
        // frame % 10 picks one of ten images; a missing array or entry just skips the image.
        if (Twitter.spinnerFrames != null && Twitter.spinnerFrames[frame % 10] != null) {
            g.drawImage(Twitter.spinnerFrames[frame % 10], Resources.screenWidth / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xFFFFFF);
        // Each frame turns the 60-degree arc by a further -36 degrees, so ten frames make one full
        // turn. Frame 12 gives -432 % 360 = -72.
        g.fillArc(Resources.screenWidth / 2 - 12, y + 8, 24, 24, -(frame * 36) % 360, 60);
        g.setFont(Resources.normalFont);
        g.drawString(Resources.getString(TextIds.LOADING), Resources.screenWidth / 2, y + 40, Graphics.TOP | Graphics.HCENTER);
    }
}
