// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Appearance {

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
