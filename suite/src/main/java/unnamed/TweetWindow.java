/*
 * Compose form for status updates, replies, retweets, direct messages and photo uploads.
 * `startNewTweet`, `setReply`, `setRetweet` and `setDirectMessage` set the title, the prefilled
 * text and `postMode`, while `setPhotoPath` and `setPhoto` attach a photo and lower the length
 * limit from 140 to 110. On OK the form either requests a location id and waits for its reply in
 * `onResponse`, or calls `submitPost` directly, which picks a connection call from the photo
 * fields and then from `postMode`. Other replies pop `MainCanvas.history` to pick the screen to
 * return to, and `deactivate` clears the photo state.
 */
package unnamed;

import com.sonyericsson.twitter.MainCanvas;
import com.sonyericsson.twitter.StateListener;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.TextIds;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.User;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TweetWindow extends SyncTask implements StateListener {
   private MultilineInput tweetBox;
   private CheckBox locationBox;
   private CheckBox photoBox;
   private Button sendButton;
   /**
    * Photo bytes set by `setPhoto`; `submitPost` uses them only when `photoPath` is null.
    */
   private byte[] photoData;
   private String photoPath;
   /**
    * Set by `setPhotoPath` when asked; `deactivate` consumes it to refresh the timeline once.
    */
   private boolean needsRefresh;
   /**
    * 0 plain update, 1 reply, 2 retweet, 3 direct message, as read by `submitPost`.
    */
   private int postMode;
   /**
    * 140 normally and 110 while a photo is attached; it is kept in step with the text box limit.
    */
   private int maxLength;
   private String replyStatusId;
   /**
    * Holds the reply target in mode 1 and the message recipient in mode 3.
    */
   private String replyUserName;
   private int requestId;

   public TweetWindow(Navigator navigator, AppScreen parent) {
      super(navigator, null);
      this.replyStatusId = "";
      this.replyUserName = "";
      // -1 means no location lookup is pending; onResponse compares reply ids against this
      // value.
      this.requestId = -1;
      this.photoData = null;
      this.photoPath = null;
      this.needsRefresh = false;
      this.postMode = 0;
      this.maxLength = 140;
      this.tweetBox = new MultilineInput(this, 0, 25, 61, Resources.normalFont, false);
      this.tweetBox.setVisibleHeight(88);
      this.tweetBox.setMaxLength(140);
      this.locationBox = new CheckBox(this, 1);
      this.locationBox.labelId = TextIds.LOCATION;
      this.locationBox.setPosition(20, 165);
      this.locationBox.uncheck();
      this.photoBox = new CheckBox(this, 43);
      this.photoBox.labelId = TextIds.PHOTO;
      this.photoBox.setPosition(20, 190);
      this.photoBox.uncheck();
      this.sendButton = new Button(this, TextIds.OK, TextIds.SEND, -1, Resources.boldFont, null);
      this.sendButton.setPosition(0, 215);
      this.sendButton.setSize(120, 0);
      this.sendButton.setAlignment(0);
      // Focus starts at index 1, the text box.
      focusIndex = 1;
      this.tweetBox.focus();
   }

   /**
    * Every activation moves focus back to the text box, blurs the other controls and puts the
    * canvas into editing mode.
    */
   public final void activate() {
      System.out.println("act");
      active = true;
      invalidate();
      this.locationBox.blur();
      this.sendButton.blur();
      this.photoBox.blur();
      this.tweetBox.focus();
      canvas.setSoftKey(0, -1);
      canvas.setSoftKey(1, TextIds.EDIT);
      canvas.setSoftKey(2, TextIds.BACK);
      ((MainCanvas)canvas).setEditing(true);
   }

   /**
    * Unlike `resetForm`, this keeps `photoPath` and chooses the limit from it: a path present
    * means 110 and a checked photo box.
    */
   public final void reset() {
      this.photoData = null;
      this.locationBox.uncheck();
      if (this.photoPath == null) {
         this.maxLength = 140;
         this.tweetBox.setMaxLength(this.maxLength);
         this.photoBox.uncheck();
      } else {
         this.maxLength = 110;
         this.tweetBox.setMaxLength(this.maxLength);
         this.photoBox.check();
      }

   }

   /**
    * The text box gets the first chance at the key. -7 runs BACK and -5 runs EDIT, and both then
    * still reach `super.handleKeyDown`. Digit, star and pound keys are swallowed so the box keeps
    * focus; any other key blurs the box before being passed on.
    */
   public final boolean handleKeyDown(int key) {
      if(this.tweetBox.hasFocus()) {
         if(this.tweetBox.handleKeyDown(key)) {
            return true;
         }

         switch(key) {
         case -7:
            this.handleCommand(TextIds.BACK, 0);
            break;
         case -5:
            this.handleCommand(TextIds.EDIT, 0);
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
         case Canvas.KEY_NUM0:
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM8:
         case Canvas.KEY_NUM9:
            return true;
         default:
            this.tweetBox.blur();
         }
      }

      return super.handleKeyDown(key);
   }

   /**
    * Leaves editing mode, refreshes the timeline at most once per flag, and drops any photo so the
    * next compose starts without one.
    */
   public final void deactivate() {
      System.out.println("deact");
      ((MainCanvas)canvas).setEditing(false);
      if(this.needsRefresh) {
         this.needsRefresh = false;
         ((MainCanvas)canvas).timeline.refresh();
      }

      this.resetForm();
      super.deactivate();
   }

   /**
    * Moves focus from index 4 to the send button at index 3, sets the 110 limit and resets
    * `postMode` to 0, so a pending reply, retweet or direct message becomes a plain update.
    */
   public final void setPhotoPath(String path, boolean refreshTimeline) {
      if(refreshTimeline) {
         this.needsRefresh = true;
      }

      this.photoPath = path;
      this.photoData = null;
      if(focusIndex == 4) {
         focusIndex = 3;
         this.sendButton.focus();
      }

      this.maxLength = 110;
      this.tweetBox.setMaxLength(this.maxLength);
      titleId = TextIds.TITLE_UPDATE;
      this.photoBox.enable();
      this.photoBox.show();
      this.photoBox.check();
      this.postMode = 0;
   }

   public final boolean handleKeyUp(int key) {
      return this.tweetBox.handleKeyUp(key);
   }

   public final boolean handleKeyInput(int key) {
      return this.tweetBox.handleKeyInput(key);
   }

   public final void refreshRightSoftKey() {
      super.refreshRightSoftKey();
      if(this.tweetBox.hasFocus()) {
         canvas.setSoftKey(1, TextIds.EDIT);
      } else if(this.locationBox.hasFocus()) {
         canvas.setSoftKey(1, TextIds.SELECT);
      } else if(this.photoBox.hasFocus()) {
         canvas.setSoftKey(1, TextIds.SELECT);
      } else if(this.sendButton.hasFocus()) {
         canvas.setSoftKey(1, TextIds.SELECT);
      }

   }

   public final void refreshLeftSoftKey() {
      super.refreshLeftSoftKey();
      if(this.tweetBox.hasFocus()) {
         canvas.setSoftKey(1, TextIds.EDIT);
      } else if(this.locationBox.hasFocus()) {
         canvas.setSoftKey(1, TextIds.SELECT);
      } else if(this.photoBox.hasFocus()) {
         canvas.setSoftKey(1, TextIds.SELECT);
      } else if(this.sendButton.hasFocus()) {
         canvas.setSoftKey(1, TextIds.SELECT);
      }

   }

   /**
    * The remaining-character count is right-aligned at x 220. It moves down by the box height when
    * the location box is wider than 174 pixels (width + 20 > 194).
    */
   public final void paint(Graphics g) {
      super.paintContent(g, false);
      g.setColor(0);
      g.setFont(Resources.normalFont);
      String remaining = Integer.toString(this.tweetBox.getRemainingChars());
      // a wide location label wraps onto a second line, so the counter moves down
      if(this.locationBox.getWidth() + 20 > 14 + 180) {
         g.drawString(remaining, 220, 165 + scrollOffset + this.locationBox.getHeight(), Graphics.TOP | Graphics.RIGHT);
      } else {
         g.drawString(remaining, 220, 165 + scrollOffset, Graphics.TOP | Graphics.RIGHT);
      }

   }

   public final void clearText() {
      this.tweetBox.setText("");
   }

   /**
    * For OK, focus is cleared first. The length check is skipped in retweet mode because
    * `submitPost` cuts retweets to `maxLength`.
    */
   public final void handleCommand(int command, int argument) {
      if(command == TextIds.OK) {
         System.out.println("Check out tweet window ok");
         focusIndex = -1;
         if(this.tweetBox.getText().length() > this.maxLength && this.postMode != 2) {
            ((MainCanvas)canvas).showMessage(this, TextIds.TEXT_TOO_LONG);
            return;
         }

         if(this.locationBox.isChecked()) {
            // With location on, the post waits for the location id; onResponse calls submitPost
            // when a reply with this id arrives; the id is kept before that reply is handled.
            synchronized(this) {
               // Assigned under the same monitor as the synchronized `onResponse`, so a reply
               // cannot be compared before the id is stored.
               this.requestId = Twitter.connection.requestLocationId(this);
            }
            ((MainCanvas)canvas).showProgress(this, this.requestId, false);
            return;
         }

         this.submitPost();
      } else {
         if(command == TextIds.EDIT) {
            ((MainCanvas)canvas).editText(this.tweetBox);
            return;
         }

         // Pops the last history entry: a `User` reopens the user screen, a `Tweet` reopens the
         // status screen, "d" reopens direct messages, and anything else, or an empty history,
         // calls `Navigator.show(null)`.
         if(command == TextIds.BACK) {
            if(MainCanvas.history.isEmpty()) {
               Navigator.show(null);
            } else {
               Object previous = MainCanvas.history.pop();
               if(previous instanceof User) {
                  MainCanvas.userScreen.setUser((User)previous);
                  MainCanvas.showScreen(MainCanvas.userScreen);
               } else if(previous instanceof Tweet) {
                  MainCanvas.statusScreen.setStatus((Tweet)previous);
                  MainCanvas.showScreen(MainCanvas.statusScreen);
               } else {
                  // "d" in the history stands for the direct messages screen
                  if(!previous.equals("d")) {
                     Navigator.show(null);
                     return;
                  }

                  MainCanvas.showScreen(MainCanvas.directMessages.screen);
               }
            }
         } else {
            // Command 43 matches the value given to the photo box constructor. If the box is
            // checked it asks the canvas for a photo; otherwise it clears all photo state.
            if(command == 43) {
               if(this.photoBox.isChecked()) {
                  ((MainCanvas)canvas).takePhoto();
                  focusIndex = -1;
                  return;
               }

               this.resetForm();
               return;
            }
         }
      }

   }

   /**
    * Priority is photo path, then photo bytes, then `postMode`. For a retweet of 150 characters
    * with a limit of 140, only the first 140 are posted. If no branch matches, the id stays -1 and
    * no progress is shown.
    */
   private void submitPost() {
      int id = -1;
      if(this.photoPath != null) {
         System.out.println("Uploading photo");
         id = Twitter.connection.uploadPhoto(this.photoPath, this.tweetBox.getText(), this);
      } else if(this.photoData != null) {
         id = Twitter.connection.uploadPhotoData(this.photoData, this.tweetBox.getText(), this);
      } else if(this.postMode == 0) {
         id = Twitter.connection.postUpdate(this.tweetBox.getText(), this);
      } else if(this.postMode == 1) {
         id = Twitter.connection.postReply(this.tweetBox.getText(), this.replyStatusId, this.replyUserName, this);
      } else if(this.postMode == 2) {
         if(this.tweetBox.getText().length() > this.maxLength) {
            String truncated = this.tweetBox.getText().substring(0, this.maxLength);
            id = Twitter.connection.postUpdate(truncated, this);
         } else {
            id = Twitter.connection.postUpdate(this.tweetBox.getText(), this);
         }
      } else if(this.postMode == 3) {
         id = Twitter.connection.sendDirectMessage(this.replyUserName, this.tweetBox.getText(), this);
      }

      if(id >= 0) {
         ((MainCanvas)canvas).showProgress(this, id, false);
         return;
      }

   }

   /**
    * A reply whose id equals `requestId` is the location lookup and leads to `submitPost`,
    * whatever its text. Other replies starting with "90" are shown as errors. Any remaining reply
    * navigates back the same way as BACK and then reports that the post was sent.
    */
   public final synchronized void onResponse(int id, String response) {
      // responses starting with "90" are error codes
      if(response.startsWith("90") && id != this.requestId) {
         ((MainCanvas)canvas).showError(this, response);
      } else {
         if(id == this.requestId) {
            System.out.println("Got loc id");
            this.submitPost();
            return;
         }

         if(!MainCanvas.history.isEmpty()) {
            Object previous = MainCanvas.history.pop();
            if(previous instanceof User) {
               MainCanvas.userScreen.setUser((User)previous);
               MainCanvas.showScreen(MainCanvas.userScreen);
            } else if(previous instanceof Tweet) {
               MainCanvas.statusScreen.setStatus((Tweet)previous);
               MainCanvas.showScreen(MainCanvas.statusScreen);
            } else if(previous.equals("d")) {
               MainCanvas.showScreen(MainCanvas.directMessages.screen);
            } else {
               Navigator.show(null);
            }
         } else {
            Navigator.show(null);
         }

         ((MainCanvas)canvas).showMessage(this, TextIds.POST_SENT);
      }

   }

   /**
    * Photo fields are left as they are; only the text, the title and the mode are reset.
    */
   public final void startNewTweet() {
      titleId = TextIds.TITLE_UPDATE;
      this.tweetBox.setText("");
      this.photoBox.enable();
      this.photoBox.show();
      this.postMode = 0;
   }

   public final void setReply(String userName, String statusId) {
      this.replyUserName = userName;
      this.replyStatusId = statusId;
      titleId = TextIds.TITLE_REPLY;
      this.tweetBox.setText("@" + userName + " ");
      this.photoBox.enable();
      this.photoBox.show();
      this.postMode = 1;
   }

   public final void setRetweet(String userName, String text) {
      titleId = TextIds.TITLE_RETWEET;
      System.out.println(userName + " " + text);
      text = " RT @" + userName + ": " + text.replace('\n', ' ').replace('\r', ' ').replace('\u2029', ' ');
      this.tweetBox.setText(text);
      this.tweetBox.moveCursorToStart();
      this.photoBox.enable();
      this.photoBox.show();
      this.postMode = 2;
   }

   /**
    * Photos are not offered for direct messages; mode 3 sends to `replyUserName`.
    */
   public final void setDirectMessage(String userName) {
      titleId = TextIds.TITLE_DIRECT_MESSAGE;
      this.tweetBox.setText("");
      this.replyUserName = userName;
      this.tweetBox.moveCursorToStart();
      this.photoBox.disable();
      this.photoBox.hide();
      this.postMode = 3;
   }

   public final void onHide() {
   }

   /**
    * Clears both photo sources and restores the 140 limit.
    */
   private void resetForm() {
      this.photoData = null;
      this.photoPath = null;
      this.maxLength = 140;
      this.tweetBox.setMaxLength(this.maxLength);
      this.photoBox.uncheck();
   }

   /**
    * Existing text is cut to 110 characters before the lower limit is applied. Soft keys are set
    * directly here because `activate` is not run.
    */
   public final void setPhoto(byte[] data) {
      canvas.setSoftKey(0, -1);
      canvas.setSoftKey(1, TextIds.SELECT);
      canvas.setSoftKey(2, TextIds.BACK);
      this.maxLength = 110;
      if(this.tweetBox.getText().length() > 110) {
         this.tweetBox.setText(this.tweetBox.getText().substring(0, 110));
      }

      this.tweetBox.setMaxLength(this.maxLength);
      this.photoData = data;
      // Focus moves to the send button so sending is the next action.
      focusIndex = 3;
      this.photoBox.blur();
      this.sendButton.focus();
      this.photoBox.check();
   }

   /**
    * Focus returns to the photo box at index 2; the length limit is not changed here.
    */
   public final void cancelPhoto() {
      this.photoBox.uncheck();
      focusIndex = 2;
   }

   /**
    * Only the text box is ticked, so its own timed behaviour keeps running while this window is
    * shown.
    */
   public final void tick(long time) {
      this.tweetBox.tick(time);
   }

   public final void updateLayout() {
      this.sendButton.updateLayout();
   }
}
