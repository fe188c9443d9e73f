package com.valtevo.me.client_modules.android.gui_client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.trax.client.android.positiontrack.AndroidGPSPositionProvider;

/**
 * Controlling the GPS should be simple - select one out of the available profiles.
 * 
 * <p>
 * This object will save the user's setting and make sure the user will find one
 * valid setting the next time the app runs on this device.
 */
public class GPSControl {

	private static final String STORAGE_KEY = "GPS_CONTROL";

	/**
	 * -1 means "not loaded yet". Valid profiles are clamped to 0 or more, so the marker never
	 * clashes with a real profile.
	 */
	private byte currentProfile = -1;

	private static GPSControl theInstance;

	/**
	 * Call before any wireless activity starts in order to apply the last known setting, if any.
	 * Don't call in the render-process - this might block for some milliseconds.
	 */
	public void resetProfileIfNecessary(Context context) {
		// The call is made only for its side effect: the first call loads the stored profile and
		// pushes it to AndroidGPSPositionProvider.
		getCurrentProfile(context);
	}

	/**
	 * Tells which profile is currently valid.
	 * 
	 * @return a number in the range [0, <code>GuiSettings.GPS_PROFILES_MIN_DISTANCES.length - 1</code>]
	 */
	public byte getCurrentProfile(Context context) {
		// load reads SharedPreferences on the calling thread. Because -1 never equals a clamped
		// value, the loaded profile is always re-saved and applied.
		if (currentProfile < 0) setCurrentProfile(context, load(context));
		return currentProfile;
	}

	/**
	 * Sets the current profile,
	 * maps to a valid value and stores the setting.
	 * 
	 * @param nuProfile select from [0-n] {@link GuiSettings#GPS_PROFILES_MIN_INTERVALS}
	 */
	public void setCurrentProfile(Context context, byte nuProfile) {
		// Clamping also repairs a bad stored value, e.g. 9 with four profiles becomes 3.
		// MIN_INTERVALS is indexed with the same value, so both arrays must have the same length.
		nuProfile = (byte)Utilities.clamp(nuProfile, 0, GuiSettings.GPS_PROFILES_MIN_DISTANCES.length - 1);
		if (nuProfile != currentProfile) {
			currentProfile = nuProfile;
			// The in-memory value is set before the background save, so getters see the new
			// profile at once.
			new SaveTask(null).execute(context, nuProfile);
			AndroidGPSPositionProvider.updateProfile(GuiSettings.GPS_PROFILES_MIN_INTERVALS[currentProfile], GuiSettings.GPS_PROFILES_MIN_DISTANCES[currentProfile]);
		}
	}

	public void store(Context context, byte profile, SaveTaskHandler handler) {
		// This only persists the value; currentProfile and the position provider are left
		// unchanged. The handler runs after the write.
		new SaveTask(handler).execute(context, profile);
	}

	/**
	 * Persist the given gps control profile
	 * 
	 * @param pluginContext
	 * @param value
	 */
	private void _store(Context pluginContext, int value) {
		SharedPreferences prefs = pluginContext.getSharedPreferences("PushPlugin_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(STORAGE_KEY, value);
		editor.commit();
	}

	private byte load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PushPlugin_preferences", Context.MODE_PRIVATE);
		// When nothing has been stored yet, profile 1 is used.
		return (byte)prefs.getInt(STORAGE_KEY, 1);
	}

	/**
	 * Checks, if the GPS-requesting-behaviour may ever be changed.
	 * @returns <code>true</code>, if changing the location-request-interval may have
	 * any influence.
	 * @see -> {@link AndroidGPSPositionProvider#profileControllingAvailable()}
	 */
	public boolean gpsControlAvailable() {
		return AndroidGPSPositionProvider.profileControllingAvailable();
	}

	public static GPSControl instance() {
		if (theInstance == null) theInstance = new GPSControl();
		return theInstance;
	}

	private class SaveTask extends AsyncTask<Object, Void, Void> {

		private final SaveTaskHandler handler;

		public SaveTask(SaveTaskHandler handler) {
			this.handler = handler;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Parameters must be passed as (Context, Byte) in that order; the Byte is widened to
			// int for storage.
			_store((Context)params[0], (Byte)params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (handler != null) handler.handleValueSaved();
		}
	}

	/**
	 * Can be used to know when the information has been stored.
	 */
	static interface SaveTaskHandler {

		void handleValueSaved();
	}
}
