package com.sonyericsson.twitter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.vitamin.ui.Canvas;
import se.vitamin.ui.QuestionListener;
import se.vitamin.ui.UI;

/**
 * The widget's screen: the latest tweets of the chosen timeline (standbyId) as bubbles,
 * compact in standby; in active mode selectable, with the timeline type dialog.
 */
public class TwitterCanvas extends Canvas implements APIListener {

	/** Bubbles waiting in a queue; getAll() is a copy. */
	public static class TweetQueue extends Vector {
		public synchronized Vector getAll() {
			Vector v = new Vector(size());
			for (int i = 0; i < size(); i++)
				v.addElement(elementAt(i));
			return v;
		}
	}

	/** Full-screen background, also drawn by the dialogs. */
	public static Image background;
	/** The canvas is shown (not hidden by the phone or its sleep mode). */
	public boolean active;
	/** Active mode: the bubbles are selectable and the keys are handled. */
	public boolean activeMode;
	/** No bubble to show: the logo is drawn instead. */
	public boolean showBird = true;
	/** All bubbles of the timeline shown, newest first. */
	public Vector areIn = new Vector();
	/** The bubbles on screen. */
	public Vector tweetsForCurrentView = new Vector();
	/** Bubbles replaced by the last refresh (empty between refreshes). */
	public Vector outGoing = new Vector();
	/** Bubbles of a fetched timeline waiting for their avatars. */
	public TweetQueue tweetQueue = new TweetQueue();
	/** The bubble whose avatar is loading. */
	public TweetMessage incoming;

	private static final int COUNT = 10, BAR = 24, GAP = 4, STANDBY_BUBBLES = 3;
	private TwitterClient client;
	private TwitterTypeDialog dialog;
	private int type, range, rate, first, sel, reqId = -1, gen;
	private String trend;
	private XmlParser xml;
	private JsonParser json;
	private boolean roaming, ended;
	private Timer timer;
	private String question;
	private QuestionListener listener;

	public TwitterCanvas(TwitterClient client) {
		this.client = client;
		setPreference(TwitterClient.standbyId, TwitterClient.range, TwitterClient.trend);
		rate = TwitterClient.updateRate;
		background = TwitterClient.createGradient(UI.SCREEN_WIDTH, UI.SCREEN_HEIGHT, 11);
		dialog = new TwitterTypeDialog(this, null);
	}

	/** The timeline to show: 0 home, 1 nearby within range, 2 the user trend, 4 public. */
	public void setPreference(int standbyId, int range, String trend) {
		type = standbyId;
		this.range = range;
		this.trend = trend;
	}

	public void setRefreshRate(int minutes) {
		rate = minutes;
		schedule();
	}

	/** Shows the saved tweets, fetches the timeline (not when roaming) and starts the refresh timer. */
	public void init() {
		roaming = client.checkRoaming();
		Vector saved = client.getTimelineRMS();
		if (saved != null && saved.size() > 0)
			show(saved);
		fetch();
		schedule();
	}

	private synchronized void schedule() {
		if (timer != null)
			timer.cancel();
		timer = null;
		if (ended || !TwitterClient.autoUpdates || rate <= 0)
			return;
		long ms = rate * 60000L;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (active || TwitterClient.refreshInSleepMode)
					fetch();
			}
		}, ms, ms);
	}

	/** Stops the refreshes and ignores outstanding answers. */
	public synchronized void endRefresh() {
		ended = true;
		schedule();
		gen++;
		reqId = -1;
	}

	/** Requests the timeline, unless roaming. */
	private synchronized void fetch() {
		if (ended)
			return;
		if (roaming || client.checkRoaming()) {
			roaming = true;
			repaint();
			return;
		}
		APIHandler api = TwitterClient.apiHandler;
		xml = null;
		json = null;
		switch (type) {
			case 1:
				reqId = api.requestNearbyTimeline(range, TwitterClient.useKilometers, true, COUNT, -1, this, json = new JsonParser());
				break;
			case 2:
				String user = trend == null || trend.length() == 0 || trend.equals("null") ? api.getUserName() : trend;
				reqId = api.requestUserTimeline(user, COUNT, -1, this, json = new JsonParser());
				break;
			case 4:
				reqId = api.requestPublicTimeline(this, xml = new XmlParser());
				break;
			default:
				reqId = api.requestHomeTimeline(null, null, COUNT, -1, this, xml = new XmlParser());
		}
	}

	/** Answer of the timeline request: saved and shown; "90..." errors keep what is shown. */
	public synchronized void onResponse(int id, String body) {
		if (id != reqId)
			return;
		reqId = -1;
		if (body == null || body.startsWith("90")) {
			repaint();
			return;
		}
		Vector v = xml != null ? xml.getResult() : json.getResult();
		client.saveTimelineRMS(v);
		show(v);
	}

	/** Queues bubbles of the tweets; they replace the shown ones once their avatars are loaded. */
	private void show(Vector tweets) {
		final TweetQueue q = new TweetQueue();
		for (int i = 0; i < tweets.size(); i++)
			q.addElement(new TweetMessage((Tweet) tweets.elementAt(i)));
		final int g;
		synchronized (this) {
			g = ++gen;
			tweetQueue = q;
		}
		new Thread() {
			public void run() {
				load(q, g);
			}
		}.start();
	}

	private void load(TweetQueue q, int g) {
		for (int i = 0; i < q.size() && g == gen && !roaming; i++) {
			TweetMessage m = (TweetMessage) q.elementAt(i);
			incoming = m;
			if (m.getTweet().imageUrl.length() > 0)
				TwitterClient.loadAvatarImage(m.getTweet().screenName, m.getTweet().imageUrl, false);
		}
		synchronized (this) {
			if (g != gen)
				return;
			incoming = null;
			replace(q.getAll());
		}
		TwitterClient.clearAvatars();
		repaint();
	}

	/** Shows the bubbles instead of the current ones, the latest selected. */
	private synchronized void replace(Vector bubbles) {
		outGoing = areIn;
		areIn = bubbles;
		tweetQueue = new TweetQueue();
		first = sel = 0;
		layout(activeMode);
		outGoing = new Vector();
	}

	/** Positions the visible bubbles: from the first one in active mode, the latest few compact in standby. */
	private synchronized void layout(boolean act) {
		Vector all = areIn, v = new Vector();
		int y = act ? BAR + GAP : GAP, bottom = UI.SCREEN_HEIGHT - (act ? BAR : 0);
		for (int i = act ? first : 0; i < all.size() && (act || v.size() < STANDBY_BUBBLES); i++) {
			TweetMessage m = (TweetMessage) all.elementAt(i);
			m.setPosition(GAP, y, UI.SCREEN_WIDTH - 2 * GAP, act ? 3 : 1);
			if (y + m.h > bottom && v.size() > 0)
				break;
			v.addElement(m);
			y += m.h + GAP;
		}
		tweetsForCurrentView = v;
		showBird = v.size() == 0;
	}

	public void setStandardPositionsForBubbles() {
		layout(true);
	}

	public synchronized void selectLatestMessage() {
		first = sel = 0;
		layout(true);
	}

	/** Active mode owns the whole screen; in standby the idle screen keeps its soft keys. */
	public void setActiveScreenMode() {
		setFullScreenMode(true);
		activeMode = true;
		client.updateCheck();
		repaint();
	}

	public void setInActiveScreenMode() {
		setFullScreenMode(false);
		activeMode = false;
		window = null;
		hidePopup();
		layout(false);
		repaint();
	}

	/** Moves the selection by d, scrolling the view to keep it visible. */
	private synchronized void move(int d) {
		if (sel + d < 0 || sel + d >= areIn.size())
			return;
		sel += d;
		if (sel < first)
			first = sel;
		layout(true);
		while (sel >= first + tweetsForCurrentView.size()) {
			first++;
			layout(true);
		}
	}

	protected void keyPressed(int keyCode) {
		QuestionListener l = listener;
		if (l == null) {
			super.keyPressed(keyCode);
		} else if (keyCode == -6 || keyCode == -7) {
			hidePopup();
			l.response(keyCode == -6);
		}
	}

	protected boolean handleKeyDown(int keyCode) {
		if (!activeMode)
			return false;
		switch (keyCode) {
			case -1:
			case -2:
				move(keyCode == -1 ? -1 : 1);
				return true;
			case -5:
				client.launchMainApplication();
				return true;
			case -6:
				dialog.reset(true);
				showWindow(dialog);
				return true;
			case -7:
				client.enterStandByMode();
				return true;
		}
		return false;
	}

	/** The type dialog chose a timeline type: save it and show that timeline. */
	public void notifyTypeUpdated(int type) {
		client.saveSettings(type, TwitterClient.range, TwitterClient.trend);
		setPreference(type, TwitterClient.range, TwitterClient.trend);
		synchronized (this) {
			gen++;
			replace(new Vector());
		}
		fetch();
		repaint();
	}

	/** A yes/no question over the screen: left soft key yes, right soft key no. */
	public void showQuestionPopup(int textId, QuestionListener l) {
		question = UI.getString(textId);
		listener = l;
		repaint();
	}

	public void hidePopup() {
		listener = null;
		repaint();
	}

	public void languageUpdate() {
		dialog.languageUpdate();
		repaint();
	}

	protected void showNotify() {
		active = true;
	}

	protected void hideNotify() {
		active = false;
	}

	protected void paint(Graphics g) {
		int w = UI.SCREEN_WIDTH, h = UI.SCREEN_HEIGHT;
		if (window != null) {
			window.paint(g);
			softKeys(g, -1, TextIds.SELECT, TextIds.BACK);
		} else {
			if (background != null)
				g.drawImage(background, 0, 0, 0);
			if (activeMode) {
				g.drawImage(TwitterClient.createGradient(w, BAR, 5), 0, 0, 0);
				g.setColor(0xFFFFFF);
				g.setFont(UI.mediumFont);
				g.drawString(UI.getString(type == 1 ? 92 : type == 2 ? 166 : type == 4 ? 49 : 45), w / 2, (BAR - UI.mediumFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
			Vector v = tweetsForCurrentView;
			for (int i = 0; i < v.size(); i++)
				((TweetMessage) v.elementAt(i)).paint(g, activeMode && first + i == sel);
			Image logo = client.LSK;
			if (showBird && logo != null)
				g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (roaming) {
				g.setColor(0xFFFFFF);
				g.setFont(UI.smallFont);
				g.drawString(UI.getString(174), w / 2, h - (activeMode ? BAR : 0) - GAP, Graphics.BOTTOM | Graphics.HCENTER);
			}
			if (activeMode)
				softKeys(g, TextIds.EDIT, TextIds.SELECT, TextIds.BACK);
		}
		if (listener != null)
			paintPopup(g, w, h);
	}

	private void paintPopup(Graphics g, int w, int h) {
		g.drawImage(TwitterClient.createGradient(w, h, 10, 160), 0, 0, 0);
		int pw = w - 40, fh = UI.mediumFont.getHeight();
		String[] lines = TwitterClient.txtShrinker.shrink(question, UI.mediumFont, pw - 16, 8);
		int ph = lines.length * fh + 16, px = (w - pw) / 2, py = (h - ph) / 2;
		g.drawImage(TwitterClient.createGradient(pw, ph, 0), px, py, 0);
		TwitterClient.drawRoundBorder(g, px, py, pw, ph, true);
		g.setColor(0x000000);
		g.setFont(UI.mediumFont);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], w / 2, py + 8 + i * fh, Graphics.TOP | Graphics.HCENTER);
		softKeys(g, 34, -1, 35);
	}

	/** The soft key bar with the labels of the string ids (-1: none). */
	private void softKeys(Graphics g, int left, int middle, int right) {
		int w = UI.SCREEN_WIDTH, y = UI.SCREEN_HEIGHT - BAR, ty = y + (BAR - UI.mediumFont.getHeight()) / 2;
		g.drawImage(TwitterClient.createGradient(w, BAR, 5), 0, y, 0);
		g.setColor(0xFFFFFF);
		g.setFont(UI.mediumFont);
		if (left >= 0)
			g.drawString(UI.getString(left), GAP, ty, Graphics.TOP | Graphics.LEFT);
		if (middle >= 0)
			g.drawString(UI.getString(middle), w / 2, ty, Graphics.TOP | Graphics.HCENTER);
		if (right >= 0)
			g.drawString(UI.getString(right), w - GAP, ty, Graphics.TOP | Graphics.RIGHT);
	}
}
