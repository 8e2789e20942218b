package se.vitamin.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A dialog drawn over a Canvas. Its widgets (ButtonList) register themselves; one has the focus. */
public abstract class Window {

	/** Set when the right soft key closed the window. */
	public boolean closed;
	private Vector widgets = new Vector();
	private int focus = -1;

	void addWidget(Object widget) {
		widgets.addElement(widget);
	}

	boolean hasFocus(Object widget) {
		return focus >= 0 && widgets.elementAt(focus) == widget;
	}

	/** Moves the focus to the next widget. */
	public void selectNextWidget() {
		if (widgets.size() > 0)
			focus = (focus + 1) % widgets.size();
	}

	/** The right soft key (-7) closes the window. */
	public boolean handleKeyDown(int keyCode) {
		if (keyCode == -7) {
			closed = true;
			return true;
		}
		return false;
	}

	public abstract void activate();

	public abstract boolean handleKeyUp(int keyCode);

	public abstract boolean handleLongPress(int keyCode);

	public abstract void paint(Graphics g);

	/** A widget of the window fired an event. */
	public abstract void widgetEvent(int widgetID, int event);

	public abstract void languageUpdate();

	public abstract boolean isDone();

	public abstract void reset(boolean firstRun);
}
