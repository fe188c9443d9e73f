package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.content.Context;

/**
 * A factory that creates renderer for compact events.
 */
public interface IEventRendererFactory {

	/**
	 * Creates a compact event renderer that uses the given context.
	 */
	CompactEventRenderer createEventRenderer(Context context);

}
