package com.quavorix.drc.host;

import com.quavorix.drc.DRCActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Part of the stand-in for the Qt app's C++ side (see NativeSide): DRCActivity's natives. */
@Implements(DRCActivity.class)
public class ShadowDRCActivity extends ShadowActivity {
    /**
     * These natives only record the call with NativeSide; no native code runs.
     */
    @Implementation
    protected static void deviceToken(String token) {
        NativeSide.call("deviceToken", token);
    }

    @Implementation
    protected static void startAudio(int samplerate, int buffersize) {
        NativeSide.call("startAudio", samplerate, buffersize);
    }
}
