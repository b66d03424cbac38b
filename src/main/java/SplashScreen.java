/*
 * Shows a splash image and then a loading progress bar while load reads fonts, texts, frames,
 * images and settings, then checks for a saved game. load calls step after each piece to advance
 * tickCount. GameLoop.tick calls draw in state 100, and draw paints according to phase: 0 times
 * the splash, 2 switches to the loading image, 3 extends the bar. At the end, load waits out the
 * deadline and then requests menu 120.
 */
import java.io.DataInputStream;

public final class SplashScreen {
    public static long deadline;
    public static long splashDuration = 3000L;
    /**
     * 4 matches no case, so draw paints nothing until begin sets phase 0.
     */
    private static int phase = 4;
    public static int tickCount = 0;
    public static int startTick = 0;

    public static final void load() {
        begin();
        DataInputStream dis = Renderer.openResource("/d");

        try {
            for (int n = 0; n < 2; ++n) {
                Renderer.loadFont(dis, n);
                step();
            }

            Renderer.loadTexts(dis);
            step();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Renderer.loadFrames(dis);
        step();
        Renderer.loadImageSlot(2);
        step();
        step();
        G.initPNG();
        step();
        G.initSizeDependent();
        step();
        GameLoop.loadSettings();
        step();
        GameLoop.savePresent = Renderer.openRecord(D.FILE_SAVEGAME) != null;
        waitForDeadline();
        GameLoop.nextState = 120;
    }

    private static final void begin() {
        Renderer.loadImageSlot(0);
        phase = 0;
        Renderer.waitForFrame();
        Renderer.releaseImage(0);
        Renderer.loadImageSlot(1);
    }

    public static final void step() {
        ++tickCount;
        // tickCount 31 never enters phase 2, because startTick 31 would make the bar divisor 31 -
        // startTick zero.
        if (phase == 1 && System.currentTimeMillis() > deadline) {
            if (tickCount == 31) {
                return;
            }

            phase = 2;
            startTick = tickCount;
            Renderer.waitForFrame();
        } else if (phase == 3) {
            Renderer.waitForFrame();
        }
    }

    public static final void draw() {
        long nowMillis = System.currentTimeMillis();
        switch (phase) {
            case 0:
                deadline = nowMillis + splashDuration;
                phase = 1;
                Renderer.drawImageAt(0, 0, 0, 20);
                break;
            case 1:
            default:
                break;
            case 2:
                phase = 3;
                Renderer.drawImageAt(1, 0, 0, 20);
                Renderer.setColor(0);
                Renderer.fillRect(4, 302, 200, 17);
            case 3:
                // progress bar
                Renderer.setColor(0xCB7D34);
                // Width grows from 0 toward 198 pixels as tickCount moves from startTick to 31;
                // for example, startTick 5 and tickCount 18 give 198*13/26 = 99.
                Renderer.fillRect(5, 303, 198 * (tickCount - startTick) / (31 - startTick), 15);
        }

    }

    /**
     * Yields in a loop so the splash lasts at least splashDuration from when draw set the
     * deadline.
     */
    private static final void waitForDeadline() {
        while (System.currentTimeMillis() <= deadline) {
            Thread.yield();
        }

    }
}
