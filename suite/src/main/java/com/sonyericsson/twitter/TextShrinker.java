package com.sonyericsson.twitter;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Shortens texts to fit a width and a number of lines, ending with "..." when cut. */
public class TextShrinker {

	private static final String DOTS = "...";

	/** The text on at most maxLines lines of the width, broken at spaces. */
	public String[] shrink(String text, Font f, int width, int maxLines) {
		text = text.replace('\n', ' ').replace('\r', ' ').trim();
		Vector v = new Vector();
		int len = text.length(), start = 0;
		while (start < len && v.size() < maxLines) {
			int end = start + 1;
			while (end < len && f.substringWidth(text, start, end + 1 - start) <= width)
				end++;
			if (end < len) {
				if (v.size() == maxLines - 1) {
					v.addElement(fit(text.substring(start), f, width));
					break;
				}
				int sp = text.lastIndexOf(' ', end);
				if (sp > start)
					end = sp;
			}
			v.addElement(text.substring(start, end).trim());
			start = end;
			while (start < len && text.charAt(start) == ' ')
				start++;
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** The text on one line of the width. */
	public String fit(String text, Font f, int width) {
		if (f.stringWidth(text) <= width)
			return text;
		int n = text.length();
		while (n > 0 && f.substringWidth(text, 0, n) + f.stringWidth(DOTS) > width)
			n--;
		return text.substring(0, n).trim() + DOTS;
	}
}
