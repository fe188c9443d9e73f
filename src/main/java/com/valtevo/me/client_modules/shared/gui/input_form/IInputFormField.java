package com.valtevo.me.client_modules.shared.gui.input_form;

public interface IInputFormField {
	/**
	 * A plain byte code whose values are not declared in this interface.
	 */
	public byte getFieldType();
	public String getLabel();
	/**
	 * Mandatory and complete are separate flags, so an optional field can still be incomplete.
	 */
	public boolean isMandatory();
	
	/**
	 * @return Whether a value was entered correctly
	 */
	public boolean isComplete();
	
	/**
	 * Returning an array of logins which are required for this inputfield to activate. Returning an
	 * empty array or null means the field can still be enabled without any login.
	 * @return The logins which are required for this inputfield to activate.
	 */
	public byte[] getRequiredLogins();
}
