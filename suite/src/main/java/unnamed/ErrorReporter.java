package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view that reports a message: an error, a notice or a question, with up to three soft key
 * commands that go to its UiListener. getScreen() is the shared error screen.
 */
public class ErrorReporter extends AppScreen {
   private static ErrorReporter shared;
   private static String details;
   public int viewId;
   public int textId;
   private int[] commands;
   private UiListener listener;
   private Image image;

   public ErrorReporter(Navigator navigator, int viewId, int textId, int[] commands, UiListener listener, Image image) {
      super(navigator, null);
      this.viewId = viewId;
      this.textId = textId;
      this.commands = commands;
      this.listener = listener;
      this.image = image;
   }

   /** The shared error screen; its listener is set by the canvas. */
   public static ErrorReporter getScreen() {
      return shared;
   }

   public static void setScreen(ErrorReporter screen) {
      shared = screen;
   }

   /** Extra text shown below the message of the shared error screen; null for none. */
   public static void setDetails(String text) {
      details = text;
   }

   public void refreshLeftSoftKey() {
      for (int i = 0; i < 3; ++i) {
         canvas.setSoftKey(i, commands[i]);
      }
   }

   public void handleCommand(int command, int argument) {
      if (listener != null) {
         listener.onUiEvent(viewId, command);
      }
   }

   public void paint(Graphics g) {
      int y = Resources.TITLE_HEIGHT;
      if (image != null) {
         g.drawImage(image, (Resources.screenWidth - image.getWidth()) / 2, y, 0);
         y += image.getHeight() + 10;
      }
      String message = Resources.getString(textId);
      if (this == shared && details != null) {
         message = message + "\n" + details;
      }
      g.setColor(0xFFFFFF);
      g.setFont(Resources.normalFont);
      String[] lines = Popup.wrapText(message, Resources.screenWidth - 20, Resources.normalFont);
      for (int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
         y += Resources.normalFont.getHeight();
      }
   }
}
