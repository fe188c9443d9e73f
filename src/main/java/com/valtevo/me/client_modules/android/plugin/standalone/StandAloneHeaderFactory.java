/*
 * Supplies the standalone header: createHeader wraps the given activity in a new StandaloneHeader,
 * and processExtras ignores any extras it receives.
 */
package com.valtevo.me.client_modules.android.plugin.standalone;

import android.app.Activity;
import android.os.Bundle;

import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IHeaderFactory;

/**
 * Header factory used by the standalone application.
 */
public class StandAloneHeaderFactory implements IHeaderFactory
{
	/**
	 * @see com.valtevo.me.client_modules.android.plugin.IHeaderFactory#createHeader(android.app.Activity)
	 */
	@Override
	public IHeader createHeader(Activity activity)
	{
		// Each call builds a separate header that inflates its own view from this activity.
		return new StandaloneHeader(activity);
	}

	/**
	 * @see com.valtevo.me.client_modules.android.plugin.IHeaderFactory#processExtras(android.os.Bundle)
	 */
	@Override
	public void processExtras(Bundle extras)
	{
	}

}
