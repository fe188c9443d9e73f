package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Basic element of an IList.
 */
public abstract class ARenderBlock extends ADrawable{

  /**
   * Marks that the block has to be laid out or painted again.
   */
  private boolean dirty = true;

  /**
   * Listener which will be notified when clicked.
   */
  private IBlockClickListener clickListener;
  /**
   * Marks a selected state.
   */
  protected boolean selected = false;

  /**
   * Mark it selectable if it should be possible to select it (using setSelected). Changing it will dirty the block.
   */
  protected boolean selectable = false;

  /**
   * Mark it as clickable if something would happen on a click (clickable means if clicked it would call the {@link IBlockClickListener#handleClick(ARenderBlock)} method)
   */
  protected boolean clickable = false;

  /**
   * When false, neither background is painted, but paintContent() still runs.
   */
  protected boolean drawBackground = true;
  /**
   * Background for standard state (drawn if not selected).
   */
  protected IDrawable contentBack = new ColorDrawable(Color.WHITE);
  protected IDrawable contentBackSelected = new ColorDrawable(Color.GRAY);

  public interface IBlockClickListener {
    void handleClick(ARenderBlock myBlock);

    void handleTouchUp(ARenderBlock aRenderBlock);

    void handleTouchDown(ARenderBlock aRenderBlock);
  }

  /**
   * Adds a clickListener to this block which will be notified if block gets clicked.
   *
   * @param nuListener click handler
   */
  public void setClickListener(IBlockClickListener nuListener){
    clickListener = nuListener;
  }

  public void setBounds(Rect nuBounds) {
    setBounds(nuBounds.left, nuBounds.top, nuBounds.right, nuBounds.bottom);
  }

  @Override
  public Rect getBounds() {
    return bounds;
  }


  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // Only a change in width or height marks the block dirty, and |= never clears it. Moving
    // 0,0,100,50 to 10,10,110,60 keeps the old dirty state.
    dirty |= ((bounds.right - bounds.left != right - left) || (bounds.bottom - bounds.top != bottom - top));
    bounds.left = left;
    bounds.top = top;
    bounds.right = right;
    bounds.bottom = bottom;
    // Backgrounds get bounds only here. Drawables set later by setBackgroundDrawable() keep their
    // own bounds until the next setBounds call.
    if (contentBack != null) contentBack.setBounds(left, top, right, bottom);
    if (contentBackSelected != null) contentBackSelected.setBounds(left, top, right, bottom);
  }

  @Override
  public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
    // The selected state picks the background; a null background is skipped.
    if (drawBackground){
      if (selected) {
        if (contentBackSelected != null) contentBackSelected.paint(c, xOffset, yOffset, quickMode);
      } else {
        if (contentBack != null) contentBack.paint(c, xOffset, yOffset, quickMode);
      }
    }
    // paintContent() gets the absolute top-left, bounds plus offset. Its result is passed up as
    // the repaint request.
    return paintContent(c, bounds.left + xOffset, bounds.top + yOffset, bounds.width(), quickMode);
  }

  /**
   * Tells the view capability of this block
   *
   * @return whether or not this block is selectable or not
   */
  protected final boolean isSelectable() {
    return selectable;
  }

  /**
   * Tells the view capability of this block
   *
   * @return whether or not this block is clickable or not
   */
  public final boolean isClickable() {
    return clickable;
  }

  /**
   * Sets the view capability of this block 'clickable'
   *
   * @param nowClickable whether or not this block is clickable or not
   */
  public void setClickable(boolean nowClickable) {
    // Only an actual change marks the block dirty.
    if (this.clickable != nowClickable) setDirty(true);
    this.clickable = nowClickable;
  }

  /**
   * Marks the block selectable - see selectable-field.
   *
   * @see #selectable
   */
  public void setSelectable(boolean nowSelectable) {
    if (nowSelectable != selectable) setDirty(true);
    selectable = nowSelectable;
  }

  /**
   * A selection change calls invalidated() but does not set the dirty flag.
   */
  public void setSelected(boolean nowSelected) {
    boolean wasSelected = selected;
    selected = nowSelected;
    if (nowSelected != wasSelected) {
      invalidated();
    }
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Releases the click listener.
   */
  @Override
  public void cleanUp() {
    // After this, clicked(), touchDown() and touchUp() are no-ops until a new listener is set.
    clickListener = null;
  }

  public boolean isDirty() {
      return dirty;
  }

  protected void setDirty(boolean b) {
    this.dirty = b;
  }

  public void setBackgroundDrawable(IDrawable nuBack, IDrawable nuBackSelected) {
    contentBack = nuBack;
    contentBackSelected = nuBackSelected;
  }

  public IDrawable getBackground(){
    return contentBack;
  }

  public IDrawable getBackgroundSelected(){
    return contentBackSelected;
  }

  /**
   * Tells the IRenderBlock to paint its background or not.
   *
   * @param drawIt decision if background shall be drawn or not.
   */
  public void setDrawBackground(boolean drawIt){
    drawBackground = drawIt;
  }

  public void clicked() {
    if (clickListener != null) clickListener.handleClick(this);
  }

  public void touchDown(float x, float y) {
    if (clickListener != null) {
      clickListener.handleTouchDown(this);
    }
  }

  public void touchUp(float x, float y) {
    if (clickListener != null) {
      clickListener.handleTouchUp(this);
    }
  }

  @Override
  public abstract int getHeight();

  protected abstract boolean paintContent(Canvas c, int x, int y, int width, boolean quickMode);

}
