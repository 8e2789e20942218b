/*
 * A button drawn as a gradient with a rounded border, showing a label, up to two shortened
 * description lines and an optional icon. setDimensions must run before paint to fill lines; until
 * then lines is empty and only the label is drawn.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.vitamin.ui.Button;
import se.vitamin.ui.UI;
import se.vitamin.ui.Window;

/** A button with a label, a description of up to two lines and an optional icon. */
public class TwitterButton extends Button {

	private static final int PAD = 6;
	private String label, description;
	private String[] lines = new String[0];
	private Font font;
	private Image icon;

	public TwitterButton(Window owner, int id, int labelId, int descriptionId, Font font, Image icon) {
		super(id);
		label = UI.getString(labelId);
		description = UI.getString(descriptionId);
		this.font = font;
		this.icon = icon;
	}

	/** A height of 0 fits the label and description. */
	public void setDimensions(int w, int h) {
		// Description width excludes two pads plus the icon and its pad: w = 200 with a 32-pixel
		// icon gives 200 - 12 - 38 = 150.
		int iw = icon == null ? 0 : icon.getWidth() + PAD;
		lines = TwitterClient.txtShrinker.shrink(description, UI.smallFont, w - 2 * PAD - iw, 2);
		// The automatic height is label, lines and two pads: a 16-pixel font and two 12-pixel
		// lines give 16 + 24 + 12 = 52.
		if (h <= 0)
			h = font.getHeight() + lines.length * UI.smallFont.getHeight() + 2 * PAD;
		super.setDimensions(w, h);
	}

	public void paint(Graphics g, int x, int y, boolean selected) {
		g.drawImage(TwitterClient.createGradient(width, height, selected ? 0 : 4), x, y, 0);
		TwitterClient.drawRoundBorder(g, x, y, width, height, selected);
		int tx = x + PAD;
		if (icon != null) {
			g.drawImage(icon, tx, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
			tx += icon.getWidth() + PAD;
		}
		// Text is black on the selected gradient and white otherwise.
		g.setColor(selected ? 0x000000 : 0xFFFFFF);
		g.setFont(font);
		g.drawString(label, tx, y + PAD, 0);
		g.setFont(UI.smallFont);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], tx, y + PAD + font.getHeight() + i * UI.smallFont.getHeight(), 0);
	}
}
