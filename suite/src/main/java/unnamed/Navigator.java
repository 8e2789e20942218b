package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas that shows one AppScreen at a time. show(null) shows the home screen.
 */
public abstract class Navigator extends Canvas {
   private static Navigator current;

   protected Navigator() {
      current = this;
      setFullScreenMode(true);
      Resources.screenWidth = getWidth();
      Resources.screenHeight = getHeight();
   }

   public static Navigator getCanvas() {
      return current;
   }

   public static void show(AppScreen screen) {
      current.setScreen(screen);
   }

   /** Makes the screen the current one; null is the home screen. */
   public abstract void setScreen(AppScreen screen);

   /** Sets the command of soft key 0 (left), 1 (middle) or 2 (right); -1 for none. */
   public abstract void setSoftKey(int index, int command);
}
