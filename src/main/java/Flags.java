/**
 * Global switches for sound and vibration, both on at start; playMusic does nothing.
 */
public final class Flags {

    public static boolean soundOn = true;
    public static boolean vibraOn = true;

    public static final void toggleSound() {
        soundOn = !soundOn;
    }

    public static final void playMusic() {
    }
}
