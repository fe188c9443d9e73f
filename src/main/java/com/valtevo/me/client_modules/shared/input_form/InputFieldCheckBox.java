package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldCheckBox;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This class holds details about a check-box-field delivered with an input-form
 * controlled by the push-plugin.
 *
 * @see InputForm
 */
public class InputFieldCheckBox extends AInputField implements IInputFieldCheckBox {

    // No initializers: they would run after the constructor has parsed the definition.
    private boolean preChecked;
    private boolean checked;

    public InputFieldCheckBox(JSONObject def) throws JSONException {
        super(def);
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject def) {
        preChecked = def.optBoolean("chk_prechecked", true);
        checked = preChecked; // init value
    }

    @Override
    public byte getFieldType() {
        return 3;
    }

    /**
     * Returns whether the linked check-box is checked or not.
     *
     * @return Whether the linked check-box field is checked or not.
     */
    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    protected String getPostValue(int i) {
        // The wildcard index is ignored, so every '$i' in the post key becomes "true" or "false".
        // For example, key "agree=$0" posts "agree=false" when unchecked.
        return checked ? "true" : "false";
    }

    @Override
    public boolean isPreChecked() {
        return preChecked;
    }

    @Override
    public void setValue(boolean value) {
        // This has the same effect as setChecked; both write the state that getPostValue posts.
        checked = value;
    }

    public boolean isComplete() {
        // A check-box is always complete, so an unchecked box never blocks sending, even when
        // mandatory.
        return true;
    }
}
