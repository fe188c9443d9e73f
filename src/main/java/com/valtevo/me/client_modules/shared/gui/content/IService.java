/*
 * A service that groups push events, can belong to a bundle and hold child services, and carries
 * display data. It also has a byte service state from the constants below, a deck position, tags,
 * partnering program IDs, scopes and per-event sorting priorities.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IService {

	byte SERVICE_STATE_OFF = 0;

	byte SERVICE_STATE_STEALTH = 1;

	byte SERVICE_STATE_LIGHT = 2;

	byte SERVICE_STATE_VIBRATE = 3;

	byte SERVICE_STATE_RING = 4;

	IPushEvent[] getEvents();

	String getName();

	String getIconUrl();

	boolean isUnread();

	/** The service bundle this service belongs to */
	IService getBundle();

	IService[] getChildServices();

	boolean isRemovable();

	byte getSynchState();

	short getDeckPosition();

	long getID();

	boolean hasTag(String tag);

	short[] getContainedPartneringPrograms();
	
	boolean hasAdjustableScope();

	int getCurrentScopeIndex();
	
	IScope[] getScopes();

	IPushEvent getEvent(String timeStampOfExpectedEvent);
	
	/**
	 * The sorting priorities are bytes; the setter's parameter name says they are ordered by event
	 * index.
	 */
	byte[] getSortingPriorities();

	void setSortingPriorities(byte[] prioritiesByEventIndex);
	
	byte getServiceState();
	
	byte getServiceType();
	
	String getConfigurationURL();

	int getOverallEventCount();
}
