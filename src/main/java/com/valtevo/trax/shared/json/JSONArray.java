/*
 * Wraps an org.json array and turns each org.json exception into this package's checked
 * JSONException, so callers see only the checked type.
 */
package com.valtevo.trax.shared.json;

/**
 * An ordered sequence of values, as the J2ME JSON API offers it. Parsing is org.json's.
 */
public class JSONArray {

    final org.json.JSONArray json;

    public JSONArray(String source) throws JSONException {
        try {
            json = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Keeps the given array instead of copying it. JSONObject uses this to hand out nested arrays,
     * so later changes to that array show through this wrapper.
     */
    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public int getInt(int index) throws JSONException {
        try {
            return json.getInt(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(int index) throws JSONException {
        try {
            return json.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            // A nested object comes back as this package's JSONObject around the same org.json
            // object.
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String toString() {
        return json.toString();
    }
}
