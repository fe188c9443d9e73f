/*
 * Adds a picture to IInputFormField, set as an untyped Object or raw bytes, with allowed maximum
 * width and height as ints.
 */
package com.valtevo.me.client_modules.shared.gui.input_form;

public interface IInputFieldPictureBox extends IInputFormField {
	public Object getPicture();
	public void setPicture(Object picture);
	public void setPicturyBytes(byte[] picture);
	public int getAllowedMaxWidth();
	public int getAllowedMaxHeight();
}
