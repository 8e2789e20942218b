package se.vitamin.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Screen size, fonts and strings of the widget's UI toolkit. */
public class UI {

	public static int SCREEN_WIDTH = 240;
	public static int SCREEN_HEIGHT = 320;
	public static Font smallFont, boldFont, mediumFont;
	/** True on Java platform 8 and later, where the homescreen needs an IndirectionHS. */
	public static boolean newPlatform;

	public static void init() {
		try {
			// a full-screen canvas tells the usable screen size
			javax.microedition.lcdui.Canvas c = new javax.microedition.lcdui.Canvas() {
				protected void paint(Graphics g) {
				}
			};
			c.setFullScreenMode(true);
			if (c.getWidth() > 0 && c.getHeight() > 0) {
				SCREEN_WIDTH = c.getWidth();
				SCREEN_HEIGHT = c.getHeight();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// e.g. "JP-8.4"
		String p = System.getProperty("com.sonyericsson.java.platform") + ".";
		try {
			newPlatform = Integer.parseInt(p.substring(3, p.indexOf('.'))) >= 8;
		} catch (Exception e) {
			newPlatform = false;
		}
	}

	/** The text of a string id of the suite's one strings resource. */
	public static String getString(int id) {
		return unnamed.Resources.getString(id);
	}
}
