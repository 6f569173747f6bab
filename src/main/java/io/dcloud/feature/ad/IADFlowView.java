package io.dcloud.feature.ad;

import android.view.View;

/** What a network renders feed ads into, inside an AdFlowView. */
public interface IADFlowView {
    /**
     * Added to the AdFlowView in setChildView. The view's events go back to that AdFlowView.
     */
    View getView();

    void bind(Object ads);

    void renderingBind(Object ads);

    void changeDownloadStatus();
}
