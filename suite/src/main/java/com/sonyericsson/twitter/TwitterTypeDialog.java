/*
 * Shows a button list of four options (ids 0, 1, 2 and 4) that slides up over the background, and
 * passes the chosen id to the canvas. The constructor and languageUpdate build the same four
 * buttons. reset rewinds the slide and, on first run, preselects the button for
 * TwitterClient.standbyId. paint advances the slide one step per call, and widgetEvent marks the
 * dialog done.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Graphics;

import se.vitamin.ui.ButtonList;
import se.vitamin.ui.Canvas;
import se.vitamin.ui.UI;
import se.vitamin.ui.Window;

/***************************************************************
 * Displays a dialog were user can select which type of latest tweet
 * to display in the Twitter app widget. 
 *
 */
public class TwitterTypeDialog extends TwitterDialog {

	private int y_offset;
	private ButtonList _options;
	private static final int TWITTER_NEARBY = 1;
	private int _margin;
	private boolean done = false;
	/**
	 * Steps added to y_offset on each paint. They sum to -330, so the offset falls from 300 to -30
	 * over eight paints and the list settles at y -20.
	 */
	private int[] _floatUpArray = {-140, -70, -45, -35, -15, -12, -8, -5};
	private int _floatCnt = 0;

	public TwitterTypeDialog(Canvas canvas, Window parent) {
		super(canvas, parent);
		y_offset = 300;
		int width = UI.mediumFont.stringWidth(UI.getString(23));
		_margin = (UI.SCREEN_WIDTH-width)/2;
		_options = new ButtonList(this, 1, 6, 56, 227);
		TwitterButton bb = new TwitterButton(this, 0, 45, 66, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		bb = new TwitterButton(this, 1, 92, 93, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		bb = new TwitterButton(this, 2, 166, 167, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		bb = new TwitterButton(this, 4, 49, 50, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		_options.selectButton(0);		
		this.selectNextWidget();
	}

	public void onResponse(int requestID, String XMLreplyDoc) {
		// We won't use this
	}

	public void activate() {
	}

	public boolean handleKeyUp(int keycode) {
		return false;
	}

	public boolean handleLongPress(int keycode) {
		return false;
	}

	public boolean handleKeyDown(int keyCode) {
		// Keys -2, -1 and -5 go straight to the option list
		if (keyCode != -2 && keyCode != -1 && keyCode != -5) {
			if (super.handleKeyDown(keyCode))
				return true;
		}
		// These three keys are consumed here, so the option list never receives them.
		switch (keyCode) {
			case -7:
			case -4:
			case -3:
				return true;
		}
		return _options.handleKeyDown(keyCode);
	}

	public void reset(boolean firstRun) {
		y_offset = 300;
		_floatCnt = 0;
		done = false;
		if(firstRun) {
			// Type 4 is the fourth button in the list
			if(TwitterClient.standbyId == 4) {
				_options.selectButton(3);
			} else {
				// Ids 0, 1 and 2 equal their list index, so the id is used directly as the index.
				_options.selectButton(TwitterClient.standbyId);
			}
		}
	}

	public void paint(Graphics g) {
		g.drawImage(TwitterCanvas.background, 0, 0, 0);
		g.setFont(UI.mediumFont);
		g.setColor(255, 255, 255);
		g.drawString(UI.getString(173), 120, 6, Graphics.TOP|Graphics.HCENTER);
		// After eight steps _floatCnt stays at 8, so the offset stays fixed until reset() zeroes
		// the counter.
		if (_floatCnt < 8) {
			y_offset += _floatUpArray[_floatCnt];
			_floatCnt++;
		}
		_options.paint(g, 0, 10 + y_offset);
		
	}
	
	public void widgetEvent(int widgetID, int event) {
		System.out.println("widgetEvent " + widgetID);
		// Only the four option ids end the dialog; any other widget id is ignored.
		if (widgetID == 4 || widgetID == 2 || widgetID == 1 || widgetID == 0) {
			done = true;
			((TwitterCanvas)_canvas).notifyTypeUpdated(widgetID);
		}
	}

	public boolean isDone() {
		return done;		
	}

	public void languageUpdate() {
		// The selected index is read before clear() so it can be restored on the rebuilt buttons.
		int pos = _options.getIndex();
		_options.clear();
		TwitterButton bb = new TwitterButton(this, 0, 45, 66, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		bb = new TwitterButton(this, 1, 92, 93, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		bb = new TwitterButton(this, 2, 166, 167, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		bb = new TwitterButton(this, 4, 49, 50, UI.mediumFont, null);
		bb.setDimensions(204, 0);
		_options.addButton(bb);
		System.gc();
		_options.selectButton(0);
		_options.selectButton(pos);
	}
}
