package se.vitamin.ui;

import javax.microedition.lcdui.Graphics;

/** A button of a ButtonList. */
public abstract class Button {

	/** Passed to the owner's widgetEvent when the button is chosen. */
	public final int id;
	public int width, height;

	protected Button(int id) {
		this.id = id;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract void paint(Graphics g, int x, int y, boolean selected);
}
