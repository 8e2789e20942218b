package se.vitamin.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A vertical list of buttons: up/down move the selection, select fires owner.widgetEvent(button id, list id). */
public class ButtonList {

	private static final int GAP = 4;
	private Window owner;
	private int id, x, y, width, index;
	private Vector buttons = new Vector();

	public ButtonList(Window owner, int id, int x, int y, int width) {
		this.owner = owner;
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		owner.addWidget(this);
	}

	public void addButton(Button b) {
		buttons.addElement(b);
	}

	public void selectButton(int i) {
		if (i >= 0 && i < buttons.size())
			index = i;
	}

	public int getIndex() {
		return index;
	}

	public void clear() {
		buttons.removeAllElements();
		index = 0;
	}

	public boolean handleKeyDown(int keyCode) {
		switch (keyCode) {
			case -1:
				selectButton(index - 1);
				return true;
			case -2:
				selectButton(index + 1);
				return true;
			case -5:
				if (index < buttons.size())
					owner.widgetEvent(((Button) buttons.elementAt(index)).id, id);
				return true;
		}
		return false;
	}

	/** Paints the buttons centred in the list's width, from (x + dx, y + dy) down. */
	public void paint(Graphics g, int dx, int dy) {
		boolean focus = owner.hasFocus(this);
		int top = y + dy;
		for (int i = 0; i < buttons.size(); i++) {
			Button b = (Button) buttons.elementAt(i);
			b.paint(g, x + dx + (width - b.width) / 2, top, focus && i == index);
			top += b.height + GAP;
		}
	}
}
