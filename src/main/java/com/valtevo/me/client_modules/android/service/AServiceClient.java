package com.valtevo.me.client_modules.android.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.valtevo.me.client_modules.android.AndroidTraXClientFactory;
import com.valtevo.me.client_modules.shared.IPackagePictureProvider;
import com.valtevo.me.client_modules.shared.ITraXClientFactory;
import com.valtevo.me.client_modules.shared.alien_app.IAlienApp;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Base for clients hosted by ValtevoService. Clients are keyed by getName(), so a second client with
 * the same name is ignored by startService().
 */
public abstract class AServiceClient {
	
	/**
	 * Must not be null.
	 */
	public abstract String getName();
	
	public Class getServiceClassToStart() {
		return ValtevoService.class;
	}
	
	/**
	 * Return whether GPS is demanded by this client!
	 */
	public abstract boolean demandsGPS(Context toApply);
	
	public Coord getFakeCoord(Context toApply) {
		return null;
	}
	
	public Object[] getActionIcons(Context toApply) {
		// Returns an empty array rather than null; the result is passed on unchanged to
		// PushPluginController.init().
		return new Bitmap[]{};
	}
	
	public IPackagePictureProvider getPackagePictureProvider(Context toApply) {
		return null;
	}
	
	public IAlienApp getAlienApp(Context toApply) {
		return null;
	}
	
	/**
	 * Override to create custom configuration factory.
	 * @param toApply
	 * @return
	 */
	public ITraXClientFactory getTraxClientFactory(Context toApply) {
		return new AndroidTraXClientFactory(toApply, "", "");
	}
	
	/**
	 * Returns whether the screen state change altered the configuration.
	 */
	public abstract boolean updateScreenState(boolean isScreenOn);
	
	/**
	 * Applies the client's configuration before the Push-plugin is initialized.
	 */
	public abstract void applyConfiguration(Context toApply);
	
	/**
	 * ValtevoService uses the lowest value among all active clients, starting from 2. A value above
	 * 2 therefore never raises the effective mode.
	 */
	public abstract byte getMinimalAwakeState();
}
