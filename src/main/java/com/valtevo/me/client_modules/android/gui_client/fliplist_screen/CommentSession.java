package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

import java.util.ArrayList;

/**
 * Static holder for the current status of a comment session.
 * 
 * 
 */
public class CommentSession {

   /**
    * All state is static, so there is only one comment session per process.
    */
   private static ArrayList<ICommentSessionListener> listener;

   private static IPushEvent event;
   private static String message;
   private static byte loginType;
   private static boolean alsoPostToWall;
   private static boolean readyToSubmit;
   private static boolean submitted;

   static {
      listener = new ArrayList<ICommentSessionListener>();
      // Starts from the same values that reset() sets.
      reset();
   }

   private CommentSession() {
   // not instantiable
   }

   /**
    * Resets values.
    */
   public static void reset() {
      // Does not notify listeners and keeps them registered.
      event = null;
      message = "";
      loginType = ISocialController.LOGIN_UNKNOWN;
      alsoPostToWall = false;
      readyToSubmit = false;
      submitted = false;
   }

   /**
    * Adds a listener for comment session status changes.
    * 
    * @param nuListener
    *           the new listener
    */
   public static void addListener(final ICommentSessionListener nuListener) {
      synchronized (listener) {
         // A listener added twice is kept once.
         if (!listener.contains(nuListener)) {
            listener.add(nuListener);
         }
      }
   }

   /**
    * Removes a listener for comment session status changes.
    * 
    * @param nuListener
    *           the outgoing listener
    */
   public static void removeListener(final ICommentSessionListener nuListener) {
      synchronized (listener) {
         listener.remove(nuListener);
      }
   }

   private static void updateListeners() {
      synchronized (listener) {
         // Callbacks run while the list lock is held and the list is iterated directly. A listener
         // must not add or remove listeners from inside commentSessionChanged.
         for (final ICommentSessionListener l : listener) {
            l.commentSessionChanged();
         }
      }
   }

   /**
    * Creates and posts the comment.
    */
   public static void post() {
      final ISocialController sController = PushPluginController.instance().getSocialController();

      // Posts whatever the fields hold at this moment. The event is null unless setEvent was
      // called after the last reset.
      sController.postComment(event, message, alsoPostToWall, loginType);
      // Stays true until reset().
      submitted = true;
      updateListeners();
   }

   /**
    * Set the type of login currently used.
    * 
    * @param nuLoginType
    *           the login type
    */
   public static void setLoginType(final byte nuLoginType) {
      // Only login type changes and post() notify listeners. The other setters do not.
      loginType = nuLoginType;
      updateListeners();
   }

   /**
    * Sets the event for which the comment is posted.
    * 
    * @param nuEvent
    *           the new event
    */
   public static void setEvent(final IPushEvent nuEvent) {
      // Listeners are not notified.
      event = nuEvent;
   }

   /**
    * Returns the event for which the comment is posted.
    * 
    * @return event for which the comment is posted
    */
   public static IPushEvent getEvent() {
      return event;
   }

   /**
    * Checks whether the comment session is ready to submit.
    * 
    * @return true, if is ready to submit
    */
   public static boolean isReadyToSubmit() {
      return readyToSubmit;
   }

   /**
    * Gets the type of login currently used.
    * 
    * @return needed login type
    */
   public static byte getLoginType() {
      return loginType;
   }

   /**
    * Sets the message.
    * 
    * @param message
    *           the message to post
    */
   public static void setMessage(final String message) {
      CommentSession.message = message;
   }

   /**
    * Sets a status whether the comment and login should also be posted to the Facebook user's profile wall.
    * 
    * @param alsoPostToWall
    *           the also post to wall flag
    */
   public static void setAlsoPostToWall(final boolean alsoPostToWall) {
      CommentSession.alsoPostToWall = alsoPostToWall;
   }

   /**
    * Sets whether the comment session is ready to submit or not.
    * 
    * @param readyToSubmit
    *           new value for flag
    */
   public static void setReadyToSubmit(final boolean readyToSubmit) {
      CommentSession.readyToSubmit = readyToSubmit;
   }

   /**
    * Returns whether the comment session was already submitted.
    * 
    * @return true, if is submitted
    */
   public static boolean isSubmitted() {
      return submitted;
   }

   /**
    * Listener for status changes of the comment session.
    */
   public interface ICommentSessionListener {

      /**
       * Triggered on status change.
       */
      public void commentSessionChanged();
   }

}
