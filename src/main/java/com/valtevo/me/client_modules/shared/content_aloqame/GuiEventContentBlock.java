/*
 * Presents attendance data for an event. Attend state, counts and friend attends come from the
 * social info, while dates and ranges come from the event metadata. The block has no action and no
 * label of its own.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEventMetaData;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

/**
 * 
 * @see IEventContentBlock
 *
 */
public class GuiEventContentBlock implements IEventContentBlock {
	
	private ISocialInfo socialInfo;
	private IPushEventMetaData metaData;

	public GuiEventContentBlock(ISocialInfo socialInfo, IPushEventMetaData metaData) {
		this.socialInfo = socialInfo;
		this.metaData = metaData;
	}

	public byte isAttended() {
		return socialInfo.isAttended();
	}

	public byte canAttend() {
		return socialInfo.canAttend();
	}

	public byte getType() {
		return IContentBlock.TYPE_ATTEND;
	}

	public IAction getAction() {
		return null;
	}

	public String getLabel() {
		// no specific label, general information
		return null;
	}

	public IAttendInfo[] getFriendAttendInfos() {
		return socialInfo.getFriendAttends();
	}

	/**
	 * Passes the type id straight to the social info, so its meaning and valid values are decided
	 * there.
	 */
	public int getAttendCount(byte typeID) {
		return socialInfo.getAttendCount(typeID);
	}

	public long[] getDates() {
		return metaData.getDates();
	}

	public long[][] getRanges() {
		return metaData.getRanges();
	}
	
	/**
	 * True when either list is non-empty; for example zero dates and one range gives true. Both
	 * getters must return non-null arrays, because .length is read on each.
	 */
	public boolean hasTimingInfo() {
		return metaData.getDates().length > 0 || metaData.getRanges().length > 0;
	}
}
