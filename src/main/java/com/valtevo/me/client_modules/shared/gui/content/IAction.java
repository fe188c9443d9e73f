/*
 * Describes an action by a byte type code, taken from the constants below, and a custom label
 * string.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IAction {

	byte TYPE_OPEN_URL = 0;

	byte TYPE_CALL = 5;

	byte TYPE_SMS = 6;

	byte TYPE_SHOW_ON_MAP = 7;

	byte TYPE_SHARE = 8;

	byte TYPE_SHOP = 9;

	byte TYPE_INPUT_FORM = 10;

	byte getType();

	String getCustomLabel();
}
