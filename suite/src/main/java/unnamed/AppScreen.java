package unnamed;

import com.sonyericsson.twitter.TextIds;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by the Navigator canvas. It holds its controls in focus order; the up and down
 * keys move the focus, the select command activates the focused control and the back command
 * returns to the parent screen.
 */
public abstract class AppScreen {
   public Navigator canvas;
   protected AppScreen parent;
   public boolean active;
   public int focusIndex = -1;
   public int titleId = -1;
   public int scrollOffset;
   protected Vector widgets = new Vector();

   public AppScreen(Navigator navigator, AppScreen parent) {
      this.canvas = navigator != null ? navigator : Navigator.getCanvas();
      this.parent = parent;
   }

   final void addWidget(Widget widget) {
      widgets.addElement(widget);
   }

   /** The control at focusIndex, or null. */
   protected final Widget focused() {
      return focusIndex >= 0 && focusIndex < widgets.size() ? (Widget) widgets.elementAt(focusIndex) : null;
   }

   /** Gives the focus to the control at focusIndex when no control has it. */
   public final void syncFocus() {
      for (int i = 0; i < widgets.size(); ++i) {
         if (((Widget) widgets.elementAt(i)).hasFocus()) {
            return;
         }
      }
      if (focused() != null) {
         focused().focus();
      }
   }

   public void activate() {
      active = true;
      invalidate();
   }

   public void deactivate() {
      active = false;
      onHide();
   }

   public void onHide() {
   }

   public void invalidate() {
      if (canvas != null) {
         canvas.repaint();
      }
   }

   public boolean handleKeyDown(int key) {
      if (key == -1 || key == -2) {
         return moveFocus(key == -1 ? -1 : 1);
      }
      return false;
   }

   public boolean handleKeyUp(int key) {
      return false;
   }

   public boolean handleKeyInput(int key) {
      return false;
   }

   /** Moves the focus to the next focusable control in the direction, scrolling it into view. */
   protected boolean moveFocus(int direction) {
      int i = focusIndex + direction;
      while (i >= 0 && i < widgets.size() && !((Widget) widgets.elementAt(i)).isFocusable()) {
         i += direction;
      }
      if (i < 0 || i >= widgets.size()) {
         return false;
      }
      if (focused() != null) {
         focused().blur();
      }
      focusIndex = i;
      Widget w = focused();
      w.focus();
      int bottom = Resources.screenHeight - Resources.SOFTKEY_HEIGHT;
      if (w.y + scrollOffset + w.getHeight() > bottom) {
         scrollOffset = bottom - w.y - w.getHeight();
      } else if (w.y + scrollOffset < Resources.TITLE_HEIGHT) {
         scrollOffset = Math.min(0, Resources.TITLE_HEIGHT - w.y);
      }
      refreshLeftSoftKey();
      refreshRightSoftKey();
      invalidate();
      return true;
   }

   public void handleCommand(int command, int argument) {
      if (command == TextIds.SELECT && focused() != null) {
         focused().activate();
         invalidate();
      } else if (command == TextIds.BACK) {
         Navigator.show(parent);
      }
   }

   /** Draws the controls; the canvas has drawn the background. */
   public void paint(Graphics g) {
      for (int i = 0; i < widgets.size(); ++i) {
         Widget w = (Widget) widgets.elementAt(i);
         if (w.visible) {
            w.paint(g, scrollOffset);
         }
      }
   }

   public void tick(long time) {
      for (int i = 0; i < widgets.size(); ++i) {
         ((Widget) widgets.elementAt(i)).tick(time);
      }
   }

   /** The middle soft key selects unless the screen sets another. */
   public void refreshLeftSoftKey() {
      canvas.setSoftKey(1, TextIds.SELECT);
   }

   public void refreshRightSoftKey() {
   }

   public void reset() {
   }

   public void updateLayout() {
      for (int i = 0; i < widgets.size(); ++i) {
         ((Widget) widgets.elementAt(i)).updateLayout();
      }
   }
}
