// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public Texture2D(Image2D image) {
    }
}
