public final class Flags {

    public static boolean enabled = true;
    public static boolean active = true;

    public static final void toggleEnabled() {
        enabled = !enabled;
    }

    public static final void onIdle() {
    }
}
