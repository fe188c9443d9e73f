/*
 * Drives the header row of the comment screen: an inflated Android layout with a login row, a
 * comment field, a submit button and an 'also post to wall' check box, drawn inside the custom
 * list through AndroidViewRowWrapper. The draft comment, chosen login type and submit state live
 * in the static CommentSession, which this row both writes to and listens to, so they outlive a
 * single row shown for the same event. When the row gains focus, its height is animated from the
 * input row alone to the whole view and the submit button fades in; losing focus reverses both.
 * Login changes, loaded profile pictures and plugin status updates all lead into updateLoginRow. A
 * finished submission clears the field and restarts the session for the same event.
 */
package com.valtevo.me.client_modules.android.gui_client.comment_screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentSession;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.AndroidViewRowWrapper;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.HorizontalFlowBackground;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * 'Header' of comment screen. 
 * Offers option to change login or submit comment.
 */
public class CommentPostRow extends AndroidViewRowWrapper implements TextWatcher, IPictureChangedListener, IPluginStatusListener, CommentSession.ICommentSessionListener, CompoundButton.OnCheckedChangeListener {
  /**
   * 210 ms expressed in nanoseconds, because the height interpolator is driven by
   * System.nanoTime().
   */
  private static final long EXPANSION_DURATION = 210*1000*1000l; // in nano seconds
  private EditText       inputField;
  /**
   * Cached row height. Only getHeight(true) updates it; paint and setFocused read the cached
   * value.
   */
  private int            currentHeight = 0;
  private Button         submitButton;
  /**
   * Non-null only while a height animation runs; paint sets it back to null once the current time
   * passes the animation's end.
   */
  private Interpolators.Interpolator heightInterpolatr;
  private boolean        focused       = false;
  /**
   * Vertical shift applied when the view is drawn, kept so that onTouchEvent can map touch
   * coordinates the same way.
   */
  private int            topOffset;
  private TextView       loginName;
  private LinearLayout   loginRow;
  /**
   * Profile picture, requested once and kept while this row listens for it to finish loading.
   */
  private ILoadedPicture userPic       = null;
  private LinearLayout   inputRow;
  private ImageView      loginIcon;

  private static final boolean POST_TO_OWN_WALL_PRECHECKED = true;
  private CheckBox postToWallCheckBox;

  private HorizontalFlowBackground background;

  /** initializes a new comment row */
  public CommentPostRow(Activity ctx, RelativeLayout parent, IPushEvent event) {
    super(ctx, parent, buildView(ctx));
    // The session is restarted only for a different event, so a draft and login choice kept for
    // the same event survive a new row instance.
    if (CommentSession.getEvent() != event) {
      CommentSession.reset();
      CommentSession.setEvent(event);
      CommentSession.setLoginType(PushPluginController.instance().getSocialController().getStatus().getLastLogin());
    }
    CommentSession.addListener(this);
    background = new HorizontalFlowBackground(ctx);
    prepareView();
    updateLoginRow();
    // Sets the submit button's enabled state from the field, so the button starts disabled while
    // the field is empty.
    checkForCompleteness();
    PushPluginController.instance().addPluginStatusListener(this);
  }

  @Override
  protected void doCleanUp() {
    // Every listener added in the constructor and in updateLoginRow is removed, so the shared
    // session, the controller and the picture no longer call back into this row.
    PushPluginController.instance().removePluginStatusListener(this);
    CommentSession.removeListener(this);
    if (userPic != null) {
      userPic.removePictureChangedListener(this);
      userPic=null;
    }
    if (background != null) {
      background.cleanUp();
      background = null;
    }
    super.doCleanUp();
  }

  /** presents current login data */
  private void updateLoginRow() {
    IPluginController ppc = PushPluginController.instance();
    ISocialController sc = ppc.getSocialController();
    byte lastLogin = CommentSession.getLoginType();
    // The LOGIN_FACEBOOK branch needs both the session's login type and an online state; otherwise
    // the nick or a not-logged-in text is shown. Only this branch makes the wall check box
    // visible.
    if (lastLogin==ISocialController.LOGIN_FACEBOOK && isFbLoggedIn()) {
      // The picture is requested once. Until it has loaded, the placeholder icon is shown, and
      // pictureChanged calls back here to swap the picture in.
      if (userPic == null) {
        userPic = ppc.getPictureController().getPicture(sc.getLocalFbContact().getPictureUrl());
        userPic.addPictureChangedListener(this);
      }
      if (userPic.hasFinishedLoading()) {
        loginIcon.setImageBitmap((Bitmap) userPic.picture());
      } else {
        loginIcon.setImageResource(ResourceTranslator.getDrawableId("aq_valtevo_login_pic"));
      }
      loginName.setText(sc.getLocalFbContact().getName());
      postToWallCheckBox.setVisibility(View.VISIBLE);
    } else {
      String nick = sc.getValtevoNickName();
      loginIcon.setImageResource(ResourceTranslator.getDrawableId("aq_valtevo_login_pic"));
      // A nickname of one character or less is treated as no nickname.
      if (lastLogin==ISocialController.LOGIN_VALTEVO_NICK && nick!=null && nick.length()>1) {
        loginName.setText(nick);
      } else {
        loginName.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "not_logged_in_yet"));
      }
      postToWallCheckBox.setVisibility(View.GONE);
    }
    // Writes the session's login type back to the social controller so that both hold the same
    // value.
    sc.setLastLoginTypeManually(lastLogin);
    // The list draws its rows itself, so it must be invalidated to show the changed views.
    if (containerList != null) {
      containerList.postInvalidate();
    }
  }

  /** is the user currently logged in facebook? */
  private boolean isFbLoggedIn() {
    return PushPluginController.instance().getSocialController().getStatus().getFacebookState()==ISocialStatus.FACEBOOK_ONLINE;
  }

  /** prepares the views used by this row */
  private void prepareView() {
    loginRow = (LinearLayout) view.findViewById(ResourceTranslator.getWidgetId("login_row"));
    loginRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks are ignored when already logged into Facebook and the Valtevo login is not allowed.
        if (!isFbLoggedIn() || PluginOptions.ALLOW_VALTEVO_LOGIN) {
          chooseLogin();
        }
      }
    });
    loginRow.setBackgroundResource(android.R.drawable.btn_default);
    loginName = (TextView) loginRow.findViewById(ResourceTranslator.getWidgetId("user_name"));
    loginIcon = (ImageView) loginRow.findViewById(ResourceTranslator.getWidgetId("user_icon"));
    inputRow = (LinearLayout) view.findViewById(ResourceTranslator.getWidgetId("input_row"));
    inputField = (EditText) view.findViewById(ResourceTranslator.getWidgetId("txt"));
    inputField.setHint(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "your_comment"));
    inputField.addTextChangedListener(this);
    submitButton = (Button) view.findViewById(ResourceTranslator.getWidgetId("but_submit"));
    submitButton.setText("  "+ResourceTranslator.getString(ValtevoApplication.getAppContext(), "submit")+"  ");
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });
    postToWallCheckBox = (CheckBox) view.findViewById(ResourceTranslator.getWidgetId("post_to_wall"));
    postToWallCheckBox.setTextColor(PluginColors.listscreen_Headline);
    postToWallCheckBox.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "also_post_to_wall"));
    // The listener is detached while the preset value is set, so that setChecked does not play the
    // click sound through onCheckedChanged.
    postToWallCheckBox.setOnCheckedChangeListener(null);
    postToWallCheckBox.setChecked(POST_TO_OWN_WALL_PRECHECKED);
    postToWallCheckBox.setOnCheckedChangeListener(this);
  }

  /** posts the comment, or asks for a login first if none is chosen */
  protected void submit() {
    CommentSession.setMessage(inputField.getText().toString());
    // Posting to the wall is requested only when the box is both checked and visible, and
    // updateLoginRow shows the box only in the LOGIN_FACEBOOK branch.
    CommentSession.setAlsoPostToWall(postToWallCheckBox.isChecked() && postToWallCheckBox.getVisibility()==View.VISIBLE);
    // The message and ready flag are stored in the session in both cases, so they are kept when
    // the login dialog opens instead of a post.
    CommentSession.setReadyToSubmit(true);
    // not logged in
    if (CommentSession.getLoginType()!=ISocialController.LOGIN_UNKNOWN) {
      // Any known login type posts right away; LOGIN_UNKNOWN leads to the login dialog instead.
      CommentSession.post();
    } else {
      chooseLogin();
    }
  }

  /** clears the input field */
  private void clearFields() {
    inputField.setText("");
    checkForCompleteness();
  }

  /** pops up the login selection dialog */
  protected void chooseLogin() {
    // Without the nick login, only the social login dialog is offered. Both dialogs are opened by
    // id through the hosting activity.
    if (PluginOptions.ALLOW_VALTEVO_LOGIN) {
      ((Activity)view.getContext()).showDialog(ValtevoActivity.DIALOG_ID_LOGIN_SELECT);
    } else {
      ((Activity)view.getContext()).showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
    }
  }

  /** returns a new row view */
  private static View buildView(Activity ctx) {
    // Inflated with no parent, because the view is handed straight to the superclass constructor.
    return ctx.getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_comment_row"), null);
  }

  @Override
  public int getHeight(boolean invalidated) {
    // Only an invalidated call recomputes the height: from the interpolator while animating,
    // otherwise as the expanded or contracted height for the current focus.
    if (invalidated) {
      if (heightInterpolatr != null) {
        currentHeight = (int) heightInterpolatr.getValue(System.nanoTime());
      } else {
        currentHeight = focused?getExpandedHeight():getContractedHeight(); // <<-- no height transitions
      }
    }
    return currentHeight;
  }

  @Override
  public boolean paint(Canvas c, int x, int y, int width, boolean hasFocus, boolean hasTouch) {
    boolean ret = false;
    // When contracted, the view is shifted up by the input row's top, so only the input row shows
    // inside the shorter row.
    topOffset = focused ? 0 : getContractedTopOffset();
    if (heightInterpolatr != null) {
      // enlargeState runs from 0 when contracted to 1 when expanded. For example, contracted 60,
      // expanded 200 and current 130 give 70 / 140 = 0.5, and with the input row's top at 140 the
      // offset becomes -140 * 0.5 = -70.
      float enlargeState = ((float)(currentHeight-getContractedHeight()))/(getExpandedHeight()-getContractedHeight());
      topOffset = (int) (getContractedTopOffset() * (1-enlargeState)); // the expanded top offset is always 0
      // Returning true while the interpolator exists keeps the list repainting until the animation
      // ends.
      ret = true;
      if (System.nanoTime()>heightInterpolatr.getEndX()) {
        heightInterpolatr=null;
      }
    }
    // The flowing background is drawn only while the row is taller than the input row, with its
    // progress given by the same 0 to 1 fraction. The restore before it and the save after it keep
    // the canvas calls paired.
    if (currentHeight > getContractedHeight()) {
      c.restore();
      background.setBounds(0, 0, c.getWidth(), currentHeight);
      background.paint(c, x, y, hasFocus, ((float)(currentHeight-getContractedHeight()))/(getExpandedHeight()-getContractedHeight()));
      c.save(Canvas.CLIP_SAVE_FLAG);
    }
    return super.paint(c, x, y+topOffset, width, hasFocus, hasTouch) || ret;
  }

  /** called to decide whether the text content is sufficient to enable 'submit' */
  private void checkForCompleteness() {
    if (submitButton != null) {
      // Submit is enabled when the field holds at least one character, whitespace included.
      submitButton.setEnabled(inputField != null && inputField.getText().length() > 0);
    }
  }

  @Override
  public void setFocused(boolean focused) {
    this.focused = focused;
    // Animations start from currentHeight rather than from a fixed end, so refocusing midway
    // reverses from the present height. Nothing is animated when the row is already at its target.
    int toHeight = getExpandedHeight();
    int fromHeight = getContractedHeight();
    long currentNanos = System.nanoTime();
    if (focused && currentHeight < toHeight) {
      submitButton.startAnimation(getExpandAnimation());
      // Runs from currentHeight to toHeight between now and now plus EXPANSION_DURATION.
      heightInterpolatr = new Interpolators.PowerInterpolator(2,currentHeight,toHeight,currentNanos,currentNanos+EXPANSION_DURATION);
    } else if (!focused && currentHeight > fromHeight) {
      submitButton.startAnimation(getVanishAnimation());
      heightInterpolatr = new Interpolators.PowerInterpolator(2,currentHeight,fromHeight,currentNanos,currentNanos+EXPANSION_DURATION);
    }
    // The soft keyboard follows the focus: it is hidden when focus is lost and shown implicitly
    // when focus is gained.
    if (!focused) {
      InputMethodManager imm = (InputMethodManager) inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    } else {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }
    if (focused) {
      inputField.requestFocus();
    } else {
      // Both the field and the wrapped view give up focus, so neither keeps input focus after the
      // row contracts.
      inputField.clearFocus();
      view.clearFocus();
    }
  }

  /** returns an Animation that fades the submit button out of the screen */
  private Animation getVanishAnimation() {
    Animation ret = new AlphaAnimation(1,0);
    ret.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // nothing to do
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
        // nothing to do
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        // Hiding the button only at the end lets the fade run first; fill-after keeps the button
        // transparent until then.
        submitButton.setVisibility(View.GONE);
        postInvalidate();
      }
    });
    // Both fades last 500 ms, longer than the 210 ms height animation.
    ret.setDuration(500);
    ret.setFillAfter(true);
    ret.setFillEnabled(true);
    return ret;
  }

  /** returns an Animation that fades the submit button into the screen */
  private Animation getExpandAnimation() {
    Animation ret = new AlphaAnimation(0,1);
    ret.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The button is made visible at the start so that the fade-in can be seen.
        submitButton.setVisibility(View.VISIBLE);
        postInvalidate();
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
        // nothing to do
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        // nothing to do
      }
    });
    ret.setDuration(500);
    ret.setFillAfter(true);
    ret.setFillEnabled(true);
    return ret;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The offset is applied to a copy, so the event passed in is left unchanged.
    MotionEvent e = MotionEvent.obtain(event);
    // Subtracting topOffset maps row coordinates to view coordinates, matching the shift used in
    // paint. For example, with a topOffset of -70, a touch at row y 10 reaches the view at y 80.
    e.offsetLocation(0, -topOffset);
    boolean ret = view.dispatchTouchEvent(e);
    if (ret) {
      // A handled touch gives the wrapped view focus.
      view.requestFocus();
    }
    return ret;
  }

  /** returns the top offset for collapsed state */
  private int getContractedTopOffset() {
    return inputRow == null ? 1 : -inputRow.getTop();
  }

  /** returns the container height for collapsed state */
  private int getContractedHeight() {
    return inputRow == null ? 1 : inputRow.getHeight();
  }

  /** returns the container height for expanded state */
  private int getExpandedHeight() {
    return view == null ? 2 : view.getHeight();
  }

  // TextWatcher Overrides:

  @Override
  public void afterTextChanged(Editable s) {
    // Rechecks after every edit, so the submit button follows the field content.
    checkForCompleteness();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // nothing to do
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // nothing to do
  }

  @Override
  public void pictureChanged(ILoadedPicture picture) {
    // The list is read into a local once, so the null check and the call use the same reference.
    // The update runs on the UI thread because it changes views.
    final DynamicListView listCopy = containerList;
    if (listCopy != null) {
      listCopy.runInUiThread(new Runnable() {
        @Override
        public void run() {
          updateLoginRow();
        }
      });
    }
  }

  @Override
  public void receiveStatusUpdate(IPluginStatus newStatus) {
    if (loginRow != null) {
      // Posted through the login row because updateLoginRow changes views.
      loginRow.post(new Runnable() {
        @Override
        public void run() {
          updateLoginRow();
        }
      });
    }
  }

  @Override
  public void commentSessionChanged() {
    updateLoginRow();
    // After a submission, the field is cleared and the session is restarted for the same event
    // with the controller's last login. The row is then refreshed again to show the reset state.
    if (CommentSession.isSubmitted()) {
      clearFields();
      IPushEvent event = CommentSession.getEvent();
      CommentSession.reset();
      CommentSession.setEvent(event);
      CommentSession.setLoginType(PushPluginController.instance().getSocialController().getStatus().getLastLogin());
      updateLoginRow();
    }
  }

  /** returns the text that was partially written to the comment field (null if there is no input field) */
  public Object getPartialText() {
    // Declared as Object, but the result is always a String or null.
    return inputField != null ? inputField.getText().toString() : null;
  }

  /** presets the input field with some text */
  public void presetText(String textData) {
    if (textData != null && inputField != null) {
      inputField.setText(textData);
    }
  }

  /** called when the 'also post to wall' check box is toggled */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only plays a click sound; the checked state is read later, in submit.
    ValtevoActivity.playClickSound();
  }

}
