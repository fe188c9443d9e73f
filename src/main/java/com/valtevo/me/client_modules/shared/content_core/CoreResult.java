/*
 * A ClientUserEvent extended with the channel subscription id, a byte of keep-lock flags, a
 * content code derived from the source event's hash, and a cached distance to the device position.
 * The distance comes from an optional IPositionCache and is recomputed only when the cache's
 * position ID differs from the one stored at the last computation; setAnchor and adoptValues force
 * a recompute by decrementing that stored ID. The distance text is cached as well and rebuilt when
 * the position or only its accuracy changes. serialize writes a type short, the base event, then
 * subscription id, trigger distance and locks; deserialize reads the same fields after the type
 * short has been consumed by the loader.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CoreResult extends ClientUserEvent implements ICoreSerialisable {
	/**
	 * Accuracy, in meters, below which a plain distance is shown. The same value is the cut-off
	 * for a "within" text.
	 */
	private static final float ACCURACY_THRESHOLD_FOR_WITHIN = 100.0f;
	private long subscriptionID;
	/**
	 * Boxed copy of subscriptionID, kept in step by setSubscriptionId.
	 */
	private Long subscriptionIDobject;
	/**
	 * Bit flags. isToBeStored is true while any bit is set.
	 */
	private byte keepLocks;
	private int contentCode;
	
	/**
	 * Position ID the cached distance belongs to. MIN_VALUE makes the first read recompute unless
	 * the cache reports that same ID.
	 */
	private int distanceID = Integer.MIN_VALUE;
	private float currentDistance = 0.0f;
	
	private String tmpDistanceString = "";
	private float tmpDistanceAccuracy = 0.0f;
	
	private boolean outdated;
	
	private IPositionCache positionCache;
	
	public CoreResult(IPositionCache positionCache) {
		this.contentCode = 0;
		this.keepLocks = 0;
		this.outdated = false;
		this.positionCache = positionCache;
	}
	
	
	/**
	 * Builds a result from a generic event under the given subscription id. Trigger distance is
	 * copied only when positive, and a missing source presentation gives empty headline,
	 * description and icon URL.
	 */
	public CoreResult(ClientUserEvent ue, long id, IPositionCache positionCache) {
		this(positionCache);
		this.setSubscriptionId(id);
		
		setPresentation(new EventPresentation());
		
		this.setAnchor(ue.getAnchor());
		this.setId(ue.getId());
		this.setOnDelete(ue.getOnDelete());
		this.setOnExecute(ue.getOnExecute());
		this.setOnReceive(ue.getOnReceive());
		this.setOnShowDetails(ue.getOnShowDetails());
		this.setEasterEgg(ue.isEasterEgg());
		this.setAdditionalSortingIndices(ue.getAdditionalSortingIndices());
		if (ue.getTriggerDistanceMeters() > 0) this.setTriggerDistanceMeters(ue.getTriggerDistanceMeters());
		this.setEventType(ue.getEventType());
		this.setAccesTokenWithResolver(ue.getAccesTokenWithResolver());
		this.setContentSnippet(ue.getContentSnippet());
		this.setContentBlockList(ue.getContentBlockList());
		this.setExtensionData(ue.getExtensionData());
		
		this.keepLocks = 0;
		
		if (ue.getPresentation() != null) {
			getPresentation().setHeadline(ue.getPresentation().getHeadline());
			getPresentation().setDesc(ue.getPresentation().getDesc());
			String iconUrl = ue.getPresentation().getIconUrl();
			getPresentation().setIconUrl(iconUrl == null ? "" : iconUrl);
			getPresentation().setLayout(ue.getPresentation().getLayout());
		} else {
			getPresentation().setHeadline("");
			getPresentation().setDesc("");
			getPresentation().setIconUrl("");
		}
		
		// Keeps the source event's hash so later content comparisons can use it.
		this.contentCode = ue.hashCode();
	}
	
	/**
	 * All bits of the pattern must be set. With locks 0b0101, pattern 0b0100 is true and 0b0110 is
	 * false, and pattern 0 is always true.
	 */
	public boolean hasKeepLocks(byte matchPattern) {
		return ((this.keepLocks & matchPattern) == matchPattern);
	}
	
	public boolean hasKeepLocks() {
		return this.keepLocks != 0;
	}
	
	/**
	 * Adds bits only; clearKeepLocks removes them.
	 */
	public void setKeepLocks(byte locks) {
		this.keepLocks |= locks;
	}
	
	public byte getKeepLocks() {
		return this.keepLocks;
	}
	
	public void clearKeepLocks(byte locks) {
		this.keepLocks &= ~locks;
	}
	
	protected void setSubscriptionId(long subscriptionId) {
		this.subscriptionID = subscriptionId;
		this.subscriptionIDobject = new Long(this.subscriptionID);
	}
	
	/**
	 * Delegates to the other event's equals with this result as argument.
	 */
	public boolean contentEquals(ClientUserEvent currentUE) {
		return currentUE.equals(this);
	}

	/**
	 * -1 forces a recompute unless the cache ID is -1. getDistanceText returns "" until the text
	 * is rebuilt.
	 */
	public void freeMemoryForSleepMode() {
		this.distanceID = -1;
		this.tmpDistanceString = null;
	}
	
	public float getCurrentDistance() {
		// Recomputes only when the position ID moved. With no cache, this returns the last stored
		// value.
		if (this.positionCache != null && this.positionCache.getLastPositionID() != this.distanceID) recomputeDistance();
		return this.currentDistance;
	}
	
	public int getContentIdentificationCode() {
		return this.contentCode;
	}
	
	public void setAnchor(PointAnchor anchor) {
		// Makes the stored ID differ from the cache's current ID. For example, 7 becomes 6, so the
		// next read measures from the new anchor.
		this.distanceID--;
		super.setAnchor(anchor);
	}
	
	private void recomputeDistance() {
		// Without an anchor, cache or position, the previous distance and text stay as they were.
		if (getAnchor() != null && this.positionCache != null) {			
			Coord latestPosition = this.positionCache.getLatestPosition();
			
			if (latestPosition != null) {
				boolean positionChanged = (this.positionCache.getLastPositionID() != this.distanceID);
				
				if (positionChanged) {
					this.distanceID = this.positionCache.getLastPositionID();
					this.currentDistance = (float) WGS84.getInstance().getDistance(latestPosition, getAnchor().getPoint());
				}
				
				// An accuracy change alone only rebuilds the text, since the distance itself did
				// not move.
				if (positionChanged || this.tmpDistanceAccuracy != this.positionCache.getLatestPositionAccuracy()) this.tmpDistanceString = buildDistanceText();
			}
		}
	}
	
	public String getDistanceText() {
		// Refreshes the cached distance and text when the position or only the accuracy changed.
		recomputeDistance();
		return (this.tmpDistanceString != null ? this.tmpDistanceString : "");
	}
	
	public boolean isOutdated() {
		return this.outdated;
	}
	
	public void setOutdated(boolean outdated) {
		this.outdated = outdated;
	}
	
	/**
	 * Also records the accuracy used, which recomputeDistance compares. With accuracy 50, the
	 * plain distance is shown. With accuracy 150 at 200 m, under is 50 ≤ 100, giving "within" plus
	 * 350. At 1000 m, under is 850 and over is 1150, shown as a range unless both format
	 * identically.
	 */
	private String buildDistanceText() {
		String text = "";
		
		if (this.positionCache == null) {
			text = "";
		} else {
			this.tmpDistanceAccuracy = this.positionCache.getLatestPositionAccuracy();
			
			if (this.tmpDistanceAccuracy < CoreResult.ACCURACY_THRESHOLD_FOR_WITHIN) {
				text = Utilities.metersToString(this.currentDistance, !DefaultOptions.USE_METRIC_SYSTEM);
			} else {
				final float distUnder	= this.currentDistance - this.tmpDistanceAccuracy;
				final float distOver	= this.currentDistance + this.tmpDistanceAccuracy;
				
				if (distUnder <= CoreResult.ACCURACY_THRESHOLD_FOR_WITHIN) {
					text = StringProvider.instance().getString(IStringProvider.STRING_WITHIN) + " " + Utilities.metersToString(distOver, !DefaultOptions.USE_METRIC_SYSTEM);
				} else {
					final String dUnderStr	= Utilities.metersToString(distUnder, !DefaultOptions.USE_METRIC_SYSTEM, distOver);
					final String dOverStr	= Utilities.metersToString(distOver, !DefaultOptions.USE_METRIC_SYSTEM, distOver);
					final String scopeStr	= Utilities.getScopeString(distOver, !DefaultOptions.USE_METRIC_SYSTEM);
					
					if (dUnderStr.equals(dOverStr)) {
						text = StringProvider.instance().getString(IStringProvider.STRING_WITHIN) + " " + dUnderStr + scopeStr;
					} else {
						text = dUnderStr + " - " + dOverStr + " " + scopeStr;
					}
				}
			}
		}
		
		return text;
	}
	
	public long getSubscriptionId() {
		return this.subscriptionID;
	}
	
	public Long getSubscriptionIDobject() {
		return this.subscriptionIDobject;
	}

	/**
	 * Refreshes content from another event while keeping this result's id, subscription and locks.
	 * The presentation is set directly rather than rebuilt as in the constructor, and the distance
	 * is marked stale.
	 */
	public void adoptValues(ClientUserEvent from) {
		this.setAnchor(from.getAnchor());
		this.setOnDelete(from.getOnDelete());
		this.setOnExecute(from.getOnExecute());
		this.setOnReceive(from.getOnReceive());
		this.setOnShowDetails(from.getOnShowDetails());
		this.setPresentation(from.getPresentation());
		this.setEasterEgg(from.isEasterEgg());
		this.setAdditionalSortingIndices(from.getAdditionalSortingIndices());
		if (from.getTriggerDistanceMeters() > 0) this.setTriggerDistanceMeters(from.getTriggerDistanceMeters());
		this.setEventType(from.getEventType());
		this.setAccesTokenWithResolver(from.getAccesTokenWithResolver());
		this.setContentSnippet(from.getContentSnippet());
		this.setContentBlockList(from.getContentBlockList());
		this.setExtensionData(from.getExtensionData());
		this.contentCode = from.hashCode();
		this.distanceID--;
	}

	public boolean isToBeStored() {
		return this.keepLocks != 0;
	}
	
	/**
	 * The type short was already read by the loader. Fields are read in the order serialize writes
	 * them. The content code comes from super.hashCode(), so a subclass's hashCode override does
	 * not affect it.
	 */
	public void deserialize(CoreSerialisor s) throws IOException {
		deserialize(s.getPBSerialisor());
		DataInputStream inStream = s.getIn();
		
		setSubscriptionId(inStream.readLong());
		setTriggerDistanceMeters(inStream.readInt());
		this.keepLocks = inStream.readByte();

		this.contentCode = super.hashCode();
	}

	public void serialize(CoreSerialisor s) throws IOException {
		DataOutputStream outStream = s.getOut();
		// Written first so loadResults can choose the subclass before deserializing.
		outStream.writeShort(getType());
		serialize(s.getPBSerialisor());
		
		outStream.writeLong(this.subscriptionID);
		outStream.writeInt(getTriggerDistanceMeters());
		outStream.writeByte(this.keepLocks);
	}
	
	protected int getType() {
		// Base type code. Subclasses return their own code so the controller can rebuild them.
		return 0;
	}
	
	public void setPositionCache(IPositionCache positionCache) {
		this.positionCache = positionCache;
	}
}
