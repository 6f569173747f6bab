// Stand-in for the app runtime that loads this module: the page that calls the module.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    IApp obtainApp();

    /** Pixels per dp of the page. */
    float getScale();

    /** Runs a script in the page. */
    void executeScript(String script);
}
