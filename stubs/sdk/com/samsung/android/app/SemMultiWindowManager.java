/*
 * Stand-in for the phone maker's multi-window manager: the device's current multi-window mode
 * bits (1 freeform, 2 split screen, 4 picture in picture), 0 unless the host sets them.
 */
package com.samsung.android.app;

public class SemMultiWindowManager {
    private static volatile int sMode;

    public int getMode() {
        return sMode;
    }

    /** The device's side: the windows that are open. */
    public static void setMode(int mode) {
        sMode = mode;
    }
}
