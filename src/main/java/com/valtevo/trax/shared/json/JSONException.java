package com.valtevo.trax.shared.json;

/**
 * Thrown when a JSON text can't be parsed or a value is missing or of the wrong type.
 */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
