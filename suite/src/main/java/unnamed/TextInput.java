package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text field as wide as the screen less x on both sides. Typed keys edit at the cursor; editing the
 * whole text is done by the canvas through getText and setText. A longer text than the maximum
 * length is kept, getRemainingChars is then negative.
 */
public class TextInput extends Widget {
   protected static final int PAD = 3;
   protected Font font;
   protected String text = "";
   protected int cursor;
   /** Start and end index of each shown line, in pairs. */
   protected int[] lines = {0, 0};
   protected int topLine;
   private String hint;
   private boolean border;
   private boolean wrapping = true;
   private boolean masked;
   private boolean cursorOn;
   private int maxLength = 255;

   public TextInput(AppScreen screen, int type, int x, int y, Font font, boolean border) {
      super(screen);
      this.font = font;
      this.border = border;
      setPosition(x, y);
      updateLayout();
   }

   public void setWrapping(boolean wrapping) {
      this.wrapping = wrapping;
      layout();
   }

   /** Grey text shown while the field is empty. */
   public void setHint(String hint) {
      this.hint = hint;
   }

   public void setMasked(boolean masked) {
      this.masked = masked;
      layout();
   }

   public boolean isMasked() {
      return masked;
   }

   public void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
   }

   public int getRemainingChars() {
      return maxLength - text.length();
   }

   public boolean isEmpty() {
      return text.length() == 0;
   }

   public String getText() {
      return text;
   }

   /** Replaces the text and puts the cursor at its end. */
   public void setText(String text) {
      this.text = text == null ? "" : text;
      cursor = this.text.length();
      layout();
      repaint();
   }

   /** Printable characters are inserted at the cursor, 8 deletes the one before it. */
   public boolean handleKeyInput(int key) {
      if (key == 8) {
         if (cursor > 0) {
            text = text.substring(0, cursor - 1) + text.substring(cursor);
            --cursor;
         }
      } else if (key >= 32 && key != 127 && key <= 0xFFFF) {
         text = text.substring(0, cursor) + (char) key + text.substring(cursor);
         ++cursor;
      } else {
         return false;
      }
      layout();
      repaint();
      return true;
   }

   /** Blinks the cursor. */
   public void tick(long time) {
      boolean on = (System.currentTimeMillis() / 500 & 1) == 0;
      if (on != cursorOn) {
         cursorOn = on;
         if (focused) {
            repaint();
         }
      }
   }

   public void updateLayout() {
      width = Resources.screenWidth - 2 * x;
      layout();
   }

   protected void repaint() {
      if (screen != null) {
         screen.invalidate();
      }
   }

   private String shown() {
      if (!masked) {
         return text;
      }
      StringBuffer b = new StringBuffer();
      for (int i = text.length(); i > 0; --i) {
         b.append('*');
      }
      return b.toString();
   }

   /** Number of lines shown at once. */
   protected int rows() {
      return lines.length / 2;
   }

   /** Wraps the text again, sets the height and scrolls the cursor into view. */
   protected void layout() {
      String s = shown();
      lines = wrapping ? Popup.wrapOffsets(s, width - 2 * PAD, font) : new int[] {0, s.length()};
      height = rows() * font.getHeight() + 2 * PAD;
      showCursor();
   }

   protected void showCursor() {
      int line = cursorLine();
      int rows = rows();
      if (line < topLine) {
         topLine = line;
      } else if (line >= topLine + rows) {
         topLine = line - rows + 1;
      }
      topLine = Math.max(0, Math.min(topLine, lines.length / 2 - rows));
   }

   private int cursorLine() {
      int i = 0;
      while (2 * i + 3 < lines.length && cursor > lines[2 * i + 1]) {
         ++i;
      }
      return i;
   }

   public void paint(Graphics g, int offset) {
      int top = y + offset;
      int fh = font.getHeight();
      g.setColor(0xFFFFFF);
      g.fillRect(x, top, width, height);
      g.setColor(focused ? 0x3B7FC4 : border ? 0x9DB3C8 : 0xD8E2EC);
      g.drawRect(x, top, width - 1, height - 1);
      if (focused) {
         g.drawRect(x + 1, top + 1, width - 3, height - 3);
      }
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(x + PAD, top + PAD, width - 2 * PAD, height - 2 * PAD);
      g.setFont(font);
      String s = shown();
      if (s.length() == 0 && hint != null) {
         g.setColor(0x999999);
         g.drawString(hint, x + PAD + 1, top + PAD, Graphics.TOP | Graphics.LEFT);
      }
      int left = x + PAD + 1;
      if (!wrapping) {
         left += Math.min(0, width - 2 * PAD - 3 - font.substringWidth(s, 0, cursor));
      }
      int cl = cursorLine();
      g.setColor(0);
      for (int i = topLine; i < lines.length / 2 && i < topLine + rows(); ++i) {
         int ly = top + PAD + (i - topLine) * fh;
         int start = lines[2 * i];
         g.drawSubstring(s, start, lines[2 * i + 1] - start, left, ly, Graphics.TOP | Graphics.LEFT);
         if (i == cl && focused && cursorOn) {
            int px = left + font.substringWidth(s, start, cursor - start);
            g.drawLine(px, ly, px, ly + fh - 1);
         }
      }
      g.setClip(cx, cy, cw, ch);
   }
}
