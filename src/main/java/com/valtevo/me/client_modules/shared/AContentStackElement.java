package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * A content stack element is e.g. a plugin controller or a service proxy. It
 * takes methods from below and from atop, allowing the necessary data to pass
 * through. The simplest implementation would simply pass all calls down or up,
 * but filtering or adding additional content is possible.
 */
public abstract class AContentStackElement implements IContentStackElement {
	/**
	 * Calls that carry content upward (events, services, sync state) go to topLayer and are not
	 * null-checked, so it must be set before any of them arrive.
	 */
	protected IProtocol_SAP_PluginController subLayer;
	/**
	 * Calls that carry requests downward (field listeners, required services) go to subLayer,
	 * which must likewise be set first.
	 */
	protected IPluginController_SAP_Protocol topLayer;

	/**
	 * The default contributes no channel and returns null; subclasses override this to add
	 * content.
	 */
	@Override
	public CoreChannel annotate(final PersonalService nowAnnotated, final JSONObject currentChannelJSON,
			final int dashboardIndex, final boolean isLastChannel) throws JSONException {
		// here we show where the opportunity to add functionality would arise
		// here, be it for iot channels or recommendations
		return null;
	}

	@Override
	public IPluginController_SAP_Protocol getElementAtop() {
		return topLayer;
	}

	@Override
	public IProtocol_SAP_PluginController getElementBelow() {
		return subLayer;
	}

	@Override
	public void setElementAtop(final IPluginController_SAP_Protocol top) {
		topLayer = top;
	}

	@Override
	public void setElementBelow(final IProtocol_SAP_PluginController below) {
		subLayer = below;
	}

	@Override
	public void deleteUserEvent(final long serviceID, final String eventID) {
		topLayer.deleteUserEvent(serviceID, eventID);
	}

	@Override
	public void postUserEvent(final long serviceID, final ClientUserEvent newUserEvent) {
		topLayer.postUserEvent(serviceID, newUserEvent);
	}

	@Override
	public void replaceEvents(final long serviceID, final ClientUserEvent[] allReplaceEvents) {
		topLayer.replaceEvents(serviceID, allReplaceEvents);
	}

	@Override
	public void setServices(final PersonalServices personalServices) {
		topLayer.setServices(personalServices);
	}

	@Override
	public void setSynchingContent(final boolean synching) {
		topLayer.setSynchingContent(synching);
	}

	@Override
	public void setSynchingContent(final long serviceID, final boolean synching) {
		topLayer.setSynchingContent(serviceID, synching);
	}

	@Override
	public void addDashboardFieldListener(final short[] fieldIDs, final IDashboardFieldListener dashboardFieldListener) {
		subLayer.addDashboardFieldListener(fieldIDs, dashboardFieldListener);
	}

	@Override
	public void setRequiredServices(final long[] serviceIDs, final byte[] scales,
			final boolean hibernateUnrequiredServices) {
		subLayer.setRequiredServices(serviceIDs, scales, hibernateUnrequiredServices);
	}

}
