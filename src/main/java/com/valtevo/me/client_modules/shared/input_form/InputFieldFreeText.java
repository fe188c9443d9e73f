/*
 * Holds the text a user types into a free-text field of an input form and supplies it,
 * URL-encoded, as the value for every wildcard in the field's post-key; the field counts as
 * complete only once non-empty text has been set.
 */
package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldFreeText;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class InputFieldFreeText extends AInputField implements IInputFieldFreeText {

    /**
     * Starts empty, so a new field reports itself incomplete until setText stores some text.
     */
    private String inputText = "";

    public InputFieldFreeText(JSONObject jsonDefinition) throws JSONException {
        super(jsonDefinition);
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject jsonDefinition) {
        // nothing to parse
    }

    @Override
    public void setText(String txt) {
        inputText = txt;
    }

    @Override
    public byte getFieldType() {
        return 1;
    }

    @Override
    protected String getPostValue(int i) {
        return Util.urlEncode(inputText);
    }

    @Override
    public boolean isComplete() {
        // Needs at least one character; a null or empty text counts as incomplete.
        return inputText != null && inputText.length() > 0;
    }

    @Override
    public String getText() {
        return inputText;
    }
}
