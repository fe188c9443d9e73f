/*
 * Builds a plain-text system report for the settings display from static fields that other code
 * assigns (server names, core start time, last connection time) plus live state read from the
 * plugin controller. getSystemInfo is synchronized on the class, so concurrent calls build their
 * reports one at a time.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.social.SocialStatus;
import com.valtevo.trax.client.CommToServer;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Date;

/***********************************************************************<br>
 * AM-support. Provides system info to present in the "settings"-displayable.<br>
 *<br>
 *************************************************************************/

public class InfoCollector {
	/**
	 * Public and mutable. Each value is appended as it stands, so an unset server prints as
	 * "null".
	 */
	public static String MIDDLEWARE_SERVER = null;
	public static String LOOKUP_SERVER = null;
	/**
	 * Epoch milliseconds. At 0L the report prints the epoch start, not "never".
	 */
	public static long CORE_START_TIME = 0L;
	public static long LAST_CONNECTION_TIME = 0L; 
	
	/**
	 * hook for accepted positions; currently does nothing
	 */
	public static void positionAccepted (PositionUpdate pu) {
	}
	
	/**
	 * prepare a string with info about the current state of the core, conections, etc.
	 * 
	 * @param controller the plugincontroller to use for info
	 * @return the analysis
	 */
	public synchronized static String getSystemInfo(PushPluginController controller) {
		// The report dereferences this status, so getCurrentStatus must not return null.
		IPluginStatus pStat = controller.getCurrentStatus();
		StringBuffer sb = new StringBuffer();
		sb.append("Info:\n");
		sb.append("~~~~~~~\n");
		sb.append("- version (core/gui): ");
		sb.append(DefaultOptions.BUILD_NUMBER_CORE);
		sb.append("/");
		sb.append(DefaultOptions.BUILD_NUMBER_GUI);
		sb.append("\n");
		sb.append("- branding: ");
		sb.append(DefaultOptions.BRANDING);
		sb.append('\n');
		sb.append("- userName: ");
		sb.append(controller.getUserName() + "\n");
		sb.append("- devicePattern: ");
		sb.append(controller.getDeviceString());
		sb.append('\n');
		sb.append("- lookup server: ");
		sb.append(LOOKUP_SERVER);
		sb.append("\n");
		
		TraXClient client = controller.getTraXClient();
		if (client != null) {
			// The connection control must be a CommToServer, or this cast throws. The URLs are
			// numbered from 0, e.g. "- tracking url 0: ...".
			String[] urls = ((CommToServer)client.getConnectionControl()).getTrackingURLs();
			for (int a = 0; a < urls.length; a++) {
				sb.append("- tracking url ");
				sb.append(a);
				sb.append(": ");
				sb.append(urls[a]);
				sb.append('\n');
			}
		} else {
			// A missing TraXClient yields this line instead of any URLs.
			sb.append("- no tracking server yet\n");
		}
		
		sb.append("- middleware server: ");
		sb.append(MIDDLEWARE_SERVER);
		sb.append("\n");
		sb.append("- connected: ");
		sb.append(pStat.getConnected());
		sb.append("\n");
		sb.append("- position available: ");
		sb.append(pStat.getPositionAvailable());
		sb.append("\n");		
		sb.append("- in sleep-mode: ");
		sb.append(pStat.isInSleepMode());
		sb.append("\n");
		
		Coord coord = controller.getLatestPosition();
		// Coordinates appear only once a position is known. Otherwise the block is skipped.
		if (coord != null) {
			sb.append("- position:\n");
			sb.append("    lat:");
			sb.append(coord.getLat());
			sb.append("\n");
			sb.append("    lon:");
			sb.append(coord.getLon());
			sb.append("\n");
		}
		sb.append("- core started at: ");
		sb.append(new Date(CORE_START_TIME).toString());
		sb.append("\n");
		sb.append("- last connection time: ");
		sb.append(new Date(LAST_CONNECTION_TIME).toString());
		sb.append("\n");
		
		
		// The social controller's status must be a SocialStatus. A null app id prints as "not
		// fetched yet".
		SocialStatus sapStatus = (SocialStatus) controller.getSocialController().getStatus();
		String fbAppId = sapStatus.getFetchedAppId();
		sb.append("- AppId: ");
		sb.append(fbAppId == null ? "not fetched yet" : fbAppId);
		sb.append("\n");
		sb.append("- memory: ");
		// Produces free heap of total heap, e.g. "1000 of 4000 bytes available". This last line
		// has no trailing newline.
		sb.append(Runtime.getRuntime().freeMemory());
		sb.append(" of ");
		sb.append(Runtime.getRuntime().totalMemory());
		sb.append(" bytes available");
		
		return sb.toString();
	}
	
	
}
