package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This class holds details about an invisible field on an input-form.
 * With invisible fields one can add wildcard-Strings
 * which are replaced later on with a value from this class.
 * E.g. $0 is replaced with the event-id, $1 with the subscription-id
 * and $2 with the feed-id set in this field.
 *
 * @see InputForm
 */
public class InputFieldSourceIdentifier extends AInputField {

    private String eventID;
    private String subscriptionID;
    private String feedID;


    public InputFieldSourceIdentifier(JSONObject jsonDefinition)
            throws JSONException {
        super(jsonDefinition);
    }

    protected void interpretFieldSpecificFields(JSONObject jsonDefinition)
            throws JSONException {
        // The identifiers are set through the setters.
        // Nothing to do at parse-time.
    }

    @Override
    protected String getPostValue(int i) {
        final String value;
        // Index 1 posts the subscription ID and 2 the feed ID. Index 0 or any other digit posts
        // the event ID.
        switch (i) {
            case 1:
                value = subscriptionID;
                break;
            case 2:
                value = feedID;
                break;
            default:
                value = eventID;
                break;
        }
        // A null ID is returned as is. AInputField.appendPostData then drops that wildcard but
        // keeps the key's static text.
        return value;
    }

    @Override
    public byte getFieldType() {
        return 6;
    }

    @Override
    public boolean isComplete() {
        // All three IDs must be set through the setters; none of them comes from the JSON
        // definition.
        return eventID != null
                && subscriptionID != null
                && feedID != null;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public void setSubscriptionID(String subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public void setFeedID(String feedID) {
        this.feedID = feedID;
    }
}
