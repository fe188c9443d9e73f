package com.valtevo.me.client_modules.shared.gui.input_form;

/**
 * This interface is used to create separate inputfields with a tick box which indicates a post of a particular service.
 */
public interface IInputFieldPostToWall extends IInputFieldCheckBox {
	
}
