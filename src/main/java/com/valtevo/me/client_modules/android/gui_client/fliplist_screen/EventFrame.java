/*
 * Draws one push event as a horizontally scrollable page inside an EventPanel, and handles its
 * touch, trackball and key input. Paints, drawables and layout rectangles are static, so every
 * frame shares them. init loads the graphics, buildBasicLayout places the rects in frame-local
 * coordinates, and paintYourself shifts each rect by xPos plus the panel's horizontal scroll and
 * by yPos before drawing it. Per-frame content (the headline ticker, content block renderers,
 * like-count bitmap and action list) is built lazily during paint while contentDirty is set, and
 * renderer or picture callbacks set that flag again. The input handlers keep contentScrollOffset
 * between maxScrollOffset and 0, and both painting and hit testing read that value.
 */
package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.AContentBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.ContentBlockRendererFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.DirectionVisualizer;
import com.valtevo.me.client_modules.android.widgets.HorizontalFlowBackground;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.ActionIconProvider;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.me.shared.events.WebActionProperties;

import java.util.ArrayList;

/**
 * Paints a single push-event.
 */
public class EventFrame implements IInvalidationListener, IPictureChangedListener
{
    /**
     * Logo URL, resolved on the first paint from the event's custom service picture or else from
     * its service's icon, and kept once it is non-null.
     */
    public String       serviceIconUrl = null;
    /**
     * xPos is added to the panel's horizontal scroll to give the offset that every shared rect is
     * moved by when this frame paints.
     */
    public int          xPos           = 0, targetXPos = 0;
    /**
     * yPos is the vertical offset added to every shared rect when this frame paints.
     */
    public int          yPos           = 0, targetYPos = 0;
    /**
     * Logo size used by buildBasicLayout, shared by all frames. It starts from the PluginLayout
     * defaults and can be replaced by the clamped size of a loaded logo bitmap.
     */
    private static int  logoWidth      = 0;
    private static int  logoHeight     = 0;

    private static final int PADDING_LEFT              = (int) (5 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PADDING_RIGHT             = (int) (5 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PADDING_INTERN            = (int) (5 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PADDING_CONTENT_BLOCKS    = (int) (5 * GuiSettings.SIZE_MULTIPLICATOR);
    /**
     * Action indicator icon size. initGraphics overwrites it with the intrinsic size of the map
     * indicator drawable. It sets the height of the bottom indicator strip and the spacing between
     * icons.
     */
    private static       int ASI_WIDTH                 = 40;
    private static       int ASI_HEIGHT                = 32;
    private static       int HEAD_LINE_BAR_HEIGHT_PX   = (int) (26 * GuiSettings.SIZE_MULTIPLICATOR);
    /**
     * Width of the tap zones at the left and right edges that arrowHit reports.
     */
    private static final int CLICK_SCROLL_HITRECT_WIDTH    = (int) (60 * GuiSettings.SIZE_MULTIPLICATOR);

    /**
     * Fill paint for the areas above and below the flowing background band, used by
     * paintBackground.
     */
    private static Paint backgroundHead        = null;
    private static HorizontalFlowBackground
                      background               = null;
    private static Paint headlinePaint         = null, headlinePaintOutdated = null,
                         likeCountPaint_on     = null, likeCountPaint_off    = null,
                         dateDistancePaint     = null, dateDistancePaintOutdated;
    private static Paint partnerBenefitPaint   = null;
    /**
     * Paint for the removal countdown pie and its hand on the favorite button.
     */
    private static Paint favoriteRemoveClock   = null;

    // Layout-Members
    private static boolean  layoutDirty        = true;
    /**
     * Band between the logo and the like button. mapRect is narrowed inside it and centered
     * horizontally.
     */
    private static Rect mapBoundsRect          = new Rect();
    private        Rect mapRect                = new Rect(); // evtl. kleiner als mapBoundsRect, je nach Text
    private static Rect likeRect               = new Rect();
    private static Rect logoRect               = new Rect();
    private static Rect arrowLeftRect          = new Rect(), arrowRightRect        = new Rect();
    private static Rect arrowHitRectRight      = new Rect(), arrowHitRectLeft      = new Rect();
    private static Rect headLineRect           = new Rect();
    private static RectF    distanceRect       = new RectF();
    private static Rect actionIndicatorCenterRect = new Rect();
    private static Rect actionIndicatorBoundsRect = new Rect();
    private static Rect contentRect            = new Rect();
    /**
     * Static scratch rects reused by every frame while painting. Each paint call overwrites them
     * before use.
     */
    private static Rect tempClipRect           = new Rect();
    private static Rect tmpRect                = new Rect();
    private static RectF tmpRectF              = new RectF();

    private static Drawable     arrowLeft, arrowRight;
    private static Drawable     mapButton, mapButtonPressed;
    private static Drawable     likeButtonUnknown, likeButtonOn, likeButtonOff;
    private static Bitmap favoriteUnset, favoriteSet, favoritePressed;
    private              Bitmap likeNumberBmp      = null;
    /**
     * Like count the cached bitmap was rendered for. The initial -20 makes the first buildContent
     * render it, and paint only draws the bitmap when the count is not negative.
     */
    private              int    likeNumberBmpCount = -20;
    private              boolean likeNumberBitmap_on = false;

    public IPushEvent     linkedEvent;
    /**
     * Non-map actions of the event, built on the first paint and reused until cleanUp. The map
     * action is represented by the map button instead.
     */
    private Action[]      actions;
    /**
     * Static scratch list used only to filter actions before they are copied into the per-frame
     * array.
     */
    private static ArrayList<Action> tmpActions = new ArrayList<Action>();
    /** Partner bubble pictures still loading that this frame listens to, until cleanUp. */
    private final ArrayList<ILoadedPicture> awaitedPictures = new ArrayList<ILoadedPicture>();
    private TickerTextView headerTextView;
    private boolean       showDistanceLine;
    private String        lastDistanceString = "";
    /**
     * Vertical scroll of the content blocks, always between maxScrollOffset and 0. 0 shows the top
     * of the content, and negative values move it up.
     */
    private int           contentScrollOffset = 0;
    /**
     * Most negative scroll offset allowed; buildContent recomputes it. It is 0 when the content
     * fits, so no scrolling happens.
     */
    private int           maxScrollOffset = 1;
    /**
     * Coordinates of the last ACTION_DOWN in the same space as the layout rects. They are reset to
     * -1,-1 when touching stops, so the pressed-state hit tests in paint no longer match.
     */
    private PointF        touchDown = new PointF();
    private int           touchDownScrollOffset = 0;
    private boolean       contentDirty = true;
    /**
     * Clickable block selected on touch down. It stays set until the finger moves too far or the
     * touch ends.
     */
    private AContentBlockRenderer  touchedBlock = null;

    private static final int SCROLL_BY_KEY_PIXELS = 25;
    private boolean       hasMapAction; // To determine, whether this event has an map-publish action. if not, the map-button is gray
    /**
     * Owning panel. It supplies the layout size and compass bearing and receives repaint requests.
     */
    private EventPanel    daddy;
    private DirectionVisualizer directionVisualizer;

    /**
     * Renderers for the event's content blocks, rebuilt in buildContent and stacked vertically
     * with PADDING_CONTENT_BLOCKS between them.
     */
    private AContentBlockRenderer[] contentBlockRenderer;

    public EventFrame(Context context, EventPanel daddy, IPushEvent event)
    {
        // The visualizer is created before init so that it exists for the target coordinate set
        // below.
        directionVisualizer = new DirectionVisualizer();
        // Loads the shared graphics if they are not loaded yet. All frames must do this before
        // buildBasicLayout reads drawable sizes.
        init(context);

        linkedEvent = event;
        this.daddy = daddy;

        directionVisualizer.setTargetCoord(event.getMapPosition());
        directionVisualizer.setDrawBackground(true);
    }

    /**
     * Loads the static graphics while likeButtonOff is null. It is synchronized on the class so
     * that frames created on different threads do not load them at the same time.
     */
    synchronized public static void init(Context context)
    {
        if (likeButtonOff == null) {
            initGraphics(context);
        }
    }

    /**
     * Loads every shared drawable, bitmap and paint through the application context. The favorite
     * bitmaps and the like drawables are mutually exclusive on ENABLE_FAVORITES_PAGE, so any code
     * that uses them must branch on the same flag, as buildBasicLayout and paintYourself do.
     */
    private static void initGraphics(Context context)
    {
        Context applicationContext = context.getApplicationContext();

        mapButton           = ResourceTranslator.getDrawable(applicationContext, "aq_map_button"  );
        mapButtonPressed    = ResourceTranslator.getDrawable(applicationContext, "aq_map_button_x");

        if (PluginOptions.ENABLE_FAVORITES_PAGE) {
            favoriteUnset    = ((BitmapDrawable)applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_favorite_btn"))).getBitmap();
            favoriteSet      = ((BitmapDrawable)applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_favorite_btn_set"))).getBitmap();
            favoritePressed  = ((BitmapDrawable)applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_favorite_btn_pressed"))).getBitmap();
        }
        else {
            likeButtonUnknown   = applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_like_button_unknown"));
            likeButtonOff       = applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_like_button_off"    ));
            likeButtonOn        = applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_like_button_on"     ));
        }

        arrowLeft           = applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_arrow_left"   ));
        arrowRight          = applicationContext.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_arrow_right"  ));

        // SRC_ATOP replaces the arrow colors with the plugin arrow color while keeping each
        // arrow's alpha shape.
        ColorFilter arrowColorFilter = new PorterDuffColorFilter(PluginColors.detailpage_Arrows, PorterDuff.Mode.SRC_ATOP);
        arrowLeft.setColorFilter(arrowColorFilter);
        arrowRight.setColorFilter(arrowColorFilter);

        backgroundHead = new Paint();
        backgroundHead.setAntiAlias(false);
        backgroundHead.setColor(PluginColors.background);
        backgroundHead.setStyle(Paint.Style.FILL);

        background     = new HorizontalFlowBackground(applicationContext);

        headlinePaint  = new Paint();
        headlinePaint.setAntiAlias(true);
        headlinePaint.setColor(PluginColors.detailpage_Headline);
        headlinePaint.setTextSize(applicationContext.getResources().getDimension(ResourceTranslator.getDimensionsId("event_panel_headline_textsize")));
        // The outdated headline paint copies size and antialiasing from the normal one and changes
        // only the color. The same pattern is used for the like-count and distance paints.
        headlinePaintOutdated = new Paint(headlinePaint);
        headlinePaintOutdated.setColor(PluginColors.detailpage_HeadlineOutdated);

        likeCountPaint_on = new Paint();
        likeCountPaint_on.setColor(0xFFFFFFFF);
        likeCountPaint_on.setAntiAlias(true);
        likeCountPaint_on.setFakeBoldText(true);
        likeCountPaint_on.setTextSize(applicationContext.getResources().getDimension(ResourceTranslator.getDimensionsId("event_panel_like_count_size")));

        likeCountPaint_off = new Paint(likeCountPaint_on);
        likeCountPaint_off.setColor(0xFF000000);

        dateDistancePaint = new Paint();
        dateDistancePaint.setAntiAlias(true);
        dateDistancePaint.setColor(PluginColors.detailpage_Distance);
        dateDistancePaint.setTextSize(applicationContext.getResources().getDimension(ResourceTranslator.getDimensionsId("event_panel_datedistance_textsize")));
        // Stroke style, so the distance text is drawn as outlined glyphs.
        dateDistancePaint.setStyle(Paint.Style.STROKE);

        partnerBenefitPaint = new Paint();
        partnerBenefitPaint.setAntiAlias(true);
        partnerBenefitPaint.setColor(PluginColors.detailpage_Benefit);
        partnerBenefitPaint.setFakeBoldText(true);
        partnerBenefitPaint.setTextSize(18);

        favoriteRemoveClock = new Paint();
        favoriteRemoveClock.setAntiAlias(true);
        favoriteRemoveClock.setColor(PluginColors.favorite_remove_clock);
        // The stroke width only affects the countdown hand line; the pie itself is filled with
        // drawPaint.
        favoriteRemoveClock.setStrokeWidth(GuiSettings.getDDP(3));

        dateDistancePaintOutdated = new Paint(dateDistancePaint);
        dateDistancePaintOutdated.setColor(PluginColors.detailpage_DistanceOutdated);

        // The icon slot size is taken from the map indicator drawable, so all action icons are
        // assumed to share its size.
        Drawable temp = applicationContext.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_action_indicator_map"));
        ASI_WIDTH =  temp.getIntrinsicWidth();
        ASI_HEIGHT = temp.getIntrinsicHeight();

        // Resets the logo size to the layout defaults whenever the graphics are reloaded.
        logoWidth  = PluginLayout.SERVICE_LOGO_WIDTH;
        logoHeight = PluginLayout.SERVICE_LOGO_HEIGHT;
    }

    /**
     * Computes every shared rect for a frame of w by h pixels, with 0,0 at the frame's top-left.
     * The order matters because later rects are derived from earlier ones: logo, like button,
     * indicator strip, headline, map band, distance line, arrows, hit zones, content area,
     * background.
     */
    private static void buildBasicLayout(int w, int h) {
        HEAD_LINE_BAR_HEIGHT_PX = (int) (26 * GuiSettings.SIZE_MULTIPLICATOR);

        // logoRect ----------------------------------
        int left = PADDING_LEFT + arrowLeft.getIntrinsicWidth() + PADDING_INTERN;
        logoRect.set(left,
                     0,
                     left + logoWidth,
                     logoHeight);

        // likeRect ----------------------------------
        int likeNumberWidth;
        // The button width comes from whichever graphic set initGraphics loaded for the current
        // favorites setting.
        if (PluginOptions.ENABLE_FAVORITES_PAGE)
            likeNumberWidth  = favoriteSet.getWidth();
        else
            likeNumberWidth  = likeButtonOff.getIntrinsicWidth();

        int likeNumberHeight = PluginOptions.ENABLE_FAVORITES_PAGE ? favoriteSet.getHeight() : likeButtonOff.getIntrinsicHeight();
        // When the logo is near its default height (at most 3 px short), the like button is
        // stretched to the logo height so their bottoms line up.
        if (logoRect.height() >= PluginLayout.SERVICE_LOGO_HEIGHT - 3)
            likeNumberHeight = logoRect.height();

        // The like button mirrors the logo: it sits right-aligned before the right arrow and the
        // paddings.
        int lLeft = w - likeNumberWidth - PADDING_RIGHT - arrowRight.getIntrinsicWidth() - PADDING_INTERN;
        likeRect.set( lLeft,
                      0,
                      lLeft   + likeNumberWidth,
                      likeNumberHeight );

        // This rect is one pixel wide at the horizontal center of the bottom strip, which is
        // ASI_HEIGHT tall. paintYourself moves its left edge to center the action icons.
        actionIndicatorCenterRect.set(w/2,
                                      h  - ASI_HEIGHT,
                                      w/2+1,
                                      h);
        // Full-width bottom strip that holds the action icons and the partner bubbles. It is laid
        // out from the right.
        actionIndicatorBoundsRect.set(0, actionIndicatorCenterRect.top, w, h);

        // HeadLineRect ------------------------------
        int hlTop = logoRect.bottom + PADDING_INTERN * 3;
        headLineRect.set(left,
                         hlTop,
                         likeRect.right,
                         hlTop + HEAD_LINE_BAR_HEIGHT_PX);

        // Distance- und Karten-Button-Rects ----------------------------
        mapBoundsRect.set(logoRect.right + PADDING_INTERN,
                          likeRect.top,
                          likeRect.left  - PADDING_INTERN,
                          likeRect.bottom + PluginLayout.SHADOW_WIDTH_LIGHT / 2 );

        // The distance text band is one line of distance text tall, at the bottom of the map band,
        // raised by 4 dp.
        distanceRect.set(
                mapBoundsRect.left,
                mapBoundsRect.bottom - dateDistancePaint.getFontSpacing(),
                mapBoundsRect.right,
                mapBoundsRect.bottom - GuiSettings.getDDP(4) );


        // Arrow Activation Rects ---------------------------------------
        int top = (h - arrowLeft.getIntrinsicHeight() )/2;
        arrowLeftRect.set(PADDING_LEFT,
                          top,
                          PADDING_LEFT + arrowLeft.getIntrinsicWidth(), arrowLeft.getIntrinsicHeight() + top);
        top = (h - arrowRight.getIntrinsicHeight() )/2;
        arrowRightRect.set(w - PADDING_RIGHT - arrowRight.getIntrinsicWidth(),
                           top,
                           w - PADDING_RIGHT,
                           arrowRight.getIntrinsicHeight() + top);

        // The arrow tap zones run from the headline top down to the indicator strip, so taps on
        // the logo row or on the icons do not count as arrow hits.
        arrowHitRectLeft.set(0,
                             headLineRect.top,
                             CLICK_SCROLL_HITRECT_WIDTH,
                             actionIndicatorCenterRect.top);
        arrowHitRectRight.set(w - CLICK_SCROLL_HITRECT_WIDTH,
                             arrowHitRectLeft.top,
                             w,
                             arrowHitRectLeft.bottom);

        // Content lies between the arrows, 10 px below the headline and 5 px above the indicator
        // strip; it is also the clip for scrolled blocks.
        contentRect.set(arrowLeftRect.right  + PADDING_INTERN,
                        headLineRect.bottom  + 10,
                        arrowRightRect.left  - PADDING_INTERN,
                        actionIndicatorCenterRect.top        - 5);

        // Sets the rect returned by the background's getBounds to span the full width from just
        // under the logo to the indicator strip. paintBackground compares its size with the panel
        // size to detect resizes.
        Rect bounds = background.getBounds();
        bounds.left = 0; bounds.right = w;
        bounds.top  = logoRect.bottom  + PADDING_INTERN;
        bounds.bottom = actionIndicatorCenterRect.top;
    }

    /**
     * The test uses frame-local coordinates, with no xPos or scroll offset applied, and the
     * coordinates are truncated to int.
     */
    public boolean likeButtonHit(float x, float y) {
        return likeRect.contains((int)x, (int)y);
    }

    /**
     * Tests against this frame's own mapRect, which the last paint sized to fit the distance text.
     */
    public boolean mapButtonHit(float x, float y) {
        return mapRect.contains((int)x, (int)y);
    }

    /**
     * Returns 1 for the left tap zone, 2 for the right one and 0 for neither. The left zone is
     * checked first.
     */
    public byte arrowHit(float x, float y)
    {
        if (arrowHitRectLeft.contains((int)x, (int)y) )
            return 1;
        else if (arrowHitRectRight.contains((int)x, (int)y) )
            return 2;
        return 0;
    }

    /**
     * Rebuilds per-frame content from linkedEvent: the headline ticker, the map-action flag, the
     * block renderers, the scroll range and the like-count bitmap. It then clears contentDirty. It
     * reads headLineRect, the arrow rects and contentRect, so the layout must be built first.
     */
    private void buildContent(Rect clip) {
        showDistanceLine = linkedEvent.showDistanceLine();

        // Headline ---------------------------------------------------------
        headerTextView = new TickerTextView(linkedEvent.getHeadline() );
        // The ticker is limited to the lines that fit the headline height. It shows the headline
        // width and may lay text out up to 1.3 times wider.
        headerTextView.setMaxLines(headlinePaint, headLineRect.height() );
        headerTextView.setVisibleWidth(headLineRect.width() );
        headerTextView.setMaxWidth(headLineRect.width() * 1.3f );

        // The previous renderers are cleaned up before new ones replace them.
        if (contentBlockRenderer != null )
        {
            for (int i=0; i<contentBlockRenderer.length; i++) {
                contentBlockRenderer[i].cleanUp();
            }
        }
        Action[] acArray;
        hasMapAction = false;
        // hasMapAction becomes true if any action is show-on-map. It only dims or undims the map
        // button and is reported by mapButtonActive.
        acArray = Utilities.getActionArray(linkedEvent.getOnExecuteAction() );
        for (int i=acArray.length-1; i>=0; --i)
            hasMapAction |= (acArray[i].getActionType()==PBConstants.ACTION_SHOW_ON_MAP);
        contentBlockRenderer = ContentBlockRendererFactory.getRendererArray(linkedEvent, linkedEvent.getContentBlocks(), false);

        // calc length
        int yOff=0;
        // Each renderer gets the horizontal span between the arrows, top 0 and a bottom of 100000
        // so that its height is not limited. yOff sums the heights with padding only between
        // blocks. For example, blocks of 100, 80 and 50 with padding 5 give 240.
        for (int i=0; i<contentBlockRenderer.length; i++) {
            if (i > 0) yOff+=PADDING_CONTENT_BLOCKS;
            contentBlockRenderer[i].setBounds(arrowLeftRect.right  + PADDING_INTERN,
                                              0,
                                              arrowRightRect.left  - PADDING_INTERN,
                                              100000);
            // Registering this frame means that content changes reach invalidated, which marks it
            // dirty and requests a repaint.
            contentBlockRenderer[i].setInvalidatedListener(this );
            yOff+= contentBlockRenderer[i].getHeight();
        }
        // Example: a content height of 200 with yOff 240 gives 200 − 240 − 4 = −44, so the content
        // can scroll up by 44 px. Content that fits yields a positive value, which min clamps to
        // 0.
        maxScrollOffset = Math.min(0, contentRect.height() - yOff - 4);

        ISocialInfo nowFBInfo = linkedEvent.getSocialInfo();
        int likes = nowFBInfo.getLikeCountOverall();
        boolean liked = false;
        if (nowFBInfo.getLikeState() == ISocialInfo.LIKE_STATE_LIKED) liked = true;

        // Like Number updaten
        if (likes != likeNumberBmpCount || liked != likeNumberBitmap_on) {
            likeNumberBmp = com.valtevo.me.client_modules.android.tools.Utilities.getRotatedText(""+likes, liked ? likeCountPaint_on : likeCountPaint_off);
        }
        likeNumberBmpCount = likes;
        likeNumberBitmap_on = liked;
        contentDirty=false;
    }

    /**
     * Draws the frame offset by xPos + xScroll and yPos, after building the layout and content if
     * they are dirty. The order is: logo, favorite or like button, headline, map button, distance
     * text, partner bubbles, action icons, arrows, clipped content, compass. Returns false without
     * drawing when the frame lies outside the clip.
     */
    public boolean paintYourself(Canvas canvas, int xScroll, boolean paintLeftArrow, boolean paintRightArrow) {

        // getClipBounds returns false for an empty clip, so there is nothing to draw.
        if (!canvas.getClipBounds(tempClipRect)) return false;
        // The frame's left edge is at xPos + xScroll, and the clip width stands in for the frame
        // width. For example, xPos 960 and xScroll −480 with a clip of 0 to 480 put the left edge
        // at 480, which is ≥ 479, so the frame is skipped.
        if (xPos + xScroll + tempClipRect.width() < 1 ||
            xPos + xScroll               >= tempClipRect.right-1 )
            return false;

        if (serviceIconUrl == null && linkedEvent != null) {
            if (linkedEvent.getCustomServicePic() != null) {
                serviceIconUrl = linkedEvent.getCustomServicePic();
            }
            else {
                    IService s = PushPluginController.instance().getServiceToId(linkedEvent.getSubscriptionId());
                    if (s != null) serviceIconUrl = s.getIconUrl();
            }
        }

        ILoadedPicture logoPicture = null;
        // The picture is looked up on every paint, so a logo that finishes loading later appears
        // without extra callbacks.
        if (serviceIconUrl != null) logoPicture = PushPluginController.instance().getPictureController().getPicture(serviceIconUrl);

        // layoutDirty is static, so the first frame painted after a resize rebuilds the shared
        // layout for all frames. Its own renderers are re-bounded here because the arrow rects may
        // have moved.
        if (layoutDirty)
        {
            buildBasicLayout(daddy.getWidth(), daddy.getHeight() );

            if (contentBlockRenderer != null) {
                for (int i=0; i<contentBlockRenderer.length; i++)
                    contentBlockRenderer[i].setBounds(arrowLeftRect.right  + PADDING_INTERN,
                                                      0,
                                                      arrowRightRect.left  - PADDING_INTERN,
                                                      100000);
            }
            layoutDirty = false;
        }

        // Content is built after the layout because the ticker size, renderer bounds and scroll
        // range all depend on the layout rects.
        if (contentDirty)
            buildContent(tempClipRect);

        int combinedOffset = xPos + xScroll;

        if (logoPicture != null) {
            makeMovedRect(logoRect, tmpRect, combinedOffset, yPos);
            Bitmap bmp = (Bitmap) logoPicture.picture();
            if (bmp != null) {
               // A bitmap of exactly the logo size is drawn unscaled. Any other size is scaled
               // into the rect, and the layout may adapt to it.
               if (bmp.getWidth() == logoRect.width() && bmp.getHeight() == logoRect.height() ) {
                   canvas.drawBitmap(bmp, tmpRect.left, tmpRect.top, null );
               }
               else {
                   canvas.drawBitmap(bmp, null, tmpRect, null);
                   // Layout anpassen.
                   int nuWidth  = com.valtevo.me.client_modules.android.tools.Utilities.clamp(bmp.getWidth(),  PluginLayout.SERVICE_LOGO_WIDTH-6,  PluginLayout.SERVICE_LOGO_WIDTH+6);
                   int nuHeight = com.valtevo.me.client_modules.android.tools.Utilities.clamp(bmp.getHeight(), PluginLayout.SERVICE_LOGO_HEIGHT-6, PluginLayout.SERVICE_LOGO_HEIGHT+6);
                   if (nuWidth != logoWidth && nuHeight != logoHeight) {
                       logoWidth = nuWidth;
                       logoHeight= nuHeight;
                       layoutDirty = true;
                   }
               }
            }
        }

        boolean isOutDatedNotConnected = linkedEvent.isOutdated();
        ISocialInfo socialInfo = linkedEvent.getSocialInfo();
        Drawable ld;

        if ( PluginOptions.ENABLE_FAVORITES_PAGE ) {

            makeMovedRect(likeRect, tmpRect, combinedOffset, yPos);
            Bitmap favButton = favoriteUnset;

            // The pressed image is shown while the last touch-down lies in the like rect.
            // Otherwise the image reflects the favorite state.
            if (likeButtonHit(touchDown.x, touchDown.y)) {
                favButton = favoritePressed;
            }
            else if (this.linkedEvent.isFavorite()) {
                favButton = favoriteSet;
            }


            com.valtevo.me.client_modules.android.tools.Utilities.paintCentralized(canvas, favButton, tmpRect, null);

            // A non-favorite event with a removal time still in the future gets a countdown pie
            // drawn over the button.
            if (!this.linkedEvent.isFavorite()) {
                long restRemoveTime = this.linkedEvent.getTimeToRemoveFromFavList() - System.currentTimeMillis();

                if (restRemoveTime > 0) {
                    // restPercentage is the elapsed fraction of the delay. For example, with a
                    // 4000 ms delay and 1000 ms left, it is 0.75, so rads = 1.5π.
                    float restPercentage = 1.0f - restRemoveTime / (float) DefaultOptions.REMOVE_FAVORITE_DELAY;
                    double rads = 2.0f * restPercentage * Math.PI;

                    // Saving the clip lets restore undo both clipPath calls below.
                    canvas.save(Canvas.CLIP_SAVE_FLAG);

                    Path circlePath = new Path();

                    int halfHeight  = tmpRect.height() / 2;
                    // The circle is a square as wide as the button height, centered horizontally
                    // on the button.
                    tmpRectF.set(tmpRect.centerX() - halfHeight, tmpRect.top, tmpRect.centerX() + halfHeight, tmpRect.bottom);
                    circlePath.addOval(tmpRectF, Path.Direction.CW);
                    canvas.clipPath(circlePath);

                    // The wedge starts at the center, goes up to 12 o'clock and then runs
                    // counterclockwise along the square's corners to the hand. With rads = π/2 it
                    // is center, top, top-left corner, left middle, center. That elapsed sector is
                    // cut out of the clip, so only the remaining time is painted.
                    Path insectPath = new Path();

                    float midX = tmpRectF.left + tmpRectF.width() / 2;
                    float midY = tmpRectF.top + tmpRectF.height() / 2;

                    insectPath.moveTo(midX, midY);
                    insectPath.lineTo( midX, tmpRectF.top);

                    double sinRads = Math.sin(rads);
                    double cosRads = Math.cos(rads);

                    // corners of the bounding square, passed at 1/8, 3/8, 5/8 and 7/8 of a turn
                    if (rads > 0.7853981633974483)         insectPath.lineTo(tmpRectF.left, tmpRectF.top);
                    if (rads > 2.356194490192345)          insectPath.lineTo(tmpRectF.left, tmpRectF.bottom);
                    if (rads > 3.9269908169872414)         insectPath.lineTo(tmpRectF.right, tmpRectF.bottom);
                    if (rads > 5.497787143782138)          insectPath.lineTo(tmpRectF.right, tmpRectF.top);


                    // The hand reaches half the square's diagonal, beyond the circle. For a 40 px
                    // square this is about 28.3 px, so the wedge covers the whole sector inside
                    // the circle.
                    double tmpDistance = Math.sqrt(2 * (tmpRectF.width() * tmpRectF.width())) / 2;
                    float cutPointX = tmpRectF.centerX() - (float)(sinRads * tmpDistance);
                    float cutPointY = tmpRectF.centerY() - (float)(cosRads * tmpDistance);

                    insectPath.lineTo(cutPointX, cutPointY);
                    insectPath.lineTo(midX, midY);

                    canvas.clipPath(insectPath, Region.Op.DIFFERENCE);

                    // Alpha rises from 60 to 220 as time elapses. It is set back to 255 before the
                    // hand is drawn opaque.
                    favoriteRemoveClock.setAlpha((int)(restPercentage * 160) + 60);
                    canvas.drawPaint(favoriteRemoveClock);
                    favoriteRemoveClock.setAlpha(255);

                    canvas.drawLine( midX, midY, cutPointX, cutPointY, favoriteRemoveClock);

                    canvas.restore();

                    // The panel is invalidated while the countdown runs, which keeps the pie
                    // animating.
                    daddy.invalidate();
                }
            }
        }
        else {
            // The like button is drawn only for likable events. Unknown states use the unknown
            // drawable.
            if (socialInfo.isLikable()) {
                makeMovedRect(likeRect, tmpRect, combinedOffset, yPos);
                byte likeState = socialInfo.getLikeState();
                ld = likeButtonUnknown;
                if (likeState == ISocialInfo.LIKE_STATE_LIKED) ld = likeButtonOn; else
                    if (likeState ==ISocialInfo.LIKE_STATE_NOT_LIKED) ld = likeButtonOff;
                ld.setBounds(tmpRect );
                ld.draw(canvas);

                if (likeNumberBmpCount >=0 && likeNumberBmp != null)
                    canvas.drawBitmap(likeNumberBmp, tmpRect.left,  tmpRect.top + (tmpRect.height()-likeNumberBmp.getHeight() )/2, null  );
            }
        }

        makeMovedRect(headLineRect, tmpRect, combinedOffset, yPos);
        // Outdated events use the outdated headline color.
        headerTextView.paint(canvas, isOutDatedNotConnected ? headlinePaintOutdated : headlinePaint, tmpRect.left, tmpRect.top, true) ;

        String nowDistance = linkedEvent.getDistanceText();

        // The map rect always takes its vertical extent from the shared band. Only its width
        // depends on the distance text.
        mapRect.top    = mapBoundsRect.top;
        mapRect.bottom = mapBoundsRect.bottom;

        // The width is recomputed when the distance text changes or when mapRect is no longer
        // centered on the band, as on the first paint or after a layout change. It becomes the
        // larger of the button width and the text width plus two shadows, centered. For example, a
        // 200 px band and a width of 120 give an inset of 40 per side.
        if (!lastDistanceString.equals(nowDistance) || (mapRect.left + mapRect.width()/2) != (mapBoundsRect.left + mapBoundsRect.width() / 2) ) {
            lastDistanceString = nowDistance;
            float tl = dateDistancePaint.measureText(nowDistance);
            int w = (int) Math.max( mapButton.getIntrinsicWidth(), tl + PluginLayout.SHADOW_WIDTH_LIGHT * 2 );
            int incL = (mapBoundsRect.width() - w) / 2;
            mapRect.set(mapBoundsRect);
            mapRect.left  += incL;
            mapRect.right -= incL;
        }

        makeMovedRect(mapRect, tmpRect, combinedOffset, yPos);

        Drawable button;
        if (mapButtonHit(touchDown.x, touchDown.y) )
            button = mapButtonPressed;
        else
            button = mapButton;

        button.setBounds(tmpRect);
        // Without a map action, the map button is drawn with alpha 80 instead of fully opaque.
        button.setAlpha(hasMapAction ? 255 : 80 );
        button.draw(canvas);

        if (showDistanceLine) {
            // Distance text of one character or less is not drawn.
            if (lastDistanceString.length() > 1)
            {
                makeMovedRect(distanceRect, tmpRectF, combinedOffset, yPos);
                com.valtevo.me.client_modules.android.tools.Utilities.paintCentral(lastDistanceString, canvas, dateDistancePaint, tmpRectF);
            }
        }

        // The action array is built once per frame and excludes show-on-map actions. The static
        // list collects them first, and they are then copied into an exact-size array.
        if (actions == null) {
            tmpActions.clear();
            Action[] rawAcs = Utilities.getActionArray(linkedEvent.getOnExecuteAction());
            for (Action a : rawAcs) {
                if (a.getActionType() != PBConstants.ACTION_SHOW_ON_MAP)
                    tmpActions.add(a);
            }
            int tmpActionCount = tmpActions.size();
            actions =  new Action[tmpActionCount];
            for (int i=0; i<tmpActionCount; i++) {
                actions[i] = tmpActions.get(i);
            }
        }

        // Partner bubbles are placed right to left from the right edge of the indicator strip.
        // tmpRect.left moves left by each bubble's width plus 3 dp.
        makeMovedRect(actionIndicatorBoundsRect, tmpRect, combinedOffset, yPos);

        int xBuildedRight = tmpRect.right - 1;
        tmpRect.left = xBuildedRight ;

        int actionIconCount = 0;

        // Actions that have an icon are counted here so the icon row can be centered after the
        // bubbles have claimed their space.
        for (int i=0; i<actions.length; i++) {
            if (ActionIconProvider.instance().getIconToAction(linkedEvent, actions[i]) != null)
                actionIconCount++;

            PartnerTransactionWebActionProperties partnerProps = getActionPartnerProps(actions[i]);
            if (partnerProps != null) {
                IPartneringProgram partneringProgram = PushPluginController.instance().getPartneringProgram(partnerProps.getPartnerProgramID());
                if (partneringProgram != null && partneringProgram.getPointBubble() != null) {
                    String url = partneringProgram.getPointBubble();
                    ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(url);
                    // For a bubble picture still loading, this frame registers as its listener and
                    // remembers it, so cleanUp can detach it. pictureChanged then triggers a
                    // repaint that draws the bubble.
                    if (!picture.hasFinishedLoading()) {
                        picture.addPictureChangedListener(this);
                        if (!awaitedPictures.contains(picture)) awaitedPictures.add(picture);
                    } else {
                        int top = tmpRect.top + GuiSettings.getDDP(2);
                        Bitmap pointBubble = (Bitmap)picture.picture();
                        // The bubble is scaled to the strip height minus 4 dp, with its aspect
                        // ratio kept. The width bound of 1000 effectively leaves the width free.
                        pointBubble = com.valtevo.me.client_modules.android.tools.Utilities.getRescaledBitampWithSameAspectRatio(pointBubble, 1000.0f, ASI_HEIGHT - GuiSettings.getDDP(4));
                        tmpRect.left -= pointBubble.getWidth() + GuiSettings.getDDP(3);
                        canvas.drawBitmap(pointBubble, tmpRect.left, top, null);
                        Rect bubbleSpace = new Rect(tmpRect.left, top, tmpRect.left + pointBubble.getWidth(), top + pointBubble.getHeight());
                        // The benefit text is fitted inside the bubble, inset by 3 dp on each
                        // side.
                        bubbleSpace.inset(GuiSettings.getDDP(3), GuiSettings.getDDP(3));

                        String partnerBenefitText= partnerProps.getBenefit() ;
                        com.valtevo.me.client_modules.android.tools.Utilities.paintCentralFitting(partnerBenefitText, canvas, partnerBenefitPaint, bubbleSpace);
                    }
                }
            }
        }

        // Left edge of the leftmost bubble. Without bubbles it is the strip's right edge minus 1.
        int partnerIconLeft = tmpRect.left;

        makeMovedRect(actionIndicatorCenterRect, tmpRect, combinedOffset, yPos);
        // The row start is the center minus half the width of all actions, including those without
        // an icon. For example, 3 actions of 40 px start 60 px left of center.
        tmpRect.left = tmpRect.left - (actions.length * ASI_WIDTH) / 2;

        // If the icon row would reach the bubbles, it is shifted to end 4 dp before them, but
        // never past the left edge at 0.
        if (tmpRect.left + ASI_WIDTH * actionIconCount >= partnerIconLeft - 2) {
            tmpRect.left = partnerIconLeft - ASI_WIDTH * actionIconCount - GuiSettings.getDDP(4);
            if (tmpRect.left < 0) tmpRect.left = 0;
        }

        // Only actions whose icon is available are drawn, and each one advances the position by
        // one slot.
        for (int i=0; i<actions.length; i++) {
            Bitmap currentBmp =  (Bitmap) ActionIconProvider.instance().getIconToAction(linkedEvent, actions[i]);
            if (currentBmp != null) {
                canvas.drawBitmap( currentBmp, tmpRect.left, tmpRect.top, null);
                tmpRect.left+=ASI_WIDTH;
            }
        }
        if (paintLeftArrow )
        {
            makeMovedRect(arrowLeftRect, tmpRect, combinedOffset, yPos);
            arrowLeft.setBounds(tmpRect);
            arrowLeft.draw(canvas );
        }
        if (paintRightArrow )
        {
            makeMovedRect(arrowRightRect, tmpRect, combinedOffset, yPos);
            arrowRight.setBounds(tmpRect);
            arrowRight.draw(canvas );
        }

        // The content is clipped to its area so that scrolled blocks do not draw over the headline
        // or the indicator strip.
        makeMovedRect(contentRect, tmpRect, combinedOffset, yPos);
        tmpRect.bottom = contentRect.bottom;

        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(tmpRect);

        // paintY starts at the top of the content area plus the zero or negative scroll offset.
        int paintY = tmpRect.top + contentScrollOffset;
        // A single block shorter than the content area is centered on the arrows' vertical
        // midline, but is never drawn above its scrolled position.
        if (contentBlockRenderer.length == 1 && contentBlockRenderer[0].getHeight() < contentRect.height() ) {
            // zentrieren
            int arrowCenter = yPos + arrowLeftRect.top + arrowLeftRect.height() / 2;
            int nuPaintY    = arrowCenter - contentBlockRenderer[0].getHeight() / 2;
            if (nuPaintY > paintY) paintY = nuPaintY;
        }

        // Blocks lying fully above the clip top are skipped and advance paintY by their height
        // only. Drawing stops at the first block that starts at or below the clip bottom.
        for (int i=0; i<contentBlockRenderer.length; i++) {
            if (contentBlockRenderer[i].getHeight() + paintY <= tmpRect.top )
                paintY+=contentBlockRenderer[i].getHeight();
            else {
                if (paintY >= tmpRect.bottom)
                    break;
                contentBlockRenderer[i].paint(canvas, combinedOffset, paintY, false);
                paintY+=contentBlockRenderer[i].getHeight() + PADDING_CONTENT_BLOCKS;
            }
        }
        canvas.restore();

        // DirektionVisualizer richtig einstellen
        if (linkedEvent.showDistanceLine() ) {
            if (ValtevoActivity.isCompassActive() ) {
                directionVisualizer.setBearing(daddy.getBearing());
                directionVisualizer.setDistance(linkedEvent.getCurrentDistance());
                directionVisualizer.setPositionPrecision(PushPluginController.instance().getLatestPositionAccuracy());

                // The compass is square, sized to the map rect height minus one line of distance
                // text and 6 dp. It is centered horizontally in the moved map rect, 4 dp below its
                // top.
                int directionSize = (int)(mapRect.height() - dateDistancePaint.getFontSpacing() - GuiSettings.getDDP(6) );

                makeMovedRect(mapRect, tmpRect, combinedOffset, yPos);
                int top = tmpRect.top + GuiSettings.getDDP(4);
                directionVisualizer.setBounds(
                        tmpRect.left + ( tmpRect.width() - directionSize ) /2,
                        top,
                        tmpRect.right - (tmpRect.width() - directionSize ) /2,
                        top   + directionSize);
                directionVisualizer.paint(canvas,0,yPos,false);
            }
        }
        return true;
    }

    /**
     * Writes base shifted by xMove and yMove into dest, leaving base unchanged. This lets shared
     * layout rects be drawn at each frame's position through scratch rects.
     */
    private void makeMovedRect(Rect base, Rect dest, int xMove, int yMove)
    {
        dest.left  = base.left  + xMove;
        dest.right = base.right + xMove;
        dest.top   = base.top   + yMove;
        dest.bottom= base.bottom+ yMove;
    }

    private void makeMovedRect(RectF base, RectF dest, int xMove, int yMove) {
        dest.left  = base.left  + xMove;
        dest.right = base.right + xMove;
        dest.top   = base.top   + yMove;
        dest.bottom= base.bottom+ yMove;
    }

    /**
     * The content is rebuilt on the next paint, for example after the event's data changed.
     */
    public void invalidate() {
        contentDirty = true;
    }

    public void restartTicking() {
        // The ticker exists only after the first buildContent, so calls made before the first
        // paint do nothing.
        if (headerTextView != null)
            headerTextView.restartTicking();
    }

    // Statisches Zeugs
    public static void invalidateLayout(int nuWidth, int nuHeight)
    {
        buildBasicLayout(nuWidth, nuHeight);
        layoutDirty = true;
    }

    /**
     * A size that differs from the background bounds triggers a layout rebuild first. The area
     * above the background band and the strip below it are then filled with the head color across
     * the clip width.
     */
    public static void paintBackground(Canvas canvas, int w, int h) {
        if (w!= background.getBounds().width() || h != background.getBounds().height() )
            invalidateLayout(w,h);

        canvas.getClipBounds(tempClipRect);
        int rightClipEnd = tempClipRect.right;
        canvas.drawRect(0, tempClipRect.top, rightClipEnd, background.getBounds().top, backgroundHead);
        background.paint(canvas, 0, 0, false);
        canvas.drawRect(0, actionIndicatorCenterRect.top, rightClipEnd, tempClipRect.bottom, backgroundHead);
    }

    public boolean mapButtonActive(){
        return hasMapAction;
    }

    /**
     * Releases the renderers, visualizer and references, and unregisters from pictures still
     * loading so they no longer call back into this frame.
     */
    public void cleanUp()
    {
        actions = null;
        headerTextView = null;
        linkedEvent = null;
        if (contentBlockRenderer != null)
            for (int i=0; i<contentBlockRenderer.length; i++)
                contentBlockRenderer[i].cleanUp();
        contentBlockRenderer = null;
        if (directionVisualizer != null)
            directionVisualizer.cleanUp();
        directionVisualizer = null;
        daddy = null;
        likeNumberBmp = null;
        for (ILoadedPicture picture : awaitedPictures)
            picture.removePictureChangedListener(this);
        awaitedPictures.clear();
    }

    /**
     * Clears the selected block and moves touchDown off-screen, which ends the pressed look of the
     * map and favorite buttons.
     */
    public void handleTouchingStopped(EventPanel eventPanel) {
        touchedBlock = null;
        touchDown.x = -1; touchDown.y = -1;
    }

    /**
     * ACTION_DOWN selects a clickable block. A move scrolls the content and may cancel the
     * selection. Any other action reports a still-selected block to the panel. Returns true only
     * in that last case.
     */
    public boolean handleTouchEvent(EventPanel eventPanelToinvalidate, MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown.x = ev.getX();
            touchDown.y = ev.getY();
            touchDownScrollOffset = contentScrollOffset;

            touchedBlock = getTouchedBlock(ev);

            if (touchedBlock != null) {
                touchedBlock.setSelected(true);
                eventPanelToinvalidate.invalidate();
            }

        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Drag scrolling adds the finger movement to the offset recorded at touch-down. For
            // example, −20 with the finger moved up 50 px gives −70, which is then clamped to the
            // range from maxScrollOffset to 0.
            int nuOffset = touchDownScrollOffset  - (int)(touchDown.y - ev.getY() );
            if (nuOffset>0) nuOffset = 0;
            if (nuOffset < maxScrollOffset) nuOffset = maxScrollOffset;
            contentScrollOffset = nuOffset;

            // The selection is dropped once the finger moves beyond CLICK_TOLERANCE. The squared
            // distance is compared, which avoids a square root.
            float xDiff = ev.getX() - touchDown.x;
            float yDiff = ev.getY() - touchDown.y;
            float d = xDiff * xDiff + yDiff * yDiff;
            if (touchedBlock != null)
                if ( d > GuiSettings.CLICK_TOLERANCE*GuiSettings.CLICK_TOLERANCE) {
                    touchedBlock.setSelected(false);
                    touchedBlock = null;
                }
        } else {
            if (touchedBlock != null) {
                eventPanelToinvalidate.contentBlockActivated(this, touchedBlock.getContentBlock() );
                touchedBlock.setSelected(false);
                eventPanelToinvalidate.invalidate();
                touchedBlock =  null;
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the touch y into unscrolled content coordinates and walks the blocks, subtracting
     * each block's height plus padding. The first block containing the point is returned if it is
     * clickable, and null otherwise. The walk stops once y turns negative, which happens for
     * touches in a padding gap or above the content.
     */
    private AContentBlockRenderer getTouchedBlock(MotionEvent ev) {
        if (contentBlockRenderer != null) {

            float activationY = ev.getY() - contentRect.top - contentScrollOffset;
            float activationX = ev.getX();
            int len = contentBlockRenderer.length;
            for (int i=0; i<len; i++) {
                if (activationY<0) break;
                if (contentBlockRenderer[i].contains(activationX, activationY))
                {
                    if (contentBlockRenderer[i].isClickable())
                        return contentBlockRenderer[i];
                    else return null;
                }
                activationY-= contentBlockRenderer[i].getHeight() + PADDING_CONTENT_BLOCKS;
            }
        }
        return null;
    }

    public void handleTrackBallEvent(MotionEvent ev)
    {
        // Each trackball y unit scrolls 10 px, clamped to the same range as dragging.
        int nuOffset = contentScrollOffset  - (int)(ev.getY() * 10);
        if (nuOffset>0) nuOffset = 0;
        if (nuOffset < maxScrollOffset) nuOffset = maxScrollOffset;
        contentScrollOffset = nuOffset;
    }

    /**
     * DPAD up subtracts 25 px from the offset and DPAD down adds 25, and the result is clamped to
     * the range from maxScrollOffset to 0. Returns true only when the offset actually changed; for
     * example, DPAD down at offset 0 returns false.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event)
    {
        boolean changed = false;
        int nuOffset = contentScrollOffset;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            nuOffset = contentScrollOffset - SCROLL_BY_KEY_PIXELS;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            nuOffset = contentScrollOffset + SCROLL_BY_KEY_PIXELS;
        }
        nuOffset = com.valtevo.me.client_modules.android.tools.Utilities.clamp( nuOffset, maxScrollOffset, 0);
        if (nuOffset != contentScrollOffset) {
            contentScrollOffset = nuOffset;
            changed = true;
        }
        return changed;
    }

    public boolean textTickers()    {
        // headerTextView is created in buildContent, so this needs a frame that has been painted
        // at least once.
        return headerTextView.tickers();
    }

    public int getHeadlineTop() {
        return headLineRect.top;
    }

    public int getHeadlineBottom() {
        return headLineRect.bottom;
    }

    /**
     * Called by renderers and by pictureChanged. It marks the content for rebuilding and asks the
     * panel to repaint this frame.
     */
    public void invalidated() {
        contentDirty = true;
        daddy.invalidate(this);
    }

    /**
     * The listener is removed once loading has finished, while the picture stays in
     * awaitedPictures until cleanUp. The repaint then draws the partner bubble.
     */
    public void pictureChanged(ILoadedPicture picture) {
        if (picture.hasFinishedLoading() )
            picture.removePictureChangedListener(this);
        invalidated();
    }

    /**
     * Returns the partner transaction properties of a web action. It returns null for other action
     * types or other property types, and the caller then draws no bubble.
     */
    private PartnerTransactionWebActionProperties getActionPartnerProps(Action action) {
        if (action instanceof WebAction ) {
            WebAction wa = (WebAction) action;
            WebActionProperties webActionProperties = wa.getWebActionProperties();
            if (webActionProperties instanceof PartnerTransactionWebActionProperties) return (PartnerTransactionWebActionProperties) webActionProperties;
        }
        return null;
    }
}
