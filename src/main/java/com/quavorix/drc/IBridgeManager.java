/*
 * Discovers DNS-SD services of one type on the local network and reports them to native code. The
 * constructor starts discovery right away. Each found service whose type matches exactly is
 * resolved by a new IBridgeManagerResolveListener, which reports name, address and port through
 * bridgeAdded. Lost services are reported by name alone through bridgeRemoved.
 */
package com.quavorix.drc;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class IBridgeManager {
	private NsdManager mNsdManager;
	private IBridgeManager _instance;

	private NsdManager.ResolveListener mResolveListener;
	private NsdManager.DiscoveryListener mDiscoveryListener;
	private NsdManager.RegistrationListener mRegistrationListener;

	/**
	 * The service type passed both to discoverServices and to the exact string comparison in
	 * onServiceFound.
	 */
	final String mType;

	public IBridgeManager(Context context, String type) {
		Log.d("IBridgeManager", "Initializing...");

		mType = type;
		mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			@Override
			public void onDiscoveryStarted(String regType) {
				Log.d("IBridgeManager", "Service discovery started");
			}

			@Override
			public void onServiceFound(NsdServiceInfo service) {
				Log.d("IBridgeManager", "Service discovery success" + service);
				// Only services whose reported type equals mType exactly are resolved; any other
				// type is logged and ignored.
				if (service.getServiceType().equals(mType)) {
					mNsdManager.resolveService(service, new IBridgeManagerResolveListener(_instance));
				}
			}

			@Override
			public void onServiceLost(NsdServiceInfo service) {
				Log.e("IBridgeManager", "service lost" + service);
				// Removal is reported by service name only, which native code has to match against
				// the name given to bridgeAdded.
				bridgeRemoved(service.getServiceName());
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.i("IBridgeManager", "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("IBridgeManager", "Discovery failed: Error code:" + errorCode);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("IBridgeManager", "Discovery failed: Error code:" + errorCode);
				// Asks the manager to stop discovery again with the same listener after a failed
				// stop.
				mNsdManager.stopServiceDiscovery(this);
			}
		};

		mNsdManager.discoverServices(mType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
	}

	public static native void bridgeAdded(String serviceName, String serviceAddress, int servicePort);

	public static native void bridgeRemoved(String serviceName);
}
