/*
 * Holds the picture chosen for a picture field of an input form in two independent forms: an
 * object for display, returned by getPicture, and a byte array, which alone decides completeness
 * and is posted Base64-encoded. The maximum width and height come from the definition and are only
 * exposed through getters.
 */
package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldPictureBox;
import com.valtevo.trax.shared.io.Base64;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * This class holds details about a PictureBox-field delivered with an input-form
 * controlled by the push-plugin.
 *
 * @see InputForm
 */
public class InputFieldPictureBox extends AInputField implements IInputFieldPictureBox {

    private byte[] picture = null;
    private Object picObject = null;

    private int maxWidth;
    private int maxHeight;

    public InputFieldPictureBox(JSONObject def) throws JSONException {
        super(def);
    }

    @Override
    protected String getPostValue(int i) {
        String value = "";
        if (picture != null) {
            try {
                // The whole array is encoded and the same text is used for every wildcard index;
                // an IOException is logged and leaves an empty string as the posted value.
                value = Base64.encodeBytes(picture,0,picture.length, 16);
            } catch (IOException ex) {
                CoreLog.e("[InputFieldPictureBox] IOException when encoding picture:");
                ex.printStackTrace();
            }
        }
        return value;
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject jsonDefinition)
            throws JSONException {
        // Missing keys fall back to the defaults in DefaultOptions.
        maxWidth = jsonDefinition.optInt("pic_max_width", DefaultOptions.PIC_DEFAULT_MAX_WIDTH);
        maxHeight = jsonDefinition.optInt("pic_max_height", DefaultOptions.PIC_DEFAULT_MAX_HEIGHT);
    }

    @Override
    public byte getFieldType() {
        return 4;
    }

    @Override
    public boolean isComplete() {
        return picture != null;
    }


    @Override
    public Object getPicture() {
        return picObject;
    }

    @Override
    public void setPicture(Object pic) {
        picObject = pic;
    }

    @Override
    public void setPicturyBytes(byte[] picBytes) {
        // Setting null makes the field incomplete again and its post value empty.
        picture = picBytes;
    }

    @Override
    public int getAllowedMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getAllowedMaxWidth() {
        return maxWidth;
    }
}
