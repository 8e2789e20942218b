/*
 * A push button sized from its label and font: the constructor sizes it from the label's width,
 * setSize and setAlignment recompute the layout, and activate passes its command with argument 0
 * to the owning screen's handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A push button with a text label; activating it sends its command to the screen. */
public class Button extends Widget {
   private int command;
   private int textId;
   private int alignment = -1;
   private boolean autoHeight;
   private Font font;

   public Button(AppScreen screen, int command, int textId, int iconId, Font font, Object unused) {
      super(screen);
      this.command = command;
      this.textId = textId;
      this.font = font;
      // The label width plus 16 pixels of padding; a height of 0 turns on autoHeight, so
      // updateLayout takes the height from the font, which is why font must be assigned before
      // this call.
      setSize(font.stringWidth(Resources.getString(textId)) + 16, 0);
   }

   /** A height of 0 is the font height plus padding. */
   public void setSize(int w, int h) {
      width = w;
      height = h;
      autoHeight = h == 0;
      updateLayout();
   }

   /** 0 centres the button horizontally on the screen. */
   public void setAlignment(int alignment) {
      this.alignment = alignment;
      updateLayout();
   }

   public void updateLayout() {
      if (autoHeight) {
         height = font.getHeight() + 8;
      }
      if (alignment == 0) {
         // Example: on a 240-wide screen a 100-wide button gets x = 70; any other alignment leaves
         // x as it was set.
         x = (Resources.screenWidth - width) / 2;
      }
   }

   public boolean activate() {
      screen.handleCommand(command, 0);
      return true;
   }

   public void paint(Graphics g, int offset) {
      int top = y + offset;
      g.setColor(focused ? 0x2E6DB4 : 0x8FB4DC);
      g.fillRoundRect(x, top, width, height, 8, 8);
      if (focused) {
         g.setColor(0x1A4A80);
         g.drawRoundRect(x, top, width - 1, height - 1, 8, 8);
      }
      g.setColor(0xFFFFFF);
      g.setFont(font);
      g.drawString(Resources.getString(textId), x + width / 2, top + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
   }
}
