package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityGateway;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.TextHeader;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.IAnimatable;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.android.widgets.MotionEventHistory;

import java.util.ArrayList;

/**
 * A view to display a set of buttons which are optionally movable, using several animated effects. 
 */
public class MoveButtonView implements IAnimatable, FlipView.IFlipPage {
	/**The duration in milliseconds of the fade animation of the drag widgets. */
	private static final int DRAG_WIDGETS_APPEAR_TIME = 300;
	/**The minimum padding between the elements. */
	private static final int MIN_PADDING = 12;

	/**Defines a delay in Milliseconds after a drag enters this page, before the
	 * element can be dragged on to a neighbour page. */
	private static final long DRAG_ON_DELAY = 700;	
	/**The width of the left rim that is used to activate dragging
	 * to the left.*/
	private static final int DRAG_FLIP_RIM_WIDTH_LEFT = 30;
	/**The width of the right rim that is used to activate dragging
	 * to the right.*/
	private static final int DRAG_FLIP_RIM_WIDTH_RIGHT = 30;

	/**Describes the duration of the background height animation in nanoseconds.*/
	private static final long BACKGROUND_ANIMATION_SPEED = 80000000;
	/**Defines the duration of the color change animation for the trash row.*/
	private static final int TRASH_ROW_COLOR_CHANGE_TIME = 200;

	/**Defines the minimum scroll rim animation interval in milliseconds. */
	public static final int RIM_SCROLL_ANIMATION_INTERVAL = 25;

	/**The image used to denote that the deletion area is active.*/
	private static Bitmap trashRow;
	/**The displayed indicator, if an item cannot be deleted. */
	private static Bitmap untrashable;
	/**The displayed indicator, if an element can be drug to the left. */
	private static Bitmap dragLeft;
	/**The displayed indicator, if an element can be drug to the right. */
	private static Bitmap dragRight;

	/**The width of the ScrollBar, if one is displayed on this view.*/
	public static int SCROLL_BAR_WIDTH = -1;

	private Interpolators.Interpolator backgroundInterpolator;

	/**A reference to the interface button view is drawn on. */
	private IFlipPageHost host;
	/**A reference to the pageManager associated with this ButtonView. */
	private ButtonPageManager pageManager;

	/**Interface for removed buttons.*/
	private IButtonRemovedListener buttonRemovedListener;

	/**The IDrawable that is drawn as a common background for this entire page.*/
	private IDrawable pageBackground;
	/**The IDrawable that is drawn as a background for this page's contents. */
	private IDrawable contentBackground;

	/**The List of all Buttons this view shows.*/
	private ArrayList<MovableButton> buttons;
	/**The AFrameRenderBlock used to allow pulldown interactions.*/
	private AFrameRenderBlock pullDownContent;

	/**The button that is always last. */
	private MovableButton lastButton = null;

	/**Used to store this page's width for use in the animationStep() method. */
	private int width = 200;
	/**Used to store this page's height for use in the animationStep() method.*/
	private int height = 200;

	/**The size of an individual Button. */
	private Utilities.Size elementSize = new Utilities.Size(PluginLayout.MAINDECK_BUTTON_WIDTH, PluginLayout.MAINDECK_BUTTON_HEIGHT);
	/**The calculated padding between buttons, horizonally. 
	 * This is out of the buttons, so calculate as < button size + xPadding > */
	private int xPadding = 1;
	/**The calculated padding between buttons, vertically.*/
	private int yPadding = 10;

	/**The current vertical drawing offset that is applied to this view. */
	private float currentYOffset = 0;
	
	/**A reference to the Vibrator service used for haptic feedback on touch-move-mode entry. */
	private Vibrator vibrator;
	
	/**Whether the select frame used in keyboard and trackball operation is drawn.*/
	private boolean showSelectFrame = false;
	/**The currently selected button used in keyboard and trackball operation. */
	private int selectedButton;
	/**The Interpolator used to animate the select frame movement in X direction.*/
	private Interpolators.Interpolator selectFrameInterpolatorX = new Interpolators.LinearInterpolator(3,3,0,1);
	/**The Interpolator used to animate the select frame movement in Y direction. */
	private Interpolators.Interpolator selectFrameInterpolatorY = new Interpolators.LinearInterpolator(6,6,0,1);

	//drag enter delay, to avoid letting enter too fast when dragging a widget to a neighbour page.
	private long dragEnterTime = 0;

	private boolean canDragLeft = false;
	private boolean canDragRight = true;
	
	/**Used to show the remove-by-drag row.*/
	private boolean showTrashRow = true;

	/**The time of the last down event in milliseconds.*/
	private long downTime = 0;
	/**The offset at the last down event. */
	private float downYOffset = 0;
	/**The current point at X down, used for scroll and click interactions. This is the coordinate relatice to this view. */
	private PointF downPoint = new PointF(10, 10);
	/** The current point at X down, relative to the full screen (absolutely). */
	private PointF rawDownPoint = new PointF(10, 10);
	private PointF trackBallMovementCollector = new PointF();

	/**The most abstract state this view can be in.*/
	private InteractionState interactionState = InteractionState.noInteraction;
	/**Whether the currently dragged Button is on top of the trash row.*/
	private boolean currentlyOnTrashRow = false;
	
	private boolean trashRowActive = false;
	
	/**The speed at which to scroll up or down the screen, if the user holds a Button close to the edge.*/
	private float scrollSpeed;

	/**The position values for this view's scroll bar thumb. */
	private Rect scrollBarThumbRect = null;
	/**This rect represents the scroll-bar background. If no scroll bar has been displayed yet this is null.*/
	private Rect scrollBarBackRect = null;
	/**The Paint used for the background of the scroll bar.*/
	private Paint scrollBarBackPaint = null;
	/**The Paint object used for drawing the scroll bars dynamic thumb part. This changes its
	 * colors value at runtime. */
	private Paint scrollBarThumbPaint = null;
	/**The Paint object used to paint the trashrow. */
	private Paint trashRowPaint;
	/**The color matrix used for desaturation. */
	private ColorMatrix trashPaintColorMatrix;
	
	/**The Paint object that is used to render the select frame. */
	private Paint selectFramePaint;

	/**The MotionEventHistory that is used to calculate scrolling continuations. */
	private MotionEventHistory motionEventHistory = new MotionEventHistory(15);
	/**The current scrolling interpolator. */
	private Interpolators.Interpolator offsetInterpolator = null;
	/**The current button the user currently presses, or null. */
	private MovableButton interactionButton = null;
	/**The index of the currently moving button. */
	private int currentMoveIndex = 0;
	/**A transparent tmp variable. */
	private Rect tmpClipRect = new Rect();
	/**A transparent tmp variable, for internal calculations*/
	private Rect tmpRect = new Rect();
	private Point tmpPoint = new Point();
	/**The interpolator to control the dragOverlaysDrawables dynamic elementSize.*/
	private Interpolators.Interpolator dragOverlaysInterpolator = new Interpolators.LinearInterpolator(0, 0, 10, 20);
	/**Interpolator to cause color change between saturated and desaturated trash row color.*/
	private Interpolators.Interpolator trashRowColorInterpolator = new Interpolators.LinearInterpolator(0, 0, 10, 20);
	/**The Drawables for the shadows under the background and on top of the content.*/
	private Drawable backShadow, contentShadow;
	/**The Paint object used to draw the rim lines around the widget content.*/
	private Paint rimPaint = new Paint();
	/**The last background height this page was using.*/
	private int lastBackgroundHeight = 0;
	private int tmpMyTop;
	private int tmpMyWidth;
	private int tmpBackgroundTop;
	/**The maximum height of the fade edges, similar to a TextView or ScrollView. */
	private float fadeEdgeMaxHeight;
	private int backgroundPadding;
	/**The view-fade-edge, drawn at the bottom and top of every page.*/
	private Drawable fadeEdgeBottom;
	private Drawable fadeEdgeTop;

	private enum InteractionState
	{
		noInteraction,
		touched,
		panMode,
		buttonMoveMode;
	}

	/**The header of this page.*/
	private FlipHeader.AHeaderDrawable header;

	/**
	 * Constructs a new {@link MoveButtonView}.
	 * @param context the current context.
	 * @param host the host used to call postInvalidate or invalidateMe when needed.
	 * @param pageManager the Page Manager associated with this view.
	 */
	public MoveButtonView(Context context, IFlipPageHost host, ButtonPageManager pageManager) {
		PluginControl.applyLayout(context);
		this.pageManager = pageManager;
		this.host = host;
		setBackgroundColor(PluginColors.background);
		buttons = new ArrayList<MovableButton>();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		fadeEdgeMaxHeight = context.getResources().getDimension(ResourceTranslator.getDimensionsId("fadeedge_max_height"));
		backgroundPadding = (int) fadeEdgeMaxHeight;
		
		// The bitmaps are static and loaded once, then shared by all instances.
		if (trashRow == null)
		{
			trashRow = ((BitmapDrawable) context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_trashrow"))).getBitmap();
			dragLeft = ((BitmapDrawable) context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_drag_left"))).getBitmap();
			dragRight = ((BitmapDrawable) context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_drag_right"))).getBitmap();
			untrashable = ((BitmapDrawable) context.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_untrashable"))).getBitmap();
		}
		// This static width is overwritten by every new instance.
		SCROLL_BAR_WIDTH = context.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("scroll_bar_width"));
		scrollBarBackPaint = new Paint();
		scrollBarBackPaint.setColor(PluginColors.scrollbar_Background);
		scrollBarBackPaint.setStyle(Paint.Style.FILL);
		scrollBarThumbRect = new Rect();
		scrollBarThumbPaint = new Paint();
		scrollBarThumbPaint.setColor(PluginColors.scrollbar_Thumb);
		scrollBarThumbPaint.setStyle(Paint.Style.FILL);
		
		selectFramePaint = new Paint();
		selectFramePaint.setStyle(Paint.Style.STROKE);
		selectFramePaint.setStrokeWidth(context.getResources().getDimension(ResourceTranslator.getDimensionsId("overview_screen_slect_frame_width")));
		selectFramePaint.setColor(PluginColors.maindeck_SelectFrame);
		selectFramePaint.setStrokeJoin(Paint.Join.ROUND);
	
		int shadowColor = PluginColors.shadowColorDeep;
		// The shadow fades from the colour to the same colour at zero alpha.
		int[] shadowColors = {shadowColor, Color.argb(0, 	Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor))};
		backShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
		
		shadowColor = PluginColors.shadowColorLight;
		int[] contentShadowColors = {shadowColor, Color.argb(0, 	Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor))};
		contentShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, contentShadowColors);
		
		rimPaint.setAlpha(180);
		rimPaint.setStrokeWidth(1.3f);
		
		trashPaintColorMatrix = new ColorMatrix();
		
		trashRowPaint = new Paint();
		trashRowPaint.setColorFilter(new ColorMatrixColorFilter(trashPaintColorMatrix));
		
		header = PluginLayout.pageHeaderFactory.createHeader(context, "My channels");
	}
	
	/**Applies a new Title to this page. Only applicable if this page uses
	 * a text header.
	 * @param nuTitle 
	 */
	public void updatePageTitle(String nuTitle)
	{
		if (header instanceof TextHeader)
		{
			((TextHeader) header).setText(nuTitle);
		}
	}


	/**Sets the background, that is drawn below the widget's and the page's content. 
	 * @param b the background to display below the content.
	 */
	public void setContentBackground(IDrawable b)
	{
		this.contentBackground = b;
	}

	/** Sets the current background, that is placed underneath the widget. 
	 * @param nuBackground the new background.
	 */
	public void setPageBackground(IDrawable nuBackground) {
		this.pageBackground = nuBackground;
	}
	/** Set the backgrounds Color, which is used to fade the content out. 
	 * @param nuBackgroundColor a new Color to use.
	 */
	public void setBackgroundColor(final int nuBackgroundColor) {
		// The fade edges run from transparent to the opaque background colour, so content fades
		// into the background at each edge.
		int[] nuBackgroundColors = new int[] {Color.argb(0, Color.red(nuBackgroundColor), Color.green(nuBackgroundColor), Color.blue(nuBackgroundColor)), nuBackgroundColor};
		fadeEdgeBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nuBackgroundColors);
		fadeEdgeTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, nuBackgroundColors);
	}

	/**Sets whether the trash row shall be shown for this view.
	 * @param showTrashRow true if the trashRow should be shown, false otherwise.
	 */
	public void setShowTrashRow(boolean showTrashRow) {
		this.showTrashRow = showTrashRow;
	}

	public void setButtonRemovedListener(IButtonRemovedListener buttonRemovedListener) {
		this.buttonRemovedListener = buttonRemovedListener;
	}

	/**Returns a reference to the currently selected button, the select frame is pointing to.
	 * If no select frame is currently shown or if the select frame is set at an element that no longer exists, null is returned. */
	public MovableButton getSelectedButton() {
		// The stored index can outlive removals, so it is range-checked before use.
		if (!showSelectFrame || selectedButton >= buttons.size() || selectedButton < 0) {
			return null;
		}
		return buttons.get(selectedButton);
	}
	
	public void setSelectButton(MovableButton toSelect)
	{
		synchronized(buttons)
		{
			for (int i = 0; i < buttons.size(); i++)
			{
				if (buttons.get(i) == toSelect)
				{
					selectedButton = i;
					showSelectFrame = true;
					break;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#handleKeyInput(int, android.view.KeyEvent)
	 */
	@Override
	public int handleKeyInput(int keyCode, KeyEvent event) {
		// Return codes: -3 for back; 1 or -1 when the frame cannot move further right or left on
		// this page; -4 or -5 when it cannot move up or down; 0 after a click; -9 otherwise,
		// including a successful move.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return -3;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			showSelectFrame = true;
			if (!moveSelectFrame(1)) {
				return 1;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			showSelectFrame = true;
			if (!moveSelectFrame(3)) {
				return -1;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			showSelectFrame = true;
			if (!moveSelectFrame(0)) {
				return -4;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			showSelectFrame = true;
			if (!moveSelectFrame(2)) {
				return -5;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (selectedButton < buttons.size() && buttons.get(selectedButton) != null && buttons.get(selectedButton).getEnabled()) {
				showSelectFrame = true;
				buttons.get(selectedButton).clicked();
				return 0;
			}
		}
		return -9;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#handleTrackBallInput(android.view.MotionEvent)
	 */
	@Override
	public int handleTrackBallInput(MotionEvent event) {
		// Small trackball deltas build up until one axis passes 0.4, which moves the frame one
		// step and resets the sum. Only horizontal moves at the page edge change the return value.
		trackBallMovementCollector.set(trackBallMovementCollector.x + event.getX(), trackBallMovementCollector.y + event.getY());
		int ret = 0;
		showSelectFrame = true;
		if (trackBallMovementCollector.x > 0.4f) {
			if (!moveSelectFrame(1)) {
				ret = 1;
			}
			trackBallMovementCollector.set(0, 0);
		} else if (trackBallMovementCollector.x < -0.4f) {
			if (!moveSelectFrame(3)) {
				ret = -1;
			}
			trackBallMovementCollector.set(0, 0);
		}
		if (trackBallMovementCollector.y > 0.4f) {
			moveSelectFrame(2);
			trackBallMovementCollector.set(0, 0);
		} else if (trackBallMovementCollector.y < -0.4f) {
			moveSelectFrame(0);
			trackBallMovementCollector.set(0, 0);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (selectedButton < buttons.size() && buttons.get(selectedButton) != null && buttons.get(selectedButton).getEnabled()) {
				buttons.get(selectedButton).clicked();
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			trackBallMovementCollector.set(0, 0);
		}
		return ret;
	}

	/**Moves the select frame to the neighbouring button in the given direction. This
	 * also plays a short animation.
	 * @param direction use 0 = up, 1 = right, 2= down, 3 = left.
	 * @return true if the ideal changing field exists, false otherwise. */
	private boolean moveSelectFrame(int direction) {
		int nuSelectedButton = selectedButton;
		int buttonsPerRow = getButtonsPerRow();
		if (buttonsPerRow <= 0) {
			buttonsPerRow = 1;
		}
		boolean ret = true;

		if (direction == 0) {
			nuSelectedButton = selectedButton - buttonsPerRow;
			if (nuSelectedButton < 0) {
				// Moving up from the top row keeps the frame in the same column. It returns false
				// so the caller can leave the page.
				nuSelectedButton = selectedButton % buttonsPerRow;
				ret = false;
			}
		} else if (direction == 1) {
			// Moving right stays within the current row and never goes past the last button.
			if ((selectedButton % buttonsPerRow) < buttonsPerRow - 1 && selectedButton < buttons.size()-1 ) {
				nuSelectedButton = selectedButton + 1;
			} else {
				ret = false;
			}
		} else if (direction == 2) {
			if ((selectedButton + buttonsPerRow) < buttons.size()) {
				nuSelectedButton = selectedButton + buttonsPerRow;
			} else {
				ret = false;
			}
		} else if (direction == 3) {
			if ((selectedButton % buttonsPerRow) > 0) {
				nuSelectedButton = selectedButton - 1;
			} else {
				ret = false;
			}
		} else {
			return true;
		}
		
		selectedButton = nuSelectedButton;
		
		if(ret) {
			MovableButton nowBut = getSelectedButton();
			if(nowBut != null) {
				//fire the accessibility event.
				AccessibilityEventWrapper accEvent = new AccessibilityEventWrapper(AccessibilityEventWrapper.TYPE_FOCUSED, "MoveButtonView");
				accEvent.addText(nowBut.getAccessibilityString());
				AccessibilityGateway.reportAccessibilityEvent(accEvent, host.getContext());
			}
		}
		
		long nanoTime = System.nanoTime();
		// The frame target sits half a padding before the button's cell. Both interpolators start
		// from the current animated value, so a new move during a running 200 ms animation
		// continues smoothly.
		selectFrameInterpolatorX = new Interpolators.HyperbelInterpolator(selectFrameInterpolatorX.getValue(nanoTime), xPadding / 2 + selectedButton % buttonsPerRow * (elementSize.width + xPadding), nanoTime, nanoTime + 200000000);
		selectFrameInterpolatorY = new Interpolators.HyperbelInterpolator(selectFrameInterpolatorY.getValue(nanoTime), yPadding / 2 + selectedButton / buttonsPerRow * (elementSize.height + yPadding), nanoTime, nanoTime + 200000000);
		host.postInvalidate();
		return ret;
	}

	public MovableButton[] getButtons() {
		// This relies on the last button being the final entry and leaves it out.
		MovableButton[] ret = new MovableButton[buttons.size() - (lastButton == null ? 0 : 1)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = buttons.get(i);
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#handleTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		// X is clamped to the page width so touches past an edge map to the border column and the
		// drag rims.
		event.setLocation(Utilities.clamp(event.getX(), 0, width), event.getY());
		showSelectFrame = false;
		motionEventHistory.add(event);
		int touchIndex = getButtonToPixel((int) event.getX(), (int) event.getY());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downPoint.x = event.getX();
			downPoint.y = event.getY();
			rawDownPoint.x = event.getRawX();
			rawDownPoint.y = event.getRawY();
			downYOffset = currentYOffset;
			// A NaN offset is reset at touch down so it cannot enter the pan calculation.
			if (Float.isNaN(downYOffset)) {
				currentYOffset = 0;
				downYOffset = 0;
			}
			downTime = System.currentTimeMillis();
			if (touchIndex >= 0 && touchIndex < buttons.size()) {
				interactionButton = buttons.get(touchIndex);
				interactionButton.setPressed(true);
				if (host != null) {
					host.invalidateMe(this);
				}
			} else {
				interactionButton = null;
			}
			currentMoveIndex = touchIndex;
			switchInteractionState(InteractionState.touched);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (interactionState == InteractionState.touched) {
				// Raw screen coordinates are used for the click tolerance, so scrolling the
				// content does not affect it.
				PointF deltaDown = new PointF(rawDownPoint.x - event.getRawX(), rawDownPoint.y - event.getRawY());
				//check whether we are still within click tolerance.
				if (deltaDown.length() > GuiSettings.CLICK_TOLERANCE) {
					//has to be a scroll.
					if (interactionButton != null) {
						interactionButton.setPressed(false);
					}
					switchInteractionState(InteractionState.panMode);
					offsetInterpolator = null;
				}
			}

			if (interactionState == InteractionState.panMode) {
				currentYOffset = downYOffset + (event.getY() - downPoint.y);
				if (host != null) {
					host.invalidateMe(this);
				}
			}else if (interactionState == InteractionState.buttonMoveMode) {
				handleButtonMoving(event, touchIndex);
			}
		} else { // action up or cancel
			if (interactionState == InteractionState.buttonMoveMode) {
				if (pageManager != null) {
					pageManager.removeUnusedPagesAsynch();
				}
				long currentMillis = System.currentTimeMillis();
				MovableButton interactionButtonCopy = interactionButton;
				// A removable button dropped inside the visible part of the trash row is removed.
				// Its height follows the fade interpolator, so it is 0 when hidden.
				if (interactionButtonCopy != null && interactionButtonCopy.isRemovable() && event.getY() > height - dragOverlaysInterpolator.getValue(currentMillis) * trashRow.getHeight()) {
					//entry point for deletion. 
					if (buttonRemovedListener != null && interactionButtonCopy != null) {
						buttonRemovedListener.handleButtonRemoved(interactionButtonCopy);
					}
					removeButton(interactionButtonCopy);				
					if (pageManager != null) {
						pageManager.removeUnusedPages();
					}
				}
				hideDragWidgets(currentMillis);
				trashRowColorInterpolator = new Interpolators.PowerInterpolator(2, trashRowColorInterpolator.getValue(currentMillis), 0, currentMillis, currentMillis + TRASH_ROW_COLOR_CHANGE_TIME);
				currentlyOnTrashRow = false;
			} else if (interactionState == InteractionState.touched) {
				//we clicked.
				if (event.getAction() == MotionEvent.ACTION_UP && interactionButton != null && interactionButton.getEnabled()) {
					interactionButton.clicked();
				}
			} else {
				long nanoTime = System.nanoTime();
				// After a pan, an offset above the top snaps back to 0 and one beyond the bottom
				// snaps to the limit, both in 500 ms. Otherwise the scroll continues with inertia.
				if (currentYOffset > 0) {
					offsetInterpolator = new Interpolators.HyperbelInterpolator(currentYOffset, 0, nanoTime, nanoTime + 500000000);
				} else {
					int maxOffset = getMaxOffset();
					if (currentYOffset < maxOffset) {
						offsetInterpolator = new Interpolators.HyperbelInterpolator(currentYOffset, maxOffset, nanoTime, nanoTime + 500000000);
					} else {
						offsetInterpolator = getContinuationInterpolator(motionEventHistory, event);						
					}
				}
				motionEventHistory.clear();
			}
			if (interactionButton != null) {
				interactionButton.setPressed(false);
			}
			switchInteractionState(InteractionState.noInteraction);
			if (host != null) {
				host.invalidateMe(this);
			}
		}
		return interactionState == InteractionState.buttonMoveMode;
	}

	/**Fade in the drag widgets.*/
	private void showDragWidgets(long currentMillis) {
		dragOverlaysInterpolator =  new Interpolators.PowerInterpolator(3, dragOverlaysInterpolator.getValue(currentMillis), 1, currentMillis, currentMillis + DRAG_WIDGETS_APPEAR_TIME);
		canDragLeft = pageManager != null && pageManager.canDragLeft(this);
		canDragRight = pageManager != null && pageManager.canDragRight(this);
	}

	/**Fade out the drag widgets.*/
	private void hideDragWidgets(long currentMillis) {
		dragOverlaysInterpolator =  new Interpolators.PowerInterpolator(3, dragOverlaysInterpolator.getValue(currentMillis), 0, currentMillis, currentMillis + DRAG_WIDGETS_APPEAR_TIME);
	}

	/**Performs the logic necessary while the user is in the mode where he can move elements around. */
	private void handleButtonMoving(MotionEvent event, int touchIndex) {
		long currentMillis = System.currentTimeMillis();
		boolean nowOnTrashRow;
		// The trash row is detected the same way as on release, so hover colour and deletion
		// agree.
		if (interactionButton == null || !interactionButton.isRemovable() || event.getY() < height - dragOverlaysInterpolator.getValue(currentMillis) * trashRow.getHeight()) {
			nowOnTrashRow = false;
		} else {
			nowOnTrashRow = true;
		}

		if (nowOnTrashRow != currentlyOnTrashRow) {
			trashRowColorInterpolator = new Interpolators.PowerInterpolator(2, trashRowColorInterpolator.getValue(currentMillis), nowOnTrashRow ? 1 : 0, currentMillis, currentMillis + TRASH_ROW_COLOR_CHANGE_TIME);
		}

		if (event.getY() < GuiSettings.SCROLL_RIM_WIDTH) {
			//we are upwards scrolling.
			scrollSpeed = (GuiSettings.SCROLL_RIM_WIDTH - event.getY()) / GuiSettings.SCROLL_RIM_WIDTH * GuiSettings.SCROLL_RIM_MAX_SPEED;
		} else {
			if (!nowOnTrashRow) {
				float trashRowHeight = dragOverlaysInterpolator.getValue(currentMillis) * trashRow.getHeight();
				if (event.getY() > height - GuiSettings.SCROLL_RIM_WIDTH - trashRowHeight) {
					// The bottom rim zone sits just above the visible trash row and gives a
					// negative speed that scrolls toward later rows.
					scrollSpeed = -((GuiSettings.SCROLL_RIM_WIDTH - (height - event.getY() - trashRowHeight)) / GuiSettings.SCROLL_RIM_WIDTH) * GuiSettings.SCROLL_RIM_MAX_SPEED;
				} else {
					scrollSpeed = 0;
				}
			} else {
				scrollSpeed = 0;
			}
		}
		// This keeps a NaN from reaching currentYOffset in animationStep.
		if (Float.isNaN(scrollSpeed)) {
			scrollSpeed = 0;
		}
		// The dragged button is centred under the finger and stored in content coordinates, which
		// is why the scroll offset is subtracted.
		interactionButton.setCurrentLocation((int) event.getX() - elementSize.width / 2, (int) (event.getY() - currentYOffset - elementSize.height / 2));
		
		// Swapping the dragged button with the one under the finger reorders the list live. The
		// last button is never swapped out of its final slot.
		if (!nowOnTrashRow && touchIndex >= 0 && touchIndex != currentMoveIndex) {
			//check whether we hit a new possible final position. 
			MovableButton tmp = buttons.get(touchIndex);
			if (tmp != lastButton) {
				buttons.set(touchIndex, interactionButton);
				buttons.set(currentMoveIndex, tmp);
				currentMoveIndex = touchIndex;
			}
		}
		currentlyOnTrashRow = nowOnTrashRow;
		//only drag on to a neighbour page once the drag enter delay has passed.
		if (currentMillis - dragEnterTime > DRAG_ON_DELAY) {
			if (canDragLeft && event.getX() < DRAG_FLIP_RIM_WIDTH_LEFT) {
				if (host.dragToNeighbourPage(this, interactionButton, (int) event.getX(), (int) event.getY(), false)) {
					dragComplete();
				}
			} else if (canDragRight && event.getX() > width - DRAG_FLIP_RIM_WIDTH_RIGHT) {
				if (pageManager != null) {
					// A right-hand neighbour page may have to be created before the button can be
					// handed to it.
					pageManager.addNewNeighbourPageIfNecessary(this);
				}
				if (host.dragToNeighbourPage(this, interactionButton, (int) event.getX(), (int) event.getY(), true)) {
					dragComplete();
				}
			}
		}
	}

	/**Called when a drag operation has completed successfully. */
	private void dragComplete() {
		// The host now owns the button, so it leaves this list and the interaction ends.
		buttons.remove(interactionButton);
		interactionButton = null;
		switchInteractionState(InteractionState.noInteraction);		
	}

	private Interpolators.Interpolator getContinuationInterpolator(MotionEventHistory motionEventHistory, MotionEvent latestEvent) {
		//calculate the scroll history. 
		long historyTime = 0;
		float historyDistance = 0;
		for (int i = 0; i < motionEventHistory.size(); i++) {
			MotionEventHistory.HistoryMotionEvent historyEvent = motionEventHistory.get(i);
			// Each pass overwrites both values. After the loop they hold the first entry older
			// than 200 ms, or the final entry if none is that old.
			historyTime = latestEvent.getEventTime() - historyEvent.time;
			historyDistance = latestEvent.getY() - historyEvent.y;
			if (historyTime > 200) {
				//stop at the last event that is 200 milliseconds older than the current event,
				//then take them into account to calculate the inertiumEffect.
				break;
			}
		}
		long nanoTime = System.nanoTime();
		// historyDistance is in pixels and historyTime in milliseconds, so dividing by another
		// 1,000,000 gives pixels per nanosecond, the unit of the nanoTime-based interpolator.
		// Example: 120 px in 200 ms is 0.6 px/ms, or 0.0000006 px/ns.
		return new Interpolators.AttenuationInterpolator(currentYOffset, nanoTime, nanoTime + 1000000000L, (double) historyDistance / (double) historyTime / 1000000);
	}

	/**Given a pixel coordinates, returns the index of the Button that is currently underneath.
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 * @return the item index. 
	 */
	private int getButtonToPixel(int x, int y) {
		x = Utilities.clamp(x, 0, width);
		int elementWidth = elementSize.width + xPadding;
		// The column is clamped to the last full column, so leftover width at the right edge still
		// maps to a button. The row is not clamped, and indices past the list give -1.
		int column = Utilities.clamp(x / elementWidth, 0, width / elementWidth - 1);
		int row = (int) ((y - currentYOffset) / (elementSize.height + yPadding));
		// Example: 4 buttons per row, row 2, column 1 gives index 9.
		int index = width / elementWidth * row + column;
		if (index >= buttons.size()) {
			index = -1;
		}
		return index;
		
	}

	/**Adds a ServiceButton to this ButtonView in the UI thread. */
	public void addButtonAsynch(MovableButton toAdd) {
		IFlipPageHost hostCopy = host;
		if (hostCopy != null) {
			hostCopy.runInUiThread(new ButtonAddAgent(toAdd));
		}
	}

	public void addButton(MovableButton toAdd) {
		if (!buttons.contains(toAdd)) {
			// Duplicates are ignored, and new buttons go before the last button so it stays last.
			buttons.add(buttons.size() - (lastButton == null ? 0 : 1), toAdd);
			prepareNewButton(toAdd);
		}
	}

	/**Sets the Last Button, which is a Button that has a fixed position as last element. */
	public void setLastButton(MovableButton nuLastButton) {
		// The previous last button is removed first. Passing null leaves the page without one.
		if (lastButton != null) {
			buttons.remove(lastButton);
		}
		lastButton = nuLastButton;
		if (nuLastButton != null) {
			buttons.add(nuLastButton);
			prepareNewButton(nuLastButton);
		}
	}

	private void prepareNewButton(MovableButton nuButton) {
		nuButton.currentLocation.x = width / 2 - elementSize.width / 2;
		nuButton.currentLocation.y = height / 2 - elementSize.height / 2;
		nuButton.setSize(elementSize);
		// An empty thumb rect makes the next paint recompute the thumb height for the new button
		// count.
		scrollBarThumbRect = new Rect();
	}

	public void removeButton(MovableButton toRemove) {
		// The last button cannot be removed here, and nothing happens without a host.
		if (toRemove != lastButton && toRemove != null && host != null) {
			toRemove.cleanUp();
			switchInteractionState(InteractionState.noInteraction);
			if (buttons.contains(toRemove)) {
				buttons.remove(toRemove);
			}
			scrollBarThumbRect = new Rect();
			host.invalidateMe(this);
		}
	}

	/**Removes a Button asynchronously in the UI thread, or directly if there is no host. */
	public void removeButtonAsynch(MovableButton toRemove) {
		IFlipPageHost hostCopy = host;
		if (hostCopy != null) {
			hostCopy.runInUiThread(new ButtonRemoveAgent(toRemove));
		} else {
			new ButtonRemoveAgent(toRemove).run();
		}	
	}

	/**Removes all buttons present on this view, except for the last button, if there is one. */
	public void removeAllButtons() {
		if (buttons != null) {
			// The loop starts one below the last index when a last button exists, so that button
			// is not cleaned up and is re-added after clearing.
			for (int i = buttons.size() - ((lastButton == null) ? 1 : 2); i >= 0; i--) {
				buttons.get(i).cleanUp();
			}
			switchInteractionState(InteractionState.noInteraction);
			buttons.clear();
			if (lastButton != null) {
				buttons.add(lastButton);
			}
		}
	}
		
	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.tools.IAnimatable#animationStep()
	 */
	@Override
	public void animationStep() {
		MovableButton interactionButtonCopy = interactionButton;
		//a press held longer than 350 milliseconds starts moving the button.
		if (interactionState == InteractionState.touched && Animator.CURRENT_STEP_TIME_MILLIS - downTime > 350 && interactionButtonCopy != null && interactionButtonCopy != lastButton) {
			//we're in move mode!
			switchInteractionState(InteractionState.buttonMoveMode);
			vibrator.vibrate(50);
			interactionButtonCopy.setTargetLocation(System.nanoTime(), (int)downPoint.x - elementSize.width / 2, (int)(downPoint.y - currentYOffset - elementSize.height / 2));
			IFlipPageHost hostCopy = host;
			if (hostCopy != null) {
				hostCopy.postInvalidate();
			}
		}
		if (interactionState == InteractionState.buttonMoveMode) {
			// In move mode the rim scroll speed is applied once per 25 ms step.
			currentYOffset += scrollSpeed;
		} // END move mode

		int minimumY = getMaxOffset();
		// Content that fits the page (minimumY >= 0) is pinned to offset 0. Reaching either bound
		// also stops rim scrolling.
		if (currentYOffset > 0 || minimumY >= 0) {
			currentYOffset = 0;
			scrollSpeed = 0;
		} else if (currentYOffset < minimumY) {
			//boundary check.
			currentYOffset = minimumY;
			scrollSpeed = 0;
		}
	}

	/**Returns the maximum offset that can be applied to our pixel offset. */
	private int getMaxOffset() {
		int buttonsHeight = getButtonsHeight();
		
		int minimumY;
		if (buttonsHeight < height) {
			minimumY = 0;
		} else {
			// The offset runs from this negative value up to 0, and the extra yPadding leaves a
			// gap below the last row. Example: 3 rows of 100 + 10 px in a 200 px page give -330 -
			// 10 + 200 = -140.
			minimumY = -buttonsHeight - yPadding + height;
		}
		return minimumY;
	}

	private int getButtonsHeight() {
		return (elementSize.height + yPadding) * getButtonRows();
	}

	private int getButtonRows()
	{
		return (int) Math.ceil((float)buttons.size() / (float)getButtonsPerRow());
	}
	
	private void assignTargetPositionsToButtons(long nanoTime) {
		int currentX = xPadding;
		int currentY = yPadding;
		int l = buttons.size();
		for (int i = 0; i < l; i++) {
			MovableButton currentButton = buttons.get(i);
			if (currentButton != interactionButton) {
				currentButton.setTargetLocation(nanoTime, currentX, currentY);
			}
			currentX += elementSize.width + xPadding;
			if (elementSize.width + currentX > width) {
				currentX = xPadding;
				currentY += elementSize.height + yPadding;
			}
		}
	}

	private void switchInteractionState(InteractionState nuInteractionState) {
		if (nuInteractionState == InteractionState.touched) {
			// Touched schedules steps every 350 ms to detect the long press. Move mode switches to
			// the 25 ms rim-scroll interval. No interaction stops stepping and clears
			// interactionButton, so read it before calling this.
			Animator.instance().animateMe(this, 350);
		} else if (nuInteractionState == InteractionState.buttonMoveMode) {
			Animator.instance().unanimateMe(this);
			Animator.instance().animateMe(this, RIM_SCROLL_ANIMATION_INTERVAL);
			// interactionButton must be non-null before entering move mode.
			trashRowActive = interactionButton.isRemovable();
			showDragWidgets(System.currentTimeMillis());
		} else { //noInteraction;
			Animator.instance().unanimateMe(this);
			hideDragWidgets(System.currentTimeMillis());
			interactionButton = null;
			currentMoveIndex = 0;
		}
		interactionState = nuInteractionState;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#paint(android.graphics.Canvas, int)
	 */
	@Override
	public void paint(Canvas canvas, final int xOffset) {
		boolean invalidationNecessary = false;
		canvas.getClipBounds(tmpClipRect);
		// Height is taken from the host on every paint. Width-dependent padding is recomputed only
		// when the width changes.
		final int bottom = host.getMyBottom(this);
		tmpMyTop = host.getMyTop(this);
		height = bottom - tmpMyTop;
		tmpMyWidth = host.getMyWidth(this);
		if (host != null && width != tmpMyWidth) {
			width = tmpMyWidth;
			int horizontalElements = width / (elementSize.width + GuiSettings.getDDP(MIN_PADDING));
			// horizontalElements is counted with the minimum padding, then the leftover width is
			// shared by horizontalElements + 1 gaps. Example: width 480, element 100 and a padding
			// of 12 px give 4 per row and (480 - 400) / 5 = 16.
			xPadding = (int) ((float) (width - elementSize.width * horizontalElements) / (float) (horizontalElements + 1));
			invalidationNecessary = true;
		}

		long nanoTime = System.nanoTime();
		if (offsetInterpolator != null) {
			currentYOffset = offsetInterpolator.getValue(nanoTime);
			// An animation running above the top, or below the bottom limit, is cut off at that
			// bound instead of overshooting.
			if (currentYOffset > 0 && offsetInterpolator.getEndY() > 0) {
				offsetInterpolator = null;
				currentYOffset = 0;
			}
			final int maxScrollOffset = getMaxOffset();
			if (currentYOffset < maxScrollOffset && offsetInterpolator.getEndY() < maxScrollOffset) {
				offsetInterpolator = null;
				currentYOffset = maxScrollOffset;
			}
			if (offsetInterpolator != null && nanoTime > offsetInterpolator.getEndX()) {
				offsetInterpolator = null;
			}
			invalidationNecessary = true;
		}

		int selectFrameX = (int) selectFrameInterpolatorX.getValue(nanoTime);
		int selectFrameY = (int) selectFrameInterpolatorY.getValue(nanoTime);
		// The scroll offset is adjusted so the whole select frame, plus twice its stroke width,
		// stays visible.
		if (showSelectFrame && buttons.size() > 0) {//adjust scroll to show the entire select rect
			if (selectFrameY < -currentYOffset) {
				currentYOffset = -selectFrameY + 2 * selectFramePaint.getStrokeWidth();
			}
			if (elementSize.height + selectFrameY + yPadding > -currentYOffset + height) {
				currentYOffset = height - selectFrameY - elementSize.height - yPadding - 2 * selectFramePaint.getStrokeWidth();
			}
		}

		// start position = this.top() + currentY
		int offsetCopy = tmpMyTop + (int) currentYOffset;
		invalidationNecessary |= drawBackground(canvas, xOffset, offsetCopy);
		// Targets are reassigned on every paint so other buttons slide into the gaps. The dragged
		// button is skipped so it stays under the finger.
		assignTargetPositionsToButtons(nanoTime);
		if (showSelectFrame && buttons.size() > 0) {
			// draw select rect
			selectFrameX += xOffset;
			selectFrameY += offsetCopy;
			canvas.drawRect(selectFrameX, selectFrameY, selectFrameX + elementSize.width + xPadding, selectFrameY + elementSize.height + yPadding, selectFramePaint);
			if (nanoTime < selectFrameInterpolatorX.getEndX() || nanoTime < selectFrameInterpolatorY.getEndX()) {
				 invalidationNecessary = true;
			}
		}

		tmpPoint.x = xOffset;
		tmpPoint.y = offsetCopy;
		for (int i = 0, length = buttons.size(); i < length; i++) {
			MovableButton currentButton = buttons.get(i);
			// The dragged button is skipped here and painted after the trash row, so it appears
			// above everything.
			if (currentButton != interactionButton) {
				invalidationNecessary |= currentButton.paint(canvas, tmpPoint, nanoTime);
			}
		}

		// draw scrollbar.
		drawScrollBarAndFadeEdge(canvas, xOffset, tmpMyTop, bottom);
		drawTrashRowAndDragStubs(canvas, xOffset, tmpMyTop, bottom);
		if (interactionButton != null) {
			interactionButton.paint(canvas, tmpPoint, nanoTime);	
		}

		// In move mode rim scrolling changes the offset outside of touch events, so redrawing
		// continues.
		if (host != null && (interactionState == InteractionState.buttonMoveMode || invalidationNecessary)) {
			host.postInvalidate();
		}
		drawPullDownInformation(canvas, xOffset);
		
		drawContentShadow(canvas, xOffset, tmpMyTop, bottom);
	}
	
	private void drawContentShadow(Canvas canvas, int xOffset, int top, int bottom)
	{
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		int myTop = host.getMyTop(this);
		if (canvas.clipRect(xOffset, tmpBackgroundTop, tmpMyWidth + xOffset, myTop + PluginLayout.SHADOW_WIDTH_LIGHT))
		{
			contentShadow.setBounds(xOffset, myTop, tmpMyWidth + xOffset, myTop + PluginLayout.SHADOW_WIDTH_LIGHT);
			contentShadow.draw(canvas);
		}
		canvas.restore();
	}

	/**Draws the individual background around the buttons, if any. This returns true if invalidation is necessary, like
	 * if a height change is currently being animated.
	 */
	private boolean drawBackground(Canvas canvas, final int xOffset, final int top)
	{
		//background.
		boolean ret = false;
		final int myHeight = host.getMyHeight(this);
		tmpBackgroundTop = top;
		if (contentBackground != null)
		{
			// Pull-down content extends the background upward by its height plus one more padding.
			int targetHeight = getButtonsHeight() + backgroundPadding;
			AFrameRenderBlock pullDownContentCopy = pullDownContent;
			if (pullDownContentCopy != null) {
				final int pullDownHeight = pullDownContentCopy.getHeight();
				tmpBackgroundTop -= backgroundPadding + pullDownHeight;
				targetHeight += backgroundPadding + pullDownHeight;
			}
			int height = lastBackgroundHeight;
			long time = System.nanoTime();
			if (backgroundInterpolator != null)
			{
				height = (int) backgroundInterpolator.getValue(System.nanoTime());
				ret = true;
			}
			if (backgroundInterpolator != null && time > backgroundInterpolator.getEndX())
			{
				backgroundInterpolator = null;
			}
			// A new 80 ms animation starts only when the target height changed. Otherwise the
			// running one continues.
			if ((backgroundInterpolator == null || backgroundInterpolator.getEndY() != targetHeight) && height != targetHeight)
			{
				backgroundInterpolator = new Interpolators.LinearInterpolator(height, targetHeight, time, time + BACKGROUND_ANIMATION_SPEED);
				ret = true;
			}
			lastBackgroundHeight = height;
			contentBackground.setBounds(0, 0, tmpMyWidth, height);
			contentBackground.paint(canvas, xOffset, tmpBackgroundTop, false);
			//add a top white rim to make the button area more distinct. 
			rimPaint.setColor(Color.WHITE);
			float rimTop = tmpBackgroundTop + 1;
			canvas.drawLine(xOffset, rimTop, tmpMyWidth + xOffset, rimTop, rimPaint);
			float rimX = xOffset + 1f;
			rimPaint.setColor(Utilities.getRimColor(canvas, xOffset, Color.WHITE, Color.LTGRAY, true));
			canvas.drawLine(rimX, tmpBackgroundTop, rimX, tmpBackgroundTop + height, rimPaint);
			rimX = tmpMyWidth + xOffset - 1f;
			rimPaint.setColor(Utilities.getRimColor(canvas, (int) rimX, Color.WHITE, Color.LTGRAY, false));
			canvas.drawLine(rimX, tmpBackgroundTop, rimX, tmpBackgroundTop + height, rimPaint);
			if (pageBackground != null)
			{
				pageBackground.setBounds(0, 0, tmpMyWidth, host.getMyBottom(this));
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				// The page background is clipped to the areas above and below the content
				// background so the two do not overlap.
				if (canvas.clipRect(xOffset, 0, tmpMyWidth + xOffset, tmpBackgroundTop))
				{
					pageBackground.paint(canvas, 0, 0, false);
					int pageTop = host.getMyTop(this);
					backShadow.setBounds(xOffset, pageTop, tmpMyWidth + xOffset, pageTop + PluginLayout.SHADOW_WIDTH_DEEP);
					backShadow.draw(canvas);
				}
				canvas.restore();
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				if (canvas.clipRect(xOffset, tmpBackgroundTop + height, tmpMyWidth + xOffset, 9999))
				{
					pageBackground.paint(canvas, 0, tmpMyTop, false);
				}
				canvas.restore();
			}
			int shadowTop = tmpBackgroundTop + height;
			backShadow.setBounds(xOffset, shadowTop, tmpMyWidth + xOffset, shadowTop + PluginLayout.SHADOW_WIDTH_DEEP);
			backShadow.draw(canvas);
		}
		else if (pageBackground != null)
		{
			pageBackground.setBounds(0, 0, tmpMyWidth, myHeight);
			pageBackground.paint(canvas, xOffset, top, false);
		}
		
		return ret;
	}

	/**Draw the pull-down content.*/
	private void drawPullDownInformation(Canvas canvas, final int xOffset) 
	{
		final int pullDownBottom = (int) (currentYOffset + tmpMyTop) - 2;
		AFrameRenderBlock pullDownContentCopy = pullDownContent;
		if (pullDownBottom > tmpClipRect.top && pullDownContentCopy != null) {
			//this is the vertical pull information. adjust the bouinds when necessary and draw.
			final int pullTargetWidth = canvas.getWidth() - PluginLayout.FADE_EDGE_WIDTH * 2;
			if (pullDownContentCopy.getBounds().width() != pullTargetWidth) {
				pullDownContentCopy.setBounds(PluginLayout.FADE_EDGE_WIDTH, 0, canvas.getWidth() - PluginLayout.FADE_EDGE_WIDTH, 1073741823);
			}
			final int pullDownTop = pullDownBottom - pullDownContentCopy.getHeight();
			// The pull-down content is fully opaque once 75% of its height is visible. Example:
			// height 100 and 30 px pulled gives 0.4, so alpha 102.
			float visiblePercentage = (pullDownBottom - tmpMyTop) / ((pullDownBottom - pullDownTop) * 0.75f);
			visiblePercentage = Utilities.clamp(visiblePercentage * 255.0f, 0, 255);
			canvas.saveLayerAlpha(xOffset, pullDownTop, 100000, pullDownBottom + 2, (int) visiblePercentage, Canvas.ALL_SAVE_FLAG);
			pullDownContentCopy.paint(canvas, xOffset, pullDownTop, false);
			canvas.restore();
		}
	}

	private void drawTrashRowAndDragStubs(Canvas c, int xOffset, int top, int bottom) {
		//draw the trash row.
		long currentMillis = System.currentTimeMillis();
		float interpolatorValue = dragOverlaysInterpolator.getValue(currentMillis);
		float trashHeight = interpolatorValue * trashRow.getHeight();
		// Below 1 px the trash row and drag stubs are hidden.
		if (trashHeight <= 1) {
			return; // don't draw for an invisible trash row.
		}
		
		if (showTrashRow) {
			int trashRowBorder = (int) (bottom - trashHeight);
			// Saturation 0 draws the trash row grey, and 1 draws it in full colour while a button
			// hovers over it.
			trashPaintColorMatrix.setSaturation(trashRowColorInterpolator.getValue(currentMillis));
			trashRowPaint.setColorFilter(new ColorMatrixColorFilter(trashPaintColorMatrix));
			trashRowPaint.setAlpha(trashRowActive ? 255 : 128);
			c.drawBitmap(trashRow, (width - trashRow.getWidth()) / 2 + xOffset, trashRowBorder, trashRowPaint);
			if (!trashRowActive) {
				c.drawBitmap(untrashable, (width - untrashable.getWidth()) / 2 + xOffset, trashRowBorder, null);
			}
		}
		//draw the additional drag widgets, if necessary.
		if (canDragLeft) {
			// The left stub slides in from off-screen: x goes from minus its width to 0 as the
			// fade value goes from 0 to 1.
			c.drawBitmap(dragLeft, dragLeft.getWidth() * (interpolatorValue - 1), (height + top - dragLeft.getHeight()) / 2, null);
		}
		if (canDragRight) {
			c.drawBitmap(dragRight, width - dragLeft.getWidth() * interpolatorValue, (height + top - dragRight.getHeight()) / 2, null);
		}
	}

	/**Draws the scroll bar and their fade objects. */
	private void drawScrollBarAndFadeEdge(Canvas c, int xOffset, int top, int bottom) {
		int buttonsPerRow = getButtonsPerRow();
		// With content taller than the page this equals getMaxOffset. Otherwise it is positive,
		// and no scroll bar is drawn.
		float maximumYOffset = -(elementSize.height + yPadding) * (int) Math.ceil((float) buttons.size() / (float) buttonsPerRow) + height - yPadding;
		//draw the fade hints at top and bottom.
		tmpRect.left = 0;
		tmpRect.right = tmpClipRect.right;
		tmpRect.top = top;
		// Fade at top
		if (-currentYOffset > elementSize.height) 
		{
			//we are more than an element height out of the top.
			tmpRect.bottom = (int) (tmpClipRect.top + fadeEdgeMaxHeight);
		} 
		else 
		{ 
			//we have displayed less than an element height of the top.
			tmpRect.bottom = tmpClipRect.top + (int) (fadeEdgeMaxHeight * (-currentYOffset / elementSize.height));
		}
		if (tmpRect.height() > 0) 
		{
			fadeEdgeTop.setBounds(tmpRect);
			fadeEdgeTop.draw(c);
		}
		tmpRect.bottom = bottom;

		//check whether we are at the bottom
		if (currentYOffset > elementSize.height + maximumYOffset) 
		{
			//we are more than an element height out of the bottom.
			tmpRect.top = (int) (bottom - fadeEdgeMaxHeight);
		} 
		else 
		{ 
			//we have displayed less than an element height of the bottom.
			tmpRect.top = tmpClipRect.bottom - (int) (fadeEdgeMaxHeight * ((currentYOffset - maximumYOffset) / elementSize.height));
		}
		if (tmpRect.height() > 0) 
		{
			fadeEdgeBottom.setBounds(tmpRect);
			fadeEdgeBottom.draw(c);
		}

		//draw the scroll bar. 
		if (maximumYOffset < 0) 
		{
			if (scrollBarBackRect == null) 
			{
				scrollBarBackRect = new Rect(width - SCROLL_BAR_WIDTH, top, width, bottom);
			}
			scrollBarBackRect.left = width + xOffset - SCROLL_BAR_WIDTH;
			scrollBarBackRect.right = width + xOffset; 
			scrollBarBackRect.bottom = bottom;
			//draw the back rect.
			c.drawRect(scrollBarBackRect, scrollBarBackPaint);

			if (scrollBarThumbRect.width() <= 0) 
			{
				// The thumb shrinks with the overflow. Example: height 400 and maximumYOffset -400
				// give 400 / 2 = 200.
				float thumbHeight = height / ((-maximumYOffset / height) + 1.0f);
				scrollBarThumbRect = new Rect(width - SCROLL_BAR_WIDTH + 1, 0, width - 1, (int) thumbHeight);
			}
			scrollBarThumbRect.left = width + xOffset - SCROLL_BAR_WIDTH + 1;
			scrollBarThumbRect.right = width + xOffset - 1;
			int tmpHeight = scrollBarThumbRect.height();
			// The offset ratio (0 at top, 1 at bottom) places the thumb within the free track.
			int scrollBarY = top + (int) (currentYOffset / maximumYOffset * (height - tmpHeight));
			scrollBarThumbRect.top = scrollBarY;
			scrollBarThumbRect.bottom =scrollBarY + tmpHeight;
			c.drawRect(scrollBarThumbRect, scrollBarThumbPaint);
		}
		
	}

	private int getButtonsPerRow() {
		return width / (elementSize.width + xPadding);
	}

	/** Assigns a new PullDownContent
	 * @param topContent 
	 */
	public void setPullDownContent(AFrameRenderBlock topContent) {
		if (pullDownContent != null) {
			pullDownContent.cleanUp();
		}
		this.pullDownContent = topContent;
	}

	/**Returns the PullDown content, or null if none has been set. */
	public AFrameRenderBlock getPullDownContent() {
		return pullDownContent;
	}
	
	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#setParentingPageHost(com.valtevo.me.client_modules.android.widgets.IFlipPageHost)
	 */
	@Override
	public void setParentingPageHost(IFlipPageHost container) {
		this.host = container;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#cleanUp()
	 */
	@Override
	public void cleanUp() {
		Animator.instance().unanimateMe(this);
		for (int i = buttons.size() - 1; i >= 0; i--) {
			buttons.get(i).cleanUp();
		}
		if (pullDownContent != null) {
			pullDownContent.cleanUp();
			pullDownContent = null;
		}
		if (header != null) {
			header.cleanUp();
		}
		header = null;
		buttons.clear();
		host = null;
		pageManager = null;
		lastButton = null;
		interactionButton = null;
		scrollBarBackPaint = null;
		scrollBarThumbPaint = null;
		selectFramePaint = null;
		vibrator = null;
		backShadow = null;
		contentShadow = null;
		buttonRemovedListener = null;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#acceptsDragable(com.valtevo.me.client_modules.android.widgets.FlipView.IDragable)
	 */
	@Override
	public boolean acceptsDragable(FlipView.IDragable inQuestion) {
		// Only ServiceButtons are accepted, which is why the entered object can be cast to
		// MovableButton.
		return inQuestion instanceof ServiceButton;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#handleDragableEntered(com.valtevo.me.client_modules.android.widgets.FlipView.IDragable, int, int)
	 */
	@Override
	public void handleDragableEntered(FlipView.IDragable entered, int pixelX, int pixelY) {
		dragEnterTime = System.currentTimeMillis();
		MovableButton nuButton = (MovableButton) entered;
		// The entering button goes before the last button and starts in move mode at the drop
		// position.
		buttons.add(buttons.size() - (lastButton == null ? 0 : 1), nuButton);
		prepareNewButton(nuButton);
		nuButton.currentLocation.x = pixelX;
		nuButton.currentLocation.y = pixelY;
		interactionButton = nuButton;
		currentMoveIndex = buttons.indexOf(nuButton);
		switchInteractionState(InteractionState.buttonMoveMode);
	}

	/**Returns the rectangle the given button is currently painted in. */
	public Rect getPaintRect(ServiceButton currentButton) {
		final int x = (int) (currentButton.currentLocation.x);
		final int y = (int) (currentButton.currentLocation.y + currentYOffset);
		return new Rect(x, y, x + elementSize.width, y + elementSize.height);
	}

	@Override
	public void sizeChanged(int oldPageWidth, int oldPageHeight, int nuPageWidth, int nuPageHeight) {
	}

	private class ButtonAddAgent implements Runnable {
		private final MovableButton toAdd;

		public ButtonAddAgent(MovableButton toAdd) {
			this.toAdd = toAdd;
		}

		@Override
		public void run() {
			addButton(toAdd);
		}
		
	}
	
	private class ButtonRemoveAgent implements Runnable {
		private final MovableButton toRemove;
		public ButtonRemoveAgent(MovableButton toRemove) {
			this.toRemove = toRemove;
		}
		@Override
		public void run() {
			removeButton(toRemove);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.widgets.FlipView.IFlipPage#getHeader()
	 */
	@Override
	public FlipHeader.AHeaderDrawable getHeader() {
		return header;
	}
	
	/**Returns whether this Page has a last button, which
	 * is one button that is pinned to the last position.
	 * @return true if the view has such a button, false otherwise.
	 */
	public boolean hasLastButton()
	{
		return lastButton != null;
	}
}
