package unnamed;

import com.sonyericsson.twitter.MainCanvas;
import com.sonyericsson.twitter.StateListener;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.TextIds;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.User;

import javax.microedition.lcdui.Graphics;

/**
 * Compose screen for updates, replies, retweets and direct messages. postMode picks the kind (0
 * update, 1 reply, 2 retweet, 3 direct message), and maxLength drops from 140 to 110 whenever a
 * photo is attached.
 */
public final class TweetWindow extends SyncTask implements StateListener {
   private MultilineInput tweetBox;
   private CheckBox locationButton;
   private CheckBox submitButton;
   private Button toolbar;
   private byte[] photoData;
   private String photoPath;
   private boolean needsRefresh;
   private int postMode;
   private int maxLength;
   private String replyStatusId;
   private String replyUserName;
   private int requestId;

   public TweetWindow(Navigator navigator, AppScreen parent) {
      super(navigator, null);
      this.replyStatusId = "";
      this.replyUserName = "";
      // -1 means no location lookup is pending; onResponse compares reply ids against this
      // value.
      this.requestId = -1;
      this.locationButton = null;
      this.photoData = null;
      this.photoPath = null;
      this.needsRefresh = false;
      this.postMode = 0;
      this.maxLength = 140;
      this.tweetBox = new MultilineInput(this, 0, 25, 61, Resources.normalFont, false);
      this.tweetBox.setVisibleHeight(88);
      this.tweetBox.setMaxLength(140);
      this.locationButton = new CheckBox(this, 1);
      this.locationButton.labelId = TextIds.LOCATION;
      this.locationButton.setPosition(20, 165);
      this.locationButton.uncheck();
      this.submitButton = new CheckBox(this, 43);
      this.submitButton.labelId = TextIds.PHOTO;
      this.submitButton.setPosition(20, 190);
      this.submitButton.uncheck();
      this.toolbar = new Button(this, 15, TextIds.SEND, -1, Resources.boldFont, null);
      this.toolbar.setPosition(0, 215);
      this.toolbar.setSize(120, 0);
      this.toolbar.setAlignment(0);
      focusIndex = 1;
      this.tweetBox.focus();
   }

   public final void activate() {
      System.out.println("act");
      active = true;
      invalidate();
      this.locationButton.blur();
      this.toolbar.blur();
      this.submitButton.blur();
      this.tweetBox.focus();
      ((MainCanvas)canvas).setSoftKey(0, -1);
      ((MainCanvas)canvas).setSoftKey(1, 39);
      ((MainCanvas)canvas).setSoftKey(2, 13);
      ((MainCanvas)canvas).setEditing(true);
   }

   /**
    * Only the byte photo is dropped. A photo path survives, so the limit and the photo box follow
    * whether photoPath is still set.
    */
   public final void reset() {
      this.photoData = null;
      this.locationButton.uncheck();
      if (this.photoPath == null) {
         this.maxLength = 140;
         this.tweetBox.setMaxLength(this.maxLength);
         this.submitButton.uncheck();
      } else {
         this.maxLength = 110;
         this.tweetBox.setMaxLength(this.maxLength);
         this.submitButton.check();
      }

   }

   public final boolean handleKeyDown(int key) {
      // The text box sees the key first; only keys it leaves unhandled reach the checks below.
      if(this.tweetBox.hasFocus()) {
         if(this.tweetBox.handleKeyDown(key)) {
            return true;
         }

         switch(key) {
         case -7:
            this.handleCommand(13, 0);
            break;
         case -5:
            this.handleCommand(39, 0);
            break;
         // '#', '*' and '0' to '9' are swallowed so a stray digit never moves focus away from the
         // text box.
         case 35:
         case 42:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            return true;
         default:
            // Any other key leaves the text box and goes on to the parent's focus navigation.
            this.tweetBox.blur();
         }
      }

      return super.handleKeyDown(key);
   }

   public final void deactivate() {
      System.out.println("deact");
      ((MainCanvas)canvas).setEditing(false);
      if(this.needsRefresh) {
         this.needsRefresh = false;
         ((MainCanvas)canvas).timeline.refresh();
      }

      // Leaving the screen drops any attached photo and restores the 140 limit; the typed text
      // stays.
      this.resetForm();
      super.deactivate();
   }

   public final void setPhotoPath(String path, boolean refreshTimeline) {
      if(refreshTimeline) {
         this.needsRefresh = true;
      }

      this.photoPath = path;
      // Only one photo source is kept; submitPost would prefer the path anyway.
      this.photoData = null;
      if(focusIndex == 4) {
         focusIndex = 3;
         this.toolbar.focus();
      }

      // Text already longer than 110 is not cut here; sending is refused with TEXT_TOO_LONG until
      // it is shortened.
      this.maxLength = 110;
      this.tweetBox.setMaxLength(this.maxLength);
      titleId = TextIds.TITLE_UPDATE;
      this.submitButton.enable();
      this.submitButton.show();
      this.submitButton.check();
      // Back to a plain update, so any reply target is no longer used.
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
         ((MainCanvas)canvas).setSoftKey(1, 39);
      } else if(this.locationButton.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 11);
      } else if(this.submitButton.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 11);
      } else if(this.toolbar.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 11);
      }

   }

   public final void refreshLeftSoftKey() {
      super.refreshLeftSoftKey();
      if(this.tweetBox.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 39);
      } else if(this.locationButton.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 11);
      } else if(this.submitButton.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 11);
      } else if(this.toolbar.hasFocus()) {
         ((MainCanvas)canvas).setSoftKey(1, 11);
      }

   }

   public final void paint(Graphics g) {
      super.paintContent(g, false);
      g.setColor(0);
      g.setFont(Resources.normalFont);
      String remaining = Integer.toString(this.tweetBox.getRemainingChars());
      // a wide location label wraps onto a second line, so the counter moves down
      if(this.locationButton.getWidth() + 20 > 14 + 180) {
         // Anchor 24 is Graphics.TOP | RIGHT, so the remaining-characters count ends at x 220.
         g.drawString(remaining, 220, 165 + scrollOffset + this.locationButton.getHeight(), 24);
      } else {
         g.drawString(remaining, 220, 165 + scrollOffset, 24);
      }

   }

   public final void clearText() {
      this.tweetBox.setText("");
   }

   public final void handleCommand(int command, int argument) {
      if(command == 15) {
         System.out.println("Check out tweet window ok");
         // Clears focus while the request is out.
         focusIndex = -1;
         // Retweets skip this check because submitPost cuts them to maxLength.
         if(this.tweetBox.getText().length() > this.maxLength && this.postMode != 2) {
            ((MainCanvas)canvas).showMessage(this, TextIds.TEXT_TOO_LONG);
            return;
         }

         if(this.locationButton.isChecked()) {
            // With location on, the post waits for the location id; onResponse calls submitPost
            // when a reply with this id arrives.
            this.requestId = Twitter.connection.requestLocationId(this);
            ((MainCanvas)canvas).showProgress(this, this.requestId, false);
            return;
         }

         this.submitPost();
      } else {
         if(command == 39) {
            ((MainCanvas)canvas).editText(this.tweetBox);
            return;
         }

         if(command == 13) {
            // The popped history entry decides the return screen; an empty history or an unknown
            // entry goes to Navigator.show(null).
            if(MainCanvas.history.isEmpty()) {
               Navigator.show(null);
            } else {
               Object previous;
               if((previous = MainCanvas.history.pop()) instanceof User) {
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
            if(command == 43) {
               // Checked opens the camera; unchecked drops any attached photo and restores the 140
               // limit.
               if(this.submitButton.isChecked()) {
                  ((MainCanvas)canvas).takePhoto();
                  focusIndex = -1;
                  return;
               }

               this.resetForm();
               return;
            }

            if(command == 24) {
               TweetWindow window = this;
            }
         }
      }

   }

   private void submitPost() {
      int id = -1;
      // An attached photo always wins over postMode, so the reply target and direct-message
      // recipient are not used then.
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
         // For example, a 150-character retweet with maxLength 140 sends only its first 140
         // characters.
         if(this.tweetBox.getText().length() > this.maxLength) {
            String truncated = this.tweetBox.getText().substring(0, this.maxLength);
            id = Twitter.connection.postUpdate(truncated, this);
         } else {
            id = Twitter.connection.postUpdate(this.tweetBox.getText(), this);
         }
      } else if(this.postMode == 3) {
         id = Twitter.connection.sendDirectMessage(this.replyUserName, this.tweetBox.getText(), this);
      }

      // id stays -1 when postMode is outside 0 to 3 and no photo is set; nothing is sent and no
      // progress is shown.
      if(id >= 0) {
         ((MainCanvas)canvas).showProgress(this, id, false);
         return;
      }

   }

   public final void onResponse(int id, String response) {
      // responses starting with "90" are error codes
      if(response.startsWith("90") && id != this.requestId) {
         ((MainCanvas)canvas).showError(this, response);
      } else {
         // The location lookup's reply always continues to submitPost, even when it starts with
         // "90".
         if(id == this.requestId) {
            System.out.println("Got loc id");
            this.submitPost();
            return;
         }

         // Any other reply counts as a sent post: return the same way the back command does, then
         // confirm.
         if(!MainCanvas.history.isEmpty()) {
            Object previous;
            if((previous = MainCanvas.history.pop()) instanceof User) {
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

   public final void startNewTweet() {
      titleId = TextIds.TITLE_UPDATE;
      this.tweetBox.setText("");
      this.submitButton.enable();
      this.submitButton.show();
      this.postMode = 0;
   }

   public final void setReply(String userName, String statusId) {
      this.replyUserName = userName;
      this.replyStatusId = statusId;
      titleId = TextIds.TITLE_REPLY;
      // Prefilled as "@name " so the text is addressed and ready to type after.
      this.tweetBox.setText("@" + userName + " ");
      this.submitButton.enable();
      this.submitButton.show();
      this.postMode = 1;
   }

   public final void setRetweet(String userName, String text) {
      titleId = TextIds.TITLE_RETWEET;
      System.out.println(userName + " " + text);
      MultilineInput box = this.tweetBox;
      // Line and paragraph breaks become spaces; "bob" and "hi\nall" give " RT @bob: hi all". The
      // leading space and the cursor at the start leave room for a comment before the quote.
      text = " RT @" + userName + ": " + text.replace('\n', ' ').replace('\r', ' ').replace('\u2029', ' ');
      box.setText(text);
      this.tweetBox.moveCursorToStart();
      this.submitButton.enable();
      this.submitButton.show();
      this.postMode = 2;
   }

   public final void setDirectMessage(String userName) {
      titleId = TextIds.TITLE_DIRECT_MESSAGE;
      this.tweetBox.setText("");
      this.replyUserName = userName;
      this.tweetBox.moveCursorToStart();
      // The photo option is hidden in direct-message mode.
      this.submitButton.disable();
      this.submitButton.hide();
      this.postMode = 3;
   }

   public final void onHide() {
   }

   /**
    * Clears both photo sources and restores the 140 limit; the text itself is kept.
    */
   private void resetForm() {
      this.photoData = null;
      this.photoPath = null;
      this.maxLength = 140;
      this.tweetBox.setMaxLength(this.maxLength);
      this.submitButton.uncheck();
   }

   public final void setPhoto(byte[] data) {
      ((MainCanvas)canvas).setSoftKey(0, -1);
      ((MainCanvas)canvas).setSoftKey(1, 11);
      ((MainCanvas)canvas).setSoftKey(2, 13);
      this.maxLength = 110;
      // Text is cut before the limit shrinks; a 130-character text loses its last 20.
      if(this.tweetBox.getText().length() > 110) {
         this.tweetBox.setText(this.tweetBox.getText().substring(0, 110));
      }

      this.tweetBox.setMaxLength(this.maxLength);
      this.photoData = data;
      // Focus moves to the toolbar so sending is the next action.
      focusIndex = 3;
      this.submitButton.blur();
      this.toolbar.focus();
      this.submitButton.check();
   }

   public final void cancelPhoto() {
      this.submitButton.uncheck();
      focusIndex = 2;
   }

   public final void tick(long time) {
      this.tweetBox.tick(time);
   }

   public final void updateLayout() {
      this.toolbar.updateLayout();
   }
}
