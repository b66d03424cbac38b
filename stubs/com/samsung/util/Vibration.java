// Stand-in for the phone maker's vibration API (a device, served by no registry): it does nothing.
package com.samsung.util;

public class Vibration {

    public static void start(int duration, int strength) {
    }
}
