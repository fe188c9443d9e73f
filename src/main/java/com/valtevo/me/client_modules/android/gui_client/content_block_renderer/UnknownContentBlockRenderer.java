/*
 * Renderer that draws nothing for its block: it reports zero height, never becomes dirty and
 * ignores bounds and enlargement requests.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;

import com.valtevo.me.shared.events.ContentBlock;

public class UnknownContentBlockRenderer extends AContentBlockRenderer {

  public	UnknownContentBlockRenderer(ContentBlock contentBlock, boolean snippedMode) {
    super(contentBlock, snippedMode);
  }


  @Override
  public int getContentHeight() {
    return 0;
  }

  @Override
  protected boolean paintContent(Canvas c, int x, int y, int maxWidth, boolean quickMode) {
    return false;
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // noop.
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  protected void doEnlarge(int byPixels) {
    // noop.
  }
  
  public void cleanUp(){
	  super.cleanUp();
  }
}
