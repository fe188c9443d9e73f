/*
 * A content block that carries address details and a flag telling whether those details are still
 * being fetched.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

public interface IAddressContentBlock extends IContentBlock {
	IAddress getAddressInfo();
	boolean isStillFetching();
}
