package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the controls on an AppScreen. A control adds itself to its screen on construction, so its
 * focus index is its construction order.
 */
public abstract class Widget {
   protected AppScreen screen;
   protected int x;
   protected int y;
   protected int width;
   protected int height;
   protected boolean focused;
   protected boolean visible = true;
   protected boolean enabled = true;

   protected Widget(AppScreen screen) {
      this.screen = screen;
      if (screen != null) {
         screen.addWidget(this);
      }
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public void focus() {
      focused = true;
   }

   public void blur() {
      focused = false;
   }

   public boolean hasFocus() {
      return focused;
   }

   public void show() {
      visible = true;
   }

   public void hide() {
      visible = false;
   }

   public void enable() {
      enabled = true;
   }

   public void disable() {
      enabled = false;
   }

   public boolean isFocusable() {
      return visible && enabled;
   }

   /** Fire or select pressed while focused; true when it did something. */
   public boolean activate() {
      return false;
   }

   public boolean handleKeyDown(int key) {
      return false;
   }

   public boolean handleKeyUp(int key) {
      return false;
   }

   public boolean handleKeyInput(int key) {
      return false;
   }

   public void tick(long time) {
   }

   public void updateLayout() {
   }

   /** Draws the control at its position moved down by offset. */
   public abstract void paint(Graphics g, int offset);
}
