package com.valtevo.me.client_modules.shared.gui.input_form;

/**
 * This interface provides functions for testing and retrieving information (primary controls) of
 * a form that is going to be displayed to the user via an input view 
 */
public interface IInputForm {
	/**
	 * Each field checks itself through isComplete, while checkForCompleteness covers rules
	 * spanning several fields.
	 */
	public IInputFormField[] getInputFields();
	public String getTitle();
	/*
	 * This function does some extensive checking of interconnected inputfields.
	 * @return whether the form was filled out correctly
	 */
	public boolean checkForCompleteness();
}
