/*
 * Shows one tweet or one user with a list of actions, moves a highlight through the list with two
 * keys and carries out the highlighted action on SELECT. setStatus and setUser switch the mode and
 * leave the other object null, and paint draws whichever one is set.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Graphics;

import unnamed.AppScreen;
import unnamed.Navigator;
import unnamed.Popup;
import unnamed.Resources;

/**
 * One tweet (reply, retweet, view its user) or one user (send a message, show their tweets).
 */
public class DetailScreen extends AppScreen {
    private final MainCanvas main;

    private Tweet tweet;

    private User user;

    /**
     * Text ids of the actions offered; setStatus and setUser replace them and reset option to 0.
     */
    private int[] options = new int[0];

    private int option = 0;

    public DetailScreen(MainCanvas canvas) {
        super(canvas, null);
        this.main = canvas;
    }

    public void setStatus(Tweet tweet) {
        this.tweet = tweet;
        this.user = null;
        options = new int[] { TextIds.REPLY, TextIds.RETWEET, TextIds.VIEW_USER };
        option = 0;
    }

    public void setUser(User user) {
        this.user = user;
        this.tweet = null;
        options = new int[] { TextIds.SEND_MESSAGE, TextIds.USER_TWEETS };
        option = 0;
    }

    public void activate() {
        active = true;
        main.setSoftKey(0, -1);
        main.setSoftKey(1, TextIds.SELECT);
        main.setSoftKey(2, TextIds.BACK);
        invalidate();
    }

    public boolean handleKeyDown(int key) {
        // Keys -1 and -2 move the highlight back and forth with wrap-around; with three options,
        // -1 on option 0 gives (0 + 2) % 3 = 2. Other keys return false so the caller handles
        // them.
        if (key == -1 || key == -2) {
            option = (option + (key == -1 ? options.length - 1 : 1)) % options.length;
            invalidate();
            return true;
        }
        return false;
    }

    public void handleCommand(int command, int argument) {
        if (command == TextIds.BACK) {
            Navigator.show(null);
        } else if (command == TextIds.SELECT) {
            int id = options[option];
            if (id == TextIds.REPLY || id == TextIds.RETWEET) {
                // The tweet is pushed on MainCanvas.history before the content view is filled and
                // shown.
                MainCanvas.history.push(tweet);
                if (id == TextIds.REPLY) {
                    main.contentView.setReply(tweet.screenName, tweet.id);
                } else {
                    main.contentView.setRetweet(tweet.screenName, tweet.text);
                }
                MainCanvas.showScreen(main.contentView);
            } else if (id == TextIds.VIEW_USER) {
                // Switches this same screen into user mode with the tweet's author and shows it
                // again, so the user's options replace the tweet's.
                setUser(new User(tweet.screenName, tweet.userName, tweet.imageUrl));
                MainCanvas.showScreen(this);
            } else if (id == TextIds.SEND_MESSAGE) {
                MainCanvas.history.push(user);
                main.contentView.setDirectMessage(user.screenName);
                MainCanvas.showScreen(main.contentView);
            } else if (id == TextIds.USER_TWEETS) {
                // The screen name is left in Twitter.timelineUser before showTimeline is called.
                Twitter.timelineUser = user.screenName;
                main.showTimeline(2, 166);
            }
        }
    }

    public void paint(Graphics g) {
        int w = Resources.screenWidth;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, Resources.screenHeight - Resources.SOFTKEY_HEIGHT);
        TweetListScreen.paintAvatar(g, tweet != null ? tweet.imageUrl : user.imageUrl, 6, 6);
        g.setColor(0);
        g.setFont(Resources.boldFont);
        g.drawString(tweet != null ? tweet.userName : user.name, 62, 8, Graphics.TOP | Graphics.LEFT);
        g.setFont(Resources.normalFont);
        g.drawString("@" + (tweet != null ? tweet.screenName : user.screenName), 62, 30, Graphics.TOP | Graphics.LEFT);
        // Below the header: for a tweet, its text wrapped to the screen width less 12 pixels, then
        // createdAt and source in small grey type; then the option boxes.
        int y = 62;
        if (tweet != null) {
            String[] lines = Popup.wrapText(tweet.text, w - 12, Resources.normalFont);
            for (int i = 0; i < lines.length; ++i, y += Resources.normalFont.getHeight()) {
                g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(Resources.smallFont);
            g.setColor(0x666666);
            g.drawString(tweet.createdAt, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            y += 2 * Resources.smallFont.getHeight();
            // y has already moved two small lines down, so source lands one small line plus 4
            // pixels below the text's end, 2 pixels further than createdAt's offset; 6 more pixels
            // then separate the options.
            g.drawString(tweet.source, 6, y - Resources.smallFont.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
            y += 6;
        }
        g.setFont(Resources.normalFont);
        // Each box is the font height plus 4 pixels tall and the step is the height plus 6,
        // leaving 2 pixels between boxes; the selected box gets the highlight colour.
        for (int i = 0; i < options.length; ++i, y += Resources.normalFont.getHeight() + 6) {
            g.setColor(i == option ? 0x5DA9DD : 0xE8EEF4);
            g.fillRect(6, y, w - 12, Resources.normalFont.getHeight() + 4);
            g.setColor(0);
            g.drawString(Resources.getString(options[i]), 12, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
