/*
 * A read-only view of a pushed event: its headline and content, social data, map position and
 * distance, timing metadata, and flags for read, pinned, favorite, persistent, outdated and
 * easter-egg state. Content comes in two forms: an array of IContentBlock and the shared events
 * model's ContentBlockList and snippet types.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.trax.shared.shape.Coord;

public interface IPushEvent {

	String getHeadline();

	IContentBlock[] getContent();

	boolean isEasterEgg();

	short[] getContainedPartnerPrograms();

	ISocialInfo getSocialInfo();

	Action getOnExecuteAction();

	long getReceptionDate();

	boolean isPersistent();

	boolean isOutdated();

	boolean getRead();

	long getTimeToRemoveFromFavList();

	long getSubscriptionId();

	String getID();

	/**
	 * @return the current distance to this event
	 */
	float getCurrentDistance();

	/**
	 * @return the distance as display text
	 */
	String getDistanceText();
	
	public boolean showDistanceLine();

	Coord getMapPosition();

	/**
	 * @return the custom service picture of this event
	 */
	String getCustomServicePic();

	String getTimeZone();

	IPushEventMetaData getMetaData();

	boolean getPinned();

	boolean isFavorite();
	
	public AContentSnippet getContentSnippet();

	/**
	 * Gives the same event content as getContent, but as the shared events model type rather than
	 * the IContentBlock array.
	 */
	public ContentBlockList getContentBlocks();
}
