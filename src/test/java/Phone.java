import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: starts M in MicroEmulator inside this JVM, as its headless launcher does,
 * with M's own class loader, so that each start is a new start of the program. The game's static
 * fields are read and set by name, as "Class.field".
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static Common common;

    /** Starts M, or starts it again after it ended, and waits for the main menu. */
    static void start() {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "M")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        common.initMIDlet(true);
        waitFor(() -> running() && num("Man.iScene") == 120, 20000);
        frames(2);
    }

    /** True while M is the running MIDlet (after Exit, the emulator's launcher is). */
    static boolean running() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("M");
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the static method "Class.method" with these arguments, on the phone's event thread. */
    static Object call(String name, Object... args) {
        Object[] result = new Object[1];
        onPhone(() -> result[0] = invoke(name, args));
        return result[0];
    }

    /** Calls the static method "Class.method" on this thread, for a task already on the phone's. */
    static Object invoke(String name, Object... args) {
        try {
            for (Method m : type(name).getDeclaredMethods()) {
                if (m.getName().equals(name.substring(name.indexOf('.') + 1)) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs this on the phone's event thread, between two frames, and waits for it or for M to end. */
    static void onPhone(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        ((Display) get("M.display")).callSerially(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        waitFor(() -> done.getCount() == 0 || !running(), 10000);
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    /** Presses and releases a key, holding it for two frames. */
    static void press(int key) {
        hold(key);
        frames(2);
        release(key);
        frames(1);
    }

    /** Presses a key and waits until M has taken the press. */
    static void hold(int key) {
        display().keyPressed(key);
        onPhone(() -> { });
    }

    static void release(int key) {
        display().keyReleased(key);
        onPhone(() -> { });
    }

    /** Waits until n more frames are painted. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            set("C.bPaintOk", false);
            waitFor(() -> num("C.bPaintOk") == 1, 5000);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until M shows this scene (Man.iScene). */
    static void awaitScene(int scene) {
        waitFor(() -> num("Man.iScene") == scene, 5000);
    }

    /** The current item of the menu on screen. */
    static int item() {
        return ((short[]) get("Menus.arrMenuData"))[4];
    }

    /** The colour of a screen pixel, 0xRRGGBB, read between two frames. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        onPhone(() -> rgb[0] = ((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y));
        return rgb[0] & 0xffffff;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name.substring(0, name.indexOf('.')), true,
                    MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = type(name).getDeclaredField(name.substring(name.indexOf('.') + 1));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
