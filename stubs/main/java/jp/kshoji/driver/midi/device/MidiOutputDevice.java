package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB MIDI driver library's output device (a device driver, not served here):
 * what is sent is handed to the device's side, where getSentMessages reads it.
 */
public final class MidiOutputDevice {
    private final UsbDevice usbDevice;
    private final List<int[]> sentMessages = new ArrayList<int[]>();

    public MidiOutputDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    public void sendMidiMessage(int cable, int byte1, int byte2, int byte3) {
        // This stub only records the message, whereas the library writes it to the device's USB
        // endpoint.
        sentMessages.add(new int[] {cable, byte1, byte2, byte3});
    }

    /** The device's side: each message received, as {cable, byte1, byte2, byte3}. */
    public List<int[]> getSentMessages() {
        return sentMessages;
    }
}
