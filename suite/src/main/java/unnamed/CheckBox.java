/*
 * A labelled check box whose size is computed on each call from the label and Resources.normalFont
 * rather than stored; activate flips the state before calling the screen's handleCommand, so the
 * screen reads the new state through isChecked.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A check box with a label; activating it toggles it and sends its command to the screen. */
public class CheckBox extends Widget {
   private static final int BOX = 14;
   /** Text id of the label, -1 for none. */
   public int labelId = -1;
   private int command;
   private boolean checked;

   public CheckBox(AppScreen screen, int command) {
      super(screen);
      this.command = command;
   }

   public void check() {
      checked = true;
   }

   public void uncheck() {
      checked = false;
   }

   public void toggle() {
      checked = !checked;
   }

   public boolean isChecked() {
      return checked;
   }

   private String label() {
      return labelId >= 0 ? Resources.getString(labelId) : "";
   }

   public int getWidth() {
      // Box plus 12 pixels of gaps (3 before the box, 6 after it, 3 at the end) plus the label;
      // with no label the empty string adds nothing.
      return BOX + 12 + Resources.normalFont.stringWidth(label());
   }

   public int getHeight() {
      // Example: with a 16-pixel font the row is max(14, 16) + 4 = 20, and paint puts the box (20
      // - 14) / 2 = 3 pixels down.
      return Math.max(BOX, Resources.normalFont.getHeight()) + 4;
   }

   public boolean activate() {
      toggle();
      screen.handleCommand(command, 0);
      return true;
   }

   public void paint(Graphics g, int offset) {
      Font font = Resources.normalFont;
      int top = y + offset;
      int h = getHeight();
      if (focused) {
         g.setColor(0xD6E6F5);
         g.fillRect(x, top, getWidth(), h);
         g.setColor(0x3B7FC4);
         g.drawRect(x, top, getWidth() - 1, h - 1);
      }
      int bx = x + 3;
      int by = top + (h - BOX) / 2;
      g.setColor(0xFFFFFF);
      g.fillRect(bx, by, BOX, BOX);
      g.setColor(0x3B7FC4);
      g.drawRect(bx, by, BOX - 1, BOX - 1);
      if (checked) {
         g.setColor(0x1A4A80);
         // The tick is drawn twice, one pixel apart vertically, giving a two-pixel-thick stroke.
         for (int i = 0; i < 2; ++i) {
            g.drawLine(bx + 3, by + 6 + i, bx + 5, by + 9 + i);
            g.drawLine(bx + 5, by + 9 + i, bx + 10, by + 3 + i);
         }
      }
      g.setColor(0);
      g.setFont(font);
      g.drawString(label(), bx + BOX + 6, top + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
   }
}
