/*
 * Adds a Coord value to IInputFormField, exposed as a getter and setter pair.
 */
package com.valtevo.me.client_modules.shared.gui.input_form;

import com.valtevo.trax.shared.shape.Coord;

public interface IInputFieldLocationBox extends IInputFormField {
	public Coord getLocation();

	public void setLocation(Coord location);
}
