/*
 * Callback that receives every meta-data JSON the controller loads. A JSONException thrown here is
 * logged by the caller and does not stop the other interpreters.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public interface IClientMetaDataInterpreter {

    void interpretMetaDataUpdate(final JSONObject update) throws JSONException;

}
