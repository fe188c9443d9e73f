package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.shop.IShopListElement;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A superclass for a list element, handling common properties like name,
 * icon and so on, and their basic deserialization process.
 * 
 */
public abstract class AShopListElement extends ShopJob implements
		IShopListElement {

	/**
	 * The service's ID.
	 */
	protected long ID;
	
	/**
	 * The service's display name.
	 */
	protected String name = "";
	
	/**
	 * The service's icon URL.
	 */
	protected String iconUrl = "";
	
	/**
	 * The last time this element's entry has been changed.
	 */
	protected long timeStamp;

	/**
	 * Creates a new list element of basic shop list properties.
	 * @param shopController	the shop controller to register at
	 */
	public AShopListElement(final ShopController shopController) {
		super(shopController);
	}

	@Override
	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getID() {
		return ID;
	}
	
	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * The field order must match serialize exactly: ID, name, timeStamp, iconUrl. Subclasses read
	 * their own fields after calling this method.
	 */
	@Override
	public void deserialize(final CoreSerialisor s) throws IOException {
		DataInputStream ds = s.getIn();
		ID = ds.readLong();
		name = Util.readShortLenString(ds);
		timeStamp = ds.readLong();
		iconUrl = Util.readShortLenString(ds);
	}
	
	@Override
	public void serialize(final CoreSerialisor s) throws IOException {	
		DataOutputStream out = s.getOut();
		out.writeLong(ID);
		Util.writeShortLenString(out, name);
		out.writeLong(timeStamp);
		Util.writeShortLenString(out, iconUrl);
	}

}
