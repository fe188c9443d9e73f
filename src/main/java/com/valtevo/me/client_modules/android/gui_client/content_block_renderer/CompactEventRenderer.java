/*
 * Draws one compact list row for a push event onto a canvas: the event or service picture on the
 * left, then a headline and one snippet line clipped at a right bound and faded out when they
 * overflow. It also draws rating stars, the distance text, partner program icons, a favorite star
 * and a pooled compass bitmap. setEvent must be called before draw. setEvent resets the per-event
 * bitmap caches and registers this renderer as listener for the service and rating-star pictures,
 * while drawPic registers for the event picture on its first draw. pictureChanged drops the
 * matching cached bitmap and notifies the invalidation listener so the owner redraws. Paints and
 * star bitmaps are static and shared by all instances; cleanUp detaches the picture listeners and
 * releases the compass visualizer.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.DirectionVisualizer;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.RatingContentSnippet;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.me.shared.events.TextDominatedContentBlock;

/**
 * 
 * This class is used to draw event headlines and snippets in a compact row.
 * 
 */
public class CompactEventRenderer implements IPictureChangedListener
{

	/**
	 * Pool of compass bitmaps shared by all renderers, sized from the visualizer size plus small
	 * margins; each renderer keeps a claim ID and repaints whenever its pooled bitmap's claim ID
	 * no longer matches that ID (see draw).
	 */
	private static BitmapPool bitmapPool = new BitmapPool(
			PluginLayout.LIST_DIRECTION_VISUALIZER + 2,
			PluginLayout.LIST_DIRECTION_VISUALIZER + 5, 15);

	// text styles for the event headline, snippet and distance
	private static Paint headLinePaint;
	private static Paint snippetPaint;
	private static Paint distancePaint;

	private static Paint persistentBackgroundPaint;

	/**
	 * Drawn at the top left of the row when the event is a favorite and drawFavoritesStar is on.
	 */
	private static Bitmap favoriteStar;

	// for fading out text, if it it not completly visible
	private static Drawable fadeEdge, fadeEdgeSelected;

	/**
	 * Width of the fade gradient, which is drawn so that it ends exactly at the text's right
	 * bound.
	 */
	private static float fadeEdgeMaxWidth;

	// related event
	private IPushEvent event;

	// temporary bitmap
	private Bitmap tmpBitmap = null;

	// this is to load and cache event images
	private String eventPicUrl = null;
	/**
	 * Set once drawPic has added this renderer as listener on the event picture; setEvent resets
	 * it only when the new event has content blocks.
	 */
	private boolean pictureRequested = false;

	/**
	 * Chooses fill-and-crop scaling (true) or aspect-preserving scaling (false) for the event
	 * picture; keeps its previous value when the new event has no content blocks.
	 */
	private boolean allowImageCropping = true;

	/**
	 * Notified through invalidate whenever a picture this renderer depends on changes, so the
	 * owning view can redraw.
	 */
	private IInvalidationListener invalidatedListener;

	/**
	 * Bitmap currently borrowed from the shared pool; it is only valid while its claim ID equals
	 * directionCacheClaimID.
	 */
	private BitmapPool.PoolBitmap directionCache;
	private int directionCacheClaimID;

	/**
	 * The three star images are shared by all instances and are used when a rating snippet has no
	 * downloaded star image.
	 */
	private static Bitmap emptyStar, halfStar, fullStar;
	/**
	 * Only the full star's size is read, and it is used for all three star images and for scaling
	 * downloaded star images.
	 */
	private static int starWidth, starHeight;
	/**
	 * Cached, scaled copy of the downloaded rating-star image; cleared by setEvent and by
	 * pictureChanged.
	 */
	private Bitmap tmpStarsBitmap = null;

	private String ratingStarsUrl = null;

	/**
	 * Toggled through setDrawFavoritesStart.
	 */
	private boolean drawFavoritesStar = true;

	/**
	 * Starts from the global compass option; the compass is only drawn when the event also shows a
	 * distance line.
	 */
	private boolean showDirection = PluginOptions.ENABLE_COMPASS;

	private String servicePicUrl = null;

	/**
	 * Scaled partner program icons, indexed like the event's contained program list; reallocated
	 * when that count changes and cleared by setEvent.
	 */
	private Bitmap partnerIcons[];

	private DirectionVisualizer directionVisualizer = new DirectionVisualizer();

	/**
	 * 
	 * Initializes the shared paints and bitmaps on first use and claims a slot in the direction bitmap pool.
	 * 
	 * @param context the context of the application
	 */
	public CompactEventRenderer(Context context)
	{
		// Testing the first static paint makes the first constructed renderer set up all shared
		// statics; later instances reuse them, so sizes and bitmaps come from the first context
		// passed in.
		if (headLinePaint == null)
		{
			// initializing all values
			headLinePaint = new Paint();
			headLinePaint.setAntiAlias(true);
			headLinePaint.setTextSize(context.getResources().getDimension(
					ResourceTranslator.getDimensionsId("result_list_headline_text_size")));
			headLinePaint.setColor(PluginColors.listscreen_Headline);

			snippetPaint = new Paint();
			snippetPaint.setAntiAlias(true);
			snippetPaint.setTextSize(context.getResources().getDimension(
					ResourceTranslator.getDimensionsId("result_list_snippet_text_size")));
			snippetPaint.setColor(PluginColors.listscreen_Snippet);

			distancePaint = new Paint();
			distancePaint.setAntiAlias(true);
			distancePaint.setTextSize(context.getResources().getDimension(
					ResourceTranslator.getDimensionsId("result_list_distance_text_size")));
			distancePaint.setColor(PluginColors.listscreen_Distance);
			// Right alignment lets draw pass the row's right edge directly as the x coordinate.
			distancePaint.setTextAlign(Paint.Align.RIGHT);

			persistentBackgroundPaint = new Paint();
			persistentBackgroundPaint.setColor(PluginColors.listscreen_PersistentRowBackground);

			favoriteStar = ((BitmapDrawable) context.getApplicationContext().getResources()
					.getDrawable(ResourceTranslator.getDrawableId("aq_favorite_star_list")))
					.getBitmap();

			// Gradient runs from the fully transparent background color on the left to the opaque
			// background color on the right, so text under it fades out toward the bound.
			int backColor = PluginColors.background;
			int colors[] =
			{ Color.argb(0, Color.red(backColor), Color.green(backColor), Color.blue(backColor)),
					PluginColors.background };
			fadeEdge = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

			// Same gradient built on the selected-row color, used when draw is called with
			// selected set.
			backColor = PluginColors.listscreen_SelectRowBackground;
			int colors1[] =
			{ Color.argb(0, Color.red(backColor), Color.green(backColor), Color.blue(backColor)),
					backColor };
			fadeEdgeSelected = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors1);

			fadeEdgeMaxWidth = context.getResources().getDimension(
					ResourceTranslator.getDimensionsId("fadeedge_max_height"));

			emptyStar = ((BitmapDrawable) context
					.getApplicationContext()
					.getResources()
					.getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_empty")))
					.getBitmap();
			halfStar = ((BitmapDrawable) context
					.getApplicationContext()
					.getResources()
					.getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_half")))
					.getBitmap();
			fullStar = ((BitmapDrawable) context
					.getApplicationContext()
					.getResources()
					.getDrawable(ResourceTranslator.getDrawableId("aq_ratingstar_full")))
					.getBitmap();
			starWidth = fullStar.getWidth();
			starHeight = fullStar.getHeight();
		}

		// Runs for every instance, even when the statics already exist, so each renderer has its
		// own pool claim.
		directionCacheClaimID = bitmapPool.getNewClaimID();

	}

	/**
	 * Set the currently related event. Automtically attaches the PictureChangedListener to the correct URLs.
	 * 
	 * @param pushEvent the event to render, may be null
	 */
	public void setEvent(IPushEvent pushEvent)
	{
		event = pushEvent;
		if (pushEvent != null)
		{
			directionVisualizer.setTargetCoord(pushEvent.getMapPosition());
		}

		// Cached scaled bitmaps belong to the previous event; clearing them makes draw rebuild
		// them lazily for the new one.
		tmpBitmap = null;
		tmpStarsBitmap = null;
		partnerIcons = null;

		IPictureController picController = PushPluginController.instance().getPictureController();

		// Listeners for the old URLs are removed before the URLs are replaced; otherwise the old
		// event's picture updates would keep clearing caches and invalidating this renderer.
		if (eventPicUrl != null)
		{
			picController.getPicture(eventPicUrl).removePictureChangedListener(this);
		}
		if (servicePicUrl != null)
		{
			picController.getPicture(servicePicUrl).removePictureChangedListener(this);
		}
		if (ratingStarsUrl != null)
		{
			picController.getPicture(ratingStarsUrl).removePictureChangedListener(this);
		}

		eventPicUrl = null;
		servicePicUrl = null;
		ratingStarsUrl = null;

		if (pushEvent == null)
		{
			eventPicUrl = null;
		}
		else
		{
			// The event picture URL and cropping flag are only taken when the event carries
			// content blocks; resetting pictureRequested makes drawPic register for the new URL.
			if (pushEvent.getContentBlocks() != null
					&& pushEvent.getContentBlocks().getContentBlocks() != null)
			{
				eventPicUrl = Utilities.getEventPicUrl(pushEvent);
				allowImageCropping = Utilities.allowImageCropping(pushEvent);
				pictureRequested = false;
			}

			if (event != null)
			{
				// A custom service picture takes precedence, and in that case the rating snippet
				// is not examined, so ratingStarsUrl stays null.
				if (event.getCustomServicePic() != null)
				{
					servicePicUrl = event.getCustomServicePic();
				}
				else
				{
					// picture of the related service
					IService owner = PushPluginController.instance().getServiceToId(
							event.getSubscriptionId());
					if (owner != null)
					{
						servicePicUrl = owner.getIconUrl();
					}

					if (event.getContentSnippet() != null)
					{
						if (event.getContentSnippet().getContentSnippetType() == PBConstants.CONTENT_SNIPPET_RATING)
						{
							ratingStarsUrl = ((RatingContentSnippet) event.getContentSnippet())
									.getStarsImageUrl();

							if (ratingStarsUrl != null)
							{
								picController.getPicture(ratingStarsUrl, this);
							}
						}
					}

				}

				// Requests the service picture with this renderer as listener, whichever way its
				// URL was chosen; it is what drawPic shows until the event picture has loaded.
				picController.getPicture(servicePicUrl, this);
			}
		}
	}

	/**
	 * draws the event picture
	 */
	private void drawPic(Canvas canvas, int xPos, int yPos, int height)
	{
		// event picture
		if (eventPicUrl != null)
		{
			// Registering on the event picture is deferred to the first draw and happens once per
			// event.
			if (!pictureRequested)
			{
				PushPluginController.instance().getPictureController().getPicture(eventPicUrl)
						.addPictureChangedListener(this);
				pictureRequested = true;
			}
		}
		if (eventPicUrl != null)
		{
			ILoadedPicture pic = PushPluginController.instance().getPictureController()
					.getPicture(eventPicUrl);

			// Only a fully loaded event picture is drawn; until then control falls through to the
			// service picture below.
			if (pic.hasFinishedLoading())
			{
				Bitmap bmpCopy = tmpBitmap;

				// Scaling runs only when nothing is cached; tmpBitmap holds whichever of the event
				// or service picture was last drawn, until setEvent or pictureChanged clears it.
				if (bmpCopy == null)
				{
					// creating only on first draw on new bitmap

					if (allowImageCropping)
					{
						bmpCopy = com.valtevo.me.client_modules.android.tools.Utilities
								.getRescaledBitmapToFill((Bitmap) pic.picture(),
										PluginLayout.SERVICE_LOGO_WIDTH,
										PluginLayout.SERVICE_LOGO_HEIGHT);
					}
					else
					{
						bmpCopy = com.valtevo.me.client_modules.android.tools.Utilities.getRescaledBitampWithSameAspectRatio(
								(Bitmap) pic.picture(), PluginLayout.SERVICE_LOGO_WIDTH,
								PluginLayout.SERVICE_LOGO_HEIGHT);
					}

					// Once the loaded picture is scaled, its listener is removed; the result is
					// drawn centered in the logo box, e.g. logo width 60, bitmap width 40 and xPos
					// 0 give x = (60 - 40) / 2 = 10.
					pic.removePictureChangedListener(this);
				}

				// using the picture
				canvas.drawBitmap(bmpCopy,
						(PluginLayout.SERVICE_LOGO_WIDTH - bmpCopy.getWidth()) / 2 + xPos,
						(height - bmpCopy.getHeight()) / 2 + yPos, null);

				tmpBitmap = bmpCopy;

				return;
			}
		}

		// falling back to the service picture
		Bitmap bmpCopy = tmpBitmap;

		// The service picture is only rescaled when it differs from the logo size by more than 5
		// pixels in either direction, e.g. 64x64 for a 60x60 box is rescaled while 62x58 is used
		// as is.
		if (bmpCopy == null)
		{
			ILoadedPicture servPic = PushPluginController.instance().getPictureController()
					.getPicture(servicePicUrl);
			bmpCopy = (Bitmap) servPic.picture();

			if (bmpCopy != null)
			{
				// ensuring the correct width and height, if it was a server picture
				if (Math.abs(bmpCopy.getWidth() - PluginLayout.SERVICE_LOGO_WIDTH) > 5
						|| Math.abs(bmpCopy.getHeight() - PluginLayout.SERVICE_LOGO_HEIGHT) > 5)
				{
					bmpCopy = com.valtevo.me.client_modules.android.tools.Utilities.getRescaledBitampWithSameAspectRatio(bmpCopy,
							PluginLayout.SERVICE_LOGO_WIDTH, PluginLayout.SERVICE_LOGO_HEIGHT);
				}
			}
		}

		if (bmpCopy != null)
		{
			// The fallback picture is left-aligned at xPos and only centered vertically, unlike
			// the event picture.
			canvas.drawBitmap(bmpCopy, xPos, (height - bmpCopy.getHeight()) / 2 + yPos, null);
		}

		// A null result is stored as well, so the service picture is looked up again on the next
		// draw.
		tmpBitmap = bmpCopy;
	}

	/**
	 * Draws the downloaded rating-star image, scaled to logo width by star height, with its bottom
	 * 5 pixels above the row's lower edge; nothing is drawn until the image has finished loading.
	 */
	private void drawRatingStarPic(Canvas canvas, int xPos, int yPos, int height)
	{
		if (ratingStarsUrl != null)
		{
			ILoadedPicture pic = PushPluginController.instance().getPictureController()
					.getPicture(ratingStarsUrl);

			if (pic.hasFinishedLoading())
			{
				Bitmap bmpCopy = tmpStarsBitmap;

				if (bmpCopy == null)
				{
					bmpCopy = com.valtevo.me.client_modules.android.tools.Utilities.getRescaledBitmapToFill((Bitmap) pic.picture(),
							PluginLayout.SERVICE_LOGO_WIDTH, starHeight);
				}

				canvas.drawBitmap(bmpCopy, xPos, yPos + height - starHeight - 5, null);

				tmpStarsBitmap = bmpCopy;
			}
		}
	}

	/**
	 * Renders the whole row into the given rectangle and draws nothing when no event is set;
	 * moving turns off anti-aliasing and the fade edge and defers compass repaints, and selected
	 * picks the fade color that matches the selected row background.
	 */
	public void draw(Canvas canvas, int xPos, int yPos, int width, int height, boolean moving,
			boolean selected)
	{
		if (event != null)
		{
			int rightBound = xPos + width;
			boolean showDistanceLine = event.showDistanceLine();

			int headlineRightBound;

			// decrease right bound
			if (showDirection && (showDistanceLine))
			{
				// With the compass shown, the text stops short of it by the visualizer width plus
				// getDDP(3).
				headlineRightBound = (rightBound - PluginLayout.LIST_DIRECTION_VISUALIZER - GuiSettings
						.getDDP(3));
			}
			else
			{
				headlineRightBound = (rightBound);
			}

			// background for persistent events
			if (event.isPersistent())
			{
				// drawColor fills the canvas's entire current clip, not only this row's rectangle.
				canvas.drawColor(PluginColors.listscreen_PersistentRowBackground);
			}

			drawPic(canvas, xPos, yPos, height);

			headLinePaint.setAntiAlias(!moving);
			snippetPaint.setAntiAlias(!moving);

			// Text starts 5 scaled pixels to the right of the logo box.
			int textX = PluginLayout.SERVICE_LOGO_WIDTH + xPos
					+ (int) (5 * GuiSettings.SIZE_MULTIPLICATOR);

			// The clip confines headline and snippet horizontally to textX..headlineRightBound,
			// and its tall height leaves the vertical range open; the restore further down must
			// match this save.
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(textX, 0, headlineRightBound, 10000);

			// headline text
			canvas.drawText(event.getHeadline(), textX,
					yPos + 5 - headLinePaint.ascent(), headLinePaint);

			// snippet is shown on the second line below the headline
			AContentSnippet snippet = event.getContentSnippet();

			boolean snippetTextTooLong;

			// Snippet baseline: top padding 5, plus headline text size, minus the snippet ascent
			// (negative, so it adds), plus 7; e.g. yPos 0, size 20 and ascent -15 give 0 + 5 + 20
			// + 15 + 7 = 47.
			int snippetTextY = (int) (yPos + 5 + headLinePaint.getTextSize() - snippetPaint
					.ascent() + 7F);

			if (snippet != null)
			{

				// this has only been implemented for text snippets, yet
				String snippetText = ((TextContentSnippet) snippet).getText();

				canvas.drawText(snippetText, textX, snippetTextY, snippetPaint);

				// Measured only to decide whether the fade edge is needed; the clip has already
				// cut off the drawn text.
				snippetTextTooLong = (textX + snippetPaint.measureText(snippetText) > headlineRightBound);

				if (snippet.getContentSnippetType() == PBConstants.CONTENT_SNIPPET_RATING)
				{
					RatingContentSnippet sn = (RatingContentSnippet) snippet;
					if (sn.getStarsImageUrl() != null)
					{
						drawRatingStarPic(canvas, textX, yPos, height);
					}
					else
					{
						// Stars sit with their bottom 5 pixels above the row's lower edge.
						int starY = yPos + height - starHeight - 5;
						int rating = ((RatingContentSnippet) snippet).getRating();
						int i;
						// Each star stands for two rating points: star i is full when (i+1)*2 <=
						// rating and half when i*2+1 <= rating, so a rating of 7 gives three full
						// stars, one half star and one empty star.
						for (i = 0; i < 5; i++)
						{
							if ((i + 1) * 2 <= rating)
							{
								canvas.drawBitmap(fullStar, starWidth * i + textX, starY, null);
							}
							else
							{
								if (i * 2 + 1 <= rating)
								{
									canvas.drawBitmap(halfStar, starWidth * i + textX, starY, null);
								}
								else
								{
									canvas.drawBitmap(emptyStar, starWidth * i + textX, starY, null);

								}
							}
						}
					}
				}
			}
			else
			{
				// Without a snippet, the description of the first content block is shown; any
				// other block type leaves the text empty, so no snippet is drawn.
				ContentBlock firstContentBlock = event.getContentBlocks().getContentBlocks()[0];

				String snippetText = "";

				switch (firstContentBlock.getContentBlockType())
				{
				case PBConstants.CONTENT_BLOCK_TEXT_DOMINATED:
				{
					snippetText = ((TextDominatedContentBlock) firstContentBlock).getDescription();

					canvas.drawText(snippetText, textX, snippetTextY, snippetPaint);

					break;
				}

				case PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED:
				{
					snippetText = ((PictureDominatedContentBlock) firstContentBlock)
							.getDescription();

					canvas.drawText(snippetText, textX, snippetTextY, snippetPaint);

					break;
				}
				}

				snippetTextTooLong = (textX + snippetPaint.measureText(snippetText) > headlineRightBound);

			}

			// Ends the text clip here, so the fade edge, distance, icons and compass below are not
			// clipped.
			canvas.restore();

			boolean headLineTooLong = (textX + headLinePaint.measureText(event.getHeadline()) > headlineRightBound);
			// fade edge of out text

			if (!moving)
			{
				// The fade is skipped while moving and is drawn only when a line overflows,
				// covering fadeEdgeMaxWidth pixels up to headlineRightBound over the full row
				// height.
				if (headLineTooLong || snippetTextTooLong)
				{
					Drawable fadeEdgeToDraw;
					if (selected)
					{
						fadeEdgeToDraw = fadeEdgeSelected;

					}
					else
					{
						fadeEdgeToDraw = fadeEdge;
					}
					fadeEdgeToDraw.setBounds((int) (headlineRightBound - fadeEdgeMaxWidth),
							yPos, headlineRightBound, yPos + height);
					fadeEdgeToDraw.draw(canvas);
				}
			}

			// distance being displayed
			if (showDistanceLine)
			{
				String distanceText = event.getDistanceText();
				// Right-aligned by its paint 4 scaled pixels from the right edge, with the
				// baseline placed so the descent ends 2 pixels above the row bottom.
				canvas.drawText(distanceText,
						rightBound - (int) (4 * GuiSettings.SIZE_MULTIPLICATOR), yPos + height
								- distancePaint.descent() - 2F, distancePaint);
			}

			// drawing the partner program stamps:
			short[] containedPartneringPrograms;

			containedPartneringPrograms = event.getContainedPartnerPrograms();

			final int partneringProgramCount = containedPartneringPrograms.length;

			// The icon cache survives across draws and is only reallocated when the program count
			// changes; setEvent clears it for a new event.
			if (partnerIcons == null || partnerIcons.length != partneringProgramCount)
			{
				partnerIcons = new Bitmap[partneringProgramCount];
			}

			// Icons stack downward from getDDP(1) below the row top; each drawn icon moves fromY
			// down by its height plus 1.
			int fromY = yPos + GuiSettings.getDDP(1);

			for (int i = 0; i < partneringProgramCount; i++)
			{
				final IPartneringProgram currentPP = PushPluginController.instance()
						.getPartneringProgram(containedPartneringPrograms[i]);

				// Unknown programs are logged and skipped, so the following icons move up into
				// their place.
				if (currentPP == null)
				{
					// unknown PP
					Log.d("Valtevo", "[ServiceButton] Got an unknown contained PartneringProgram ("
							+ (int) containedPartneringPrograms[i] + ") for event " + event
							+ ". Ignored.");
				}
				else
				{
					ILoadedPicture partnerpic = PushPluginController.instance()
							.getPictureController().getPicture(currentPP.getMainDeckIndicator());
					if (partnerpic.hasFinishedLoading())
					{
						// Each loaded icon is scaled once into its slot and reused on later draws.
						if (partnerIcons[i] == null)
						{
							partnerIcons[i] = com.valtevo.me.client_modules.android.tools.Utilities.getRescaledBitampWithSameAspectRatio(
									(Bitmap) partnerpic.picture(),
									PluginLayout.PARTNER_ICON_MAX_WIDTH,
									PluginLayout.PARTNER_ICON_MAX_HEIGHT);
						}

						// aligned to the right edge of the service icon
						final int xFrom = PluginLayout.SERVICE_LOGO_WIDTH + xPos
								- partnerIcons[i].getWidth() + GuiSettings.getDDP(5);

						canvas.drawBitmap(partnerIcons[i], xFrom, fromY, null);

						fromY += partnerIcons[i].getHeight() + 1;
					}
					else
					{
						// While the icon is still loading, the separate partner listener is added,
						// once on every draw until loading has finished, so that the finished load
						// triggers a redraw.
						partnerpic.addPictureChangedListener(partneringProgramPictureListener);
					}
				}
			}

			// star for favorite events, where the option is on
			if (drawFavoritesStar && event.isFavorite())
			{
				canvas.drawBitmap(favoriteStar, xPos, GuiSettings.getDDP(2) + yPos, null);
			}

			// drawing the compass
			if (showDirection && showDistanceLine)
			{
				// The compass is only drawn in rows taller than getDDP(10).
				if (height > GuiSettings.getDDP(10))
				{
					// draw the direction visualizer

					boolean mustRepaint = false;

					// Each setter's result is ORed in with a non-short-circuit operator, so all
					// three always run and the bitmap is dirty if bearing, distance or accuracy
					// changed.
					boolean directionBitmapDirty = false;

					// checking whether any value shown by the direction visualizer has changed
					directionBitmapDirty |= directionVisualizer.setBearing(ValtevoActivity
							.getBearing());
					directionBitmapDirty |= directionVisualizer.setDistance(event
							.getCurrentDistance());
					directionBitmapDirty |= directionVisualizer
							.setPositionPrecision(PushPluginController.instance()
									.getLatestPositionAccuracy());

					// we have a new bitmap? => rerender
					if (directionCache == null
							|| directionCache.getClaimID() != directionCacheClaimID)
					{
						// A missing bitmap, or one whose claim ID no longer matches this
						// renderer's, is fetched again from the pool and must be repainted whether
						// or not any value changed.
						directionCache = bitmapPool.getBitmap(directionCacheClaimID);
						mustRepaint = true;
					}

					// Changed values are only re-rendered when not moving, but a freshly claimed
					// bitmap is always painted.
					if (mustRepaint || (directionBitmapDirty && !moving))
					{
						Canvas dc = directionCache.getCanvas();

						// Pooled bitmaps keep old pixels, so the canvas is cleared to transparent
						// before the visualizer paints.
						dc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						directionVisualizer.setBounds(0, 0, dc.getWidth(), dc.getHeight());

						// draw without black border
						directionVisualizer.paint(dc, 1, 1, false);
					}

					// draw the bitmap to the canvas
					int x = xPos + width - GuiSettings.getDDP(2)
							- PluginLayout.LIST_DIRECTION_VISUALIZER;

					// The compass sits in the top right corner, getDDP(2) in from the right edge
					// and from the top.
					fromY = yPos + GuiSettings.getDDP(2);

					canvas.drawBitmap(directionCache.getBitmap(), x, fromY, null);
				}
			}
		}
	}

	/**
	 * Detaches this renderer from the event, rating-star and service pictures and drops the
	 * caches, the invalidation listener and the visualizer.
	 */
	public void cleanUp()
	{
		IPictureController picController = PushPluginController.instance().getPictureController();
		if (eventPicUrl != null)
		{
			picController.getPicture(eventPicUrl).removePictureChangedListener(this);
		}
		if (ratingStarsUrl != null)
		{
			picController.getPicture(ratingStarsUrl).removePictureChangedListener(this);
		}
		if (servicePicUrl != null)
		{
			picController.getPicture(servicePicUrl).removePictureChangedListener(this);
		}

		if (directionVisualizer != null)
		{
			directionVisualizer.cleanUp();

			directionVisualizer = null;
		}
		eventPicUrl = null;
		servicePicUrl = null;
		ratingStarsUrl = null;
		tmpBitmap = null;
		tmpStarsBitmap = null;
		invalidatedListener = null;
	}

	/**
	 * Clears the cache matching the URL: the event picture clears tmpBitmap, the rating stars
	 * clear tmpStarsBitmap, and any other URL (the service picture) also clears tmpBitmap; then
	 * the owner is asked to redraw.
	 */
	@Override
	public void pictureChanged(ILoadedPicture picture)
	{
		// the picture changed => this is the event or service picture, or maybe the rating stars

		if (picture.getUrl().equals(eventPicUrl))
		{
			tmpBitmap = null;
		}
		else
		{
			if (picture.getUrl().equals(ratingStarsUrl))
			{
				tmpStarsBitmap = null;
			}
			else
			{
				tmpBitmap = null;
			}
		}

		invalidate();
	}

	/**
	 * Does nothing until setInvalidateListener has been called, and again after cleanUp.
	 */
	private void invalidate()
	{
		if (invalidatedListener != null)
		{
			invalidatedListener.invalidated();
		}
	}

	public void setInvalidateListener(IInvalidationListener nuListener)
	{
		invalidatedListener = nuListener;
	}

	public void setDrawFavoritesStart(boolean drawFavorites)
	{
		drawFavoritesStar = drawFavorites;
	}

	public void setShowDirection(boolean showDirection)
	{
		this.showDirection = showDirection;
	}

	public boolean getShowDirection()
	{
		return showDirection;
	}

	/**
	 * Separate listener for partner icons, so their loads trigger redraws without clearing the
	 * event caches in pictureChanged.
	 */
	private IPictureChangedListener partneringProgramPictureListener = new PartneringProgramPictureListener();

	class PartneringProgramPictureListener implements IPictureChangedListener
	{

		@Override
		public void pictureChanged(ILoadedPicture picture)
		{
			// Unregisters once the picture has finished or failed loading; a redraw is requested
			// in every case.
			if (picture.hasFinishedLoading() || picture.hasLoadingFailed())
			{
				picture.removePictureChangedListener(partneringProgramPictureListener);
			}

			invalidate();
		}

	}

}
