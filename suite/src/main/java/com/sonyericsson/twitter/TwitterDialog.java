package com.sonyericsson.twitter;

import se.vitamin.ui.Canvas;
import se.vitamin.ui.Window;

/** Base of the widget's dialogs, drawn over the widget canvas. */
public abstract class TwitterDialog extends Window {

	protected Canvas _canvas;

	/** parent: the window this dialog was opened from, or null. */
	public TwitterDialog(Canvas canvas, Window parent) {
		_canvas = canvas;
	}
}
