package com.quavorix.drc.host;

import com.quavorix.drc.IBridgeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Part of the stand-in for the Qt app's C++ side (see NativeSide): IBridgeManager's natives. */
@Implements(IBridgeManager.class)
public class ShadowIBridgeManager {
    /**
     * These natives only record the call with NativeSide; no native code runs.
     */
    @Implementation
    protected static void bridgeAdded(String serviceName, String serviceAddress, int servicePort) {
        NativeSide.call("bridgeAdded", serviceName, serviceAddress, servicePort);
    }

    @Implementation
    protected static void bridgeRemoved(String serviceName) {
        NativeSide.call("bridgeRemoved", serviceName);
    }
}
