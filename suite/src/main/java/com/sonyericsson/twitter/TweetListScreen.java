/*
 * Shows one tab's tweets with avatars and handles its keys and commands. Kind 0 uses the shared
 * Twitter.tweetList and reloads it through Twitter.handleAction(0). Other kinds request favorites
 * (3) or direct messages into their own parser, and onResponse accepts only the answer matching
 * the latest requestId. selected indexes the list and top is the first painted row; handleKeyDown
 * moves top so the selection stays on screen, and paint draws rows from top until the soft key
 * bar.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AppScreen;
import unnamed.Popup;
import unnamed.Resources;

/**
 * A tab of the main screen: the timeline (kind 0, Twitter.tweetList), the favorites (kind 3) or the
 * direct messages (kind 4), one tweet a row with its avatar. Up and down select, left and right
 * switch tabs, select opens the tweet (a message: answers its sender).
 */
public class TweetListScreen extends AppScreen implements StateListener {
    /**
     * This is the pixel height of one row; it is used both for painting and for counting the rows
     * that fit when scrolling.
     */
    private static final int ROW = 56;

    public final AppScreen screen = this;

    private final MainCanvas main;

    private final int kind;

    private final XmlParser parser = new XmlParser();

    private Vector tweets = new Vector();

    private int selected = 0;

    private int top = 0;

    /**
     * Holds the id of the request whose answer is awaited; -1 until the first request.
     */
    private int requestId = -1;

    public TweetListScreen(MainCanvas canvas, int kind) {
        super(canvas, null);
        this.main = canvas;
        this.kind = kind;
    }

    public Vector getTweets() {
        return kind == 0 ? Twitter.tweetList : tweets;
    }

    public Vector getMessages() {
        return getTweets();
    }

    /** Loads the tab's tweets from the service. */
    public void reload() {
        if (kind == 0) {
            Twitter.handleAction(0);
            return;
        }
        // requestId is assigned under the same lock that onResponse takes. An answer delivered on
        // another thread therefore waits and is compared with the new id rather than the old one.
        synchronized (this) {
            requestId = kind == 3 ? Twitter.connection.requestFavorites(this, parser)
                    : Twitter.connection.requestDirectMessages(this, parser);
        }
        main.showProgress(this, requestId, false);
    }

    public void refresh() {
        reload();
    }

    public synchronized void onResponse(int id, String response) {
        if (id != requestId) {
            return;
        }
        // Answers starting with "90" are shown as errors, and the current list is kept.
        if (response.startsWith("90")) {
            main.showError(this, response);
            return;
        }
        // getResult marks the parser's result as taken, so its next parse builds a fresh Vector
        // instead of appending to this list.
        tweets = parser.getResult();
        select(0);
        main.loadAvatars(tweets);
        main.waitScreen.hide();
    }

    /**
     * The scroll position is reset to the top along with the selection.
     */
    void select(int index) {
        selected = index;
        top = 0;
        invalidate();
    }

    public void activate() {
        active = true;
        main.setSoftKey(0, TextIds.MENU);
        main.setSoftKey(1, TextIds.SELECT);
        main.setSoftKey(2, TextIds.EXIT);
        invalidate();
    }

    public boolean handleKeyDown(int key) {
        int size = getTweets().size();
        if (key == -1 || key == -2) {
            if (size > 0) {
                // The selection wraps around: with 5 tweets, up (-1) from 0 adds 4 and lands on 4,
                // and down (-2) from 4 lands on 0.
                selected = (selected + (key == -1 ? size - 1 : 1)) % size;
                int rows = (Resources.screenHeight - Resources.TITLE_HEIGHT - Resources.SOFTKEY_HEIGHT) / ROW;
                // top is clamped so that selected lies within the visible rows. With 4 rows,
                // moving to 6 with top 0 gives max(0, 3) = 3; moving back to 2 gives max(2, -1) =
                // 2.
                top = Math.max(Math.min(top, selected), selected - rows + 1);
                invalidate();
            }
            return true;
        } else if (key == -3 || key == -4) {
            // Tab indexes cycle modulo 3: left adds 2 (one step back) and right adds 1, so left
            // from tab 0 goes to tab 2.
            main.showTab((main.getTab() + (key == -3 ? 2 : 1)) % 3);
            return true;
        }
        return false;
    }

    public void handleCommand(int command, int argument) {
        Vector list = getTweets();
        if (command == TextIds.MENU) {
            main.showMenu();
        } else if (command == TextIds.EXIT) {
            main.menuCommand(TextIds.EXIT);
        } else if (command == TextIds.SELECT && selected < list.size()) {
            Tweet t = (Tweet) list.elementAt(selected);
            if (kind == 4) {
                // A direct message pushes "d" onto MainCanvas.history, then opens contentView
                // addressed to the sender's screen name.
                MainCanvas.history.push("d");
                main.contentView.setDirectMessage(t.screenName);
                MainCanvas.showScreen(main.contentView);
            } else {
                MainCanvas.statusScreen.setStatus(t);
                MainCanvas.showScreen(MainCanvas.statusScreen);
            }
        }
    }

    public void paint(Graphics g) {
        int w = Resources.screenWidth;
        int tabWidth = w / 3;
        int[] labels = { TextIds.TAB_TIMELINE, TextIds.TAB_FAVORITES, TextIds.TAB_MESSAGES };
        g.setFont(Resources.boldFont);
        for (int i = 0; i < 3; ++i) {
            // The current tab is painted in the lighter colour.
            g.setColor(i == main.getTab() ? 0x5DA9DD : 0x10304C);
            g.fillRect(i * tabWidth, 0, tabWidth - 1, Resources.TITLE_HEIGHT - 2);
            g.setColor(0xFFFFFF);
            g.drawString(Resources.getString(labels[i]), i * tabWidth + tabWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
        }
        Vector list = getTweets();
        if (list.size() == 0) {
            g.setFont(Resources.normalFont);
            g.drawString(Resources.getString(TextIds.EMPTY), w / 2, 60, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int y = Resources.TITLE_HEIGHT;
        // Rows are drawn from top while their top edge is above the soft key bar.
        for (int i = top; i < list.size() && y < Resources.screenHeight - Resources.SOFTKEY_HEIGHT; ++i, y += ROW) {
            Tweet t = (Tweet) list.elementAt(i);
            g.setColor(i == selected ? 0xDDEEFF : 0xFFFFFF);
            g.fillRect(0, y, w, ROW - 1);
            paintAvatar(g, t.imageUrl, 4, y + 4);
            g.setColor(0);
            g.setFont(Resources.boldFont);
            g.drawString(t.userName.length() > 0 ? t.userName : t.screenName, 58, y + 2, Graphics.TOP | Graphics.LEFT);
            g.setFont(Resources.smallFont);
            // Text wraps to the width right of the avatar column at x = 58, and only the first two
            // lines are drawn.
            String[] lines = Popup.wrapText(t.text, w - 62, Resources.smallFont);
            for (int j = 0; j < lines.length && j < 2; ++j) {
                g.drawString(lines[j], 58, y + 4 + Resources.boldFont.getHeight() + j * Resources.smallFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The frame is drawn 2 pixels up and left of the avatar so it rims the picture. It is drawn
     * even when no avatar image is loaded.
     */
    static void paintAvatar(Graphics g, String imageUrl, int x, int y) {
        Image avatar = Twitter.getImageFor(imageUrl);
        if (avatar != null) {
            g.drawImage(avatar, x, y, 0);
        }
        if (Twitter.avatarFrame != null) {
            g.drawImage(Twitter.avatarFrame, x - 2, y - 2, 0);
        }
    }
}
