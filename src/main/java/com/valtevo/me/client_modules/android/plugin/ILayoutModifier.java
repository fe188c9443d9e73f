package com.valtevo.me.client_modules.android.plugin;

import android.content.Context;

/** 
 * If an instance of this interface is set as layout modifier in <code>PluginOptions</code>, then modifyValtevoLayout() is called
 * after <code>BasicLayout</code> has been applied. You should apply modifications to the <code>PluginLayout</code> fields here.
 *
 */
public interface ILayoutModifier {

	/**
	 * Sets static fields referring to layouting parameters in <code>PluginLayout</code>
	 * instead of the defaults defined in <code>BasicLayout</code>
	 * @param context the context whose resources are used
	 */
	void modifyValtevoLayout(Context context);
}
