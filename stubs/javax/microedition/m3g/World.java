// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class World extends Group {

    public void setActiveCamera(Camera camera) {
    }

    public void setBackground(Background background) {
    }
}
