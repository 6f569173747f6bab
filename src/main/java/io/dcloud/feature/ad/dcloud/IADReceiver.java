package io.dcloud.feature.ad.dcloud;

import org.json.JSONObject;

/** Gets the answer of ADHandler.pull. */
public interface IADReceiver {
    /**
     * Called once, on the pull thread, with the first good answer.
     */
    void onReceiver(JSONObject response);

    /** code is the last HTTP status, or the failure's message when no host answered. */
    void onError(String method, String code);
}
