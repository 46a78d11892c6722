/*
 * Wraps one reply object and pulls out its meta and data parts; the context argument is not kept.
 */
package mam.reader.ilibrary.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answers: {"meta":{"code":...},"data":{...}}
 */
public class ResponseParser {

    private JSONObject response;

    public ResponseParser(Context context, JSONObject response) {
        this.response = response;
    }

    public JSONObject getMeta() throws JSONException {
        // getJSONObject throws JSONException when the key is missing or does not hold an object.
        return response.getJSONObject("meta");
    }

    public JSONObject getDataObject() throws JSONException {
        return response.getJSONObject("data");
    }
}
