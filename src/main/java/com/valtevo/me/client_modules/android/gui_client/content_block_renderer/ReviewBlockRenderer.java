/*
 * Renders a review content block with a provider logo at the left, a rating at the right and the
 * review text below them, and lays them out lazily whenever the block is marked dirty. The
 * constructor starts loading the logo and stars images and registers this renderer as their
 * listener. pictureChanged only marks the block dirty. The next getContentHeight or paintContent
 * call then runs recomputeContent, which copies finished bitmaps into the tmp fields and caches
 * the height. Without a stars image URL the rating is drawn from bundled star bitmaps, and cleanUp
 * detaches the listeners and drops the references.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.shared.events.ReviewContentBlock;

public class ReviewBlockRenderer extends AContentBlockRenderer implements IPictureChangedListener{
	
	/**
	 * Snippet-mode pictures taller than this many pixels are scaled down to it, keeping their
	 * aspect ratio and at most half the content width.
	 */
	private static final int SNIPPET_MAX_PIC_HEIGHT = 45;
    private static final int SNIPPET_MAX_LINES = 3;
    
    /**
     * Pixel gap between the picture row and the text, added once to each candidate height in
     * recomputeContent.
     */
    private static final int PIC_TEXT_PADDING = 3;

  /**
   * Paints and star bitmaps are static, so the first instance creates them and all instances share
   * them; paintContent changes anti-aliasing on the shared paint for each draw.
   */
  private static Paint normalTextPaint = null;
  private static Paint snippetTextPaint = null;
  /**
   * Height computed by recomputeContent; it is stale while the renderer is dirty.
   */
  private int heightCache = 0;

  private static Bitmap fullStar = null;
  private static Bitmap emptyStar = null;
  private static Bitmap halfStar = null;
  
  /**
   * Loading handles for the two images; null when the block gives no usable URL.
   */
  private ILoadedPicture providerPic = null;
  private ILoadedPicture starsPic = null;
  /**
   * Bitmaps taken from the handles once loading has finished, possibly rescaled; these are what
   * paintContent draws, and they are null until then.
   */
  private Bitmap tmpProviderBmp = null;
  private Bitmap tmpStarsBmp = null;
	  
  private TickerTextView textView;

  public	ReviewBlockRenderer(ReviewContentBlock contentBlock, boolean snippedMode) {
    super(contentBlock, snippedMode);

    // Only snippetTextPaint is checked, so all five statics are created together in this block on
    // the first construction.
    if (ReviewBlockRenderer.snippetTextPaint == null) {
      ReviewBlockRenderer.snippetTextPaint = new Paint();
      ReviewBlockRenderer.snippetTextPaint.setTextSize(14.0F);
      ReviewBlockRenderer.snippetTextPaint.setColor(PluginColors.listscreen_Preview);
      ReviewBlockRenderer.snippetTextPaint.setAntiAlias(true);

      ReviewBlockRenderer.normalTextPaint = new Paint();
      ReviewBlockRenderer.normalTextPaint.setTextSize(17.0F);
      ReviewBlockRenderer.normalTextPaint.setColor(PluginColors.detailpage_Content);
      ReviewBlockRenderer.normalTextPaint.setAntiAlias(true);
      
      Context context = ValtevoActivity.getAppContext();
      ReviewBlockRenderer.emptyStar = ((BitmapDrawable)context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_empty"))).getBitmap();
      ReviewBlockRenderer.halfStar = ((BitmapDrawable)context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_half"))).getBitmap();
      ReviewBlockRenderer.fullStar = ((BitmapDrawable)context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_full"))).getBitmap();

    }
    
	String logoUrl = contentBlock.getReviewProviderLogoUrl();
	// URLs of five characters or fewer count as absent and leave providerPic null.
	if((logoUrl != null) && (logoUrl.length()>5)){
		this.providerPic = PushPluginController.instance().getPictureController().getPicture(contentBlock.getReviewProviderLogoUrl());
		// An already loaded picture needs no listener because recomputeContent reads it on its
		// first run.
		if(!this.providerPic.hasFinishedLoading()) {
		  this.providerPic.addPictureChangedListener(this);
		}
	}
	
	String starsUrl = contentBlock.getStarsImageUrl();
	// A null starsPic later selects the drawn five-star rating instead of an image.
	if((starsUrl != null) && (starsUrl.length()>5)){
		this.starsPic = PushPluginController.instance().getPictureController().getPicture(starsUrl);
		if(!this.starsPic.hasFinishedLoading()) {
			this.starsPic.addPictureChangedListener(this);
		}
	}

    String text = contentBlock.getReviewText();
	// Text of one character or fewer gets no text view, so nothing is measured or painted for it.
	if((text != null) && (text.length()>1)){
		this.textView = new  TickerTextView(text);
	      this.textView.setPaint(snippedMode ? ReviewBlockRenderer.snippetTextPaint : ReviewBlockRenderer.normalTextPaint);
	      if (snippedMode) {
	        this.textView.setMaxLines(SNIPPET_MAX_LINES);
	      }
	}
	
  }
  
  
  @Override
  public void cleanUp() {
    super.cleanUp();
    // Detaching the listener stops pictureChanged from marking a cleaned-up renderer dirty.
    if(this.providerPic != null) {
      this.providerPic.removePictureChangedListener(this);
    }
    this.providerPic = null;
    this.tmpProviderBmp = null;
  
	if(this.starsPic != null) {
	      this.starsPic.removePictureChangedListener(this);
	}
	this.starsPic = null;
	this.tmpStarsBmp = null;
  
    this.textView = null;
    
  }
  
  
  @Override
  protected void doEnlarge(int byPixels) {
    // Passes the enlarged pixel height together with the snippet paint to the text view, and
    // marking the renderer dirty forces a new measurement.
    if (this.textView != null) {
    	this.textView.setMaxLines(ReviewBlockRenderer.snippetTextPaint, this.getHeight() + byPixels);
      
    }
    this.setDirty(true);
  }

  @Override
  public int getContentHeight() {

	  // Recomputing here picks up picture loads and enlargements reported since the last call.
	  if (this.isDirty()) {
	        this.recomputeContent();
	  }
	  return this.heightCache;
  }

  @Override
  protected boolean paintContent(Canvas c, int x, int y, int maxWidth, boolean quickMode) {
	  
	  if (this.isDirty()) {
	        this.recomputeContent();
      }

    int contentOffset = 0;
    
    // vertical offset used to center the smaller of the two pictures against the larger one
    int topOffset = 0;
    
    // Example: a logo 30 px high next to a 40 px stars image moves down by (40 - 30) / 2 = 5 px,
    // and the text starts 43 px below y.
    if (this.tmpProviderBmp != null) {
    	if (this.tmpStarsBmp != null) {
    		if (this.tmpStarsBmp.getHeight() > this.tmpProviderBmp.getHeight() ) {
    			topOffset = (this.tmpStarsBmp.getHeight() - this.tmpProviderBmp.getHeight()) / 2;
    		}
    	}
    	c.drawBitmap(this.tmpProviderBmp, x, y+topOffset, null);
        contentOffset = this.tmpProviderBmp.getHeight()+ PIC_TEXT_PADDING;
      }
    
    if (this.tmpStarsBmp != null) {
    	
    	// If the logo was already shifted, the stars image is the taller one and stays at the top;
    	// otherwise a taller logo centres it, e.g. a 45 px logo and a 15 px stars image give an
    	// offset of 15 px.
    	if ((topOffset == 0) && (this.tmpProviderBmp != null)  ) {
    		if (this.tmpProviderBmp.getHeight() > this.tmpStarsBmp.getHeight() ) {
    			topOffset = (this.tmpProviderBmp.getHeight() - this.tmpStarsBmp.getHeight()) / 2;
    		}        		
    	} else {
    		topOffset = 0;
    	}
  		  	
    	// Right-aligned against the content width, not against maxWidth.
    	c.drawBitmap(this.tmpStarsBmp, x + this.getContentMaxWidth() - this.tmpStarsBmp.getWidth(), y+topOffset, null);
        contentOffset = Math.max(contentOffset, this.tmpStarsBmp.getHeight()+ PIC_TEXT_PADDING);
        
      } else
          if (this.starsPic == null) {
        	  
              // Reached only when there is no stars URL; if a stars image is still loading, no
              // rating is drawn at all.
              int val = ((ReviewContentBlock)this.getContentBlock()).getValue();
              // Five stars, each spaced by the full-star width, end flush with the right edge of
              // the content.
              int valX = x + this.getContentMaxWidth() - 5 * ReviewBlockRenderer.fullStar.getWidth();
            
              if ((topOffset == 0) && (this.tmpProviderBmp != null) && (this.tmpProviderBmp.getHeight() > ReviewBlockRenderer.fullStar.getHeight())) {
                  topOffset = (this.tmpProviderBmp.getHeight() - ReviewBlockRenderer.fullStar.getHeight()) / 2;
              }        		
              
              int starY = y + topOffset;
              
              // value is on a 0..10 scale: two points per full star, one for a half star
              for (int i = 0; i < 5; i++) {
                // Example: val 7 gives full stars for i 0 to 2 (2, 4 and 6 are all <= 7), a half
                // star at i 3 (8 > 7 but 7 <= 7) and an empty star at i 4.
                if ((i + 1) * 2 <= val) {
                  c.drawBitmap(ReviewBlockRenderer.fullStar, valX + i * ReviewBlockRenderer.fullStar.getWidth(), starY, null);
                } else if (i * 2 + 1 <= val) {
                  c.drawBitmap(ReviewBlockRenderer.halfStar, valX + i * ReviewBlockRenderer.fullStar.getWidth(), starY, null);
                } else {
                  c.drawBitmap(ReviewBlockRenderer.emptyStar,valX + i * ReviewBlockRenderer.fullStar.getWidth(), starY, null);
                }
              }

            
          }
    
    if (this.textView != null) {
	      Paint sp = this.isInSnippetMode() ? ReviewBlockRenderer.snippetTextPaint : ReviewBlockRenderer.normalTextPaint;
	      sp.setAntiAlias(!quickMode);
          // The text starts below the taller picture plus padding, or at y when no picture bitmap
          // is ready.
          this.textView.paint(c, sp, x, y + contentOffset, false);
    }
	 
    return false;
  }

  private void recomputeContent() {
	  
	int maxWidth = this.getContentMaxWidth();
		  
	int textHeight =0;
	
	this.heightCache = 0;
		  
	if (this.textView != null) {
          this.textView.setMaxWidth(maxWidth);
          this.textView.setVisibleWidth(maxWidth - 4);
	      this.textView.allowTicking(false);                                                          
		  // Height is the laid-out line count times the font spacing, truncated to int; ticking is
		  // turned off first so the text is measured as static lines.
		  textHeight = (int)(this.textView.computeRealLineCount() * (this.isInSnippetMode() ? ReviewBlockRenderer.snippetTextPaint : ReviewBlockRenderer.normalTextPaint).getFontSpacing());
		  heightCache = textHeight;          
	}
	
	if ((this.providerPic != null) && (this.providerPic.hasFinishedLoading())) {
	    this.tmpProviderBmp = (Bitmap)this.providerPic.picture();
	    if (this.isInSnippetMode() && (this.tmpProviderBmp.getHeight() > SNIPPET_MAX_PIC_HEIGHT)) {
	    	this.tmpProviderBmp = Utilities.getRescaledBitampWithSameAspectRatio(tmpProviderBmp, this.getContentMaxWidth() / 2, SNIPPET_MAX_PIC_HEIGHT);	      
	      }      
	    // Each picture's candidate height is its bitmap height plus the text height plus padding,
	    // and the largest candidate wins.
	    this.heightCache = this.tmpProviderBmp.getHeight()+textHeight+PIC_TEXT_PADDING;
	} else {
		  this.tmpProviderBmp = null;
	}
	
	// Without a stars URL the drawn star row still reserves the full-star height, so the block is
	// never shorter than that plus the text.
	if (this.starsPic == null) {
		this.tmpStarsBmp = null;
		this.heightCache = Math.max(this.heightCache, ReviewBlockRenderer.fullStar.getHeight()+textHeight+PIC_TEXT_PADDING);
	} else if (!this.starsPic.hasFinishedLoading()) {
		this.tmpStarsBmp = null;
	} else {
		this.tmpStarsBmp =  (Bitmap)this.starsPic.picture();
		if (this.isInSnippetMode() && (this.tmpStarsBmp.getHeight() > SNIPPET_MAX_PIC_HEIGHT)) {
			this.tmpStarsBmp = Utilities.getRescaledBitampWithSameAspectRatio(tmpStarsBmp, this.getContentMaxWidth() / 2, SNIPPET_MAX_PIC_HEIGHT);
		}
		this.heightCache = Math.max(this.heightCache, this.tmpStarsBmp.getHeight()+textHeight+PIC_TEXT_PADDING);
	} 

    this.setDirty(false);
  }


@Override
public void pictureChanged(ILoadedPicture _pic) {
  // Only flags the renderer; the new bitmap is picked up by the next getContentHeight or
  // paintContent call.
  this.setDirty(true);
}
}
