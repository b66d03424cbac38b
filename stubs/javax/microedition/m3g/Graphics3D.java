// Stand-in for the M3G renderer API (JSR-184), which no registry serves; it renders nothing.
package javax.microedition.m3g;

public class Graphics3D {

    public static Graphics3D getInstance() {
        return new Graphics3D();
    }

    public void bindTarget(Object target) {
    }

    public void render(World world) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void releaseTarget() {
    }
}
