// Stand-in for the app runtime that loads this module: the kinds of its managers.
package io.dcloud.common.DHInterface;

public interface IMgr {
    enum MgrType {
        FeatureMgr
    }
}
