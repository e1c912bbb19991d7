/*
 * Receives raw bytes from one opened android.media.midi output port and forwards them to native
 * code as separate three-byte messages, each tagged with the port name given at construction.
 */
package com.quavorix.drc;

import android.media.midi.MidiReceiver;

import java.io.IOException;

class IMidiReceiver extends MidiReceiver
{
    private String _name;

    public IMidiReceiver(String name)
    {
        _name = name;
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
        int c;
        // The bytes are read as whole three-byte messages. A count of 7 gives two messages, and
        // the seventh byte is ignored.
        int msgs = count / 3;
        for (int m = 0; m < msgs; ++m) {
            int midi[] = new int[3];
            int i = offset;
            for (c = 0; c < 3; ++c, ++i)
                midi[c] = data[m * 3 + i] & 0xFF;
            IMidiManager.midiIn(_name, midi[0], midi[1], midi[2], 0);
        }
    }
}
