package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * Stand-in for the USB MIDI driver library's input device (a device driver, not served here): the
 * MIDI messages a USB device sends reach the driver's callbacks through it.
 */
public final class MidiInputDevice {
    private final UsbDevice usbDevice;
    private final UsbMidiDriver driver;

    public MidiInputDevice(UsbDevice usbDevice, UsbMidiDriver driver) {
        this.usbDevice = usbDevice;
        this.driver = driver;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    /**
     * The device's side: a message the device sent on cable, handed to the callback for its
     * status. A pitch wheel's two data bytes make one 14-bit amount, least significant first.
     */
    public void receiveMidiMessage(int cable, int byte1, int byte2, int byte3) {
        int channel = byte1 & 0x0f;
        // Only these five statuses reach a callback in this stub. The library passes program
        // change, polyphonic aftertouch, system and other messages to their own callbacks.
        switch (byte1 & 0xf0) {
            case 0x80:
                driver.onMidiNoteOff(this, cable, channel, byte2, byte3);
                break;
            case 0x90:
                driver.onMidiNoteOn(this, cable, channel, byte2, byte3);
                break;
            case 0xb0:
                driver.onMidiControlChange(this, cable, channel, byte2, byte3);
                break;
            case 0xd0:
                driver.onMidiChannelAftertouch(this, cable, channel, byte2);
                break;
            case 0xe0:
                driver.onMidiPitchWheel(this, cable, channel, byte2 | (byte3 << 7));
                break;
        }
    }
}
