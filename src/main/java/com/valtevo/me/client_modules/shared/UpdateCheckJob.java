/*
 * Runnable that POSTs the package, branding, device, user name, version and language as parameters
 * to the update-check URL from StringProvider. It parses the JSON reply and reports the returned
 * version to PushPluginController. On an unsuccessful reply or any exception it requeues itself on
 * the controller's thread after a delay. A per-instance trial counter stops the retries.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * UpdateCheckJob handles the update checking for PluginController. 
 */
public class UpdateCheckJob implements Runnable {
	private final PushPluginController ppc;
	private final IHttpRequestor httpRequestor;
	
	private static final int MAX_TRIALS = 5;
	private static final int RETRY_DELAY = 5*1000;
	
	/**
	 * Counts run calls on this instance and is never reset, so the limit covers all retries of the
	 * same job.
	 */
	private int trials = 0;

	
	public UpdateCheckJob (PushPluginController pushPluginController, IHttpRequestor httpRequestor) {
		this.ppc = pushPluginController;
		this.httpRequestor = httpRequestor;
	}

	

	/**
	 * The run method wraps the actual update checking process and checks if 
	 * an update is needed or not.
	 */
	@Override
	public void run() {
		// The check comes before the increment, so with MAX_TRIALS 5, runs one through six send a
		// request (trials 0..5 pass). The seventh run returns at once and does not reschedule.
		if (trials>MAX_TRIALS) {
			CoreLog.w("[UpdateCheckJob] Looking for update aborted, too many trials.");
			return;
		}
		trials++;
		
		final StringBuffer sb = new StringBuffer();
		
		final String PACKAGE_NAME = DefaultOptions.PACKAGE_NAME;
		final String BRANDING = DefaultOptions.BRANDING;
		final String DEVICE_STRING = this.ppc.getDeviceString();
		final String TRAX_USERNAME = this.ppc.getUserName();
		final String VERSION = "" + DefaultOptions.VERSION;
		final String LANGUAGE = DefaultOptions.LANGUAGE_CODE;
		
		Utilities.appendParameter(sb,"package",PACKAGE_NAME);
		Utilities.appendParameter(sb,"branding",BRANDING);
		Utilities.appendParameter(sb,"device",DEVICE_STRING);
		Utilities.appendParameter(sb,"traxUsername",TRAX_USERNAME);      
		Utilities.appendParameter(sb,"version", VERSION);
		Utilities.appendParameter(sb,"language",LANGUAGE);

		try {
			//loads response
			{
				// The body is the parameter string built above, encoded with the platform default
				// charset by getBytes().
				final byte[] response = httpRequestor.httpRequestRawPOST(
						StringProvider.instance().getURL(IStringProvider.URL_UPDATE_CHECK_URL),
						sb.toString().getBytes()
				);
				final JSONObject responseJSON = new JSONObject(new String(response));
				final boolean success = responseJSON.getBoolean("resp-succ");

				if (success) {
					final int nuVersionNumber = responseJSON.getInt("version");
					
					final String updateUrl = null;
					
					if (CoreLog.canLogE()) {
						CoreLog.e("[UpdateCheckJob] current version number loaded: " + nuVersionNumber+" (old: "+DefaultOptions.VERSION+")");
					}
					
					this.ppc.setUpdateAvailable(nuVersionNumber, updateUrl);
					// Returning here skips the reschedule at the end of run.
					return; //Success, we're done.
				}

				final String message = responseJSON.optString("resp-err", "no error message");
				CoreLog.w("[UpdateCheckJob] Update loading failed, " + message);
			}

		} catch (Exception e) {
			CoreLog.w("[UpdateCheckJob] Exception when loading update: "+e);
		}
		
		//reschedule
		this.ppc.getPPCThread().executeLater(this, RETRY_DELAY);
	}

	
	
}
