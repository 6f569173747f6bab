// Stand-in for an ad network's module: it serves made-up ads for any non-empty slot id, so that the
// module's ad calls run without the network's SDK. GdtAdModule and CsjAdModule give it its tag.
package io.dcloud.feature.ad.stub;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.ad.IRewardModule;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StubAdModule extends IADBaseModule {
    static final int NO_SLOT = 6000;
    static final String NO_SLOT_MESSAGE = "slot id is empty";
    // How long the network takes to answer a feed ad request.
    private static final long ANSWER_MS = 100;

    private final AtomicInteger mLastAdId = new AtomicInteger();
    // adid -> the ad served
    private final Map<String, JSONObject> mAds = new ConcurrentHashMap<String, JSONObject>();
    // view -> the adids shown in it
    private final Map<NativeView, List<String>> mViewAds = new ConcurrentHashMap<NativeView, List<String>>();

    protected StubAdModule(String tag) {
        AD_TAG = tag;
    }

    @Override
    public IRewardModule getReward(String adpid, JSONObject urlCallback, Activity activity) {
        return new Reward(urlCallback);
    }

    @Override
    public void getADs(IApp app, Activity activity, String realAdpid, String adpid, int count, String type, String width, ADsRequestResultListener listener) {
        adStatus.put(AD_TAG, 1);
        new Thread(() -> {
            try {
                Thread.sleep(ANSWER_MS);
                if (realAdpid == null || realAdpid.isEmpty()) {
                    adStatus.put(AD_TAG, 3);
                    listener.fail(new JSONObject().put("code", NO_SLOT).put("message", NO_SLOT_MESSAGE), AD_TAG);
                    return;
                }
                JSONArray ads = new JSONArray();
                for (int i = 0; i < count; i++) {
                    String adid = AD_TAG + "_" + mLastAdId.incrementAndGet();
                    JSONObject ad = new JSONObject().put("provider", AD_TAG).put("adid", adid)
                            .put("title", AD_TAG + " " + type + " ad " + adid).put("adpid", adpid).put("slot", realAdpid);
                    mAds.put(adid, ad);
                    ads.put(ad);
                }
                adStatus.put(AD_TAG, 2);
                listener.success(ads, AD_TAG);
            } catch (InterruptedException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    /** The kept ad of the item, as a list of one, or null. */
    @Override
    public Object findADs(JSONObject ad) {
        JSONObject kept = mAds.get(ad.optString("adid"));
        return kept == null ? null : List.of(kept);
    }

    @Override
    public Map<String, String> findAdpIdMap(JSONObject ad) {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject kept = mAds.get(ad.optString("adid"));
        if (kept != null) {
            map.put("adid_ad", kept.optString("slot"));
            map.put("adid_dcloud", kept.optString("adpid"));
        }
        return map;
    }

    @Override
    public IADFlowView createADFlowView(AdFlowView adFlowView, String adpidAd, String adpidDcloud) {
        return new FlowView(adFlowView);
    }

    /** Each ad is 16:9 at the given width. */
    @Override
    public int getTotalHeight(Context context, Object ads, int widthPx) {
        return ((List<?>) ads).size() * widthPx * 9 / 16;
    }

    @Override
    public void releaseAdData(JSONObject ad, Object callback) {
        mAds.remove(ad.optString("adid"));
    }

    @Override
    public void cleanAdData(NativeView nativeView) {
        List<String> adids = mViewAds.remove(nativeView);
        if (adids != null) {
            for (String adid : adids) {
                mAds.remove(adid);
            }
        }
    }

    private class Reward extends IRewardModule {
        private final JSONObject mUrlCallback;
        private RewardResultListener mListener;

        Reward(JSONObject urlCallback) {
            AD_TAG = StubAdModule.this.AD_TAG;
            mUrlCallback = urlCallback;
        }

        @Override
        public void loadReward(String realAdpid, String adpid, RewardResultListener listener) {
            mListener = listener;
            if (realAdpid == null || realAdpid.isEmpty()) {
                listener.error(NO_SLOT, NO_SLOT_MESSAGE, false);
            } else {
                listener.load();
            }
        }

        /** Plays the video to its end; the reward is verified when the ad has a urlCallback. */
        @Override
        public void showReward() {
            if (mUrlCallback != null) {
                mListener.verify(true);
            }
            mListener.close(true);
        }

        @Override
        public void destroyReward() {
            mListener = null;
        }
    }

    /** Shows the bound ads' titles; a tap on it dislikes them. */
    private class FlowView extends TextView implements IADFlowView {
        private final AdFlowView mParent;
        private boolean mDownloading;

        FlowView(AdFlowView parent) {
            super(parent.getContext());
            mParent = parent;
            setOnClickListener(v -> mParent.onDislike(event("dislike")));
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void bind(Object ads) {
            List<String> adids = new ArrayList<String>();
            StringBuilder titles = new StringBuilder();
            for (Object ad : (List<?>) ads) {
                adids.add(((JSONObject) ad).optString("adid"));
                titles.append(((JSONObject) ad).optString("title")).append('\n');
            }
            mViewAds.put(mParent, adids);
            setText(titles.toString().trim());
            mParent.onRendering(event("rendered"));
        }

        @Override
        public void renderingBind(Object ads) {
            bind(ads);
        }

        /** Starts or pauses the download of the advertised app. */
        @Override
        public void changeDownloadStatus() {
            mDownloading = !mDownloading;
            mParent.onDownload(event(mDownloading ? "downloading" : "paused"));
        }

        private JSONObject event(String type) {
            try {
                return new JSONObject().put("provider", AD_TAG).put("type", type).put("text", getText().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
