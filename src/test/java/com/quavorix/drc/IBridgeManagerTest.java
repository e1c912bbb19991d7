/*
 * Tests that DNS-SD discovery of "_drc._tcp." services reaches the native side. A found service of
 * that type is resolved, a resolved one is reported as bridgeAdded with its host address and port,
 * and a lost one is reported as bridgeRemoved by name. The @Before launch registers the only
 * discovery listener, and the tests then call it directly as NsdManager would.
 */
package com.quavorix.drc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.quavorix.drc.host.DRCStart;
import com.quavorix.drc.host.NativeSide;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class IBridgeManagerTest {
    private ShadowNsdManager nsd;
    private NsdManager.DiscoveryListener discovery;

    @Before
    public void launch() {
        DRCStart.launch(null);
        nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        discovery = nsd.getDiscoveryListeners("_drc._tcp.").get(0);
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        return service;
    }

    @Test
    public void resolvedBridgesAreAddedAndLostOnesRemoved() {
        NsdServiceInfo printer = service("Printer", "_ipp._tcp.");
        discovery.onServiceFound(printer);
        // A service of another type must get no resolve request.
        assertNull(nsd.getResolveListeners(printer));

        NsdServiceInfo stage = service("Stage", "_drc._tcp.");
        discovery.onServiceFound(stage);
        stage.setHost(InetAddress.getLoopbackAddress());
        stage.setPort(9000);
        nsd.getResolveListeners(stage).get(0).onServiceResolved(stage);
        discovery.onServiceLost(stage);
        assertEquals(Arrays.asList("bridgeAdded(\"Stage\", \"127.0.0.1\", 9000)", "bridgeRemoved(\"Stage\")"), NativeSide.calls());
    }

    @Test
    public void failedStartIsLogged() {
        // As NsdManager does, the listener is dropped before the failure is reported.
        ((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(discovery);
        // FAILURE_INTERNAL_ERROR is 0, hence "Error code:0" in the expected log.
        discovery.onStartDiscoveryFailed("_drc._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        assertTrue(Logged.contains("IBridgeManager", "Discovery failed: Error code:0"));
    }
}
