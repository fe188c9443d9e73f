package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFormField;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This class holds details about an input-field delivered with an input form
 * controlled by the push-plugin.
 * All different types of fields inherit from this class and
 * do not add much logic on their own.
 *
 * @see InputForm
 */
public abstract class AInputField implements IInputFormField {

    private String label;
    private boolean mandatory;
    private String postKey;
    /**
     * Null when not specified. Else it contains a pointer to an array of bytes.
     * Each byte in this array is a login id. This field specifies
     * which login(s) need(s) to be active to send this input data.
     */
    protected byte[] requiredLogins;

    /**
     * Both parse steps run inside this constructor, so a subclass's interpretFieldSpecificFields
     * executes before that subclass's own field initializers, and any subclass field with an
     * initializer gets that value again once parsing returns.
     */
    public AInputField(JSONObject jsonDefinition) throws JSONException {
        interpretBasicJson(jsonDefinition);
        interpretFieldSpecificFields(jsonDefinition);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean nowMandatory) {
        mandatory = nowMandatory;
    }

    public void setLabel(String nuLabel) {
        label = nuLabel;
    }

    /**
     * Parses a JSON object for general fields contained
     * by the given message-data.
     *
     * @param jsonObject Json-message to be parsed.
     * @throws JSONException When the JSON-message is invalid.
     */
    public void interpretBasicJson(JSONObject jsonObject) throws JSONException {
        // Unlike the opt calls below, "postkey" has no default, so a definition without it fails
        // the whole field. A missing "man" makes the field mandatory, and a missing "lbl" gives an
        // empty label.
        postKey = jsonObject.getString("postkey");
        mandatory = jsonObject.optBoolean("man", true);
        label = jsonObject.optString("lbl", "");

        // Get required logins (if specified):
        JSONArray requiredLogsArray = jsonObject.optJSONArray("req_log");
        // Without "req_log", requiredLogins stays null. A present but empty array yields a
        // zero-length array, not null.
        if (requiredLogsArray != null) {
            // Required login-type(s) are specified:
            int l = requiredLogsArray.length();
            requiredLogins = new byte[l];
            for (int i = 0; i < l; i++) {
                // Each entry is narrowed to a byte, so values outside -128..127 wrap; for example
                // 300 becomes 44.
                requiredLogins[i] = (byte) requiredLogsArray.getInt(i);
            }
        }
    }

    /**
     * Appends the data of this field to the given String-Buffer
     * using the post-key for this field (if any data exists)
     * @param postData Already generated post-data for other fields.
     *                 This string will only be appended with new data.
     *                 The data in the string will remain untouched.
     * @see com.valtevo.me.client_modules.shared.input_form.AInputField#getPostKey()
     */
    public void appendPostData(PushPluginController ppc, StringBuffer postData) {
        // The separator is added before knowing whether this field yields anything, so a trailing
        // '&' can remain. appendAmpWhenNecessary never adds a second one after it.
        appendAmpWhenNecessary(postData);

        // --------------------------------------
        // Append additional data when necessary:
        String localParameter = postKey;

        int l = localParameter.length();
        // Copies static text and replaces each '$' plus one following digit with
        // getPostValue(digit). For example, key "lat=$0&lon=$1" on a location field appends
        // "lat=48.1&lon=11.5".
        for (int startIndex = 0; startIndex < l;) {
            int wildcardIndex = localParameter.indexOf('$', startIndex);

            if (wildcardIndex < 0) {
                // Append remaining possibly static content:
                postData.append(localParameter.substring(startIndex));
                break;
            }
            // A '$' as the last character has no index digit, so parsing stops. The text between
            // the previous wildcard and that '$' is not appended.
            if (wildcardIndex + 2 > l) {
                CoreLog.e("[AInputField] Got a bad parameter string: "
                        +localParameter);
                CoreLog.e("[AInputField] ... aborted.");
                break;
            }

            // -- Append static content:
            postData.append(localParameter.substring(startIndex,wildcardIndex));

            // -- Replace wildcard token:
            int index = Integer.parseInt(localParameter.substring(wildcardIndex+1,
                    wildcardIndex+2));

            // The index is parsed from a single character, so it runs 0..9. A non-digit after '$'
            // makes parseInt throw NumberFormatException out of this method.
            if (index >= 0) {
                String postValue = getPostValue(index);
                // A null value drops the wildcard but keeps the surrounding static text.
                if (postValue != null) {
                    postData.append(postValue);
                }
            }

            startIndex = wildcardIndex +2;
        }
    }

    /**
     * Appends an '&'-character to the given buffer when necessary.
     * When one should be appended is depending on the current content
     * of the given buffer.
     * @param sb Buffer to be appended.
     */
    protected void appendAmpWhenNecessary(StringBuffer sb) {
        final int postDataLength = sb.length();
        // An empty buffer gets no separator, so the first field starts without '&'.
        if (postDataLength > 0) {
            if (sb.charAt(postDataLength -1) != '&') {
                sb.append('&');
            }
        }
    }

    /**
     * Parses the given JSON object to interpret field-type specific information.
     * @param jsonDefinition Json-message to be parsed.
     * @throws JSONException When the JSON-message is invalid.
     */
    protected abstract void interpretFieldSpecificFields(JSONObject jsonDefinition)
            throws JSONException;

    /**
     * Should return the value to be sent to the server when a server-side-interface
     * is executed.
     * @return The value to be sent to the server when a server-side-interface
     *         is executed.
     */
    protected abstract String getPostValue(int i);

    /**
     * Returns the post-key which denotes where to store the content of this field
     * when sending the interface-data to the server.
     * The key can contain wildcards:
     * Simply write '$i' to use the i'th replacement-string.
     * Each wildcard is then replaced with the associated replacement-string.
     * (i can be between 0 and 9)
     * @return The post-key which denotes where to store the content of this field
     *         when sending the interface-data to the server.
     */
    protected String getPostKey() {
        return postKey;
    }

    @Override
    public byte[] getRequiredLogins() {
        return requiredLogins;
    }

    /**
     * Executes this input-field.
     * @param inputForm The input-form this form is a child of.
     */
    @SuppressWarnings({"EmptyMethod"})
    public void execute(InputForm inputForm) {
        // to be overwritten by implementing classes
    }
}
