// Stand-in for the app runtime that loads this module: its native view feature, which keeps the page's
// native views and closes them.
package io.dcloud.feature.nativeObj;

import android.view.ViewGroup;

import io.dcloud.common.DHInterface.IWebview;

import java.util.HashMap;
import java.util.Map;

public class NativeBitmapMgr {
    public Map<String, NativeView> mNativeViews = new HashMap<String, NativeView>();

    public NativeBitmapMgr() {
    }

    /** Handles close [viewUuid]; any other action answers null. */
    public String execute(IWebview pWebViewImpl, String action, String[] args) {
        if ("close".equals(action)) {
            NativeView view = mNativeViews.get(args[0]);
            if (view != null) {
                destroyNativeView(view);
            }
        }
        return null;
    }

    public Object doForFeature(String action, Object obj) {
        return null;
    }

    public synchronized void destroyNativeView(NativeView nativeView) {
        mNativeViews.remove(nativeView.mUUID);
        ViewGroup parent = (ViewGroup) nativeView.getParent();
        if (parent != null) {
            parent.removeView(nativeView);
        }
    }
}
