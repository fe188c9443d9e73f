/*
 * Renders a review content block as a row with a provider icon, a star-rating image and optional
 * review text. The constructor inflates the row layout and keeps references to its three views.
 * doUpdateAppearance fetches the provider icon and a stars picture from the shared picture
 * controller, or draws the stars itself from the numeric rating when no usable stars URL is given.
 * A picture that is still loading reports back through pictureChanged, which caches its bitmap,
 * unregisters the renderer and posts another appearance update. doCleanUp drops the listener
 * registrations and the picture references.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.content.IReviewContentBlock;

/**
 * ContentBlockRenderer specific for {@link IReviewContentBlock}.
 * 
 * 
 */
public class ReviewBlockRenderer extends ABaseBlockRenderer implements IPictureChangedListener {

   private ImageView ivRatings;

   private ImageView ivProvider;

   private TextView ratingsText;

   /**
    * Handle for the provider icon; once set it is not requested again, so later updates reuse
    * tmpProviderBmp.
    */
   private ILoadedPicture providerPic = null;

   private ILoadedPicture starsPic = null;

   /**
    * Cached bitmaps that doUpdateAppearance actually puts into the image views; they stay null
    * until the matching picture has finished loading.
    */
   private Bitmap tmpProviderBmp;

   private Bitmap tmpStarsBmp;

   /**
    * Star bitmaps shared by all instances and loaded once in the static initializer;
    * renderDefaultStars places every star in a cell of fullStar's width and height.
    */
   private static Bitmap emptyStar;

   private static Bitmap halfStar;

   private static Bitmap fullStar;

   static {
      // Runs when the class is first loaded, so the application context must already be available;
      // each drawable is cast to BitmapDrawable, which throws ClassCastException if a resource is
      // not a bitmap drawable.
      final Context c = ValtevoActivity.getAppContext();
      final Resources res = c.getApplicationContext().getResources();
      emptyStar = ((BitmapDrawable) res.getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_empty"))).getBitmap();
      halfStar = ((BitmapDrawable) res.getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_half"))).getBitmap();
      fullStar = ((BitmapDrawable) res.getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_full"))).getBitmap();
   }

   /**
    * Instantiates a renderer.
    * 
    * @param c
    *           context
    * @param list
    *           list it renders in
    * @param rootView
    *           the parent view
    * @param reviewBlock
    *           content it renders
    */
   public ReviewBlockRenderer(final Context c, final DynamicListView list, final ViewGroup rootView, final IReviewContentBlock reviewBlock) {
      this.block = reviewBlock;
      // The views are only created here; their content is filled later, when setContainerList
      // triggers updateAppearance.
      setContentView(createLayout(c), rootView);
   }

   @Override
   public void setContainerList(final DynamicListView list) {
      super.setContainerList(list);
      // Refreshes the content each time the row is attached to a list.
      updateAppearance();
   }

   protected View createLayout(final Context c) {
      final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View result = inflater.inflate(ResourceTranslator.getLayoutId("aq_row_rating"), null);
      ivRatings = (ImageView) result.findViewById(ResourceTranslator.getWidgetId("row_image_ratings"));
      ivProvider = (ImageView) result.findViewById(ResourceTranslator.getWidgetId("row_image"));
      ratingsText = (TextView) result.findViewById(ResourceTranslator.getWidgetId("row_content"));
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void pictureChanged(final ILoadedPicture picture) {
      // Matched by identity against the handle that requested it; if both handles are the same
      // object, both caches are filled.
      if (picture == providerPic) {
         tmpProviderBmp = (Bitmap) picture.picture();
      }
      if (picture == starsPic) {
         tmpStarsBmp = (Bitmap) picture.picture();
      }
      // The renderer unregisters after the first report, so a picture fills its cache at most once
      // per handle; the view update is posted rather than run directly.
      picture.removePictureChangedListener(this);
      postUpdateAppearance();
   }

   /**
    * Returns the {@link IReviewContentBlock} we currently render.
    * 
    * @return the rendered block
    */
   @Override
   public IReviewContentBlock getBlock() {
      return (IReviewContentBlock) block;
   }

   @Override
   protected void doUpdateAppearance() {
      // Nothing happens before the layout exists or a block is set.
      if ((view != null) && (block != null)) {

         final String providerUrl = getBlock().getReviewProviderIconUrl();
         final IPictureController pictureController = PushPluginController.instance().getPictureController();

         // load provider icon
         if ((providerPic == null) && (tmpProviderBmp == null) && (providerUrl != null) && (providerUrl.length() > 5)) {
            // Requested only when there is neither a handle nor a cached bitmap and the URL is
            // longer than five characters; for example an empty URL or "http:" is skipped and the
            // provider view keeps its current image.
            providerPic = pictureController.getPicture(providerUrl);

            // An already loaded picture is copied at once and no listener is added; otherwise
            // pictureChanged fills tmpProviderBmp later.
            if (!providerPic.hasFinishedLoading()) {
               providerPic.addPictureChangedListener(this);
            }
            else {
               tmpProviderBmp = (Bitmap) providerPic.picture();
            }
         }

         // load star icons
         final String starsUrl = getBlock().getStarsUrl();
         if ((starsUrl != null) && (starsUrl.length() > 5)) {
            if (starsPic == null) {
               // The renderer is passed to getPicture here; if the picture has already finished it
               // is unregistered at once, otherwise the cache is cleared and pictureChanged
               // supplies the bitmap.
               starsPic = pictureController.getPicture(starsUrl, this);
               if (starsPic.hasFinishedLoading()) {
                  tmpStarsBmp = (Bitmap) starsPic.picture();
                  starsPic.removePictureChangedListener(this);
               }
               else {
                  tmpStarsBmp = null;
               }
            }
         }
         else {
            // Without a usable stars URL the stars are redrawn from the rating on every update.
            tmpStarsBmp = renderDefaultStars(); // render stars from the rating and don't await a picture
         }

         // A null bitmap leaves whatever the view already shows, for example while a picture is
         // still loading.
         if (tmpProviderBmp != null) {
            ivProvider.setImageBitmap(tmpProviderBmp);
         }
         if (tmpStarsBmp != null) {
            ivRatings.setImageBitmap(tmpStarsBmp);
         }

         final String reviewText = getBlock().getReviewText();
         // Null or empty text hides the view with GONE, so it takes no space in the row.
         if ((reviewText != null) && (reviewText.length() > 0)) {
            ratingsText.setVisibility(View.VISIBLE);
            ratingsText.setText(reviewText);
         }
         else {
            ratingsText.setVisibility(View.GONE);
         }
      }

   }

   /**
    * produces a set of rating stars corresponding to the current rating and returns them in a bitmap.
    * 
    * @return the filled bitmap.
    */
   protected Bitmap renderDefaultStars() {
      // Each star covers two rating points: star i (from 0) is full when rating >= 2(i+1), half
      // when rating >= 2i+1, else empty. For rating 7, stars 0 to 2 are full (2, 4, 6 <= 7), star
      // 3 is half (7 <= 7) and star 4 is empty.
      final int rating = getBlock().getRating();
      final int starX = 0;
      final int starY = 0;
      // The bitmap is five star widths wide and one star high; it uses ARGB so pixels no star
      // covers stay transparent.
      final Bitmap rng = Bitmap.createBitmap(fullStar.getWidth() * 5, fullStar.getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas c = new Canvas(rng);

      // draw stars
      for (int i = 0; i < 5; i++) {
         if (((i + 1) * 2) <= rating) {
            c.drawBitmap(fullStar, (fullStar.getWidth() * i) + starX, starY, null);
         }
         else if (((i * 2) + 1) <= rating) {
            c.drawBitmap(halfStar, (fullStar.getWidth() * i) + starX, starY, null);
         }
         else {
            c.drawBitmap(emptyStar, (fullStar.getWidth() * i) + starX, starY, null);
         }
      }

      return rng;
   }

   @Override
   protected void doCleanUp() {
      // Listeners are removed before the handles are dropped, so pictures still loading do not
      // call back into a cleaned-up renderer.
      if (starsPic != null) {
         starsPic.removePictureChangedListener(this);
      }
      starsPic = null;

      if (providerPic != null) {
         providerPic.removePictureChangedListener(this);
      }
      providerPic = null;
      ratingsText = null;
      // Base cleanup runs last, after this renderer's own references are released.
      super.doCleanUp();
   }
}
