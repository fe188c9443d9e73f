/*
 * Decides what the pull-down promo area shows and hands it to a PullAreaContainer. It reacts to
 * the promo controller (new or removed promo), to the picture loader (picture changed) and to the
 * user hiding the area. Those events post work to one Handler, so updatePromoArea runs on that
 * handler's thread. updatePromoArea picks text only, picture only, or picture with text from the
 * promo type, then makes the container appear or hide. start must run before updates do anything;
 * stop unregisters the listeners and releases the held picture.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoController;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoInfo;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoListener;

public class PromoAreaController implements IPromoListener, IPictureChangedListener, IHideListener {

    /**
     * Fixed ids let updatePromoArea find the combo layout's image and text children again through
     * findViewById.
     */
    private static final int IMAGE_VIEW_ID = 12356;
    private static final int TEXT_VIEW_ID = 12357;
    private PullAreaContainer promoContainer;
    private ImageView promoImageView;
    /**
     * The loaded picture for the current promo; it is kept after loading so repeated updates for
     * the same promo reuse it instead of fetching again.
     */
    private ILoadedPicture shownPromoPicture;
    private TextView promoTextView;
    private Handler handler;
    private Runnable updater;
    /**
     * updatePromoArea does nothing while this is false, so events arriving before start or after
     * stop are ignored.
     */
    private boolean running = false;
    private int contractedHeight = 0;
    private LinearLayout promoComboView;

    public PromoAreaController(final Context context, final FrameLayout promoSpace) {
        // One shared Runnable, posted for every promo removal and picture change.
        updater = new Runnable() {
            @Override
            public void run() {
                updatePromoArea();
            }
        };
        contractedHeight = (int) ResourceTranslator.getDimension(context, "promo_area_height");
        promoContainer = new PullAreaContainer(context);
        promoContainer.setOnHideListener(this);

        promoImageView = new ImageView(context);
        promoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The combo layout holds the image on the left and the text on the right.
        promoComboView = new LinearLayout(context);
        promoComboView.setBackgroundColor(PluginColors.promo_background);
        promoComboView.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setId(IMAGE_VIEW_ID);
        TextView tv = new TextView(context);
        tv.setTextSize(ResourceTranslator.getDimension(context, "promo_area_text_size"));
        tv.setTextColor(PluginColors.promo_text);
        tv.setId(TEXT_VIEW_ID);
        promoComboView.addView(iv);
        promoComboView.addView(tv);

        promoTextView = new TextView(context);
        promoTextView.setTextSize(ResourceTranslator.getDimension(context, "promo_area_text_size"));
        promoTextView.setTextColor(PluginColors.promo_text);
        promoTextView.setBackgroundColor(PluginColors.promo_background);

        // A Handler created without a Looper binds to the constructing thread's looper, so every
        // posted update runs on that thread.
        handler = new Handler();

        promoSpace.addView(promoContainer);
    }

    @Override
    public void newPromo(IPromoInfo nuPromInfo) {
        Log.d(AndroidSettings.LOG_TAG, "[PromoAreaController] new Promo :) " + nuPromInfo);
        // Clearing the picture and updating are both posted, so they run in order with the other
        // posted updates on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new promo may use another picture, so the held one is dropped first.
                if (shownPromoPicture != null) {
                    shownPromoPicture.removePictureChangedListener(PromoAreaController.this);
                }
                shownPromoPicture = null;
                updatePromoArea();
            }
        });
    }

    @Override
    public void promoRemoved(IPromoInfo prom) {
        Log.d(AndroidSettings.LOG_TAG, "[PromoAreaController] promo removed :) " + prom);
        // Unlike newPromo, this keeps the held picture and only re-reads the controller's current
        // promo.
        updatePromoAreaAsynch();
    }

    private void updatePromoAreaAsynch() {
        handler.post(updater);

    }

    public void stop() {
        // Unregisters from the promo controller and from the held picture, so neither can trigger
        // further updates.
        this.running = false;
        PushPluginController.instance().getPromoController().removePromoListener(this);
        if (shownPromoPicture != null) {
            shownPromoPicture.removePictureChangedListener(this);
        }
        shownPromoPicture = null;
    }

    public void start() {
        // Set before the update below, otherwise the running guard would make it return at once.
        this.running = true;
        IPromoController promoController = PushPluginController.instance().getPromoController();
        promoController.addPromoListener(this);

        // Called directly on the caller's thread, not posted through the handler.
        updatePromoArea();

    }

    private void updatePromoArea() {
        if (!running || !PluginOptions.ENABLE_PROMO_AREA) {
            return;
        }
        final IPromoController promoController = PushPluginController.instance()
            .getPromoController();

        final IPromoInfo promoInfo = promoController.getPromoInfo();

        // No current promo: hide the container and stop.
        if (promoInfo == null) {
            promoContainer.hide();
            return;
        }
        // promo type 1: text only, 0: picture only, otherwise picture with text
        boolean textOnly = promoInfo.getPromoType() == IPromoInfo.TYPE_TEXT_ONLY;
        // Fetches the picture once per promo and registers this as its listener, so a later
        // pictureChanged triggers another update.
        if (!textOnly && shownPromoPicture == null) {
            shownPromoPicture = PushPluginController.instance().getPictureController()
                .getPicture(promoInfo.getPictureUrl(), this);
        }
        // If no picture object comes back, the container is left exactly as it was.
        if (!textOnly && shownPromoPicture == null) {
            return;
        }
        // While the picture is still loading the area is hidden; the pictureChanged callback
        // brings it back once loading ends.
        if (!textOnly && !shownPromoPicture.hasFinishedLoading()) {
            promoContainer.hide();
            return;
        }

        if (textOnly) {
            promoTextView.setText(promoInfo.getText());
            promoContainer.setContentView(promoTextView, contractedHeight);
        } else {
            Bitmap pic = (Bitmap) shownPromoPicture.picture();

            // With a null bitmap the method returns without hiding, and this stays registered on
            // the picture.
            if (pic == null) {
                return;
            }
            // Once the bitmap is in hand this stops listening to the picture, so further picture
            // changes do not cause updates.
            shownPromoPicture.removePictureChangedListener(this);
            if (promoInfo.getPromoType() == IPromoInfo.TYPE_FULL_SIZE_PICTURE) {

                promoImageView.setImageBitmap(pic);

                // A full-size picture sets the contracted height to the bitmap's height; a 120 px
                // tall bitmap gives a 120 px strip.
                promoContainer.setContentView(promoImageView, pic.getHeight());
            } else {
                ((ImageView) promoComboView.findViewById(IMAGE_VIEW_ID)).setImageBitmap(pic);
                ((TextView) promoComboView.findViewById(TEXT_VIEW_ID)).setText(promoInfo.getText());
                // The combo layout keeps the height read from resources.
                promoContainer.setContentView(promoComboView, contractedHeight);
            }
        }
        // Every update that reaches this point reports the promo as shown, including repeat
        // updates for the same promo.
        promoContainer.appear();
        PushPluginController.instance().getAnalyticsReporter()
            .reportPromoAreaShownHidden(promoInfo, true);
    }

    @Override
    public void pictureChanged(ILoadedPicture picture) {
        this.updatePromoAreaAsynch();
    }

    @Override
    public void handleHide(PullAreaContainer pullAreaContainer) {
        // Runs when the user dismisses the area; it reports the hide, if a promo is current,
        // before telling the controller to hide it.
        IPromoController promoController = PushPluginController.instance().getPromoController();
        IPromoInfo promoInfo = promoController.getPromoInfo();
        if (promoInfo != null) {
            PushPluginController.instance().getAnalyticsReporter()
                .reportPromoAreaShownHidden(promoInfo, false);
        }
        promoController.hideCurrentPromoInfo();
    }
}
