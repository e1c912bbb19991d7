/*
 * Tests the USB path taken without FEATURE_MIDI, where IMidiManager works through the
 * UsbMidiDriver in its usbMidiDriver field. plug fakes a device arriving or leaving by
 * broadcasting UsbManager's action. The tests reach the driver's MidiInputDevice and
 * MidiOutputDevice through that field to act as the device. Native calls are expected only after
 * applicationState(4).
 */
package com.quavorix.drc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.quavorix.drc.host.DRCStart;
import com.quavorix.drc.host.NativeSide;

import java.util.Arrays;
import java.util.List;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** MIDI through the USB driver, on a device without FEATURE_MIDI. */
@RunWith(RobolectricTestRunner.class)
public class UsbMidiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private UsbDevice plug(String action, String productName) {
        // Each product name gets its own device path. UsbDevice equality and hash go by that path,
        // so a detach built from a fresh UsbDevice still finds the one attached under the same
        // name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productName, 1, 2, 1, 3, 0, "Maker", productName,
                "1.0", new UsbConfiguration[0], "1", false, false, true, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        // Only an attach adds the device to the UsbManager list, which UsbMidiDriver.open reads
        // for devices already present at launch.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The broadcast is delivered on the main looper, so idling runs the driver's receiver
        // before plug returns.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    private static UsbMidiDriver driver() {
        return ReflectionHelpers.getField(IMidiManager.instance(), "usbMidiDriver");
    }

    @Test
    public void devicesAreReportedWhileRunningUnderTheirRecordedNames() {
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Early");
        DRCStart.launch(null);
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Quiet");
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED, "Quiet");
        // "Early" was present from the start and "Quiet" came and went before applicationState(4),
        // yet nothing may reach native.
        assertTrue(NativeSide.calls().isEmpty());

        DRCActivity.applicationState(4);
        NativeSide.calls().clear();
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Keys");
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED, "Early");
        // Removal is expected output first, then input, under the name recorded when the device
        // attached.
        assertEquals(Arrays.asList("inputDeviceAdded(\"Keys\")", "outputDeviceAdded(\"Keys\")",
                "outputDeviceRemoved(\"Early\")", "inputDeviceRemoved(\"Early\")"), NativeSide.calls());
    }

    @Test
    public void incomingEventsReachNativeOnlyWhileRunning() {
        UsbDevice keys = plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Keys");
        DRCStart.launch(null);
        MidiInputDevice input = driver().getMidiInputDevices(keys).iterator().next();
        input.receiveMidiMessage(0, 0x90, 60, 100);
        // A note received before applicationState(4) must not reach native.
        assertTrue(NativeSide.calls().isEmpty());

        DRCActivity.applicationState(4);
        NativeSide.calls().clear();
        input.receiveMidiMessage(0, 0x91, 60, 100);
        input.receiveMidiMessage(0, 0x81, 60, 0);
        input.receiveMidiMessage(0, 0xb2, 7, 99);
        input.receiveMidiMessage(0, 0xd3, 42, 0);
        input.receiveMidiMessage(0, 0xe4, 0, 0x40);
        // The channel is put back into the status, so 0x91 becomes 145 and 0x81 becomes 129.
        // Aftertouch 0xd3 with pressure 42 arrives as 211, 0, 42. The pitch wheel's 0 and 0x40
        // join into 0x40 << 7 = 8192.
        assertEquals(Arrays.asList("midiIn(\"Keys\", 145, 60, 100, 0.0)", "midiIn(\"Keys\", 129, 60, 0, 0.0)",
                "midiIn(\"Keys\", 178, 7, 99, 0.0)", "midiIn(\"Keys\", 211, 0, 42, 0.0)",
                "midiIn(\"Keys\", 228, 0, 8192, 0.0)"), NativeSide.calls());
    }

    @Test
    public void sendReachesOnlyTheOutputWithThatName() {
        UsbDevice keys = plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Keys");
        UsbDevice pads = plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Pads");
        DRCStart.launch(null);
        // "Pads" must get exactly {cable 0, 0x99, 36, 127}; "Drums" matches no device, and "Keys"
        // must get nothing.
        IMidiManager.send("Pads", 0x99, 36, 127);
        IMidiManager.send("Drums", 0x99, 38, 127);
        List<int[]> padsReceived = driver().getMidiOutputDevices(pads).iterator().next().getSentMessages();
        assertEquals(1, padsReceived.size());
        assertArrayEquals(new int[] {0, 0x99, 36, 127}, padsReceived.get(0));
        assertTrue(driver().getMidiOutputDevices(keys).iterator().next().getSentMessages().isEmpty());
    }
}
