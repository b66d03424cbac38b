// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Background {

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
