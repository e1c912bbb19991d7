package com.quavorix.drc.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Qt app's C++ side (the host program, not in this project). The shadows beside
 * it take each native call of the Java side; each call is printed, as "native name(arguments)",
 * and kept here in order for tests to read.
 */
public class NativeSide {
    private static final List<String> calls = new ArrayList<String>();

    /**
     * Each native call here only prints and records its name and arguments, and does nothing else.
     */
    static void call(String method, Object... arguments) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < arguments.length; ++i) {
            boolean text = arguments[i] instanceof String;
            call.append(i == 0 ? "" : ", ").append(text ? "\"" : "").append(arguments[i]).append(text ? "\"" : "");
        }
        call.append(')');
        System.out.println("native " + call);
        calls.add(call.toString());
    }

    /** The calls since the test began, such as startAudio(44100, 512) or
     * inputDeviceAdded("Keys 0"). */
    public static List<String> calls() {
        return calls;
    }
}
