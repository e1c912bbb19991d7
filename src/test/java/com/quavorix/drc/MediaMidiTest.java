/*
 * Tests the android.media.midi path, where ShadowMidiManager plugs devices in and out and sends
 * their data. Each device port reaches NativeSide under the device name, a space and the port
 * index, for example "Keys 1". @Before plugs in "Early" before the launch and "Late" after it,
 * calls applicationState(4), then drains the main looper so that the device callbacks run.
 */
package com.quavorix.drc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Looper;

import com.quavorix.drc.host.DRCStart;
import com.quavorix.drc.host.NativeSide;
import com.quavorix.drc.midiservice.ShadowMidiManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MIDI through android.media.midi, on a device with FEATURE_MIDI. */
@RunWith(RobolectricTestRunner.class)
public class MediaMidiTest {
    @Before
    public void launchRunning() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowMidiManager.plugIn("Early", 1, 1);
        DRCStart.launch(null);
        // Its callback is still pending when running starts, so it is registered from both.
        ShadowMidiManager.plugIn("Late", 0, 1);
        DRCActivity.applicationState(4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void portsAreReportedOnceByNameAndIndexAndClosedWhenRemoved() throws Exception {
        // "Late" must be reported once, even though two paths register it.
        assertEquals(Arrays.asList("deviceToken(\"\")", "startAudio(44100, 512)", "inputDeviceAdded(\"Early 0\")",
                "outputDeviceAdded(\"Early 0\")", "outputDeviceAdded(\"Late 0\")"), NativeSide.calls());
        NativeSide.calls().clear();
        MidiDeviceInfo keys = ShadowMidiManager.plugIn("Keys", 2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After the unplug, data sent on the removed port must give no midiIn, so the expected
        // list ends with the removals.
        ShadowMidiManager.unplug(keys);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMidiManager.send(keys, 0, new byte[] {(byte) 0x90, 60, 100}, 0, 3);
        assertEquals(Arrays.asList("inputDeviceAdded(\"Keys 0\")", "inputDeviceAdded(\"Keys 1\")", "outputDeviceAdded(\"Keys 0\")",
                "inputDeviceRemoved(\"Keys 0\")", "inputDeviceRemoved(\"Keys 1\")", "outputDeviceRemoved(\"Keys 0\")"), NativeSide.calls());
    }

    @Test
    public void outputBytesReachNativeInThreeByteMessages() throws Exception {
        MidiDeviceInfo keys = ShadowMidiManager.plugIn("Keys", 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        NativeSide.calls().clear();
        byte[] data = {0x55, (byte) 0x90, 60, 100, (byte) 0xb0, 7, 99, 0x42};
        // Offset 1 skips 0x55. The seven bytes then form two messages, 0x90 60 100 and 0xb0 7 99,
        // with statuses 144 and 176. The lone trailing 0x42 makes no message.
        ShadowMidiManager.send(keys, 1, data, 1, 7);
        assertEquals(Arrays.asList("midiIn(\"Keys 1\", 144, 60, 100, 0.0)", "midiIn(\"Keys 1\", 176, 7, 99, 0.0)"), NativeSide.calls());
    }
}
