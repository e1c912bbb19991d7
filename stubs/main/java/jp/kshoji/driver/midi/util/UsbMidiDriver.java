package jp.kshoji.driver.midi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

/**
 * Stand-in for the USB MIDI driver library (a device driver, not served here). Each attached USB
 * device is taken as a MIDI device with one input and one output, both named by its product name.
 * open() reports the devices already attached and those that UsbManager's broadcasts announce
 * later.
 */
public abstract class UsbMidiDriver {
    private final Context context;
    private final Map<UsbDevice, MidiInputDevice> inputDevices = new HashMap<>();
    private final Map<UsbDevice, MidiOutputDevice> outputDevices = new HashMap<>();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
                attach(usbDevice);
            else
                detach(usbDevice);
        }
    };

    public UsbMidiDriver(Context context) {
        this.context = context;
    }

    public void open() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // This stub takes every attached device at once, whereas the USB MIDI driver library asks
        // the user for USB permission and keeps only devices with a USB MIDI interface.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values())
            attach(usbDevice);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    /** Where the device's side is reached: the device sends through its MidiInputDevice. */
    public Set<MidiInputDevice> getMidiInputDevices(UsbDevice usbDevice) {
        MidiInputDevice inputDevice = inputDevices.get(usbDevice);
        return inputDevice == null ? Collections.<MidiInputDevice>emptySet() : Collections.singleton(inputDevice);
    }

    public Set<MidiOutputDevice> getMidiOutputDevices(UsbDevice usbDevice) {
        MidiOutputDevice outputDevice = outputDevices.get(usbDevice);
        return outputDevice == null ? Collections.<MidiOutputDevice>emptySet() : Collections.singleton(outputDevice);
    }

    private void attach(UsbDevice usbDevice) {
        if (inputDevices.containsKey(usbDevice))
            return;
        // This stub makes one input and one output per USB device, whereas the library makes one
        // for each MIDI interface and endpoint it finds on the device.
        MidiInputDevice inputDevice = new MidiInputDevice(usbDevice, this);
        MidiOutputDevice outputDevice = new MidiOutputDevice(usbDevice);
        inputDevices.put(usbDevice, inputDevice);
        outputDevices.put(usbDevice, outputDevice);
        onDeviceAttached(usbDevice);
        onMidiInputDeviceAttached(inputDevice);
        onMidiOutputDeviceAttached(outputDevice);
    }

    private void detach(UsbDevice usbDevice) {
        MidiInputDevice inputDevice = inputDevices.remove(usbDevice);
        MidiOutputDevice outputDevice = outputDevices.remove(usbDevice);
        if (inputDevice == null)
            return;
        onMidiInputDeviceDetached(inputDevice);
        onMidiOutputDeviceDetached(outputDevice);
        onDeviceDetached(usbDevice);
    }

    public abstract void onDeviceAttached(UsbDevice usbDevice);
    public abstract void onDeviceDetached(UsbDevice usbDevice);
    public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);
    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);
    public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);
    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);
    public abstract void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
    public abstract void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
    public abstract void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes);
    public abstract void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive);
    public abstract void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity);
    public abstract void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity);
    public abstract void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure);
    public abstract void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value);
    public abstract void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program);
    public abstract void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure);
    public abstract void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount);
    public abstract void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1);
    public abstract void onMidiTimingClock(MidiInputDevice sender, int cable);
    public abstract void onMidiStart(MidiInputDevice sender, int cable);
    public abstract void onMidiContinue(MidiInputDevice sender, int cable);
    public abstract void onMidiStop(MidiInputDevice sender, int cable);
    public abstract void onMidiActiveSensing(MidiInputDevice sender, int cable);
    public abstract void onMidiReset(MidiInputDevice sender, int cable);
    public abstract void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int cable, int timing);
    public abstract void onMidiSongSelect(MidiInputDevice sender, int cable, int song);
    public abstract void onMidiSongPositionPointer(MidiInputDevice sender, int cable, int position);
    public abstract void onMidiTuneRequest(MidiInputDevice sender, int cable);
}
