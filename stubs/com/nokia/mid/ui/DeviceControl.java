/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, which no registry serves.
 * The vibra motor is a device: a start prints one line with its duration.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("Vibra " + duration + " ms");
    }
}
