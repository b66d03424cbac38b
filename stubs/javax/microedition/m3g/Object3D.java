// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Object3D {

    public Object3D find(int userID) {
        return null;
    }

    public Object3D duplicate() {
        return this;
    }
}
