/*
 * Sign-in screen that collects a user name and a password, plus a remember flag, and sends them
 * through `Twitter.connection.login` with this screen as the listener. Select commands are routed
 * by the focus index: on the remember box the flag is copied into the shared
 * `Twitter.rememberLogin`, and on the sign-in button the login request is sent and a progress
 * display is tied to its request id. The reply comes back through `onResponse`, which either shows
 * an error or message, or records the current user and hands control to the canvas. Field hints
 * are the localized labels with a trailing colon removed, and they are rebuilt in `reset` and
 * `updateLayout`.
 */
package unnamed;

import com.sonyericsson.twitter.MainCanvas;
import com.sonyericsson.twitter.StateListener;
import com.sonyericsson.twitter.TextIds;
import com.sonyericsson.twitter.Twitter;

import javax.microedition.lcdui.Graphics;

/**
 * Sign-in form. Focus indices are 0 user name, 1 password, 2 remember box, 3 signInButton (sends the
 * login) and 4 signUpButton (opens the link).
 */
public final class LoginScreen extends AppScreen implements StateListener {
   /**
    * Both fields are placed relative to the vertical centre, 74 and 38 pixels above it; for a
    * screen height of 320 they sit at y 86 and 122.
    */
   private TextInput usernameField = new TextInput(this, 0, 14, Resources.screenHeight / 2 - 74, Resources.normalFont, true);
   private TextInput passwordField = new TextInput(this, 0, 14, Resources.screenHeight / 2 - 38, Resources.normalFont, true);
   private TextButton signUpButton;
   private Button signInButton;
   private CheckBox rememberBox;

   /**
    * Builds and positions every widget around the screen centre. The remember box starts checked
    * here, but `activate` later sets it from `Twitter.rememberLogin`.
    */
   public LoginScreen(Navigator navigator, AppScreen parent) {
      super(navigator, null);
      usernameField.setWrapping(false);
      passwordField.setWrapping(false);

      // Only a single final colon is stripped, so a label "Username:" becomes the hint "Username".
      // The same trimming is repeated in `reset` and `updateLayout`.
      String usernameLabel = Resources.getString(TextIds.USERNAME);
      if (usernameLabel.endsWith(":")) {
         usernameLabel = usernameLabel.substring(0, usernameLabel.length() - 1);
      }
      usernameField.setHint(usernameLabel);

      String passwordLabel = Resources.getString(TextIds.PASSWORD);
      if (passwordLabel.endsWith(":")) {
         passwordLabel = passwordLabel.substring(0, passwordLabel.length() - 1);
      }
      passwordField.setHint(passwordLabel);
      rememberBox = new CheckBox(this, 37);
      signInButton = new Button(this, TextIds.OK, TextIds.SIGN_IN, -1, Resources.boldFont, null);
      signUpButton = new TextButton(this, TextIds.SIGN_UP, Resources.normalFont, 14, Resources.screenHeight / 2 + 74);
      signUpButton.setColors(9353926, 0);
      signUpButton.setWidth(212);
      focusIndex = 0;
      signInButton.setPosition(0, Resources.screenHeight / 2 + 35);
      signInButton.setSize(120, 0);
      signInButton.setAlignment(0);
      rememberBox.labelId = TextIds.REMEMBER_ME;
      // Centres the box horizontally: with a screen 240 wide and a box 100 wide, x = (240 - 100) /
      // 2 = 70.
      rememberBox.setPosition((Resources.screenWidth - rememberBox.getWidth()) / 2, Resources.screenHeight / 2 + 3);
      rememberBox.check();
      usernameField.setText("");
      passwordField.setMasked(true);
      passwordField.setText("");
      invalidate();
   }

   /**
    * Only the two text fields take typed keys; at any other focus index it returns false, so the
    * caller handles the key.
    */
   public final boolean handleKeyInput(int key) {
      if (focusIndex == 0) {
         return usernameField.handleKeyInput(key);
      } else if (focusIndex == 1) {
         return passwordField.handleKeyInput(key);
      }
      return false;
   }

   public final void tick(long time) {
      super.tick(time);
   }

   /**
    * The gradient panel, its border and the logo are drawn first so that `super.paint` draws the
    * form widgets on top. The panel is 260 pixels tall and starts 129 pixels above the centre.
    */
   public final void paint(Graphics g) {
      g.drawImage(Twitter.createGradient(Resources.screenWidth - 15, 260, 3), 7, Resources.screenHeight / 2 - 129, 0);
      Twitter.drawBorder(g, 7, Resources.screenHeight / 2 - 129, Resources.screenWidth - 14, 260, false);
      g.drawImage(Twitter.logoImage, 43, Resources.screenHeight / 2 - 123, 0);
      super.paint(g);
   }

   public final void handleCommand(int command, int argument) {
      switch(command) {
      case TextIds.SELECT:
         if(focusIndex == 2) {
            rememberBox.toggle();
            // The global flag is updated at once, so the next `activate` shows the same choice.
            Twitter.rememberLogin = rememberBox.isChecked();
         } else if(focusIndex == 3) {
            // If either field is empty, nothing is sent and no message is shown; the switch simply
            // ends.
            if(this.usernameField.getText().length() > 0 && this.passwordField.getText().length() > 0) {
               // Passing `this` makes the reply arrive in `onResponse`, and the returned id lets
               // the progress display follow this request.
               int requestId = Twitter.connection.login(this.usernameField.getText(), this.passwordField.getText(), rememberBox.isChecked(), this);
               ((MainCanvas)canvas).showProgress(this, requestId, false);
               return;
            }
            break;
         } else if(focusIndex == 4) {
            MainCanvas.openLink();
            return;
         }
         break;
      case TextIds.OK:
         // OK is ignored on this screen.
         return;
      case TextIds.EXIT:
         Twitter.instance.shutdown();
         return;
      case TextIds.EDIT:
         if(focusIndex == 0) {
            ((MainCanvas)canvas).editText(this.usernameField);
            return;
         }

         if(focusIndex == 1) {
            ((MainCanvas)canvas).editText(this.passwordField);
            return;
         }
         break;
      default:
         super.handleCommand(command, argument);
         break;
      }

   }

   /**
    * Soft key 1 reads EDIT on a text field and SELECT on the remember box; for the buttons, the
    * value set by `super` stays in place.
    */
   public final void refreshLeftSoftKey() {
      super.refreshLeftSoftKey();
      switch(focusIndex) {
      case 0:
      case 1:
         canvas.setSoftKey(1, TextIds.EDIT);
         return;
      case 2:
         canvas.setSoftKey(1, TextIds.SELECT);
      case 3:
      default:
         break;
      }

   }

   public final void refreshRightSoftKey() {
      super.refreshRightSoftKey();
      switch(focusIndex) {
      case 0:
      case 1:
         canvas.setSoftKey(1, TextIds.EDIT);
         return;
      case 2:
         canvas.setSoftKey(1, TextIds.SELECT);
      case 3:
      default:
         break;
      }

   }

   /**
    * A reply is an error when it starts with "90", a failed login when it contains "<error>"
    * anywhere, and a success otherwise.
    */
   public final synchronized void onResponse(int requestId, String response) {
      // responses starting with "90" are error codes
      if(response.startsWith("90")) {
         ((MainCanvas)canvas).showError(this, response);
         return;
      }

      if(response.indexOf("<error>") != -1) {
         ((MainCanvas)canvas).showMessage(this, TextIds.LOGIN_FAILED);
         return;
      }

      // The current user is taken from the field as it reads now, not from the response.
      Twitter.currentUser = this.usernameField.getText();
      Navigator.show(null);
      ((MainCanvas)canvas).onLoggedIn();
   }

   /**
    * Each activation resets the soft keys and syncs the remember box with the shared flag, which
    * may have changed since the box was built.
    */
   public final void activate() {
      active = true;
      canvas.setSoftKey(0, -1);
      canvas.setSoftKey(1, TextIds.EDIT);
      canvas.setSoftKey(2, TextIds.EXIT);
      invalidate();
      if (Twitter.rememberLogin) {
         rememberBox.check();
      } else {
         rememberBox.uncheck();
      }
   }

   public final void setUsername(String name) {
      this.usernameField.setText(name);
   }

   /**
    * Clears both fields and puts back their hints, using the same colon trimming as the
    * constructor.
    */
   public final void reset() {
      this.usernameField.setText("");
      this.passwordField.setText("");
      String usernameLabel = Resources.getString(TextIds.USERNAME);
      if (usernameLabel.endsWith(":")) {
         usernameLabel = usernameLabel.substring(0, usernameLabel.length() - 1);
      }
      this.usernameField.setHint(usernameLabel);

      String passwordLabel = Resources.getString(TextIds.PASSWORD);
      if (passwordLabel.endsWith(":")) {
         passwordLabel = passwordLabel.substring(0, passwordLabel.length() - 1);
      }
      this.passwordField.setHint(passwordLabel);
   }

   public final void onHide() {
   }

   /**
    * Hints are refreshed only for empty fields, so text already typed is kept. The remember box is
    * recentred 13 pixels below the screen centre.
    */
   public final void updateLayout() {
      if (this.usernameField.isEmpty()) {
         String usernameLabel = Resources.getString(TextIds.USERNAME);
         if (usernameLabel.endsWith(":")) {
            usernameLabel = usernameLabel.substring(0, usernameLabel.length() - 1);
         }
         this.usernameField.setHint(usernameLabel);
      }

      if (this.passwordField.isEmpty()) {
         String passwordLabel = Resources.getString(TextIds.PASSWORD);
         if (passwordLabel.endsWith(":")) {
            passwordLabel = passwordLabel.substring(0, passwordLabel.length() - 1);
         }
         this.passwordField.setHint(passwordLabel);
      }

      rememberBox.setPosition((Resources.screenWidth - rememberBox.getWidth()) / 2, Resources.screenHeight / 2 + 13);
      signUpButton.updateLayout();
      signInButton.updateLayout();
   }
}
