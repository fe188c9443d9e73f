/*
 * An action that adds one member, the input form it carries.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;

public interface IInputFormAction extends IAction {

	IInputForm getInputForm();
}
