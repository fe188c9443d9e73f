/*
 * Stands in as an empty service. Every query returns a fixed value such as zero, false, null or an
 * empty event array. The only data kept are the feed id, state, name, icon, deck position and
 * parent channel. serialize writes these fields after a leading type marker, and deserialize reads
 * them back in the same order without that marker, so whoever reads the stream has to consume the
 * marker before calling deserialize.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PlaceholderService extends Service {

	/**
	 * Shared static counter. Each construction takes the current value as the service id and then
	 * increments it, so successive placeholders get Long.MIN_VALUE+200, +201, and so on.
	 */
	private static long CURRENT_SUBSCRIPTION_ID = Long.MIN_VALUE+200; // next subscription id handed to a placeholder
	
	public PlaceholderService(AContentController cc, long subscriptionID) {
		// The service id comes from the counter, while the subscription id passed in is stored as
		// the feed id.
		super(CURRENT_SUBSCRIPTION_ID++, cc);
		setFeedID(subscriptionID);
	}
	
	public PlaceholderService(AContentController cc) {
		// Without a subscription id, the feed id becomes Long.MIN_VALUE.
		this(cc, Long.MIN_VALUE);
	}
	
	public boolean getAbsoluteScopeLabeling() {
		return false;
	}

	public IService getBundle() {
		return null;
	}

	public IService[] getChildServices() {
		return null;
	}

	public String getConfigurationURL() {
		return null;
	}

	public int getCurrentScopeIndex() {
		return 0;
	}

	public IPushEvent getEvent(String eventID) {
		return null;
	}

	public IPushEvent[] getEvents() {
		// Asks the controller for a zero-length result array, so callers get an empty array rather
		// than null.
		return (IPushEvent[])contentController.buildResultArray(0);
	}

	public int getOverallEventCount() {
		return 0;
	}

	public byte getServiceType() {
		// Same type value 5 that serialize writes as its leading short.
		return 5;
	}
	
	public int getUnreadEventsCount() {
		return 0;
		
	}

	public boolean hasAdjustableScope() {
		return false;
	}

	public boolean isRemovable() {
		return true;
	}

	public boolean isUnread() {
		return false;
	}
	
	public boolean isDashboardChannel() {
		return false;
	}

	public void serialize(CoreSerialisor s) throws IOException {
		DataOutputStream outStream = s.getOut();
		// Type marker comes first; deserialize does not read it back.
		outStream.writeShort(5);
		outStream.writeLong(getFeedID());
		outStream.writeByte(getServiceState());
		Util.writeIntLenString(outStream, getName());
		Util.writeIntLenString(outStream, getIconUrl());
		outStream.writeShort(getDeckPosition());
		// Write order must match the read order in deserialize: feed id, state, name, icon URL,
		// deck position, parent channel id.
		outStream.writeLong(super.parentChannelID);
	}
	
	public void deserialize(CoreSerialisor s) throws IOException {
		DataInputStream inStream = s.getIn();
		setFeedID(inStream.readLong());
		setServiceState(inStream.readByte());
		super.name = Util.readIntLenString(inStream);
		super.iconURL = Util.readIntLenString(inStream);
		super.deckPosition = inStream.readShort();
		super.parentChannelID = inStream.readLong();
	}
}
