package io.dcloud.feature.ad;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad network, built by AdFlowMgr by reflection from the class name that the runtime gives for
 * its tag.
 */
public abstract class IADBaseModule {
    /**
     * The key under which this network's own status is kept in adStatus. getAdStutus reads 0 until
     * it is set.
     */
    public String AD_TAG;
    /**
     * Feed ad request status by network tag: 0 not asked, 1 asking, 2 ads delivered, 3 failed. It is
     * set by the network, and read from other threads.
     */
    public Map<String, Integer> adStatus = new ConcurrentHashMap<String, Integer>();

    /** This network's own feed ad request status, 0 when unset. */
    public int getAdStutus() {
        Integer status = adStatus.get(AD_TAG);
        return status == null ? 0 : status;
    }

    public abstract IRewardModule getReward(String adpid, JSONObject urlCallback, Activity activity);

    /** Asks for count feed ads for the network's slot realAdpid; answers through listener. */
    public abstract void getADs(IApp app, Activity activity, String realAdpid, String adpid, int count, String type, String width, ADsRequestResultListener listener);

    /** The ads kept for one item of a getADs answer, or null. */
    public abstract Object findADs(JSONObject ad);

    /** The slot ids of one ad: "adid_ad" (the network's) and "adid_dcloud" (the adpid). */
    public abstract Map<String, String> findAdpIdMap(JSONObject ad);

    /**
     * The view sends its events to adFlowView through onDownload, onRendering and onDislike.
     */
    public abstract IADFlowView createADFlowView(AdFlowView adFlowView, String adpidAd, String adpidDcloud);

    /** The height in px of the ads found by findADs, shown at widthPx. */
    public abstract int getTotalHeight(Context context, Object ads, int widthPx);

    /**
     * ad is one item of a getADs answer, as findADs takes it.
     */
    public abstract void releaseAdData(JSONObject ad, Object callback);

    /** Drops the data of the ads shown in the view. */
    public abstract void cleanAdData(NativeView nativeView);

    public interface RewardResultListener {
        void load();

        void error(int code, String msg, boolean last);

        void close(boolean complete);

        void verify(boolean valid);
    }

    public interface ADsRequestResultListener {
        /**
         * Both carry the tag, so one listener can tell apart networks that answer in any order.
         */
        void success(JSONArray ads, String tag);

        /** data is {code, message}. */
        void fail(JSONObject data, String tag);
    }
}
