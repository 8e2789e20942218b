package unnamed;

import javax.microedition.lcdui.Graphics;

/** A form screen with a title bar; the fire key activates the focused control. */
public abstract class SyncTask extends AppScreen {
   public SyncTask(Navigator navigator, AppScreen parent) {
      super(navigator, parent);
   }

   public void paint(Graphics g) {
      paintContent(g, true);
   }

   /** Draws the controls, then the title bar (the title is Resources.getString(titleId)) over them. */
   public void paintContent(Graphics g, boolean unused) {
      super.paint(g);
      g.setColor(0x3B7FC4);
      g.fillRect(0, 0, Resources.screenWidth, Resources.TITLE_HEIGHT);
      if (titleId >= 0) {
         g.setColor(0xFFFFFF);
         g.setFont(Resources.boldFont);
         g.drawString(Resources.getString(titleId), Resources.screenWidth / 2, (Resources.TITLE_HEIGHT - Resources.boldFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
      }
   }

   public boolean handleKeyDown(int key) {
      if (key == -5 && focused() != null) {
         focused().activate();
         invalidate();
         return true;
      }
      return super.handleKeyDown(key);
   }
}
