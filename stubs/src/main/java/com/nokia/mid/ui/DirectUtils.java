/*
 * Stand-in for the phone's Nokia UI API DirectUtils. The polygon is rasterized (even-odd rule,
 * pixel centres) into an ARGB image over its bounding box, drawn alpha blended (the emulator's
 * drawRGB would overwrite the pixels instead).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                if (n < 3) {
                    return;
                }
                int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    x0 = Math.min(x0, xs[xOff + i]);
                    x1 = Math.max(x1, xs[xOff + i]);
                    y0 = Math.min(y0, ys[yOff + i]);
                    y1 = Math.max(y1, ys[yOff + i]);
                }
                int w = x1 - x0, h = y1 - y0;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] buf = new int[w * h];
                double[] cut = new double[n];
                for (int row = 0; row < h; row++) {
                    double y = y0 + row + 0.5;
                    int k = 0;
                    for (int i = 0, j = n - 1; i < n; j = i++) {
                        double ya = ys[yOff + i], yb = ys[yOff + j];
                        if ((ya <= y) != (yb <= y)) {
                            double xa = xs[xOff + i], xb = xs[xOff + j];
                            cut[k++] = xa + (y - ya) * (xb - xa) / (yb - ya);
                        }
                    }
                    java.util.Arrays.sort(cut, 0, k);
                    for (int c = 0; c + 1 < k; c += 2) {
                        int from = Math.max(0, (int) Math.ceil(cut[c] - 0.5 - x0));
                        int to = Math.min(w, (int) Math.ceil(cut[c + 1] - 0.5 - x0));
                        for (int x = from; x < to; x++) {
                            buf[row * w + x] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(buf, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
