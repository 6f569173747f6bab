// Stand-in for the app runtime that loads this module: the running app.
package io.dcloud.common.DHInterface;

public interface IApp {
    String obtainAppId();

    String obtainAppName();
}
