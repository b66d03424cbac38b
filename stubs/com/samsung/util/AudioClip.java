// Stand-in for the phone maker's sound clip API (a device, served by no registry): it opens the
// clip's resource, and plays nothing.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    /** Throws when the resource is missing, as the phone does. */
    public AudioClip(int type, String name) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        in.close();
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
