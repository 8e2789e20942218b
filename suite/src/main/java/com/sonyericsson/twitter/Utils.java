package com.sonyericsson.twitter;

import javax.microedition.lcdui.Image;

/** Image helpers shared by the widget and the main application. */
public class Utils {

	/**
	 * A vertical gradient: c1 to c2 in the top half, c3 to c4 in the bottom half, with the alpha (0-255).
	 * When rounded is true, corners of the radius are cut (smoothed edge). Null for an empty size.
	 */
	public static Image createGradient(int w, int h, int c1, int c2, int c3, int c4, int alpha, boolean rounded, int radius) {
		if (w <= 0 || h <= 0)
			return null;
		int[] rgb = new int[w * h];
		int half = h / 2, a = (alpha & 0xFF) << 24;
		for (int y = 0; y < h; y++) {
			int c = y < half ? mix(c1, c2, y, half) : mix(c3, c4, y - half, h - half);
			for (int x = 0; x < w; x++)
				rgb[y * w + x] = a | c;
		}
		if (rounded && radius > 0) {
			int r = Math.min(radius, Math.min(w, h) / 2), out = 4 * r * r, in = 4 * (r - 1) * (r - 1);
			for (int y = 0; y < r; y++) {
				for (int x = 0; x < r; x++) {
					// squared doubled distance of the pixel centre from the corner circle's centre
					int dx = 2 * (r - x) - 1, dy = 2 * (r - y) - 1, d = dx * dx + dy * dy;
					if (d <= in)
						continue;
					// outside: clear; on the edge: half alpha
					int pa = d > out ? 0 : (alpha & 0xFF) / 2 << 24;
					corner(rgb, w, x, y, pa);
					corner(rgb, w, w - 1 - x, y, pa);
					corner(rgb, w, x, h - 1 - y, pa);
					corner(rgb, w, w - 1 - x, h - 1 - y, pa);
				}
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	private static void corner(int[] rgb, int w, int x, int y, int a) {
		rgb[y * w + x] = (rgb[y * w + x] & 0xFFFFFF) | a;
	}

	/** Colour i of n steps from c1 to c2. */
	private static int mix(int c1, int c2, int i, int n) {
		if (n <= 1)
			return c1 & 0xFFFFFF;
		int c = 0;
		for (int s = 0; s <= 16; s += 8) {
			int p = c1 >> s & 0xFF, q = c2 >> s & 0xFF;
			c |= (p + (q - p) * i / (n - 1)) << s;
		}
		return c;
	}
}
