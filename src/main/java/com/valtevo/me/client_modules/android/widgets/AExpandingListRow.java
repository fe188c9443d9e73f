package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

/**This implementation is an abstract row item, which can grow to show different stuff aka Extension - or disappear. It has to be stored in a DynamicList.*/
public abstract class AExpandingListRow extends ADynamicListRow implements IInvalidationListener {

  /**to 'mark' rows, which are clicked for a longer time*/
  protected static final byte STATE_TOUCHED = 1;
  /**to 'mark' rows, which are clicked for a longer time and now expanding big*/
  protected static final byte STATE_ENLARGING = 2;
  /**to 'mark' rows, which are clicked but keep []normal size*/
  protected static final byte STATE_CLICKED = 3;
  /**default state of a row, not touched and not expanded*/
  protected static final byte STATE_NORMAL = 0;
  /**to 'mark' rows, which are deleted and now disappear vertically*/
  protected static final byte STATE_DELETING = 4;

  /**Duration of the expand / contract animation of the row height, in nanoseconds.*/
  private static final long ENLARGE_ANIMATION_DURATION = 150000000L;
  /** The time after which the enlarge thing grows the row - hence is triggered*/
  private static final int ENLARGE_PRESS_TIME = 400;
  /**Settings for animating vanishing of row: total duration of all animation.*/
  protected static final long VANISH_ANIMATION_DURATION = 500000000L;
  /**Amount of pixels the user touch might move away until a pending enlargement is canceled.*/
  private static final float MAX_MOVEMENT_TO_ENLARGE = 25f;

  /**Background drawn behind the extension area of an enlarged row*/
  private static Drawable expansionBackground = null;
  /**Reused object to spare objects in ondraw method*/
  protected static Rect tmpClipBounds = new Rect();
  /**Current animating - while grow - shrink process*/
  protected Interpolators.Interpolator heightInterpolator = null;

  /** the current row height - gets set in paint method to correspondent animation state and is returned by getHeight. */
  protected int currentHeight = 1;
  /**Last point, the user clicked ondown.*/
  protected PointF downPoint = new PointF();

  /**Handler to perform time delayed operations.*/
  protected Handler handler;
  /**current interaction state of this row, one of the STATE_ constants*/
  private byte state = STATE_NORMAL;
  /**Color told, to overlay row background with, to indicate: row is ready for operation.*/
  protected int clickedColor = PluginColors.listscreen_ClickedRowBackground;
  /**Color told, to overlay row background with, to indicate: row is being deleted.*/
  protected int deletingColor = PluginColors.listscreen_DeletingRowBackground;

  /**to prevent setting state back to NORMAL, if state ENLARGED is yet set. settable from above.*/
  protected boolean keepEnlarged = true;
  /**If true, expanding this row contracts all other expanding rows of the list*/
  protected boolean contractOtherRowsOnExpand = true;

  /**If true, the row stays highlighted for a short time after it has been activated*/
  protected boolean clickAfterGlow = true;

  /**Gradient bar indicating the press progress until the row expands.*/
  private static Drawable pressProgressDrawable;

  /**Method computing row height of expanded row*/
  protected abstract int computeExtensionHeight();
  /**Method drawing facade / body/ primary information of this row in its class described- way.*/
  protected abstract boolean drawContent(Canvas canvas, int xOffset, int yOffset, int contentWidth, boolean fastDrawMode, boolean selected);
  /**Method drawing extension/ secondary information of this row in its class described- way.*/
  protected abstract boolean drawExtension(Canvas canvas, int xOffset, int yOffset, boolean fastDrawMode);
  /**Method known the default height of row in its class described- way.*/
  protected abstract int getDefaultRowHeight();
  /**Method should tell, if touching the row, which then expands, is meaningful.*/
  protected abstract boolean isExpandable();

  public AExpandingListRow(Context context, DynamicListView listDaddy) {
    super();
    this.containerList = listDaddy;
    this.handler = new Handler();
    // Both static drawables are built only once, keyed on expansionBackground. If it stays null,
    // the block runs again on the next construction. The application context is used since the
    // drawable outlives this row.
    if (expansionBackground == null) {//only at first construction of this class
      // Colour 0 is fully transparent, so the bar fades in from top to bottom.
      int[] colors = {0, PluginColors.listscreen_PreviewPressBar };
      pressProgressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
      expansionBackground = ResourceTranslator.getDrawable(context.getApplicationContext(), "aq_expanding_background");
    }
    // A new row starts at height 1 and animates to its default height.
    restartAnimation();
  }


  /**After an animation of growing has been finished, the current height should already have proper, static value. But sometimes, to prove this paranoia, it is done*/
  public void shortcutAnimation(){
    Interpolators.Interpolator interpolator = heightInterpolator;//copying to prevent racing-conditions
    if (interpolator != null) {
      currentHeight = (int) interpolator.getEndY();
      heightInterpolator = null;
    }
  }

  public void removeYourself() {
    changeState(STATE_DELETING);
  }

  public void invalidateContent() {
    if (state == STATE_ENLARGING) {//resize smoothly:
      long nowTime = System.nanoTime();
      // Re-animates from the current height to a freshly computed extension height, for when the
      // extension content changed while enlarged.
      heightInterpolator = new Interpolators.HyperbelInterpolator(currentHeight, computeExtensionHeight(), nowTime, nowTime + ENLARGE_ANIMATION_DURATION);
    }
  }

  @Override
  protected void doCleanUp() {
    // Drops pending posts so no enlarge or removal runs after clean-up.
    handler.removeCallbacks(remover);
    handler.removeCallbacks(enlarger);
  }

  @Override
  public int getHeight(boolean recompute) {
    Interpolators.Interpolator interpolator = heightInterpolator;//copying to prevent racing-conditions
    if (recompute && interpolator != null) {
      long nowTime = System.nanoTime();
      currentHeight = (int) interpolator.getValue(nowTime);
      // After the end time the interpolator is dropped, and currentHeight keeps the last computed
      // value.
      if (nowTime > interpolator.getEndX())
        heightInterpolator = null;
    }
    return currentHeight;
  }

  /**force this row into expanded state (aka extension visible) - as usually done by touching this row*/
  public void expand() {
    // A normal row passes through TOUCHED without changeState, so no enlarger is posted, and the
    // TOUCHED to ENLARGING branch then starts the animation. NORMAL straight to ENLARGING matches
    // no branch and would not animate.
    if (state == STATE_NORMAL)
      state = STATE_TOUCHED;
    changeState(STATE_ENLARGING);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean pressed = false;
    if (state == STATE_DELETING)
      return false;
    if (event.getAction() == MotionEvent.ACTION_DOWN) {//keep information, where the user touched the screen first:
      touchDownTime = System.currentTimeMillis();
      downPoint.x = event.getRawX();
      downPoint.y = event.getY();

      // A new touch on an enlarged row does not restart the press timer.
      if (state != STATE_ENLARGING) {
        changeState(STATE_TOUCHED);//aka: start potential enlargement
      }
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {//if the user moves his finger, it is no long a click:
      // Horizontal distance uses raw screen X, vertical uses view-relative Y, matching what was
      // stored on ACTION_DOWN.
      if (state == STATE_TOUCHED && PointF.length(downPoint.x - event.getRawX(), downPoint.y - event.getY()) > MAX_MOVEMENT_TO_ENLARGE)
        changeState(STATE_NORMAL);
    } else {
      // On release or cancel, a pending enlargement is dropped. An enlarged row stays enlarged
      // unless keepEnlarged is false.
      if (state == STATE_TOUCHED || (!keepEnlarged && state == STATE_ENLARGING)) {
        changeState(STATE_NORMAL);
      }
      //a short touch without much movement counts as click:
      float touchdistance = PointF.length(downPoint.x - event.getRawX(), downPoint.y - event.getY());
      // A click needs under 300 ms and under 18 px of movement. The enlarge cancel threshold is 25
      // px.
      if (((System.currentTimeMillis() - touchDownTime) < 300) && touchdistance < 18) {
        activated();
        pressed = true;
      }
    }
    return pressed;
  }

  protected byte getState() {
    return state;
  }

  /**Reduce row to its default state, not showing additional info / extension*/
  public void contract() {
    changeState(STATE_NORMAL);
  }

  protected synchronized void changeState(byte nuState) {
    if (state == STATE_NORMAL && nuState == STATE_TOUCHED) { //Der User klickt aktuell auf die Row
      // The delay is 2 ms longer than ENLARGE_PRESS_TIME, 402 ms in all, because enlarger requires
      // strictly more than 400 ms since touchDownTime; a delay of exactly 400 could fail that
      // check and never enlarge.
      handler.postDelayed(enlarger, ENLARGE_PRESS_TIME + 2);//MAGIC NUMBER
    } else if (state == STATE_TOUCHED && nuState == STATE_NORMAL) { //Es wurde auf die Row geklickt, aber alternativ kann der User seinen finger halten bis die Row fertig ausgeklappt ist
      handler.removeCallbacks(enlarger);
    } else if (state == STATE_TOUCHED && nuState == STATE_ENLARGING) { //bei hängen bewegen an einer anderen Klickstelle als der aktuellen
      if (contractOtherRowsOnExpand)
        contractOtherRows();
      handler.removeCallbacks(enlarger);
      long nowTime = System.nanoTime();
      heightInterpolator = new Interpolators.HyperbelInterpolator(currentHeight, computeExtensionHeight(), nowTime, nowTime + ENLARGE_ANIMATION_DURATION);
      containerList.postInvalidate();
    } else if (((state == STATE_ENLARGING) || (state == STATE_CLICKED)) && (nuState == STATE_NORMAL || (!keepEnlarged && nuState == STATE_TOUCHED))) { //Zusammenziehen der row
      long nowTime = System.nanoTime();
      heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, getDefaultRowHeight(), nowTime, nowTime + ENLARGE_ANIMATION_DURATION);
      containerList.postInvalidate();
    } else if (nuState == STATE_CLICKED) {//Click- State for those, we do need no animation...
      containerList.postInvalidate();//for snappy performance, will cause row painted
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          if (containerList != null)
            containerList.postInvalidate();//second invalidate to undo the changes the hightlight brought'em
        }
      }, 300); //MAGIC NUMBER - not visible
    } else if (nuState == STATE_DELETING) { //Löschen
      long nowTime = System.nanoTime();
      // The target is -1 rather than 0 so the height can actually go negative, which is what
      // remover waits for.
      heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, -1, nowTime, nowTime + VANISH_ANIMATION_DURATION);
      // Posted 510 ms later, 10 ms after the 500 ms vanish animation. remover only removes the row
      // once its height has dropped below zero.
      handler.postDelayed(remover, 510);//MAGIC NUMBER - slightly after the vanish animation has finished
      containerList.postInvalidate();
    } else if (state == STATE_DELETING) {//Aka: Cancel deleting
      handler.removeCallbacks(remover);
      long nowTime = System.nanoTime();
      heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, getDefaultRowHeight(), nowTime, nowTime + VANISH_ANIMATION_DURATION);
      containerList.postInvalidate();
    }
    // The state is assigned only after all branches, so every branch above compares the old state
    // with nuState.
    state = nuState;
  }

  protected void contractOtherRows() {
    IDynamicListRow[] allRows = containerList.getRows();
    IDynamicListRow row;
    // Calling contract on a row that is already NORMAL matches no branch in changeState and
    // changes nothing.
    for (int i = allRows.length - 1; i >= 0; i--) {
      row = allRows[i];
      if (row != this && row instanceof AExpandingListRow) {
        ((AExpandingListRow) row).contract();
      }
    }

  }

  private Runnable enlarger = new Runnable() {//Runnable containing algorithm, that run's earliest ENLARGE_PRESS_TIME after mouse- down
    @Override
    public void run() {
      if (containerList != null && isExpandable() && state == STATE_TOUCHED && System.currentTimeMillis() - touchDownTime > ENLARGE_PRESS_TIME) {
        changeState(STATE_ENLARGING);
        containerList.postInvalidate();
      }
    }
  };

  /**Runnable, who removes rows at the end of an deletion anime*/
  private Runnable remover = new Runnable() {
    @Override
    public void run() {
      // This also writes the interpolated height into currentHeight as a side effect. The row is
      // removed only when the row is still DELETING and the height is below zero.
      if (containerList != null && state == STATE_DELETING && (currentHeight < 0 || (heightInterpolator != null && (currentHeight = (int) heightInterpolator.getValue(System.nanoTime())) < 0)))
       {
        containerList.removeRow(AExpandingListRow.this);
        handler.removeCallbacks(this);

      }
    }
  };

  @Override
  public boolean paint(Canvas canvas, int xOffset, int yOffset, int contentWidth, boolean fastDrawMode, boolean selected) {
    boolean needsInvalidation = false;

    // selected is also set for ACTIVATION_AFTER_GLOW ms after activation, to draw the select highlight.
    selected = selected | (clickAfterGlow && (System.currentTimeMillis() - lastActivationTime) < ACTIVATION_AFTER_GLOW);//highlight shortly after activation, if after-glow is enabled

    //we reuse this rectangle for the current row to eat less ram:
    canvas.getClipBounds(tmpClipBounds);

    Interpolators.Interpolator interpolator = heightInterpolator;//copying to prevent racing-conditions
    if (interpolator != null) {// ANIMATING
      needsInvalidation = true;
      long nowTime = System.nanoTime();
      if (nowTime > interpolator.getEndX()) {
        currentHeight = (int) interpolator.getEndY();
        heightInterpolator = null;
      }
    }

    // Fallback when no animation runs but the height differs from its target, for example after
    // the default or extension height changed.
    if (getState() == STATE_NORMAL && heightInterpolator == null && currentHeight != getDefaultRowHeight()) {//kontraktiertes Menü mit anderer Höhe als Soll
      restartAnimation();
      needsInvalidation = true;
    } else if (getState() == STATE_ENLARGING && heightInterpolator == null && currentHeight != computeExtensionHeight()) {//erweitertes Menü mit anderer Höhe als Soll
      long nowTime = System.nanoTime();
      heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, computeExtensionHeight(), nowTime, nowTime + VANISH_ANIMATION_DURATION);
      needsInvalidation = true;
    }

    needsInvalidation |= drawBackground(canvas, xOffset, yOffset, contentWidth, selected);

    needsInvalidation |= drawPressProgressIndicator(canvas, xOffset, yOffset, contentWidth);

    needsInvalidation |= drawContent(canvas, xOffset, yOffset, contentWidth, fastDrawMode, selected);
    // The +1 tolerance keeps the extension undrawn while the height only rounds near the default.
    if (currentHeight > getDefaultRowHeight() + 1) {//if the row got enlarged, we have to do something about the additional space:
      needsInvalidation |= drawExtension(canvas, xOffset, yOffset, fastDrawMode);
    }

    drawSeparator(canvas, xOffset, yOffset, contentWidth);

    // CLICKED lasts for a single paint. After the highlight has been drawn once, the row returns
    // to NORMAL.
    if (state == STATE_CLICKED)
      changeState(STATE_NORMAL);

    return needsInvalidation;
  }

  /**draws the row background, the expansion background and the state highlighting*/
  @Override
  protected boolean drawBackground(Canvas canvas, int xOffset, int yOffset, int contentWidth, boolean selected) {
    if (background != null) {
      int defRowHeight = getDefaultRowHeight();
      // The row background covers only the default height; the expansion background fills the
      // space below it.
      background.setBounds(0, 0, canvas.getWidth(), defRowHeight);
      background.paint(canvas, xOffset, yOffset, false);
      if (currentHeight > getDefaultRowHeight() + 1 && expansionBackground != null) {
        yOffset += getDefaultRowHeight();
        expansionBackground.setBounds(xOffset, yOffset, xOffset + contentWidth, yOffset + currentHeight - defRowHeight);
        expansionBackground.draw(canvas);
      }
    }

    //Do selected row indication:
    if ((state == STATE_TOUCHED && !isExpandable()) || state == STATE_CLICKED) {
      canvas.drawColor(clickedColor);
    } else if (state == STATE_DELETING) {
      canvas.drawColor(deletingColor);
    }else if (selected) {
      canvas.drawColor(PluginColors.listscreen_SelectRowBackground);
    }

    return false;
  }

  /**visualize touch- progress time nice.*/
  protected boolean drawPressProgressIndicator(Canvas canvas, int xOffset, int yOffset, int contentWidth) {
    boolean needsInvalidation = false;
    if (isExpandable()) {
      if (state == STATE_TOUCHED) {
        // The float cast keeps the division from truncating to 0 before 400 ms.
        float progress = (System.currentTimeMillis() - touchDownTime) / (float) ENLARGE_PRESS_TIME;
        // Maps press progress to the bar's lower edge. With a height of 100: at 0 ms it is -30
        // (above the row), at 200 ms it is 35, at 400 ms it is 100 (the bottom). Past 400 ms
        // progress exceeds 1 and the bar moves below the row.
        int thingieY = (int) (currentHeight - currentHeight * 1.3f * (1 - progress));
        pressProgressDrawable.setBounds(xOffset, yOffset + thingieY - PluginLayout.LISTSCREEN_PRESS_PROGRESS_HEIGHT, xOffset + contentWidth, yOffset + thingieY);
        pressProgressDrawable.draw(canvas);
        needsInvalidation = true;
      } else if (state == STATE_ENLARGING) {
        // While enlarged, the bar starts just above the current row height and stretches to the
        // bottom of the clip bounds captured in paint.
        pressProgressDrawable.setBounds(xOffset, currentHeight + yOffset - PluginLayout.LISTSCREEN_PRESS_PROGRESS_HEIGHT, xOffset + contentWidth, tmpClipBounds.bottom);
        pressProgressDrawable.draw(canvas);
      }
    }
    return needsInvalidation;
  }

  /**animates the row height from its current value back to the default row height*/
  protected void restartAnimation() {
    long nowTime = System.nanoTime();
    heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, getDefaultRowHeight(), nowTime, nowTime + VANISH_ANIMATION_DURATION);
  }

  @Override
  public void invalidated() {
    containerList.postInvalidate();
  }

  @Override
  public void activated() {
    super.activated();
    containerList.stopFlinging();
    changeState(STATE_CLICKED);
  }

  public void abortRemoving() {
    changeState(STATE_NORMAL);
  }

  /**
   * Interpolator X values here are System.nanoTime values, so delta must be given in nanoseconds.
   */
  public void postponeAnimation(long delta) {
    final Interpolators.Interpolator interpolator = heightInterpolator;
    if (interpolator != null)
      interpolator.translateX(delta);
  }

  /**long- time- ago touched row glows for watchability. If not so yet, this will be done.
   * @param clickAfterGlow set to true if row should glow shortly after it has been activated.*/
  public void setClickAfterGlow(boolean clickAfterGlow) {
    this.clickAfterGlow = clickAfterGlow;
  }

  /** Long- time- ago touched row glows for watchability*/
  public boolean isClickAfterGlow() {
    return clickAfterGlow;
  }

}
