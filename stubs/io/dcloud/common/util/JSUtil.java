// Stand-in for the app runtime that loads this module: builds the scripts that answer the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /** A value for the page: a quoted string, or the text as it is. */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }

    public static String wrapJsVar(JSONArray value) {
        return value.toString();
    }

    /**
     * Calls the page's callback: the message is a JS value when isJson, else a string; keep leaves
     * the callback open for more calls.
     */
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson, boolean keep) {
        webview.executeScript("__callback(" + JSONObject.quote(callbackId) + "," + status + ","
                + (isJson ? message : JSONObject.quote(message)) + "," + keep + ");");
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keep) {
        execCallback(webview, callbackId, message.toString(), status, true, keep);
    }
}
