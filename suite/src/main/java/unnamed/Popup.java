package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message panel drawn over the current screen, height pixels high and centred vertically. It
 * spans the screen width from x 0, where TwitterPopup draws its panel and the dimming; the width
 * given is not used.
 */
public class Popup {
   /** The screen shown when the popup is closed; set by the canvas. */
   public AppScreen returnScreen;
   protected AppScreen ownerScreen;
   protected PopupListener listener;
   protected String[] lines = new String[0];
   protected int textId;
   protected int x;
   protected int width;
   protected int height;
   protected Font font;

   public Popup(AppScreen owner, int type, int textId, int unused, int width, int height, Font font, boolean confirm) {
      this(owner, type, textId, unused, width, height, font, (PopupListener) null);
   }

   public Popup(AppScreen owner, int type, int textId, int unused, int width, int height, Font font, PopupListener listener) {
      ownerScreen = owner;
      this.textId = textId;
      this.listener = listener;
      this.font = font != null ? font : Resources.normalFont;
      this.width = Resources.screenWidth;
      this.height = height;
      if (textId >= 0) {
         lines = wrapText(Resources.getString(textId), this.width - 10, this.font);
      }
   }

   /** Splits text into lines no wider than width, breaking at spaces (or inside long words) and at '\n'. */
   public static String[] wrapText(String text, int width, Font font) {
      int[] o = wrapOffsets(text, width, font);
      String[] result = new String[o.length / 2];
      for (int i = 0; i < result.length; ++i) {
         result[i] = text.substring(o[2 * i], o[2 * i + 1]);
      }
      return result;
   }

   /** The start and end index of each wrapped line, in pairs; an empty text gives one empty line. */
   static int[] wrapOffsets(String text, int width, Font font) {
      Vector v = new Vector();
      int n = text.length();
      for (int start = 0;;) {
         int end = start;
         int space = -1;
         int w = 0;
         while (end < n && text.charAt(end) != '\n') {
            char c = text.charAt(end);
            w += font.charWidth(c);
            if (w > width && end > start) {
               break;
            }
            if (c == ' ') {
               space = end;
            }
            ++end;
         }
         int next = end + 1;
         if (end < n && text.charAt(end) != '\n' && text.charAt(end) != ' ') {
            if (space > start) {
               end = space;
               next = space + 1;
            } else {
               next = end;
            }
         }
         v.addElement(new int[] {start, end});
         if (next > n) {
            break;
         }
         start = next;
      }
      int[] result = new int[v.size() * 2];
      for (int i = 0; i < v.size(); ++i) {
         int[] pair = (int[]) v.elementAt(i);
         result[2 * i] = pair[0];
         result[2 * i + 1] = pair[1];
      }
      return result;
   }

   /** Draws the panel and its lines centred; offset moves it down. */
   public void paintPopup(Graphics g, int offset, int index) {
      int top = (Resources.screenHeight - height) / 2 + offset;
      paintBackground(g, x, top);
      g.setColor(0);
      g.setFont(font);
      int fh = font.getHeight();
      int y = top + (height - fh * lines.length) / 2;
      for (int i = 0; i < lines.length; ++i, y += fh) {
         g.drawString(lines[i], x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /** Draws the panel with its top left corner at x, y. */
   protected void paintBackground(Graphics g, int x, int y) {
      g.setColor(0xFFFFFF);
      g.fillRect(x, y, width, height);
      g.setColor(0x3B7FC4);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
   }

   public boolean handleKeyDown(int key) {
      return false;
   }

   /** Wraps the text again, for instance after the strings changed. */
   public void updateLayout() {
      if (textId >= 0) {
         lines = wrapText(Resources.getString(textId), width - 10, font);
      }
   }
}
