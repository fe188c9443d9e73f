/*
 * Adapts a server ShowOnMapAction into an address content block for the GUI. The type is fixed to
 * address, and both the block's label and its inner action's label are read from the wrapped
 * action. The geocoded address and the two status flags are filled in from outside through
 * setters. Until setAddress is called, getAddressInfo returns null, and isStillFetching reports
 * true until setFetching(false) is called.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IAddressContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.shared.events.ShowOnMapAction;

public class GuiAddressContentBlock implements IAddressContentBlock {
	private ShowOnMapAction action;
	/**
	 * Anonymous action with no state of its own; it reaches the outer block's server action
	 * through GuiAddressContentBlock.this on every getCustomLabel call.
	 */
	private IAction guiAction = new IAction() {
		public byte getType() {
			return IAction.TYPE_SHOW_ON_MAP;
		}

		public String getCustomLabel() {
			return GuiAddressContentBlock.this.action.getCustomLabel();
		}
	};
	private IAddress address;
	private boolean fetching = true;
	/**
	 * Starts false and changes only through setScheduledForGeocoding, so the block itself never
	 * marks itself for geocoding.
	 */
	private boolean scheduledForGeocoding = false;

	public GuiAddressContentBlock(ShowOnMapAction action) {
		this.action = action;
	}
	
	public byte getType() {
		return IContentBlock.TYPE_ADDRESS;
	}

	public IAction getAction() {
		return guiAction;
	}

	public String getLabel() {
		return action.getCustomLabel();
	}

	public IAddress getAddressInfo() {
		return address;
	}
	
	public boolean isScheduledForGeocoding() {
		return scheduledForGeocoding;
	}

	public void setScheduledForGeocoding(boolean scheduledForGeocoding) {
		this.scheduledForGeocoding = scheduledForGeocoding;
	}

	public boolean isStillFetching() {
		return fetching;
	}

	public void setFetching(boolean fetching) {
		this.fetching = fetching;
	}

	public void setAddress(IAddress address) {
		this.address = address;
	}
}
