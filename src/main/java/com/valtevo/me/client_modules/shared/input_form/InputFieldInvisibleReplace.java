package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This class holds details about an invisible field on an input-form.
 * Its post-key is posted after the wildcards in it have been replaced
 * by the current plug-in-controller.
 *
 * @see InputForm
 */
public class InputFieldInvisibleReplace extends AInputField {

    public InputFieldInvisibleReplace(JSONObject jsonDefinition) throws JSONException {
        super(jsonDefinition);
    }
    @Override
    public byte getFieldType() {
        return 8;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject jsonDefinition)
            throws JSONException {
        // Nothing additionaly specified.
    }

    /**
     * Doesn't interpret the post-key as usually done.
     * Instead it replaces it with content-fetched by the current plug-in-controller
     *
     * {@inheritDoc}
     */
    @Override
    public void appendPostData(PushPluginController ppc, StringBuffer postData) {
        // The separator comes first, as in the base class, so this field's text stays apart from
        // earlier fields.
        appendAmpWhenNecessary(postData);

        String toAppend = getPostKey();
        // The whole post key goes to the controller's replacement. The '$digit' handling of
        // AInputField does not apply here, and getPostValue is never consulted.
        toAppend = ppc.replaceWildCards(toAppend,null);
        postData.append(toAppend);
    }

    @Override
    protected String getPostValue(int i) {
        return null;
    }
}
