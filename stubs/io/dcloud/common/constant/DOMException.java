// Stand-in for the app runtime that loads this module: the error object handed to the page.
package io.dcloud.common.constant;

import org.json.JSONException;
import org.json.JSONObject;

public class DOMException {
    public static String toJSON(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
