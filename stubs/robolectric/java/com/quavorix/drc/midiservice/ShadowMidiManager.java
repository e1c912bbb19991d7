package com.quavorix.drc.midiservice;

import android.content.Context;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's MIDI service, which Robolectric does not serve. install() puts it behind
 * getSystemService(MIDI_SERVICE); its MidiManager reports devices to the registered callbacks and
 * opens them. The device's side: plugIn, unplug, and send out of an output port to the receivers
 * connected there.
 */
@Implements(MidiManager.class)
public class ShadowMidiManager {
    private static final List<MidiDeviceInfo> devices = new ArrayList<>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new HashMap<>();
    /** The output ports opened, by device id and port number. */
    private static final Map<String, List<MidiOutputPort>> outputPorts = new HashMap<>();
    private static int lastId;

    public static void install() {
        devices.clear();
        callbacks.clear();
        outputPorts.clear();
        lastId = 0;
        // The binder service is a null proxy, so any MidiManager call not shadowed here gets null
        // or zero answers instead of reaching a service.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    /**
     * A null handler fails here at the first post, unlike Android, where a null handler leaves the
     * callback thread unspecified.
     */
    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return devices.toArray(new MidiDeviceInfo[0]);
    }

    /** A device that is not plugged in opens as null, as a failed open does. */
    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiDevice device = !devices.contains(info) ? null : ReflectionHelpers.callConstructor(MidiDevice.class,
                ClassParameter.from(MidiDeviceInfo.class, info),
                ClassParameter.from(IMidiDeviceServer.class, ReflectionHelpers.createNullProxy(IMidiDeviceServer.class)),
                ClassParameter.from(IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class)),
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(IBinder.class, null));
        // A null handler throws here, unlike Android, where a null handler leaves the listener's
        // thread unspecified.
        handler.post(() -> listener.onDeviceOpened(device));
    }

    static MidiOutputPort openOutputPort(MidiDeviceInfo info, int portNumber) {
        MidiOutputPort port = ReflectionHelpers.callConstructor(MidiOutputPort.class,
                ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, portNumber));
        outputPorts.computeIfAbsent(info.getId() + ":" + portNumber, key -> new ArrayList<>()).add(port);
        return port;
    }

    /** The device's side: plugs in a device with the given name and port counts. */
    public static MidiDeviceInfo plugIn(String name, int inputs, int outputs) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, ++lastId, inputs, outputs,
                new String[inputs], new String[outputs], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        devices.add(info);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceAdded(info)));
        return info;
    }

    /** The device's side: unplugs a device. */
    public static void unplug(MidiDeviceInfo info) {
        // Unplugging a device that was never plugged in still sends onDeviceRemoved to every
        // registered callback.
        devices.remove(info);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceRemoved(info)));
    }

    /** The device's side: sends bytes out of an output port to every receiver connected there. */
    public static void send(MidiDeviceInfo info, int portNumber, byte[] data, int offset, int count) throws IOException {
        for (MidiOutputPort port : outputPorts.getOrDefault(info.getId() + ":" + portNumber, new ArrayList<>())) {
            for (MidiReceiver receiver : Shadow.<ShadowMidiOutputPort>extract(port).receivers)
                receiver.send(data, offset, count);
        }
    }
}
