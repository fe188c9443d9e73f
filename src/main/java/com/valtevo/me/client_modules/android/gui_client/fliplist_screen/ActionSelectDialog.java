/*
 * Shows a cancelable dialog with one button per action of a push event and hands the chosen action
 * back to the flip list screen. repopulate expands an action list into its member actions and
 * skips show-on-map actions. For each remaining action it inflates a button tagged with that
 * action, labels it with the custom label or a default string, sets an icon or equivalent padding,
 * and may show a partner benefit bubble. onStart fills the pane lazily and focuses the first
 * button; onClick passes the tagged action to the screen and dismisses. When a bubble picture
 * finishes loading, pictureChanged rebuilds all buttons on the UI thread.
 */
package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.ActionIconProvider;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.me.shared.events.WebActionProperties;

import java.util.LinkedList;

/**
 * Dialog to select an {@link Action} to trigger from an {@link IPushEvent} on a {@link FlipListScreen}.
 * 
 * 
 */
public class ActionSelectDialog extends Dialog implements View.OnClickListener, IPictureChangedListener {

   /**
    * Extra left padding in pixels for buttons without an icon, added on top of the default icon
    * width.
    */
   private final static int ICON_TO_TEXT_PADDING = 30;

   private FlipListScreen callingScreen;

   private IPushEvent event;

   private LinkedList<Button> selectButtons;

   /**
    * Taken from the intrinsic size of the map indicator drawable; every action icon gets these
    * bounds, and buttons without an icon are padded by this width so their labels line up.
    */
   private Rect defaultIconBounds;

   /**
    * Instantiates a new action select dialog.
    * 
    * @param flipListScreen
    *           the calling flip list screen
    * @param event
    *           the event to display actions for
    */
   public ActionSelectDialog(final FlipListScreen flipListScreen, final IPushEvent event) {
      super(flipListScreen);
      callingScreen = flipListScreen;
      this.event = event;
      setCancelable(true);
      setCanceledOnTouchOutside(true);
      setTitle(ResourceTranslator.getString(flipListScreen, "select_action"));
      setContentView(ResourceTranslator.getLayoutId("aq_action_select"));
      selectButtons = new LinkedList<Button>();
      // The padding values are raw pixels and are not scaled for screen density.
      findViewById(ResourceTranslator.getWidgetId("content_pane")).setPadding(5, 5, 5, 5);
      selectButtons.clear();

      final Drawable mapDrawable = flipListScreen.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_action_indicator_map"));
      // The bounds start at the origin, so setBounds in repopulate gives each icon exactly this
      // width and height.
      defaultIconBounds = new Rect(0, 0, mapDrawable.getIntrinsicWidth(), mapDrawable.getIntrinsicHeight());
   }

   /**
    * Repopulates the list of buttons.
    * 
    * @param event
    *           the event to display actions for
    */
   public void repopulate(final IPushEvent event) {
      ((LinearLayout) findViewById(ResourceTranslator.getWidgetId("content_pane"))).removeAllViews();

      // A null event only clears the pane and keeps the previous event for later rebuilds.
      if (event != null) {
         this.event = event;

         final Action onReceive = event.getOnExecuteAction();

         Action[] actions;

         // An ACTION_LIST is unpacked into its member actions; any other action is wrapped in a
         // one-element array, so one lone call action yields one button.
         if (onReceive.getActionType() == PBConstants.ACTION_LIST) {
            actions = ((ActionList) onReceive).getActions();
         }
         else {
            actions = new Action[] { onReceive };
         }

         RelativeLayout toAdd;
         Drawable drawable;

         for (int i = 0; i < actions.length; i++) {

            // Show-on-map actions never get a button.
            if (actions[i].getActionType() != PBConstants.ACTION_SHOW_ON_MAP) {
               // Each button carries its action as its tag, which onClick reads back.
               toAdd = prepareButton(actions[i]);

               // A custom label takes precedence; otherwise getDefaultString is used, and it
               // returns null for types it does not list.
               setButtonText(toAdd, actions[i].getCustomLabel() != null ? actions[i].getCustomLabel() : getDefaultString(actions[i]));
               Bitmap b = (Bitmap) ActionIconProvider.instance().getIconToAction(event, actions[i]);

               if (b != null) {
                  // Every icon gets the same bounds, so all buttons show icons of one size
                  // whatever the source bitmap's size.
                  drawable = new BitmapDrawable(b);
                  ((BitmapDrawable) drawable).setBounds(defaultIconBounds);
                  setButtonIcon(toAdd, drawable);
               }
               else {
                  // in case of no icon, we must add some padding to
                  // prevent the text from being too close to the left
                  // border
                  toAdd
                        .setPadding(toAdd.getPaddingLeft() + defaultIconBounds.width() + ICON_TO_TEXT_PADDING, toAdd.getPaddingTop(),
                              toAdd.getPaddingRight(), toAdd.getPaddingBottom());
               }

               // The benefit view is only filled and made visible by setPartnerBenefitValues once
               // a bubble picture is loaded.
               final TextView tv = (TextView) toAdd.findViewById(ResourceTranslator.getWidgetId("partner_benefit"));
               setPartnerBenefitValues(tv, actions[i]);

               addButtonToDialog(toAdd);
            }
         }
      }
   }

   /**
    * Set the Partner Benefit Values if the given action is a Web Action with PartnerTransactionWebActionProperties.
    * 
    * @param benefitView
    * @param action
    */
   protected void setPartnerBenefitValues(final TextView benefitView, final Action action) {
      // Only a WebAction whose properties are PartnerTransactionWebActionProperties can show a
      // benefit; for any other action the view is left untouched.
      if (action instanceof WebAction) {
         WebAction wa = (WebAction) action;
         WebActionProperties webActionProperties = wa.getWebActionProperties();
         if (webActionProperties instanceof PartnerTransactionWebActionProperties) {
            PartnerTransactionWebActionProperties partnerTAProperties = (PartnerTransactionWebActionProperties) webActionProperties;
            IPartneringProgram partneringProgram = PushPluginController.instance().getPartneringProgram(
                  partnerTAProperties.getPartnerProgramID());
            String partnerBubbleUrl = null;
            // An unknown partner program ID gives no bubble URL and so no benefit display.
            if (partneringProgram != null) {
               partnerBubbleUrl = partneringProgram.getPointBubble();
            }

            if (partnerBubbleUrl != null) {
               ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(partnerBubbleUrl);
               // While the picture is loading, the dialog registers for it and leaves the view
               // unchanged; pictureChanged then rebuilds every button, and on that pass the else
               // branch runs if the picture reports that it has finished.
               if (!picture.hasFinishedLoading()) {
                  picture.addPictureChangedListener(this);
               }
               else {
                  // The bubble image becomes the background behind the benefit text.
                  benefitView.setBackgroundDrawable(new BitmapDrawable((Bitmap) picture.picture()));
                  benefitView.setText(partnerTAProperties.getBenefit());
                  benefitView.setVisibility(View.VISIBLE);
               }
            }
         }
      }
   }

   private void setButtonIcon(final RelativeLayout toAdd, final Drawable drawable) {
      final ImageView iv = (ImageView) toAdd.findViewById(ResourceTranslator.getWidgetId("icon"));
      iv.setImageDrawable(drawable);
   }

   private void setButtonText(final RelativeLayout toAdd, final String string) {
      final TextView tv = (TextView) toAdd.findViewById(ResourceTranslator.getWidgetId("label"));
      tv.setText(string);

   }

   /**
    * Maps an action type to a localized label; unlisted types give null, which leaves the label
    * empty, and the show-on-map label is never reached from repopulate because those actions get
    * no button.
    */
   private String getDefaultString(final Action action) {
      String string = null;
      switch (action.getActionType()) {
         case PBConstants.ACTION_OPEN_BROWSER:
            string = StringProvider.instance().getString(IStringProvider.STRING_SHOW_DETAILS);
            break;
         case PBConstants.ACTION_CHAT:
            string = StringProvider.instance().getString(IStringProvider.STRING_ENTER_CHAT);
            break;
         case PBConstants.ACTION_CALL:
            string = StringProvider.instance().getString(IStringProvider.STRING_CALL);
            break;
         case PBConstants.ACTION_SMS:
            string = StringProvider.instance().getString(IStringProvider.STRING_SEND_SMS);
            break;
         case PBConstants.ACTION_SHOW_ON_MAP:
            string = StringProvider.instance().getString(IStringProvider.STRING_SHOW_ON_MAP);
            break;
         case PBConstants.ACTION_EMAIL:
            string = StringProvider.instance().getString(IStringProvider.STRING_SEND_EVENT);
            break;
         default:
            string = null;
            break;
      }
      return string;
   }

   private RelativeLayout prepareButton(final Action ac) {
      // Inflated with a null parent; addButtonToDialog supplies full-width layout params when
      // adding it.
      final RelativeLayout ret = (RelativeLayout) callingScreen.getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_action_button"),
            null);
      ret.setFocusable(true);
      // The dialog itself handles clicks for every button.
      ret.setOnClickListener(this);
      ret.setTag(ac);
      ret.setEnabled(true);
      return ret;
   }

   private void addButtonToDialog(final View toAdd) {
      final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      // Four-pixel vertical gaps between buttons.
      lp.topMargin = 4;
      lp.bottomMargin = 4;
      ((LinearLayout) findViewById(ResourceTranslator.getWidgetId("content_pane"))).addView(toAdd, lp);

   }

   @Override
   protected void onStart() {
      // Buttons are built only while the pane is empty, so reopening the dialog keeps the buttons
      // already there; an event with only show-on-map actions is rebuilt on each start.
      if (((LinearLayout) findViewById(ResourceTranslator.getWidgetId("content_pane"))).getChildCount() < 1) {
         repopulate(event);
      }

      // Focus goes to the first button whenever there is one.
      if (((LinearLayout) findViewById(ResourceTranslator.getWidgetId("content_pane"))).getChildCount() > 0) {
         ((LinearLayout) findViewById(ResourceTranslator.getWidgetId("content_pane"))).getChildAt(0).requestFocus();
      }
      super.onStart();
   }

   @Override
   public void onClick(final View clickedView) {
      // A view without an action tag counts as a cancel; a tagged view delivers its action to the
      // screen before the dialog is dismissed.
      if (clickedView.getTag() == null) {
         cancel();
      }
      else {

         callingScreen.actionSelected((Action) clickedView.getTag());
         dismiss();
      }
   }

   @Override
   public void pictureChanged(final ILoadedPicture picture) {
      // The rebuild touches views, so it runs on the screen's UI thread; repopulate clears the
      // pane first, so buttons are not duplicated.
      callingScreen.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            repopulate(event);
         }
      });

   }

}
