package com.quavorix.drc.midiservice;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for Android's MIDI service (see ShadowMidiManager): an output port keeps
 * the receivers connected to it until it is closed.
 */
@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    final List<MidiReceiver> receivers = new ArrayList<MidiReceiver>();

    /**
     * The empty body reads no file descriptor, so data reaches receivers only through
     * ShadowMidiManager.send, not from a device.
     */
    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void close() {
        receivers.clear();
    }
}
