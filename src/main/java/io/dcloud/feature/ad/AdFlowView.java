/*
 * Connects one ad network's feed view to the page. setChildView adds the network's IADFlowView as
 * a child, and bind, renderingBind and changeDownloadStatus are passed straight on to it. The
 * child reports back through onDownload, onRendering and onDislike. Each of these runs the page
 * callback stored by the matching set...Listener call as an OK result with keep set to true, so
 * one callback id can receive many events.
 */
package io.dcloud.feature.ad;

import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.nativeObj.NativeView;

import org.json.JSONObject;

/**
 * The native view that shows feed ads. It holds one network's IADFlowView and sends that view's
 * events to the page's listener callbacks.
 */
public class AdFlowView extends NativeView {
    /**
     * The page that every listener callback runs in.
     */
    private IWebview mWebview;
    private IADFlowView mChildView;
    private String mDownloadCallbackId;
    private String mRenderingCallbackId;
    private String mDislikeCallbackId;

    public AdFlowView(Context context, IWebview webview, String viewUuid, String uuid, JSONObject styles) {
        super(context, viewUuid);
        mWebview = webview;
    }

    public IADFlowView getChildView() {
        return mChildView;
    }

    /**
     * Must run before bind, renderingBind or changeDownloadStatus, because they call mChildView
     * with no null check.
     */
    public void setChildView(IADFlowView childView) {
        mChildView = childView;
        addView(childView.getView());
    }

    public void bind(Object ads) {
        mChildView.bind(ads);
    }

    public void renderingBind(Object ads) {
        mChildView.renderingBind(ads);
    }

    public void changeDownloadStatus() {
        mChildView.changeDownloadStatus();
    }

    // args: [uuid, viewUuid, callbackId]
    public void setDownloadListener(IWebview webview, String[] args) {
        mDownloadCallbackId = args[2];
    }

    public void setRenderingListener(IWebview webview, String[] args) {
        mRenderingCallbackId = args[2];
    }

    public void setDislikeListener(IWebview webview, String[] args) {
        mDislikeCallbackId = args[2];
    }

    /** Called by the child view. */
    public void onDownload(JSONObject data) {
        callback(mDownloadCallbackId, data);
    }

    public void onRendering(JSONObject data) {
        callback(mRenderingCallbackId, data);
    }

    public void onDislike(JSONObject data) {
        callback(mDislikeCallbackId, data);
    }

    /**
     * Events that arrive before their listener is set are dropped, because the id is still null.
     */
    private void callback(String callbackId, JSONObject data) {
        if (callbackId != null) {
            JSUtil.execCallback(mWebview, callbackId, data, JSUtil.OK, true);
        }
    }
}
