package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.IAnimatable;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ShowOnMapAction;

import java.util.ArrayList;

/**
 * Horizontally scrolling strip with one EventFrame per push event of the main view, kept in the
 * main view's order. Changes to the frame list are made while holding the eventFrames lock, and
 * animationStep eases frames and scroll position toward their targets.
 */
public class EventPanel extends View implements IAnimatable {

    // ///////////
    // CONSTANTS
    // ///////////

    private static final int ANIMATION_MAX_DELTA = 1000000;

    private static final float ANIMATION_SPEED = 100f;

    /**
     * Width of an event frame relative to the screen width.
     */
    private static final float EVENT_FRAME_WIDTH = 1f;

    private static final float SCROLL_SPEED = 8f;

    /**
     * The length (in pixels) the finger must move before the list scrolls.
     */
    private static final int SNAP_WIDTH = (int)(40 * GuiSettings.SIZE_MULTIPLICATOR);


    // //////////
    // VARIABLES
    // //////////

    /**
     * Time of the last animation step.
     */
    private long lastAnimationStepTime = 0;

    /**
     * Width of the panel. Is used to place elements based on screensize as well as to provide screensize independant target
     * positions to the animation system.
     */
    private int screenWidth = (int)(320 * GuiSettings.SIZE_MULTIPLICATOR);

    /**
     * Height of the panel. Frames whose y position reaches it are removed.
     */
    private int screenHeight = (int)(310 * GuiSettings.SIZE_MULTIPLICATOR);

    /**
     * Y position of elements that shall be removed after full animation.
     */
    private int removeYPos = screenHeight * 2;

    private int eventFrameWidth = (int)(320 * GuiSettings.SIZE_MULTIPLICATOR);

    /**
     * List of eventframe objects used to display events within this eventpanel.
     */
    private ArrayList<EventFrame> eventFrames;

    /**
     * The frame currently centering the view.
     */
    private EventFrame focusedFrame = null;

    /**
     * Current position on screen.
     */
    private int currentXpos = 0;

    /**
     * Final animation x position
     */
    private int targetXPos = 0;

    /**
     * Where the finger was last placed and maybe already moved from.
     */
    private PointF touchStartPoint;

    /**
     * Boolean indicating if the screen is currently being touched.
     */
    private boolean touching = false;

    /**
     * Scroll position when the touch started.
     */
    private int preTouchX = 0;


    /**
     * Millisecond of the fist touch event.
     */
    private long touchTime = 0;

    /**
     * Tells if fliplist is scrolling.
     */
    private boolean horizontalScrollingOn = false;

    /**
     * Clip bounds.
     */
    private Rect tmpClipBounds = new Rect();

    /**
     * Compass bearing
     */
    private float lastBearing = 0;

    /**
     * Reference to the main view.
     */
    private FlipListScreen mainView;

    // ///////////////
    // INITIALISATION
    // ///////////////

    public EventPanel(FlipListScreen mainView) {
	super(mainView);

	setBackgroundDrawable(null);

	this.mainView = mainView;
	eventFrames = new ArrayList<EventFrame>(15);

	EventFrame.init(mainView);


	for (int i = 0; i < mainView.getAllPushEvents().size(); i++) {
	    EventFrame toAdd = new EventFrame(mainView.getApplicationContext(), this, mainView.getAllPushEvents().get(i));
	    // This is only a starting spacing. animationStep recomputes targets from eventFrameWidth
	    // and slides the frames into place.
	    toAdd.xPos = i * 400;
	    eventFrames.add(toAdd);
	}

	if (eventFrames.size() > 0) {
	    focusedFrame = eventFrames.get(0);
	}

	lastAnimationStepTime = System.currentTimeMillis();
    }

    public void reset() {
	synchronized (eventFrames) {

	    cleanUp();

	    @SuppressWarnings("unchecked")
	    ArrayList<IPushEvent> eventsCopy = (ArrayList<IPushEvent>)mainView.getAllPushEvents().clone();

	    for (int i = 0; i < eventsCopy.size(); i++) {
		EventFrame toAdd = new EventFrame(mainView.getApplicationContext(), this, eventsCopy.get(i));
		// getWidth() is 0 before layout, which places every frame at x 0 until the animation
		// spreads them out.
		toAdd.xPos = getWidth() * i;
		eventFrames.add(toAdd);
	    }

	    int focusedIndex = mainView.getDisplayedEventIndex();

	    // Focus only moves when the new list matches the event list and the index is in range.
	    // Otherwise focusedFrame stays null from cleanUp.
	    if (eventFrames.size() > 0 && mainView.getAllPushEvents().size() == eventFrames.size() && focusedIndex >= 0 && focusedIndex < eventFrames.size()) {
		focusedFrame = eventFrames.get(focusedIndex);
	    }
	}
    }

    public void eventsResorted() {
	synchronized (eventFrames) {

	    ArrayList<EventFrame> newEventFrames = new ArrayList<EventFrame>(mainView.getAllPushEvents().size());

	    for (int i = 0; i < mainView.getAllPushEvents().size(); i++) {
		IPushEvent currentEvent = mainView.getAllPushEvents().get(i);

		for (int j = 0; j < eventFrames.size(); j++) {
		    EventFrame currentFrame = eventFrames.get(j);
		    // Matching is by object identity. Frames left in eventFrames after this loop belong to
		    // events no longer listed and are cleaned up below. Events without a frame get none
		    // here.
		    if (currentFrame.linkedEvent == currentEvent) {
			newEventFrames.add(currentFrame);
			eventFrames.remove(j);
			break;
		    }
		}

	    }

	    for (int i = 0; i < eventFrames.size(); i++) {
		eventFrames.get(i).cleanUp();
	    }

	    eventFrames.clear();
	    eventFrames.addAll(newEventFrames);

	}
    }

    // //////////////////
    // ANIMATION METHODS
    // //////////////////

    @Override
    public void animationStep() {
	if (getWindowVisibility() == View.VISIBLE) {

	    boolean needsInvalidation = false;

	    // time since last animation step (in seconds)
	    float partsOfASecond = (float)(Animator.CURRENT_STEP_TIME_MILLIS - lastAnimationStepTime) / 1000f;

	    // A zero or negative elapsed time, such as a repeated step time, still yields a small
	    // positive fraction.
	    if (partsOfASecond < 0.0001f)
		partsOfASecond = 0.0001f;

	    float animationSpeed = ANIMATION_SPEED * partsOfASecond;

	    // The fraction is capped at 1 so a long pause lands exactly on target instead of
	    // overshooting. Any gap of 10 ms or more finishes the move in one step; for scrolling the
	    // cap is reached at 125 ms.
	    if (animationSpeed > 1)
		animationSpeed = 1;

	    float scrollSpeed = SCROLL_SPEED * partsOfASecond;

	    if (scrollSpeed > 1)
		scrollSpeed = 1;

	    // recalculate x positions
	    int currentX = 0;

	    synchronized (eventFrames) {

		// Targets are laid out one frame width apart. A frame marked for removal does not advance
		// currentX, so the following frame takes the same target slot.
		for (int i = 0; i < eventFrames.size(); i++) {
		    eventFrames.get(i).targetXPos = currentX;

		    // figure out new placement for this one
		    if (eventFrames.get(i).targetYPos != removeYPos) {
			currentX = currentX + eventFrameWidth;
		    }
		}
	    }

	    synchronized (eventFrames) {
		for (int i = 0; i < eventFrames.size(); i++) {
		    // Frames are dropped as soon as they pass screenHeight, before reaching removeYPos.
		    // The i-- keeps the next element from being skipped after remove.
		    if (eventFrames.get(i).yPos >= screenHeight) {
			eventFrames.get(i).cleanUp();
			eventFrames.remove(i);
			i--;
			needsInvalidation = true;
		    }
		}
	    }

	    synchronized (eventFrames) {
	    for (int i = 0; i < eventFrames.size(); i++) {
		EventFrame currentFrame = eventFrames.get(i);

		// Each step covers the animationSpeed fraction of the remaining distance. For example,
		// with a 5 ms step the fraction is 100 * 0.005 = 0.5, so a frame 200 px from its target
		// moves 100 px.
		int xDelta = Math.round((currentFrame.targetXPos - currentFrame.xPos) * animationSpeed);

		currentFrame.xPos = currentFrame.xPos + xDelta;

		if (currentFrame.yPos < currentFrame.targetYPos) {
		    // Downward speed grows with the current yPos, so a sinking frame accelerates. The
		    // minimum of 1 lets a frame at yPos 0, or one with a truncated step, still start
		    // moving.
		    int delta = (int)(0.7f * animationSpeed * currentFrame.yPos);
		    if (delta <= 0)
			delta = 1;
		    currentFrame.yPos = currentFrame.yPos + delta;
		    needsInvalidation = true;
		} else if (currentFrame.yPos > currentFrame.targetYPos) {
		    int delta = (int)((currentFrame.targetYPos - currentFrame.yPos) * animationSpeed);
		    if (delta >= 0)
			delta = -1;
		    currentFrame.yPos = currentFrame.yPos + delta;
		    needsInvalidation = true;
		}

		if (xDelta != 0)
		    needsInvalidation = true;

	    }
	    }

	    // try to figure out target scrolling positions
	    if (focusedFrame != null) {
		if (targetXPos != focusedFrame.targetXPos)
		    needsInvalidation = true;
		targetXPos = focusedFrame.targetXPos;
	    }

	    // actual scrolling

	    if (!touching) {
		if (currentXpos != targetXPos) {
		    // Scrolling uses the same easing, and delta is rounded away from zero. For example,
		    // with a 20 ms step the fraction is 0.16, so 300 px of distance gives 48, which
		    // becomes 49.
		    float preciseDelta = (targetXPos - currentXpos) * scrollSpeed;

		    int delta = 0;
		    if (preciseDelta > 0.5f) {
			delta = ((int)preciseDelta) + 1;
		    } else if (preciseDelta < -0.5f) {
			delta = ((int)preciseDelta) - 1;
		    }

		    if (delta > ANIMATION_MAX_DELTA)
			delta = ANIMATION_MAX_DELTA;
		    else if (delta < -ANIMATION_MAX_DELTA)
			delta = -ANIMATION_MAX_DELTA;

		    // When the remaining step is within ±0.5 px, the scroll jumps straight to the target
		    // so it never stalls one pixel short.
		    if (delta == 0)
			delta = targetXPos - currentXpos;

		    currentXpos = currentXpos + delta;
		    needsInvalidation = true;
		}
	    }

	    lastAnimationStepTime = Animator.CURRENT_STEP_TIME_MILLIS;

	    if (needsInvalidation) {
		postInvalidate();
	    }
	}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	EventFrame.invalidateLayout(w, h);
	super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Shortcut animations to new menu state.
     */
    public void shortcutAnimation() {
	// recalculate x positions

	int currentX = 0;

	for (int i = 0; i < eventFrames.size(); i++) {
	    EventFrame frame = eventFrames.get(i);

	    eventFrames.get(i).xPos = currentX;
	    frame.targetXPos = currentX;

	    // figure out new placement for this one
	    if (eventFrames.get(i).targetYPos != removeYPos) {
		currentX = currentX + eventFrameWidth;
	    }
	}

	if (focusedFrame != null) {
	    currentXpos = focusedFrame.targetXPos;
	    targetXPos = currentXpos;
	}
    }

    // ////////////////////////////
    // EVENT MANAGEMENT & TRACKING
    // ////////////////////////////

    /**
     * The flip list updates its own scrolling frame. Make sure we catch up with it (usually called after focus jumps / scrolls).
     */
    public void scrollToIndex(int nuCenter) {
	if (nuCenter >= 0 && nuCenter < mainView.getAllPushEvents().size()) {
	    // figure out our new event
	    String nuId = mainView.getAllPushEvents().get(nuCenter).getID();

	    // scroll to the corresponding event
	    for (int i = 0; i < eventFrames.size(); i++) {
		if (nuId.equals(eventFrames.get(i).linkedEvent.getID())) {
		    focusedFrame = eventFrames.get(i);
		    focusedFrame.restartTicking();
		    return;
		}
	    }

	    // Builds frames for unknown events. The repeated call then finds the frame because
	    // resynchEvents links a frame to every listed event.
	    resynchEvents(false);
	    scrollToIndex(nuCenter);
	    return;
	} else
	    focusedFrame = null;
    }

    public void addEvent(int position, IPushEvent newEvent) {
	synchronized (eventFrames) {
	    EventFrame toAdd = new EventFrame(mainView.getApplicationContext(), this, newEvent);

	    toAdd.xPos = 0;
	    // A new frame starts just right of its left neighbour, or at x 0 for position 0 or an
	    // out-of-range position. It rises from near the bottom to y 0.
	    if (position > 0 && position <= eventFrames.size()) {
		toAdd.xPos = eventFrames.get(position - 1).xPos + eventFrameWidth;
	    }

	    toAdd.yPos = screenHeight - 30;
	    toAdd.targetYPos = 0;

	    if (position <= eventFrames.size()) {
		eventFrames.add(position, toAdd);
	    } else
		eventFrames.add(toAdd);
	}
    }

    /**
     * Remove an event from this event list.
     */
    public void removeEvent(String removedID) {
	synchronized (eventFrames) {
	    for (int i = 0; i < eventFrames.size(); i++) {
		String frameID = eventFrames.get(i).linkedEvent.getID();
		// == covers two null IDs, and equals covers equal strings. Frames are only marked here;
		// animationStep removes them once they have sunk past screenHeight.
		if (frameID == removedID || (frameID != null && frameID.equals(removedID))) {
		    eventFrames.get(i).targetYPos = removeYPos;
		}
	    }
	}
    }

    /**
     * Resynchronize to what is displayed in the flip list.
     */
    public void resynchEvents(boolean zoomUp) {
	synchronized (eventFrames) {

	    ArrayList<EventFrame> newEventFrames = new ArrayList<EventFrame>(mainView.getAllPushEvents().size());
	    @SuppressWarnings("unchecked")
	    ArrayList<IPushEvent> events = (ArrayList<IPushEvent>)mainView.getAllPushEvents().clone();

	    for (int i = 0; i < events.size(); i++) {
		boolean found = false;
		IPushEvent currentEvent = events.get(i);

		for (int j = 0; j < eventFrames.size(); j++) {
		    EventFrame currentFrame = eventFrames.get(j);
		    if (currentFrame.linkedEvent == currentEvent) {
			newEventFrames.add(currentFrame);
			eventFrames.remove(currentFrame);
			found = true;
			break;
		    }
		}

		if (!found) {
		    EventFrame toAdd = new EventFrame(mainView.getApplicationContext(), this, currentEvent);
		    toAdd.xPos = screenWidth * i;
		    // Frames new to the list start at y -50 when zoomUp is set, otherwise at 20, and are
		    // animated from there.
		    toAdd.yPos = zoomUp ? -50 : 20;

		    newEventFrames.add(toAdd);
		}
	    }

	    // What remains are frames whose events left the list.
	    int oldFrameCount = eventFrames.size();

	    for (int i = 0; i < oldFrameCount; i++) {
		eventFrames.get(i).cleanUp();
	    }

	    eventFrames.clear();
	    eventFrames.addAll(newEventFrames);

	}
    }

    /**
     * Invalidates the part of the view that containes the given event.
     */
    public void invalidateEvent(IPushEvent changedEvent) {
	synchronized (eventFrames) {
	    for (int i = 0; i < eventFrames.size(); i++) {
		if (eventFrames.get(i).linkedEvent.getID().equals(changedEvent.getID())) {
		    eventFrames.get(i).invalidate();
		    break;
		}
	    }
	}
	postInvalidate();
    }

    /**
     * Passes trackball movement on to the focused frame.
     */
    public void handleVerticalTrackBallMovement(MotionEvent event) {
	// A local copy keeps the null check and the call on the same frame if focusedFrame changes in
	// between.
	EventFrame focusFrameCopy = focusedFrame;
	if (focusFrameCopy != null) {
	    focusFrameCopy.handleTrackBallEvent(event);
	}

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	EventFrame focusFrameCopy = focusedFrame;
	if (focusFrameCopy != null) {
	    return focusFrameCopy.handleKeyEvent(keyCode, event);
	}

	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

	// the user is touching, so remember this
	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    touching = true;
	    touchStartPoint = new PointF(event.getRawX(), event.getRawY());
	    touchTime = System.currentTimeMillis();
	    preTouchX = currentXpos;
	    if (focusedFrame != null)
		focusedFrame.handleTouchEvent(this, event);
	    return true;
	}

	// continue touch if started in event
	else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    // Once the finger passes SNAP_WIDTH, horizontal scrolling stays on until the touch ends.
	    // Moving the finger left raises currentXpos.
	    horizontalScrollingOn = horizontalScrollingOn || (Math.abs(touchStartPoint.x - event.getRawX()) > SNAP_WIDTH);
	    if (horizontalScrollingOn) {
		currentXpos = preTouchX + (int)(touchStartPoint.x - event.getRawX());
	    }

	    if (focusedFrame != null)
		focusedFrame.handleTouchEvent(this, event);
	    postInvalidate();
	    return true;
	} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    boolean activated = false;

	    // treat short movements as taps
	    long currentSystemMillis = System.currentTimeMillis();
	    PointF difference = new PointF(touchStartPoint.x - event.getRawX(), touchStartPoint.y - event.getRawY());
	    // A movement under 18 px counts as a tap.
	    if (difference.length() < 18) {
		// Shifts the tap into the layout of the frame at rest by adding how far the scroll still
		// is from its target.
		float hitTestX = targetXPos - currentXpos + event.getX();

		// check for arrow tap (0: none, 1: left, otherwise right)...
		byte arrowHit = focusedFrame == null ? 0 : focusedFrame.arrowHit(hitTestX, event.getY());

		// check for like button action...
		if (focusedFrame != null && focusedFrame.likeButtonHit(hitTestX, event.getY())) {
		    if (PluginOptions.ENABLE_FAVORITES_PAGE) {
			mainView.favoriteEvent();
		    } else {
			mainView.likeEvent();
		    }
		}
		// ... or tapping on map button
		else if (focusedFrame != null && focusedFrame.mapButtonHit(hitTestX, event.getY())) {
		    if (focusedFrame.mapButtonActive()) {
			mainView.actionSelected(new ShowOnMapAction());
		    } else {
			Toast.makeText(getContext(), ResourceTranslator.getString(getContext(), "event_has_no_position"), Toast.LENGTH_SHORT).show();
		    }
		} else {

		    // any arrow tapped?
		    if (arrowHit > 0) {
			// An arrowHit of 1 means the left arrow, so it steps back one event.
			mainView.setDisplayedEventIndex(mainView.getDisplayedEventIndex() + (arrowHit == 1 ? -1 : 1));
			touching = false;
			return true;
		    }

		    // the previous selection eat that?
		    if (focusedFrame != null && focusedFrame.handleTouchEvent(this, event)) {
			activated = true;
		    } else { // ... if not, this is a sign for details page
			activated = true;
			mainView.activateEvent();
		    }
		}
	    }

	    if (focusedFrame != null) {
		focusedFrame.handleTouchingStopped(this);
	    }
	    long interactionTimeSpan = currentSystemMillis - touchTime;
	    // This is in px per second. A zero time span with some movement gives Infinity, which
	    // counts as a flick.
	    float movementSpeed = Math.abs(event.getRawX() - touchStartPoint.x) / ((float)interactionTimeSpan / 1000f);

	    // snap to event view if scrolled too far or scrolled fast enough,
	    // otherwise snap back
	    if (!activated && (Math.abs(currentXpos - preTouchX) > eventFrameWidth / 2 || movementSpeed > 400)) {
		// The finger's direction decides, also for a flick too short to have switched scrolling on.
		if (touchStartPoint.x > event.getRawX())
		    mainView.setDisplayedEventIndex(mainView.getDisplayedEventIndex() + 1);
		else
		    mainView.setDisplayedEventIndex(mainView.getDisplayedEventIndex() - 1);
	    } else
		targetXPos = preTouchX;

	    postInvalidate();
	    horizontalScrollingOn = false;
	    touching = false;
	    return true;
	}

	// Any other action ends touch tracking without consuming the event.
	horizontalScrollingOn = false;
	touching = false;

	return false;
    }

    public void contentBlockActivated(EventFrame frame, ContentBlock contentBlock) {
	if (contentBlock.getContentBlockType() == PBConstants.CONTENT_BLOCK_COMMENTS) {
	    mainView.showCommentScreen(frame.linkedEvent);
	}
    }

    // ///////
    // RENDER
    // ///////

    @Override
    protected void onDraw(Canvas canvas) {

	canvas.getClipBounds(tmpClipBounds);
	// Sizes are refreshed on every draw, so removeYPos and frame width follow size changes.
	screenWidth = canvas.getWidth();
	screenHeight = tmpClipBounds.height();
	removeYPos = screenHeight * 2;

	eventFrameWidth = (int)(EVENT_FRAME_WIDTH * screenWidth);

	EventFrame.paintBackground(canvas, getWidth(), getHeight());

	int paintOffset = -currentXpos;

	boolean yetPainted = false;

	synchronized (eventFrames) {
	    int frames = eventFrames.size();
	    for (int i = 0; i < frames; i++) {
		EventFrame currentFrame = eventFrames.get(i);

		// Frames are ordered by x. After a painted frame, the first unpainted one means the rest
		// are off-screen, so the loop stops. The flags tell whether a neighbour exists on each
		// side.
		if (currentFrame.paintYourself(canvas, paintOffset, i > 0, i < frames - 1)) {
		    yetPainted = true;

		    if(currentFrame.textTickers())
		    {
			// Only the headline strip is redrawn, which keeps a ticking headline moving.
			postInvalidate(0, currentFrame.getHeadlineTop(), getWidth(), currentFrame.getHeadlineBottom());
		    }
		} else if (yetPainted) {
		    break;
		}
	    }
	}

	if (eventFrames.size() <= 0) {
	    Paint textPaint = new Paint();
	    textPaint.setColor(PluginColors.detailpage_Content);
	    textPaint.setAntiAlias(true);

	    String noEventsString = ResourceTranslator.getString(getContext(), "currently_no_events");
	    float textWidth = textPaint.measureText(noEventsString);
	    float textYPos = (getHeight() - textPaint.getTextSize()) / 2;

	    canvas.drawText(noEventsString, (getWidth() - textWidth) / 2, textYPos, textPaint);
	}
    }

    public void cleanUp() {
	synchronized (eventFrames) {
	    for (int i = 0; i < eventFrames.size(); i++) {
		eventFrames.get(i).cleanUp();
	    }
	    eventFrames.clear();
	}
	focusedFrame = null;
    }

    public void invalidate(EventFrame eventFrame) {
	// Redraws one frame-wide column at the frame's on-screen x.
	int left = -currentXpos + eventFrame.xPos;
	postInvalidate(left, 0, left + eventFrameWidth, getHeight());
    }

    public void bearingChanged() {
	lastBearing = ValtevoActivity.getBearing();
	postInvalidate();
    }

    public float getBearing() {
	return lastBearing;
    }
}
