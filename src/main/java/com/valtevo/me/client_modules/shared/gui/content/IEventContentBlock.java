package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;

/**
 * Its dates and ranges have the same shapes as in IPushEventMetaData: single timestamps, and one
 * inner array per range.
 */
public interface IEventContentBlock extends IContentBlock  {
	/**
	 * @return	if timing info is available for this event
	 */
	boolean hasTimingInfo();

	/** @return	the single dates of this event **/
	long[] getDates();
	
	/** @return	the time ranges of this event
	 */
	long[][] getRanges();
	

	/** @return	attend infos of friends for this event **/
	IAttendInfo[] getFriendAttendInfos();
	
	/**
	 * canAttend and isAttended return a byte, so they can hold more than two states.
	 */
	byte canAttend();

	byte isAttended();

	/**
	 * Get attend/will attend/maybe attend count.
	 * @param type which count to request
	 */
	int getAttendCount(byte type);

	
}
