// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Image2D {

    public Image2D(int format, Object image) {
    }
}
