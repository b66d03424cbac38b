// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Transformable extends Object3D {

    public void setScale(float sx, float sy, float sz) {
    }

    public void setTranslation(float tx, float ty, float tz) {
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void setTransform(Transform transform) {
    }
}
