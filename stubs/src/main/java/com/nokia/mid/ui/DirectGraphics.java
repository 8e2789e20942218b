/* Stand-in for the phone's Nokia UI API DirectGraphics: only the polygon fill the project uses. */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon with the ARGB colour, alpha blended over what is drawn. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
