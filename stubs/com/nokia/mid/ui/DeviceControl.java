package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator lacks. A PC has no phone
 * backlight, so setting the lights does nothing.
 */
public class DeviceControl {
    /**
     * Does nothing; a Nokia phone sets its lights.
     */
    public static void setLights(int num, int level) {
    }
}
