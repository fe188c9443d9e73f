package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Lightweight wrapper around {@link ISocialInfo}
 */
public class GuiCheckinContentBlock implements ICheckinContentBlock {
	
	// ############ Members #################
	
	private ISocialInfo socialInfo;
	/**
	 * Used only for its map position when checking the distance.
	 */
	private final IPushEvent event; // parent event. Used to determine distance

	public GuiCheckinContentBlock(ISocialInfo socialInfo, IPushEvent event) {
		this.socialInfo = socialInfo;
		this.event = event;
	}

	public int getOverallCheckinCount() {
		return socialInfo.getOverallCheckinCount();
	}

	/**
	 * Passed through unchanged from the social info, as are the other byte states.
	 */
	public byte canCheckin() {
		return socialInfo.canCheckin();
	}
	
	public byte isCheckedIn() {
		return socialInfo.isCheckedIn();
	}
	
	/**
	 * <b>Implementation:</b><br/>
	 * The position is obtained from {@link PushPluginController}. If the field
	 * DefaultOptions#USE_FAKE_POSITION_FOR_CHECKIN is set, the fake-position (simulated gps position) is
	 * fetched, otherwise the real gps coordinate is used. A log-warning is always written to the output log.
	 * Checking in is possible if the event's map position is closer than DefaultOptions#MAX_CHECKIN_DISTANCE.
	 */
	public boolean canCheckinNow() {
		Coord myPos;

		// The flag chooses between the latest position, which may be simulated, and the latest
		// real position.
		if (DefaultOptions.USE_FAKE_POSITION_FOR_CHECKIN) {
			myPos = PushPluginController.instance().getLatestPosition();
		} else {
			myPos = PushPluginController.instance().getLatestRealPosition();
		}
		CoreLog.e("[GuiCheckinContentBlock] **** TEST-MODE using fake-position instead of real position ****");
		
		// Check-in is refused when either our own position or the event's position is unknown.
		if (myPos != null) {
			Coord evPos = event.getMapPosition();
			if (evPos != null) {
				// The comparison is strict, so a distance exactly equal to MAX_CHECKIN_DISTANCE is
				// refused. Both values must be in the same unit.
				double dist = WGS84.getInstance().getDistanceFast(myPos, evPos);
				return dist < DefaultOptions.MAX_CHECKIN_DISTANCE;
			}
		}
		return false;
	}

	public byte getType() {
		return IContentBlock.TYPE_CHECKIN;
	}

	public IAction getAction() {
		return null; // no individual action here
	}

	public String getLabel() {
		return null; // no label for this type of information
	}

	public ICheckinInfo[] getFriendCheckins() {
		return socialInfo.getFriendCheckins();
	}
}
