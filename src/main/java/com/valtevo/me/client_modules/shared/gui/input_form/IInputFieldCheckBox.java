package com.valtevo.me.client_modules.shared.gui.input_form;

/**
 * Unlike the other field interfaces here, this one does not extend IInputFormField.
 */
public interface IInputFieldCheckBox {
	/**
	 * To know whether the checkbox is supposed to be enabled on default
	 * @return true if it is checked by default, false otherwise
	 */
	public boolean isPreChecked();
	
	public void setValue(boolean value);
}
