/*
 * Resolves one discovered service and passes its name, host address string and port to native code
 * through IBridgeManager.bridgeAdded.
 */
package com.quavorix.drc;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class IBridgeManagerResolveListener implements NsdManager.ResolveListener
{
    private IBridgeManager _manager;

    public IBridgeManagerResolveListener(IBridgeManager manager)
    {
        _manager = manager;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
    {
        // A failed resolve is only logged, so that service is never reported as added.
        Log.e("IBridgeManager", "Resolve failed" + errorCode);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo service) {
        Log.e("IBridgeManager", "Resolve Succeeded. " + service);
        IBridgeManager.bridgeAdded(service.getServiceName(), service.getHost().getHostAddress(), service.getPort());
    }

}
