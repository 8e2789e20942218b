/*
 * Text wrapped to its width by Popup.wrapText, with a height of the line count times the font
 * height; setWidth and updateLayout recompute both.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Link-like underlined text, wrapped to its width and centred. activate() does nothing: the screen's
 * select command does the work.
 */
public class TextButton extends Widget {
   private int textId;
   private int textColor = 0x2E6DB4;
   private int bgColor;
   private Font font;
   private String[] lines;

   public TextButton(AppScreen screen, int textId, Font font, int x, int y) {
      super(screen);
      this.textId = textId;
      this.font = font;
      setPosition(x, y);
      // Equal margins on both sides: x = 10 on a 240-wide screen gives width 220.
      setWidth(Resources.screenWidth - 2 * x);
   }

   /** A background colour of 0 means no background. */
   public void setColors(int textColor, int bgColor) {
      this.textColor = textColor;
      this.bgColor = bgColor;
   }

   public void setWidth(int w) {
      width = w;
      updateLayout();
   }

   public void updateLayout() {
      lines = Popup.wrapText(Resources.getString(textId), width, font);
      height = lines.length * font.getHeight();
   }

   public void paint(Graphics g, int offset) {
      int top = y + offset;
      int fh = font.getHeight();
      // Focus fills the area with the highlight colour even when bgColor is 0, which otherwise
      // means no fill.
      if (focused || bgColor != 0) {
         g.setColor(focused ? 0x3B7FC4 : bgColor);
         g.fillRect(x, top, width, height);
      }
      g.setFont(font);
      g.setColor(focused ? 0xFFFFFF : textColor);
      for (int i = 0; i < lines.length; ++i, top += fh) {
         int w = font.stringWidth(lines[i]);
         int left = x + (width - w) / 2;
         g.drawString(lines[i], left, top, Graphics.TOP | Graphics.LEFT);
         // The underline sits 2 pixels above the bottom of each line and spans only that line's
         // text width.
         g.drawLine(left, top + fh - 2, left + w, top + fh - 2);
      }
   }
}
