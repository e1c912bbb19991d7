package com.quavorix.drc.midiservice;

import android.media.midi.MidiDevice;
import android.media.midi.MidiOutputPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Part of the stand-in for Android's MIDI service (see ShadowMidiManager): an opened device. */
@Implements(MidiDevice.class)
public class ShadowMidiDevice {
    @RealObject
    private MidiDevice realDevice;

    /**
     * Never null here, unlike Android, which gives null when the port cannot be opened.
     */
    @Implementation
    protected MidiOutputPort openOutputPort(int portNumber) {
        return ShadowMidiManager.openOutputPort(realDevice.getInfo(), portNumber);
    }
}
