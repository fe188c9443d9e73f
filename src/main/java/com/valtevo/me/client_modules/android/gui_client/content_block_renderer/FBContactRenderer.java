/*
 * Declares an empty public class with no fields or methods.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

public class FBContactRenderer
{
}
