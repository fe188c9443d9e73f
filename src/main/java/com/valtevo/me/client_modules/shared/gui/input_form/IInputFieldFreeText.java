/*
 * Extends IInputFormField with a String value that callers read and overwrite.
 */
package com.valtevo.me.client_modules.shared.gui.input_form;

public interface IInputFieldFreeText extends IInputFormField {
	public String getText();
	public void setText(String text);
}
