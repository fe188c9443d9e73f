/*
 * Lets the user type a message and check in to one event, then closes. doOnCreate builds the
 * layout, wires the check-in button and paints a fading shadow along the top edge. onResume reads
 * "serviceId" and "startEvent" from the launching Intent and resolves the service through the
 * PushPluginController singleton. When a service is found it is marked read and the event is
 * looked up by name. The button hands the typed message and that event to the social controller.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.IDrawableViewWrapper;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class CheckinScreen extends ValtevoActivity
{

  protected Button checkinButton;
  protected EditText checkinText;
  /**
   * Set at most once: after the first resume that finds an event, later resumes keep it because of
   * the null check in onResume.
   */
  private IPushEvent event;
  private IService service;

  @Override
  protected void doOnCreate(Bundle savedInstanceState)
  {
    setTitle(getString(ResourceTranslator.getStringId("checkin_screen")));

    setContentView(ResourceTranslator.getLayoutId("aq_checkin"));
    ((FrameLayout) findViewById(ResourceTranslator.getWidgetId("background")))
        .addView(new IDrawableViewWrapper(this, PluginLayout.backgroundFactory
            .createDrawable(this)));
    checkinButton = (Button) findViewById(ResourceTranslator.getWidgetId("button_checkin"));
    checkinButton.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        checkinClicked();
      }
    });

    checkinText = (EditText) findViewById(ResourceTranslator.getWidgetId("ed_checkin_message"));

    int sc = PluginColors.shadowColorLight;
    // Two-stop gradient from the light shadow color to the same RGB at alpha 0, so the shadow
    // fades out from top to bottom.
    int[] contentShadowColors = { sc, Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc)) };
    GradientDrawable shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, contentShadowColors);

    FrameLayout topShadow = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("top_shadow"));
    topShadow.setBackgroundDrawable(shadowDrawable);
    topShadow.setMinimumHeight(PluginLayout.SHADOW_WIDTH_LIGHT);
    // Raised above its siblings so the shadow is drawn over the content below it.
    topShadow.bringToFront();

  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // -1 is the fallback when the extra is missing; getServiceToId may then give null, which the
    // checks below handle.
    long serviceID = getIntent().getLongExtra("serviceId", -1);
    IPluginController ppc = PushPluginController.instance();
    service = ppc.getServiceToId(serviceID);
    if (service != null)
    {
      ppc.setServiceRead(service);
    }
    String focusEventName = getIntent().getStringExtra("startEvent");
    // Both conditions guard the lookup: without a service there is nothing to search, and a
    // non-null event is kept as is.
    if (event == null && service != null)
    {
      event = service.getEvent(focusEventName);
    }

  }

  @Override
  protected void fillMenu(Menu toEnrich)
  {
  }

  private void checkinClicked()
  {
    // With no resolved event nothing is sent, but the screen still closes.
    if (event != null)
    {
      String message = checkinText.getText().toString();
      PushPluginController.instance().getSocialController().checkin(event, message);
    }
    // Runs in both branches, so the button always closes the screen.
    finish();
  }

}
