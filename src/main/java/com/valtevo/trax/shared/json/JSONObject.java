/*
 * Offers the J2ME-style JSON object API on top of org.json.JSONObject. Each method passes through
 * to the wrapped object and turns org.json's exceptions into the checked JSONException. wrap and
 * unwrap move values across that boundary: values going in are unwrapped, so org.json stores only
 * its own types. Nested objects and arrays coming out of get and remove are wrapped again, so
 * those calls hand callers this package's types.
 */
package com.valtevo.trax.shared.json;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An unordered collection of name/value pairs, as the J2ME JSON API offers it: keys() gives an
 * Enumeration and JSONException is checked. Parsing and formatting are org.json's.
 */
public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Keeps the reference, so this wrapper reads and writes the same data as the org.json object
     * it was given.
     */
    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * Wraps org.json's objects and arrays into this package's types.
     */
    static Object wrap(Object value) {
        // Only the two container types are replaced. Strings, numbers, booleans and
        // JSONObject.NULL pass through unchanged, and null stays null.
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        } else if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    static Object unwrap(Object value) {
        // The reverse of wrap: a wrapper yields its underlying org.json object, so put and append
        // store real org.json containers that toString can format.
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        } else if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }

    public Object get(String key) throws JSONException {
        try {
            return wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public double getDouble(String key) throws JSONException {
        try {
            return json.getDouble(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String key) throws JSONException {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return json.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public Enumeration keys() {
        // The returned Enumeration is backed by org.json's key iterator for as long as it is used;
        // it is not a separate copy of the keys.
        final Iterator it = json.keys();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public Object nextElement() {
                return it.next();
            }
        };
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public double optDouble(String key) {
        return json.optDouble(key);
    }

    public int optInt(String key) {
        return json.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        // Unlike the one-argument form, this returns defaultValue for both a missing key and an
        // explicit JSON null. Any other value is turned into text with toString, so the number 5
        // gives "5".
        Object value = json.opt(key);
        return value == null || value == org.json.JSONObject.NULL ? defaultValue : value.toString();
    }

    public JSONArray optJSONArray(String key) {
        // optJSONArray returns null when the key is absent or holds something other than an array,
        // and that null is passed on instead of being wrapped.
        org.json.JSONArray a = json.optJSONArray(key);
        return a == null ? null : new JSONArray(a);
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject o = json.optJSONObject(key);
        return o == null ? null : new JSONObject(o);
    }

    public JSONObject put(String key, int value) throws JSONException {
        // Boxes the number and goes through put(String, Object), so the same unwrapping and
        // exception handling apply.
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            // unwrap stores a wrapper from this package as the org.json object inside it, so the
            // tree holds only org.json types.
            json.put(key, unwrap(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Appends value to the array under key, creating the array if there is none.
     */
    public JSONObject append(String key, Object value) throws JSONException {
        // opt returns null only when the key is absent. An explicit JSON null is JSONObject.NULL,
        // which is neither null nor an array, so it leads to the exception below.
        Object current = json.opt(key);
        try {
            if (current == null) {
                json.put(key, new org.json.JSONArray().put(unwrap(value)));
            } else if (current instanceof org.json.JSONArray) {
                ((org.json.JSONArray) current).put(unwrap(value));
            } else {
                // This is the package's own exception type, so the catch for
                // org.json.JSONException lets it pass and it reaches the caller unchanged.
                throw new JSONException("JSONObject[" + key + "] is not a JSONArray.");
            }
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object remove(String key) {
        // Returns the removed value wrapped the same way get does, or null when the key was
        // absent.
        return wrap(json.remove(key));
    }

    public String toString() {
        return json.toString();
    }
}
