package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A wrapping text field of fixed height showing some of its lines; up and down scroll them, left
 * and right move the cursor.
 */
public class MultilineInput extends TextInput {
   private int visibleHeight;

   public MultilineInput(AppScreen screen, int type, int x, int y, Font font, boolean border) {
      super(screen, type, x, y, font, border);
   }

   public void setVisibleHeight(int h) {
      visibleHeight = h;
      layout();
   }

   public void moveCursorToStart() {
      cursor = 0;
      topLine = 0;
      repaint();
   }

   protected int rows() {
      return visibleHeight > 0 ? Math.max(1, (visibleHeight - 2 * PAD) / font.getHeight()) : super.rows();
   }

   protected void layout() {
      super.layout();
      if (visibleHeight > 0) {
         height = visibleHeight;
      }
   }

   /** False when the key is not used here, for instance down on the last line, so the screen moves the focus. */
   public boolean handleKeyDown(int key) {
      if (key == -1 && topLine > 0) {
         --topLine;
      } else if (key == -2 && topLine + rows() < lines.length / 2) {
         ++topLine;
      } else if (key == -3 && cursor > 0) {
         --cursor;
         showCursor();
      } else if (key == -4 && cursor < text.length()) {
         ++cursor;
         showCursor();
      } else {
         return false;
      }
      repaint();
      return true;
   }
}
