package com.quavorix.drc.host;

import com.quavorix.drc.midiservice.ShadowMidiManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Sets up the stand-ins at the start of every Robolectric run: no native calls yet, and Android's
 * MIDI service in place with no devices plugged in.
 */
public class StandIns implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        NativeSide.calls().clear();
        ShadowMidiManager.install();
    }
}
