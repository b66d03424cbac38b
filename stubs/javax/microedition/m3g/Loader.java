// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {

    public static Object3D[] load(String name) throws IOException {
        return new Object3D[0];
    }
}
