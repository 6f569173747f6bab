// Stand-in for the app runtime that loads this module: a native view that the page names by uuid.
package io.dcloud.feature.nativeObj;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeView extends FrameLayout {
    public String mUUID;

    public NativeView(Context context, String uuid) {
        super(context);
        mUUID = uuid;
    }
}
