/*
 * The base contract for one block of event content: a byte type code from the constants below, a
 * label and an attached action. These codes are numbered apart from IAction's, so 5 means phone
 * here but call there.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IContentBlock {

	byte TYPE_REVIEW = 1;

	byte TYPE_TEXT = 2;

	byte TYPE_TEXT_AND_PICTURES = 3;

	byte TYPE_COMMENTS = 4;

	byte TYPE_PHONE = 5;

	byte TYPE_ADDRESS = 6;

	byte TYPE_SHARE = 7;

	byte TYPE_CHECKIN = 8;
	
	byte TYPE_ATTEND = 9;

	byte getType();

	String getLabel();

	IAction getAction();
}
