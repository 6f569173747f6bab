// Stand-in for the app runtime that loads this module: its feature manager, which answers events.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
    public abstract Object processEvent(IMgr.MgrType pEventType, int pActionType, Object pArgs);
}
