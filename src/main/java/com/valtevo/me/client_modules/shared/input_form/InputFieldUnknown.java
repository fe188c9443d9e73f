package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This class holds details about an unknown field.
 * Each field shown but not supported by this version of the library has this object-type.
 *
 * @see InputForm
 */
public class InputFieldUnknown extends AInputField {

    public InputFieldUnknown(JSONObject jsonDefinition) throws JSONException {
        super(jsonDefinition);
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject jsonDefinition) {
        // no other information to parse
    }

    @Override
    public byte getFieldType() {
        return 0;
    }

    @Override
    protected String getPostValue(int i) {
        // Every wildcard becomes empty, so only the static part of the post key is sent.
        return "";
    }

    @Override
    public boolean isComplete() {
        // Always complete, so an unsupported field never blocks sending the form.
        return true;
    }
}
