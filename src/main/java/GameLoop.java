import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Drives the screen state machine. Values from 200 up are actions, queued through nextState and
 * run a tick later by performAction; lower values are screens.
 */
public final class GameLoop {
    /**
     * Starts at 100, the splash screen; SplashScreen.load sets nextState to 120 when loading ends.
     */
    public static int state = 100;
    public static int nextState;
    /**
     * Nonzero only between queuing an action and running it; keys are ignored meanwhile.
     */
    public static int pendingAction;
    private static final short[] subMenu = {1, 5, 17, 18, 0, 4, 9, 27, 1, 2};
    public static short[][] menus = {{0, 1, 17, 0, 0, 0, 2, 3, 30, 4, 5, 6, 7, 8, 5, 206, 208, 123, 121, 124, 122, 103}, subMenu, {5, 7, 0, 18, 0, 120, 19}, {4, 4, 0, 18, 0, 120}, {2, 6, 0, 18, 0, 120, 21}};
    public static int mode = 1;
    public static boolean musicOn = true;
    private static boolean settingsChanged;
    private static boolean musicStarted;
    public static boolean paused;
    public static boolean resetRequested;
    public static int idleTicks;

    public static final void performAction(int action) {
        switch (action) {
            case 1:
                settingsChanged = true;
                // Cycles 0, 1, 2; refreshMenu shows it as label 14 + mode.
                mode = (mode + 1) % 3;
                return;
            case 2:
                settingsChanged = true;
                musicOn = !musicOn;
                return;
            case 3:
                settingsChanged = true;
                Flags.active = !Flags.active;
                return;
            case 4:
                // Unsaved changes route through action 202, which saves before returning to menu
                // 120.
                PageView.leave(settingsChanged ? 202 : 120);
                return;
            case 5:
                // A nonzero startDelay is set by action 208; clearing it here resets or starts the
                // session depending on paused.
                if (Session.startDelay != 0) {
                    Session.startDelay = 0;
                    if (!paused) {
                        Session.resetGame();
                    } else {
                        Session.startGame();
                    }
                }

                // 204 is itself an action, so a session that is not running takes one more tick to
                // start a new round.
                nextState = Session.running ? 101 : 204;
                Session.redraw = true;
                Session.keyState = 0;
                break;
            case 6:
            case 207:
            default:
                break;
            case 7:
                settingsChanged = true;
                Flags.toggleOption();
                return;
            case 200:
                nextState = 103;
                return;
            case 201:
                Renderer.quit();
                return;
            case 202:
                saveSettings();
                nextState = 120;
                return;
            case 203:
                saveSettings();
                nextState = 123;
                return;
            case 204:
                resetRequested = true;
                Session.redraw = false;
                Session.newRound();
                nextState = 101;
                return;
            case 205:
                Session.running = false;
                Session.wasRunning = false;
                // A score above the entry at selectedIndex goes to score screen 102; otherwise
                // straight to menu 123.
                nextState = Session.score <= PageView.highScores[LayoutHelper.selectedIndex] ? 123 : 102;
                return;
            case 206:
                Session.startDelay = 0;
                // A fresh start discards any saved game and begins at stage 0 with 3 lives.
                Renderer.deleteRecord("XX_SAVE");
                nextState = 101;
                Session.mode = mode;
                Session.soundOn = musicOn;
                Session.stage = 0;
                Session.lives = 3;
                Session.startGame();
                return;
            case 208:
                Session.startDelay = 30;
                nextState = 101;
                Session.soundOn = musicOn;
                Session.mode = mode;
                Session.startGame();
                return;
        }

    }

    public static final void refreshMenu() {
        switch (state) {
            case 121:
                // Falling into default is harmless; only state 121 has labels to refresh.
                PageView.setItemLabel(0, 14 + mode);
                PageView.setItemChecked(1, musicOn);
            default:
        }
    }

    private static void enterState() {
        PageView.itemOffset = 0;
        switch (nextState) {
            case 101:
                // With a start delay pending the previous running and paused flags are kept;
                // otherwise the session counts as running and unpaused.
                if (Session.startDelay != 0) {
                    Session.wasRunning = Session.running;
                    Session.wasPaused = paused;
                } else {
                    Session.wasRunning = true;
                    Session.wasPaused = false;
                }

                Session.running = true;
                paused = false;
                musicStarted = false;
                Flags.onIdle();
                break;
            case 102:
                PageView.openScores();
                break;
            case 120:
                if (!paused && !Session.running) {
                    PageView.itemOffset = 1;
                }

                // state still holds the previous screen here because it is assigned after the
                // switch; leaving play resets the selection.
                if (state == 101) {
                    PageView.selection = 0;
                }

                if (!musicStarted && Flags.enabled) {
                    Flags.onIdle();
                    musicStarted = true;
                }
                break;
            case 121:
                settingsChanged = false;
                break;
            default:
                break;
        }

        // Every state from 120 up is a menu page.
        if (nextState >= 120) {
            PageView.openMenu();
        }

        state = nextState;
        System.gc();
    }

    public static final void keyPressed(int keyCode, int gameAction) {
        // Keys are dropped while a transition or action waits for tick.
        if (pendingAction == 0 && nextState == 0) {
            switch (state) {
                case 101:
                    return;
                case 102:
                    PageView.handleScoreKey(keyCode, gameAction);
                    return;
                case 103:
                    // 20 quits through action 201 and 21 returns to menu 120; other keys reach
                    // default, which does nothing since 103 is below 120.
                    if (gameAction == 20) {
                        nextState = 201;
                        return;
                    }
                    if (gameAction == 21) {
                        PageView.selection = 0;
                        nextState = 120;
                        return;
                    }
                default:
                    if (state >= 120) {
                        PageView.handleKey(gameAction);
                    }
            }
        }
    }

    public static final void tick() {
        // Each call does exactly one thing: run a queued action, apply a transition, or update and
        // draw the current state.
        if (pendingAction != 0) {
            performAction(pendingAction);
            pendingAction = 0;
        } else if (nextState != 0) {
            // values of 200 and above are actions, run on the next tick
            if (nextState >= 200) {
                pendingAction = nextState;
                // An indicator is shown while the action waits, except for 201, which quits.
                if (nextState != 103 && nextState != 201) {
                    Renderer.drawIndicator(4, 104, 160);
                }
            } else {
                enterState();
            }

            // Cleared only here, not after performAction, so a nextState set by an action survives
            // to the following tick.
            nextState = 0;
            idleTicks = 0;
        } else {
            switch (state) {
                case 100:
                    SplashScreen.draw();
                    break;
                case 101:
                    Session.processInput();
                    Session.update();
                    if (resetRequested) {
                        resetRequested = false;
                        Session.messageTimer = 30;
                        // Message ends 7000 ms ahead, e.g. currentTime 10000 gives 17000.
                        Session.messageEndTime = Session.currentTime + 3000L + 4000L;
                    }

                    Session.render();
                    break;
                case 102:
                    PageView.drawScores();
                    break;
                case 103:
                    Renderer.setDrawMode(1);
                    Renderer.setColor(10053668);
                    Renderer.fillRect(17, 138, 173, 44);
                    Renderer.setColor(5120526);
                    Renderer.graphics.drawRect(17, 138, 173, 44);
                    LayoutHelper.drawBorder(21, 142, 187, 178);
                    Renderer.drawItem(0, 33, 104, 160, 5);
                    Renderer.drawItem(0, 31, 8, 318, 8);
                    Renderer.drawItem(0, 32, 200, 318, 10);
                    break;
                default:
                    PageView.drawMenu();
            }

        }
    }

    /**
     * Field order and sizes must match loadSettings exactly. An exception before saveRecord skips
     * saving without notice.
     */
    private static void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeBoolean(Flags.enabled);
            dos.writeBoolean(Flags.active);
            // write(int) keeps only the low 8 bits; mode stays within 0-2.
            dos.write(mode);
            dos.writeBoolean(musicOn);
            dos.write(PageView.checksums);

            for (int n = 0; n < LayoutHelper.entryCount; ++n) {
                dos.write(PageView.names[n]);
                dos.writeInt(PageView.highScores[n]);
            }

            // Stored as one byte, so at most 255 bytes of extraData round-trip.
            dos.write(PageView.extraLength);
            dos.write(PageView.extraData, 0, PageView.extraLength);
            Renderer.saveRecord("XX_SETTINGS", baos);
        } catch (Exception e) {
        }
    }

    public static final void loadSettings() {
        try {
            DataInputStream di;
            // A null record throws on the first read and ends in the catch below.
            Flags.enabled = (di = Renderer.loadRecord("XX_SETTINGS")).readBoolean();
            Flags.active = di.readBoolean();
            mode = di.readByte();
            musicOn = di.readBoolean();
            di.read(PageView.checksums);

            for (int n = 0; n < LayoutHelper.entryCount; ++n) {
                di.read(PageView.names[n]);
                PageView.highScores[n] = di.readInt();
            }

            // read() gives -1 at end of stream, and that negative length makes the next read
            // throw, leading to the reset below.
            PageView.extraLength = di.read();
            di.read(PageView.extraData, 0, PageView.extraLength);
        } catch (Exception ex) {
            // Fields read before the failure keep their loaded values; checksums are rebuilt from
            // names and every high score becomes 0.
            for (int i = 0; i < LayoutHelper.entryCount; ++i) {
                PageView.checksums[i] = (byte) Renderer.checksum(20, PageView.names[i]);
                PageView.highScores[i] = 0;
            }
        }
    }

    public static final void onUserActivity() {
        idleTicks = 0;
        // In play any input forces a redraw.
        if (state == 101) {
            Session.redraw = true;
        }
    }
}
