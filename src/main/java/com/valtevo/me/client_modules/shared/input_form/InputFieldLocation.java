package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLocationBox;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

/**
 * This class holds details about a map-location-field delivered with an input-form
 * controlled by the push-plugin.
 *
 * @see InputForm
 */
public class InputFieldLocation extends AInputField implements IInputFieldLocationBox {

    private Coord location;

    public InputFieldLocation(JSONObject jsonDefinition) throws JSONException {
        super(jsonDefinition);
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject jsonDefinition) {
        // nothing to do
    }

    @Override
    public byte getFieldType() {
        return 2;
    }

    @Override
    protected String getPostValue(int i) {
        // Index 0 posts the lat, any other index the lon.
        return getPosString(i == 0 ? location.getLat() : location.getLon());
    }

    private String getPosString(double d) {
        return (""+d).replace(',', '.');
    }

    @Override
    public void setLocation(Coord location) {
        if (location != null) {
            // Stores a new Coord built from the argument rather than the argument itself. A null
            // argument is ignored and the previous location stays.
            this.location = new Coord(location);
        }
    }

    @Override
    public Coord getLocation() {
        return location;
    }

    @Override
    public boolean isComplete() {
        // A latitude or longitude of exactly 0 counts as unset, so positions on the equator or the
        // prime meridian are reported incomplete.
        return location != null && location.getLat() != 0 && location.getLon() != 0;
    }
}
