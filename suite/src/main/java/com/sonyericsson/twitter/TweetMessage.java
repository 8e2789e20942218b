/*
 * Lays out and draws one tweet bubble for the widget screen. setPosition must run before paint,
 * since it fills lines and the height h that paint uses. The shortened text is cached by line
 * count and width, so repeated layouts with the same values reuse it.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.vitamin.ui.UI;

/** A bubble of one tweet: avatar, name, age and the text shortened to a few lines. */
public class TweetMessage {

	private static final int PAD = 5, AVATAR = 48;
	public int x, y, w, h;
	private Tweet tweet;
	private String[] lines;
	/**
	 * shrunkLines starts at -1, so the first setPosition with a real line count always shrinks the
	 * text.
	 */
	private int shrunkLines = -1, shrunkWidth;

	public TweetMessage(Tweet tweet) {
		this.tweet = tweet;
	}

	public Tweet getTweet() {
		return tweet;
	}

	/** Places the bubble at x, y with width w and at most n lines of text; sets h. */
	public void setPosition(int x, int y, int w, int n) {
		this.x = x;
		this.y = y;
		this.w = w;
		// Text is reshortened only when n or w changes. Its width is w minus the avatar and three
		// pads: w = 232 gives 232 - 48 - 15 = 169.
		if (n != shrunkLines || w != shrunkWidth) {
			lines = TwitterClient.txtShrinker.shrink(tweet.text, UI.smallFont, w - AVATAR - 3 * PAD, n);
			shrunkLines = n;
			shrunkWidth = w;
		}
		// One extra line is reserved for the name row. For example, 3 lines of a 14-pixel font
		// give max(48, 56) + 10 = 66.
		h = Math.max(AVATAR, (lines.length + 1) * UI.smallFont.getHeight()) + 2 * PAD;
	}

	public void paint(Graphics g, boolean selected) {
		g.drawImage(TwitterClient.createGradient(w, h, selected ? 8 : 9), x, y, 0);
		TwitterClient.drawRoundBorder(g, x, y, w, h, selected);
		Image avatar = TwitterClient.getAvatarImage(tweet.screenName);
		if (avatar != null)
			g.drawImage(avatar, x + PAD, y + PAD, 0);
		if (TwitterClient.avatarFrame != null)
			g.drawImage(TwitterClient.avatarFrame, x + PAD + AVATAR / 2, y + PAD + AVATAR / 2, Graphics.HCENTER | Graphics.VCENTER);
		int tx = x + AVATAR + 2 * PAD, ty = y + PAD, fh = UI.smallFont.getHeight();
		String age = TimeStamp.getAge(tweet.createdAt);
		// The age is drawn right-aligned, and the name is shortened to fit between tx and the age
		// plus one pad.
		int ageWidth = UI.smallFont.stringWidth(age) + PAD;
		g.setColor(0x333333);
		g.setFont(UI.smallFont);
		g.drawString(age, x + w - PAD, ty, Graphics.TOP | Graphics.RIGHT);
		String name = tweet.userName.length() > 0 ? tweet.userName : tweet.screenName;
		g.setColor(0x000000);
		g.setFont(UI.boldFont);
		g.drawString(TwitterClient.txtShrinker.fit(name, UI.boldFont, x + w - PAD - ageWidth - tx), tx, ty, 0);
		g.setFont(UI.smallFont);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], tx, ty + (i + 1) * fh, 0);
	}
}
