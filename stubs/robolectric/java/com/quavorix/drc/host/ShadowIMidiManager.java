package com.quavorix.drc.host;

import com.quavorix.drc.IMidiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Part of the stand-in for the Qt app's C++ side (see NativeSide): IMidiManager's natives. */
@Implements(IMidiManager.class)
public class ShadowIMidiManager {
    /**
     * Each native here only records its call with NativeSide, and nothing is passed on to native
     * code.
     */
    @Implementation
    protected static void midiIn(String deviceName, int status, int data1, int data2, float timestamp) {
        NativeSide.call("midiIn", deviceName, status, data1, data2, timestamp);
    }

    @Implementation
    protected static void outputDeviceAdded(String name) {
        NativeSide.call("outputDeviceAdded", name);
    }

    @Implementation
    protected static void inputDeviceAdded(String name) {
        NativeSide.call("inputDeviceAdded", name);
    }

    @Implementation
    protected static void outputDeviceRemoved(String name) {
        NativeSide.call("outputDeviceRemoved", name);
    }

    @Implementation
    protected static void inputDeviceRemoved(String name) {
        NativeSide.call("inputDeviceRemoved", name);
    }
}
