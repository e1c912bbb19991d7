/*
 * Connects MIDI hardware to native code through two paths, chosen once in the constructor. Device
 * arrivals and departures are turned into named input and output reports by native callbacks, and
 * incoming messages go to midiIn as status plus two data bytes. Outgoing messages come from native
 * code through the static send, which uses the last constructed instance and only reaches devices
 * from the USB driver path. DRCActivity.initialize turns reporting on through setRunning, and on
 * the android.media.midi path that also registers devices connected earlier.
 */
package com.quavorix.drc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * With FEATURE_MIDI it uses android.media.midi; otherwise it uses the USB MIDI driver. Device
 * names are reported to native code, and reports and all incoming events are dropped while
 * _running is false.
 */
public class IMidiManager
{
    /**
     * USB device to product name, so a detach can report removal with the same name that was used
     * when it was added. One map is kept per direction.
     */
    private HashMap<UsbDevice, String> _inputDevices = new HashMap<UsbDevice, String>();
    private HashMap<UsbDevice, String> _outputDevices = new HashMap<UsbDevice, String>();

    private UsbMidiDriver usbMidiDriver;
    private MidiManager midiManager;

    /**
     * Attach, detach and sendImpl lock on this set itself. sendImpl walks it to find output
     * devices, so on the android.media.midi path it stays empty.
     */
    private Set<UsbDevice> usbDevices = new HashSet<UsbDevice>();

    /**
     * The output ports and device that registerDevice opened, by device, so a device is opened once
     * and closed when it is removed.
     */
    private HashMap<MidiDeviceInfo, ArrayList<Closeable>> _openDevices = new HashMap<MidiDeviceInfo, ArrayList<Closeable>>();

	/**
	 * Gates all reports to native code and every forwarded event. Off from construction until
	 * setRunning(true).
	 */
	private boolean _running = false;

    /**
     * Set by each constructor call and read by the static send; null until the first IMidiManager
     * exists.
     */
    private static IMidiManager instance;

    public IMidiManager(DRCActivity activity)
    {
        instance = this;
        Log.d("DRC", "Starting MIDI Mananger");

        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            Log.d("DRC", "Using Android 6.0 MIDI features");
            midiManager = (MidiManager)activity.getSystemService(Context.MIDI_SERVICE);

            // Callbacks arrive on the main thread. registerDevice and unregisterDevice are
            // synchronized, so they don't interleave with setRunning's registration loop.
            midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo device) {
                    registerDevice(device);
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo device) {
                    unregisterDevice(device);
                }
            }, new Handler(Looper.getMainLooper()));

        } else {
            // The plain device attach and detach callbacks maintain usbDevices for sendImpl. The
            // MIDI input and output callbacks carry the names that are reported.
            usbMidiDriver = new UsbMidiDriver(activity) {
                @Override
                public void onDeviceAttached(UsbDevice usbDevice) {
                    synchronized (usbDevices) {
                        usbDevices.add(usbDevice);
                    }
                }

                @Override
                public void onDeviceDetached(UsbDevice usbDevice) {
                    synchronized (usbDevices) {
                        usbDevices.remove(usbDevice);

                        // The map entry is removed whether or not reporting is on; the removal is
                        // reported only while running.
                        if (_outputDevices.containsKey(usbDevice)) {
                            String name = _outputDevices.get(usbDevice);
                            if (_running)
                                outputDeviceRemoved(name);
                            _outputDevices.remove(usbDevice);
                        }

                        if (_inputDevices.containsKey(usbDevice)) {
                            String name = _inputDevices.get(usbDevice);
                            if (_running)
                                inputDeviceRemoved(name);
                            _inputDevices.remove(usbDevice);
                        }
                    }
                }

                @Override
                public void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice) {
                    String name = midiInputDevice.getProductName();
                    if (_running)
                        inputDeviceAdded(name);
                    // The name is stored even while not running. setRunning does not replay these,
                    // so on this path a device attached before running is never reported as added.
                    _inputDevices.put(midiInputDevice.getUsbDevice(), name);
                }

                @Override
                public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {
                    String name = midiOutputDevice.getProductName();
                    if (_running)
                        outputDeviceAdded(name);
                    _outputDevices.put(midiOutputDevice.getUsbDevice(), name);
                }

                @Override
                public void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice) {

                }

                @Override
                public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {

                }

                // This handler and the other empty handlers drop their messages; only note off,
                // note on, control change, channel aftertouch and pitch wheel reach native code.
                @Override
                public void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
                }

                @Override
                public void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
                }

                @Override
                public void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes) {
                }

                @Override
                public void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive) {
                }

                @Override
                public void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                    if (_running) {
                        // 128: note off
                        midiIn(sender.getProductName(), 128 | channel, note, velocity, 0);
                    }
                }

                @Override
                public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                    if (_running) {
                        // 144: note on
                        midiIn(sender.getProductName(), 144 | channel, note, velocity, 0);
                    }
                }

                @Override
                public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure) {

                }

                @Override
                public void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value) {
                    if (_running) {
                        // 176: control change
                        midiIn(sender.getProductName(), 176 | channel, function, value, 0);
                    }
                }

                @Override
                public void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program) {

                }

                @Override
                public void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure) {
                    if (_running) {
                        // 0xD0: channel aftertouch
                        midiIn(sender.getProductName(), 0xd0 | channel, 0, pressure, 0);
                    }
                }

                @Override
                public void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount) {
                    if (_running) {
                        // 0xE0: pitch wheel
                        midiIn(sender.getProductName(), 0xe0 | channel, 0, amount, 0);
                    }
                }

                @Override
                public void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1) {

                }

                @Override
                public void onMidiTimingClock(MidiInputDevice sender, int cable) {

                }

                @Override
                public void onMidiStart(MidiInputDevice sender, int cable) {

                }

                @Override
                public void onMidiContinue(MidiInputDevice sender, int cable) {

                }

                @Override
                public void onMidiStop(MidiInputDevice sender, int cable) {

                }

                @Override
                public void onMidiActiveSensing(MidiInputDevice sender, int cable) {

                }

                @Override
                public void onMidiReset(MidiInputDevice sender, int cable) {

                }

                @Override
                public void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int cable, int timing) {
                }

                @Override
                public void onMidiSongSelect(MidiInputDevice sender, int cable, int song) {

                }

                @Override
                public void onMidiSongPositionPointer(MidiInputDevice sender, int cable, int position) {

                }

                @Override
                public void onMidiTuneRequest(MidiInputDevice sender, int cable) {

                }
            };

            // Opened only after all callbacks are defined, so attach events from the driver find
            // them in place.
            usbMidiDriver.open();
        }
    }

    /**
     * Opens asynchronously. Ports are named "<name> <index>", with inputs and outputs counted
     * separately. A device "Keys" with two inputs and one output yields inputs "Keys 0" and "Keys
     * 1" and output "Keys 0". Only while running, and once until the device is removed.
     */
    public synchronized void registerDevice(MidiDeviceInfo device)
    {
        // The entry is stored before the asynchronous open. A second call for the same device,
        // from setRunning and onDeviceAdded together, then returns here instead of opening it
        // twice.
        if (!_running || _openDevices.containsKey(device))
            return;
        final ArrayList<Closeable> opened = new ArrayList<Closeable>();
        _openDevices.put(device, opened);

        midiManager.openDevice(device, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice midiDevice) {
                // On a failed open the empty entry stays in _openDevices, so the device is not
                // tried again until it is removed.
                if (midiDevice == null) {
                    Log.e("DRC", "could not open device");
                    return;
                }

                String name = midiDevice.getInfo().getProperties().getString("name");
                MidiDeviceInfo.PortInfo[] ports = midiDevice.getInfo().getPorts();
                Log.d("DRC", "MIDI device added. Name: " + name);
                Log.d("DRC", "Number of ports: " + ports.length);

                Log.e("DRC", "Device open");

                // c counts ports of one type only. It is reset for the output loop so both
                // directions number from 0.
                int i, c = 0;
                for (i = 0; i < ports.length; ++i) {
                    if (ports[i].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                        Log.d("DRC", name + " input " + c);
                        inputDeviceAdded(name + " " + c);
                        ++c;
                    }
                }

                for (i = 0, c = 0; i < ports.length; ++i) {
                    if (ports[i].getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                        String deviceName = name + " " + c;
                        // The port index is the count among output ports, matching the number in
                        // the reported name.
                        MidiOutputPort port = midiDevice.openOutputPort(c);
                        opened.add(port);
                        // The receiver tags every incoming message with this port's name before
                        // passing it to midiIn.
                        port.connect(new IMidiReceiver(deviceName));
                        outputDeviceAdded(deviceName);
                        ++c;
                    }
                }
                // The device is added after its ports, so unregisterDevice closes the ports before
                // the device.
                opened.add(midiDevice);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Rebuilds the same "<name> <index>" names from the device info so they match what
     * registerDevice reported. Reports are sent only while running; what registerDevice opened is
     * closed either way.
     */
    public synchronized void unregisterDevice(MidiDeviceInfo device)
    {
        Log.d("DRC", "MIDI device removed");
        // remove returns null for a device never registered, and then nothing is closed. A failed
        // close is logged and the remaining items are still closed.
        ArrayList<Closeable> opened = _openDevices.remove(device);
        if (opened != null) {
            for (Closeable closeable : opened) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    Log.e("DRC", "could not close device");
                }
            }
        }
        int i, c;
        String name = device.getProperties().getString("name");
        MidiDeviceInfo.PortInfo[] ports = device.getPorts();
        Log.d("DRC", "Number of ports: " + ports.length);

        // Counters restart for each direction, as in registerDevice. Removals are reported for
        // every port of the device while running, whether or not its open had succeeded.
        for (i = 0, c = 0; i < ports.length; ++i) {
            if (ports[i].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                Log.d("DRC", name + " input " + c);
                if (_running)
                    inputDeviceRemoved(name + " " + c);
                ++c;
            }
        }
        for (i = 0, c = 0; i < ports.length; ++i) {
            if (ports[i].getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                Log.d("DRC", name + " output " + c);
                if (_running)
                    outputDeviceRemoved(name + " " + c);
                ++c;
            }
        }
    }

	/**
	 * Setting true on the android.media.midi path registers every device currently known that is
	 * not open yet; setting false only stops reporting.
	 */
	public void setRunning(boolean running) {
		// The flag is set before registering, because registerDevice returns early while it is
		// false.
		_running = running;
        if (_running && midiManager != null) {
            MidiDeviceInfo [] devices = midiManager.getDevices();
            Log.d("DRC", "Found " + devices.length + " devices");
            for(int i = 0; i < devices.length; ++i) {
                Log.d("DRC", "Registering device: " + i);
                registerDevice(devices[i]);
            }
        }
	}

    /**
     * Matches by USB product name, not by the "<name> <index>" names of the other path. Every
     * output device named exactly output gets the message, always on cable 0. With output "Keys",
     * each attached output device whose product name is "Keys" is sent status, data1 and data2.
     */
    public void sendImpl(String output, int status, int data1, int data2)
    {
        synchronized (usbDevices) {
            for (UsbDevice device : usbDevices) {
                Set<MidiOutputDevice> midiOutputDevices = usbMidiDriver.getMidiOutputDevices(device);
                for (int i = 0; i < midiOutputDevices.size(); ++i) {
                    // The set is copied to an array again on each pass; only element i is used.
                    MidiOutputDevice dev = (MidiOutputDevice)midiOutputDevices.toArray()[i];
                    if (output.equals(dev.getProductName())) {
                        dev.sendMidiMessage(0, status, data1, data2);
                    }
                }
            }
        }
    }

	/**
	 * Every caller shown here passes a timestamp of 0.
	 */
	public static native void	midiIn(String deviceName, int status, int data1, int data2, float timestamp);

    private static native void   outputDeviceAdded(String name);

    private static native void   inputDeviceAdded(String name);

    private static native void   outputDeviceRemoved(String name);

    private static native void   inputDeviceRemoved(String name);

    public static IMidiManager instance()
    {
        return instance;
    }

    /**
     * Needs an IMidiManager to have been constructed, since it calls through instance().
     */
    public static void send(String deviceName, int status, int data1, int data2)
    {
        instance().sendImpl(deviceName, status, data1, data2);
    }
}
