/*
 * Modal popup that dims the whole screen and draws a vertically centred gradient panel with
 * centred, wrapped text. The text comes from a string id, or from a localized string whose first
 * placeholder is replaced by literal text or by another localized string. With a listener, keys -5
 * and -7 report yes and no through `onChoice`; without one, -5 closes the popup and restores
 * `returnScreen`. `updateLayout` rewraps the text from the same remembered sources.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.MainCanvas;
import com.sonyericsson.twitter.TextIds;
import com.sonyericsson.twitter.Twitter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TwitterPopup extends Popup {
   /**
    * Corner coordinates for the dimming polygon, rewritten on every `paintBackground` call.
    */
   private int[] polygonX = new int[]{0, Resources.screenWidth, Resources.screenWidth, 0};
   private int[] polygonY = new int[]{0, 0, Resources.screenHeight, Resources.screenHeight};
   /**
    * `stringId`, `replaceText`, `placeholder` and `replaceStringId` are kept so `updateLayout` can
    * rebuild the substituted text.
    */
   private int stringId = -1;
   private String replaceText = null;
   private String placeholder = null;
   private int replaceStringId = -1;

   public TwitterPopup(int type, int textId, int width, int height, Font font, boolean confirm) {
      super(null, type, textId, 0, width, height, font, confirm);
   }

   /**
    * Replaces only the first occurrence of the placeholder: "Follow %s?" with "%s" and "bob" gives
    * "Follow bob?". The placeholder must occur in the string, or `substring` gets index -1 and
    * throws. Text wraps to `width - 10`, leaving 5 pixels on each side.
    */
   public TwitterPopup(int type, String replaceText, String placeholder, int stringId, int width, int height, Font font, boolean confirm) {
      super(null, 0, -1, 0, 70, 140, font, true);
      this.replaceText = replaceText;
      this.placeholder = placeholder;
      this.stringId = stringId;
      String text = Resources.getString(this.stringId);
      int index = text.indexOf(this.placeholder);
      text = text.substring(0, index) + this.replaceText + text.substring(index + this.placeholder.length());
      this.lines = wrapText(text, this.width - 10, this.font);
   }

   /**
    * Same substitution, but the inserted text is itself read from resources by id.
    */
   public TwitterPopup(int type, int replaceStringId, String placeholder, int stringId, int width, int height, Font font, boolean confirm) {
      super(null, 0, -1, 0, 70, 140, font, true);
      this.placeholder = placeholder;
      this.stringId = stringId;
      this.replaceStringId = replaceStringId;
      String text = Resources.getString(this.stringId);
      int index = text.indexOf(this.placeholder);
      text = text.substring(0, index) + Resources.getString(this.replaceStringId) + text.substring(index + this.placeholder.length());
      this.lines = wrapText(text, this.width - 10, this.font);
   }

   public TwitterPopup(int type, int textId, int width, int height, Font font, PopupListener listener) {
      super(null, 0, textId, 0, 50, 100, font, listener);
   }

   /**
    * Soft keys are set only when there is no owner screen or the owner is active. The block of
    * lines is centred vertically: with a height of 320, a font height of 20 and 3 lines, top =
    * (320 - 60) / 2 = 130.
    */
   public void paintPopup(Graphics g, int offset, int index) {
      if(this.ownerScreen == null || this.ownerScreen.active) {
         if(this.listener != null) {
            Navigator.getCanvas().setSoftKey(0, -1);
            Navigator.getCanvas().setSoftKey(1, 34);
            Navigator.getCanvas().setSoftKey(2, 35);
         } else {
            Navigator.getCanvas().setSoftKey(0, -1);
            Navigator.getCanvas().setSoftKey(1, TextIds.OK);
            Navigator.getCanvas().setSoftKey(2, -1);
         }
      }

      this.paintBackground(g, 0, 0);
      g.setColor(0);
      g.setFont(this.font);
      int top = (Resources.screenHeight - this.font.getHeight() * this.lines.length) / 2;
      // The offset and index arguments are not used; each line is centred inside the panel
      // starting at x.
      if(this.lines.length == 1) {
         int left = (this.width - this.font.stringWidth(this.lines[0])) / 2;
         g.drawString(this.lines[0], this.x + left, top, 0);
      } else {
         for(int i = 0; i < this.lines.length; ++i) {
            int left = (this.width - this.font.stringWidth(this.lines[i])) / 2;
            g.drawString(this.lines[i], this.x + left, top, 0);
            top += this.font.getHeight();
         }
      }

   }

   /**
    * Dims the full screen, then draws the panel at the given x, centred vertically by height.
    */
   protected void paintBackground(Graphics g, int x, int y) {
      this.polygonX[0] = this.polygonX[3] = x;
      this.polygonX[1] = this.polygonX[2] = x + Resources.screenWidth;
      this.polygonY[0] = this.polygonY[1] = y;
      this.polygonY[2] = this.polygonY[3] = y + Resources.screenHeight;
      g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      // dims the whole screen behind the popup: black with alpha 192 of 255
      directGraphics.fillPolygon(this.polygonX, 0, this.polygonY, 0, 4, 0xC0000000);
      g.drawImage(Twitter.createGradient(this.width, this.height, 3), x, (Resources.screenHeight - this.height) / 2, 0);
      Twitter.drawBorder(g, x, (Resources.screenHeight - this.height) / 2, this.width, this.height, false);
   }

   /**
    * With a listener, the choice is reported but false is still returned. Without one, -5 closes
    * the popup, restores `returnScreen` and returns true.
    */
   public boolean handleKeyDown(int key) {
      if(this.listener != null) {
         if(key == -5) {
            this.listener.onChoice(true);
         } else if(key == -7) {
            this.listener.onChoice(false);
         }
      } else if(key == -5) {
         ((MainCanvas)Navigator.getCanvas()).closePopup();
         Navigator.getCanvas().setScreen(this.returnScreen);
         return true;
      }

      return false;
   }

   /**
    * A text id of 0 or more wins. Otherwise literal replacement text is checked before a
    * replacement id; if neither source is set, the lines stay unchanged.
    */
   public final void updateLayout() {
      if(this.textId >= 0) {
         this.lines = wrapText(Resources.getString(this.textId), this.width - 10, this.font);
      } else {
         String text;
         int index;
         if(this.replaceText != null && this.stringId >= 0) {
            text = Resources.getString(this.stringId);
            index = text.indexOf(this.placeholder);
            text = text.substring(0, index) + this.replaceText + text.substring(index + this.placeholder.length());
            this.lines = wrapText(text, this.width - 10, this.font);
         } else if(this.stringId >= 0 && this.replaceStringId >= 0) {
            text = Resources.getString(this.stringId);
            index = text.indexOf(this.placeholder);
            text = text.substring(0, index) + Resources.getString(this.replaceStringId) + text.substring(index + this.placeholder.length());
            this.lines = wrapText(text, this.width - 10, this.font);
         }
      }

   }
}
