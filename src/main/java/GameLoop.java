/*
 * Runs the app as a state machine of screens: state is the current screen, nextState a requested
 * change and pendingAction a deferred command. keyPressed and the actions only set nextState, and
 * tick then does one thing per call, so each change takes effect on a later tick. Requests of 200
 * and above are commands that performAction runs one tick after they are requested; lower values
 * are screens that enterState sets up. Settings and the high-score table share one record, written
 * and read field by field in a fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameLoop {
    /**
     * Starts at 100, the splash drawn by SplashScreen.draw. 101 is the running game, 102 and 103
     * are screens handled in tick, and 120 and above are PageView pages.
     */
    public static int state = 100;
    /**
     * Zero means no change is requested; keyPressed ignores input while this or pendingAction is
     * nonzero.
     */
    public static int nextState;
    /**
     * Command copied from nextState by tick and run by performAction on the following tick.
     */
    public static int pendingAction;
    /**
     * The same array object is row 1 of menus.
     */
    private static final short[] settingsMenu = {1, 5, 17, 18, 0, 4, 9, 27, 1, 2};
    public static short[][] menus = {{0, 1, 17, 0, 0, 0, 2, 3, 30, 4, 5, 6, 7, 8, 5, 206, 208, 123, 121, 124, 122, 103}, settingsMenu, {5, 7, 0, 18, 0, 120, 19}, {4, 4, 0, 18, 0, 120}, {2, 6, 0, 18, 0, 120, 21}};
    public static int skill = 1;
    public static boolean nextFigure = true;
    /**
     * Cleared on entering page 121 and set by each settings toggle, so action 4 saves only when a
     * setting changed during this visit.
     */
    private static boolean settingsChanged;
    /**
     * Lets menu 120 start music at most once until a game is entered again.
     */
    private static boolean musicStarted;
    public static boolean savePresent;
    public static boolean resetRequested;
    /**
     * Cleared whenever tick handles a request, and on incomingCall.
     */
    public static int pressedActions;

    /**
     * Runs one command code. The settings toggles change a value and return, while the navigation
     * codes set nextState, so their target is applied on a later tick.
     */
    public static final void performAction(int action) {
        switch (action) {
            case 1:
                settingsChanged = true;
                // Cycles 0, 1, 2; refreshMenu shows it as label 14 + skill.
                skill = (skill + 1) % 3;
                return;
            case 2:
                settingsChanged = true;
                nextFigure = !nextFigure;
                return;
            case 3:
                settingsChanged = true;
                Flags.vibraOn = !Flags.vibraOn;
                return;
            case 4:
                // 202 is the save-then-menu command below; 120 goes straight to the menu without
                // writing the record.
                PageView.handleCommand(settingsChanged ? 202 : 120);
                return;
            case 5:
                // A nonzero _iDemo is set by action 208; clearing it here resets or starts the
                // session depending on savePresent.
                if (G._iDemo != 0) {
                    G._iDemo = 0;
                    if (!savePresent) {
                        G.loadAfterDemo();
                    } else {
                        G.game_new();
                    }
                }

                // Resumes the running game; with no game running it goes through 204, which loads
                // the saved game. Either way the game is entered paused with iPauseRot reset.
                nextState = G.bGameInProgress ? 101 : 204;
                G.bPaused = true;
                G.iPauseRot = 0;
                break;
            case 6:
            case 207:
            default:
                break;
            case 7:
                settingsChanged = true;
                Flags.toggleSound();
                return;
            case 200:
                // Opens confirmation screen 103, where the pause key leads to 201 and the menu key
                // back to 120.
                nextState = 103;
                return;
            case 201:
                Renderer.quitApp();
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
                // Read by the 101 branch of tick after the next update, which then sets the level
                // banner and the next step time.
                resetRequested = true;
                G.bPaused = false;
                G.loadGame();
                nextState = 101;
                return;
            case 205:
                G.bGameInProgress = false;
                G.bGameInProgress_real = false;
                // A score above the entry at lastRow goes to score screen 102; otherwise
                // straight to menu 123.
                nextState = G.iScore <= PageView.entryScores[LayoutHelper.lastRow] ? 123 : 102;
                return;
            case 206:
                G._iDemo = 0;
                // Removes any saved game before a fresh one starts with the chosen skill and
                // nextFigure option.
                Renderer.deleteRecord(D.FILE_SAVEGAME);
                nextState = 101;
                G.iSkill = skill;
                G._bNextFigure = nextFigure;
                G._iForNextLevelCount = 0;
                G._iBoxTypeCount = 3;
                G.game_new();
                return;
            case 208:
                // Same start as 206, but with _iDemo set to 30 and the saved game left in place.
                G._iDemo = 30;
                nextState = 101;
                G._bNextFigure = nextFigure;
                G.iSkill = skill;
                G.game_new();
                return;
        }

    }

    /**
     * On settings page 121, slot 0 gets the current skill label and slot 1 the nextFigure toggle;
     * other states draw nothing here.
     */
    public static final void refreshMenu() {
        switch (state) {
            case 121:
                PageView.drawValue(0, D.T_SKILL_0 + skill);
                PageView.drawShowHide(1, nextFigure);
            default:
        }
    }

    /**
     * Sets up the screen named in nextState before state switches to it, so branches can still
     * test the previous state, as the return-from-game check does.
     */
    private static void enterState() {
        PageView.skipMask = 0;
        switch (nextState) {
            case 101:
                // A demo keeps the previous running and save flags; otherwise the session counts as
                // running with no save left.
                if (G._iDemo != 0) {
                    G.bGameInProgress_real = G.bGameInProgress;
                    G.bSavePresent_real = savePresent;
                } else {
                    G.bGameInProgress_real = true;
                    G.bSavePresent_real = false;
                }

                G.bGameInProgress = true;
                savePresent = false;
                // Cleared so the next entry to menu 120 starts music again.
                musicStarted = false;
                Flags.playMusic();
                break;
            case 102:
                PageView.initLayout();
                break;
            case 120:
                // With neither a save nor a running game, bit 0 of skipMask is set for the menu
                // page.
                if (!savePresent && !G.bGameInProgress) {
                    PageView.skipMask = 1;
                }

                // Returning from the game resets the menu selection to its first entry.
                if (state == 101) {
                    PageView.pendingIndex = 0;
                }

                if (!musicStarted && Flags.soundOn) {
                    Flags.playMusic();
                    musicStarted = true;
                }
                break;
            case 121:
                settingsChanged = false;
                break;
            default:
                break;
        }

        if (nextState >= 120) {
            PageView.initPage();
        }

        // Assigned last, after the branches above have read the old value.
        state = nextState;
        System.gc();
    }

    /**
     * Ignores keys while a change or command is pending. In the game (101), input is read by
     * G.processKeyState in tick instead.
     */
    public static final void keyPressed(int keyCode, int gameAction) {
        if (pendingAction == 0 && nextState == 0) {
            switch (state) {
                case 101:
                    return;
                case 102:
                    PageView.handleNavigation(keyCode, gameAction);
                    return;
                case 103:
                    if (gameAction == Keys.ACT_PAUSE) {
                        nextState = 201;
                        return;
                    }
                    if (gameAction == Keys.ACT_MENU) {
                        PageView.pendingIndex = 0;
                        nextState = 120;
                        return;
                    }
                // Other keys on screen 103 fall through to here but do nothing, because 103 is
                // below 120.
                default:
                    if (state >= 120) {
                        PageView.handleAction(gameAction);
                    }
            }
        }
    }

    /**
     * Does one thing per call, in priority order: run a pending command, apply a requested change,
     * or update and draw the current screen.
     */
    public static final void tick() {
        if (pendingAction != 0) {
            performAction(pendingAction);
            pendingAction = 0;
        } else if (nextState != 0) {
            // values of 200 and above are actions, run on the next tick
            if (nextState >= 200) {
                pendingAction = nextState;
                // Shows a wait frame before the command runs on the next tick, except for 201.
                if (nextState != 103 && nextState != 201) {
                    Renderer.drawSprite(D.FR_MENU_WAIT, 104, 160);
                }
            } else {
                enterState();
            }

            // Both are cleared whether the request became a command or a screen change.
            nextState = 0;
            pressedActions = 0;
        } else {
            switch (state) {
                case 100:
                    SplashScreen.draw();
                    break;
                case 101:
                    G.processKeyState();
                    G.update();
                    if (resetRequested) {
                        resetRequested = false;
                        G._iLevelBanner = 30;
                        // Message ends 7000 ms ahead, e.g. _lGameTime 10000 gives 17000.
                        G._lNextStepTime = G._lGameTime + 3000L + 4000L;
                    }

                    G.render();
                    break;
                case 102:
                    PageView.drawCursor();
                    break;
                case 103:
                    // Draws the confirmation box with its message and the yes and no labels.
                    Renderer.drawImageOrigin(1);
                    Renderer.setColor(0x996824);
                    Renderer.fillRect(17, 138, 173, 44);
                    Renderer.setColor(0x4E220E);
                    Renderer.screenGraphics.drawRect(17, 138, 173, 44);
                    LayoutHelper.drawBox(21, 142, 187, 178);
                    Renderer.drawGlyphString(0, D.T_CONFIRM, 104, 160, 5);
                    Renderer.drawGlyphString(0, D.T_YES, 8, 318, 8);
                    Renderer.drawGlyphString(0, D.T_NO, 200, 318, 10);
                    break;
                default:
                    PageView.drawPage();
            }

        }
    }

    /**
     * Record layout: sound and vibration flags, a skill byte, the nextFigure flag, the
     * entryLengths bytes, then for each visible row its name bytes and an int score, then a length
     * byte followed by that many inputBuffer bytes. loadSettings reads the same order, so the two
     * must change together. Exceptions are swallowed, so a failed write goes unreported.
     */
    private static void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeBoolean(Flags.soundOn);
            dos.writeBoolean(Flags.vibraOn);
            // write(int) keeps only the low 8 bits; skill stays within 0-2.
            dos.write(skill);
            dos.writeBoolean(nextFigure);
            dos.write(PageView.entryLengths);

            for (int n = 0; n < LayoutHelper.visibleRows; ++n) {
                dos.write(PageView.entryNames[n]);
                dos.writeInt(PageView.entryScores[n]);
            }

            // Stored as one byte, so at most 255 bytes of inputBuffer round-trip.
            dos.write(PageView.inputLength);
            dos.write(PageView.inputBuffer, 0, PageView.inputLength);
            Renderer.saveRecord(D.FILE_SETTINGS, baos);
        } catch (Exception e) {
        }
    }

    public static final void loadSettings() {
        try {
            // Any read failure, including an absent or short record, lands in the catch below.
            DataInputStream di = Renderer.openRecord(D.FILE_SETTINGS);
            Flags.soundOn = di.readBoolean();
            Flags.vibraOn = di.readBoolean();
            // readByte is signed, but the values 0 to 2 written by saveSettings read back
            // unchanged.
            skill = di.readByte();
            nextFigure = di.readBoolean();
            di.read(PageView.entryLengths);

            for (int n = 0; n < LayoutHelper.visibleRows; ++n) {
                di.read(PageView.entryNames[n]);
                PageView.entryScores[n] = di.readInt();
            }

            // read() returns the length byte as 0 to 255.
            PageView.inputLength = di.read();
            di.read(PageView.inputBuffer, 0, PageView.inputLength);
        } catch (Exception ex) {
            // Fields read before the failure keep their loaded values; entryLengths are rebuilt from
            // entryNames and every high score becomes 0.
            for (int i = 0; i < LayoutHelper.visibleRows; ++i) {
                PageView.entryLengths[i] =
                        (byte) Renderer.copyGlyph(D.T_DEFAULTNAME, PageView.entryNames[i]);
                PageView.entryScores[i] = 0;
            }
        }
    }

    public static final void incomingCall() {
        // Clears held key actions in every state.
        pressedActions = 0;
        // Only a running game is paused.
        if (state == 101) {
            G.bPaused = true;
        }
    }
}
