/*
 * Drives one game through Phone, from New game to the high-score entry. Each test starts from the
 * state the one before it left, so the name order a_ to l_ is the play order, and a test can't run
 * alone or be moved. The helpers write the game's static fields on the phone's event thread, so a
 * stacked tower or a swapped figure is in place between two frames. Only a and k start M, and k
 * ends M first, so its second start must bring the level back from the store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The game's jobs, played in one game from New game on. Where a case would take minutes of play
 * (stones that match, a full column, a high score), the test stacks the figure's column first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * MIDP gives the number keys their character codes, so key 1 is passed as '1'.
     */
    static final int KEY_1 = '1';
    /**
     * The banner colour as Phone.pixel returns it, 0xRRGGBB with alpha dropped.
     */
    static final int LEVEL_BANNER = 0xffe080;

    /**
     * Returns the game's live array, not a copy: writing through it changes the column heights,
     * which is why stack and b write it inside onPhone.
     */
    static byte[] heights() {
        return (byte[]) Phone.get("G._colHeight");
    }

    static int column() {
        return Phone.num("G._iCurCol");
    }

    /** Empties the tower, stacks these stones in the figure's column and puts the figure back on top. */
    static void stack(int... stones) {
        // On the event thread the cells, the heights and the figure's row all change between two
        // frames, so the game never draws or drops onto a half-built tower.
        Phone.onPhone(() -> {
            short[][] cells = (short[][]) Phone.get("G._cells");
            // Every column is cleared, not only the figure's, with 255 as the empty cell.
            for (short[] col : cells) Arrays.fill(col, (short) 255);
            Arrays.fill(heights(), (byte) 0);
            // Stone i goes to row i, so the first value is the bottom: stack(3, 4) puts 3 on row 0
            // and 4 on row 1 and sets the height to 2.
            for (int i = 0; i < stones.length; i++) cells[column()][i] = (short) stones[i];
            heights()[column()] = (byte) stones.length;
            // The figure goes back to row 10; b relies on this when it makes a column 11 high.
            Phone.set("G._iCurRow", 10);
        });
        // One painted frame lets the game run with the new tower before the caller presses a key.
        Phone.frames(1);
    }

    static void figure(int... stones) {
        // Only the first three values are used; fewer than three throw.
        byte[] figure = new byte[3];
        for (int i = 0; i < 3; i++) figure[i] = (byte) stones[i];
        Phone.onPhone(() -> Phone.set("G._curFigure", figure));
    }

    static short[][] tower() {
        short[][] cells = (short[][]) Phone.get("G._cells");
        // Each column is cloned as well as the outer array, so the snapshot keeps its values while
        // the live cells change; i and j compare one after Continue.
        short[][] copy = new short[cells.length][];
        for (int i = 0; i < cells.length; i++) copy[i] = cells[i].clone();
        return copy;
    }

    static void pause(boolean paused) {
        // Soft key 1 is pressed only when the state differs, so pause(true) on a paused game does
        // nothing; the assert then checks that a press did toggle it.
        if (Phone.num("G.bPaused") != (paused ? 1 : 0)) Phone.press(Phone.SOFT1);
        assertEquals(paused ? 1 : 0, Phone.num("G.bPaused"));
    }

    static void waitGameTime(long millis) {
        // The gap is measured on G._lGameTime, the game's own clock, so it holds however slowly
        // frames are painted; 5000 ms of wall time is the limit.
        long end = ((Number) Phone.get("G._lGameTime")).longValue() + millis;
        Phone.waitFor(() -> ((Number) Phone.get("G._lGameTime")).longValue() > end, 5000);
    }

    @Test
    public void a_newGameTakesTheSettingsDeletesTheSaveAndDropsAFigure() {
        Phone.start();
        // Settings are put on Man and a save is written first, so New game can be seen to copy the
        // settings into G and to delete the save.
        Phone.set("Man.iSkill", 2);
        Phone.set("Man.bNextFigure", false);
        Phone.call("G.saveGame");
        assertEquals(1, Phone.item());
        Phone.press(Phone.SELECT);
        Phone.awaitScene(101);
        assertNull(Phone.call("Dev.storeGet", "XX_SAVE"));
        assertEquals(2, Phone.num("G.iSkill"));
        assertEquals(0, Phone.num("G._bNextFigure"));
        // Passes once the figure's row is below 10, so the figure is falling.
        Phone.waitFor(() -> Phone.num("G._iCurRow") < 10, 10000);
    }

    @Test
    public void b_leftAndRightTurnTheTowerUpAndDownTurnTheStones() {
        // An empty tower, so no column blocks the turns below.
        stack();
        waitGameTime(250);
        Phone.press(Phone.RIGHT);
        assertEquals(1, column());
        assertEquals(324, Phone.num("G._iRotAround"));
        waitGameTime(250);
        Phone.press(Phone.LEFT);
        assertEquals(0, column());
        assertEquals(0, Phone.num("G._iRotAround"));

        // Column 1 is made 11 high, above the figure's row 10, so the next turn right must be
        // refused.
        Phone.onPhone(() -> heights()[1] = 11);
        waitGameTime(250);
        Phone.press(Phone.RIGHT);
        assertEquals("refused: column 1 is higher than the figure", 0, column());

        byte[] figure = ((byte[]) Phone.get("G._curFigure")).clone();
        Phone.press(Phone.UP);
        // Up moves each stone one place: {a, b, c} becomes {b, c, a}, and Down after it must give
        // the first order back.
        assertArrayEquals(new byte[] {figure[1], figure[2], figure[0]}, (byte[]) Phone.get("G._curFigure"));
        waitGameTime(450);
        Phone.press(Phone.DOWN);
        assertArrayEquals(figure, (byte[]) Phone.get("G._curFigure"));
    }

    @Test
    public void c_selectDropsTheFigureAndThreeEqualStonesExplode() {
        // Two 0 stones under a figure holding a 0 make three equal stones in the column.
        stack(0, 0);
        figure(0, 1, 2);
        int score = Phone.num("G.iScore");
        Phone.press(Phone.SELECT);
        // Waiting on the score, not on a fixed time, lets the drop and the explosion take as long
        // as they need.
        Phone.waitFor(() -> Phone.num("G.iScore") == score + 30, 5000);
        assertEquals(1, Phone.num("G._iExplosionForLevelCount"));
        Phone.waitFor(() -> Phone.num("G._iExplosureLoopAction") == 0, 5000);
        // Worked: 2 stacked plus 3 dropped is 5 stones, less the 3 equal ones leaves 2.
        assertEquals("the figure's other two stones are left", 2, heights()[column()]);
    }

    @Test
    public void d_enoughExplosionsCompleteTheLevelWithItsBanners() {
        // With 19 explosions already counted, the explosion of this drop is the one that completes
        // the level.
        Phone.set("G._iExplosionForLevelCount", 19);
        stack(1, 1);
        figure(1, 2, 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.num("G._iLevel") == 2, 5000);
        assertNotNull("the game is saved", Phone.call("Dev.storeGet", "XX_SAVE"));
        Phone.press(Phone.SELECT);
        assertEquals("select skips to the level-complete banner", 30, Phone.num("G._iLevelCompleted"));
        assertEquals(LEVEL_BANNER, Phone.pixel(55, 90));
        // The banner pixel is read two frames after G._iLevelBanner reaches 30, so it comes from a
        // painted frame.
        Phone.waitFor(() -> Phone.num("G._iLevelBanner") == 30, 5000);
        Phone.frames(2);
        assertEquals(LEVEL_BANNER, Phone.pixel(44, 105));
        Phone.waitFor(() -> Phone.num("G._iLevelBanner") == 0, 5000);
    }

    @Test
    public void e_key1DropsABombOnRow0WhileOneIsLeft() {
        stack(3, 4);
        // One bomb; after it the count reads -1, which the test takes as none left.
        Phone.set("G._iBombCount", 1);
        Phone.press(KEY_1);
        // -15 is where G._iBombMove comes to rest after the bomb; the second press below must
        // leave it there.
        Phone.waitFor(() -> Phone.num("G._iBombMove") == -15, 5000);
        assertEquals("row 0 blasted", 1, heights()[column()]);
        // Stone 3 of row 0 is gone and stone 4 has fallen from row 1 into row 0, so the height is
        // 1.
        assertEquals(4, ((short[][]) Phone.get("G._cells"))[column()][0]);
        assertEquals("none left", -1, Phone.num("G._iBombCount"));
        Phone.press(KEY_1);
        assertEquals(-15, Phone.num("G._iBombMove"));
    }

    @Test
    public void f_aHammerClearsItsColumn() {
        stack(0, 1, 2, 3);
        // Set on the event thread like figure(), so the flag and the new figure are both in place
        // before the drop.
        Phone.onPhone(() -> Phone.set("G._bHummerAction", true));
        figure(28, 28, 10);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> heights()[column()] == 0 && Phone.num("G._bHummerAction") == 0, 10000);
    }

    @Test
    public void g_soft1PausesAndThenLeftAndRightTurnTheViewOnly() {
        pause(true);
        int angle = Phone.num("G._iRotAround");
        int col = column();
        // Left is held until G.iPauseRot moves, so the view has turned while paused.
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> Phone.num("G.iPauseRot") != 0, 5000);
        Phone.release(Phone.LEFT);
        Phone.frames(1);
        // While paused, Left turns only the view: the column and G._iRotAround stay as they were.
        assertEquals(col, column());
        assertEquals(angle, Phone.num("G._iRotAround"));
        pause(false);
        assertEquals(0, Phone.num("G.iPauseRot"));
    }

    @Test
    public void h_hidingAndResumingMPauseTheGameAndDropHeldKeys() throws Exception {
        // M's Display and C's Canvas are kept so the game's canvas can be put back after another
        // one has hidden it.
        Display display = (Display) Phone.get("M.display");
        Canvas game = (Canvas) Phone.get("C.instance");
        // A key is held while the game is hidden, to check that the held key is dropped and not
        // left pressed.
        Phone.hold(Phone.LEFT);
        Phone.frames(1);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Phone.waitFor(() -> Phone.num("G.bPaused") == 1, 5000);
        assertEquals(0, Phone.num("Man.iPressCommand"));
        Phone.release(Phone.LEFT);
        display.setCurrent(game);
        pause(false);

        Phone.hold(Phone.LEFT);
        Phone.frames(1);
        // MIDP calls startApp again on resume; calling it here must also pause the game and drop
        // the held key.
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(1, Phone.num("G.bPaused"));
        assertEquals(0, Phone.num("Man.iPressCommand"));
        Phone.release(Phone.LEFT);
        pause(false);
    }

    @Test
    public void i_soft2KeepsTheGameAndContinueResumesItPaused() {
        pause(true);
        short[][] tower = tower();
        int score = Phone.num("G.iScore");
        // Soft key 2 leaves play for the main menu, scene 120, with Continue as item 0.
        Phone.press(Phone.SOFT2);
        Phone.awaitScene(120);
        assertEquals("Continue", 0, Phone.item());
        Phone.press(Phone.SELECT);
        Phone.awaitScene(101);
        assertEquals(1, Phone.num("G.bPaused"));
        assertEquals(score, Phone.num("G.iScore"));
        assertArrayEquals(tower, tower());
    }

    @Test
    public void j_theDemoPlaysItselfAndContinueBringsBackTheGame() {
        // The game is still paused from i, so the tower can't change between this snapshot and
        // leaving.
        figure(0, 1, 2);
        short[][] tower = tower();
        int score = Phone.num("G.iScore");
        Phone.press(Phone.SOFT2);
        Phone.awaitScene(120);
        // From Continue, two presses right reach item 2, the demo.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.awaitScene(101);
        // The one-element array lets the lambda remember a column change seen at any poll, even if
        // the demo is back in column 0 when the score passes 0.
        boolean[] turned = new boolean[1];
        Phone.waitFor(() -> (turned[0] |= column() != 0) && Phone.num("G.iScore") > 0, 40000);
        // Waits for the demo to use a hammer, so leaving it in the middle of one can be checked
        // below.
        Phone.waitFor(() -> Phone.num("G._bHummerAction") == 1, 40000);
        Phone.press(Phone.SOFT2);
        Phone.awaitScene(120);
        assertEquals("Continue", 0, Phone.item());
        Phone.press(Phone.SELECT);
        Phone.awaitScene(101);
        assertEquals(score, Phone.num("G.iScore"));
        assertArrayEquals(tower, tower());
        assertEquals("the demo's hammer is left behind", 0, Phone.num("G._bHummerAction"));
    }

    @Test
    public void k_aCompletedLevelIsContinuedAfterARestart() {
        // Left from Continue wraps to Exit, whose question is scene 103.
        Phone.press(Phone.SOFT2);
        Phone.awaitScene(120);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.awaitScene(103);
        // Soft key 1 is held, not pressed: M ends, so no frame would follow a release.
        Phone.hold(Phone.SOFT1);
        Phone.waitFor(() -> !Phone.running(), 5000);

        // A new start on a new class loader, so nothing of the game remains in memory and Continue
        // must read it from the store.
        Phone.start();
        assertEquals("Continue", 0, Phone.item());
        Phone.press(Phone.SELECT);
        Phone.awaitScene(101);
        Phone.frames(2);
        assertEquals(2, Phone.num("G._iLevel"));
        assertEquals(30, Phone.num("G._iLevelBanner"));
        assertEquals(LEVEL_BANNER, Phone.pixel(44, 105));
    }

    @Test
    public void l_aFullColumnEndsTheGameAndAHighScoreGetsAName() {
        // Select skips the banner left over from k, and play goes on once G._iLevelBanner reaches
        // 0.
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.num("G._iLevelBanner") == 0, 5000);
        // The column is stacked seven high so that this drop fills it.
        stack(9, 9, 9, 9, 9, 9, 9);
        // The default table's scores are all 0, so 500 makes the table.
        Phone.set("G.iScore", 500);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.num("G._bEndGame") == 1, 5000);
        assertNull("the save is gone", Phone.call("Dev.storeGet", "XX_SAVE"));
        Phone.press(Phone.SOFT1);
        Phone.awaitScene(102);

        // The live entry buffer, read below as the name is typed.
        byte[] name = (byte[]) Phone.get("Menus.enter_arrText");
        byte[] abc = new byte[64];
        // Text 23 is copied into abc; the asserts below take its first two bytes as the letters of
        // the grid's first two cells.
        Phone.call("Dev.copyText", 23, abc);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        // Select on the first cell, Right, then Select on the second gives a two-letter name.
        assertEquals(2, Phone.num("Menus.enter_iLength"));
        assertArrayEquals(new byte[] {abc[0], abc[1]}, Arrays.copyOf(name, 2));
        Phone.press(Phone.SOFT1);
        assertEquals(1, Phone.num("Menus.enter_iLength"));
        while (Phone.num("Menus.iTopItem") < Phone.num("Menus.iNumItems")) Phone.press(Phone.DOWN);
        // The loop above scrolls until iTopItem reaches iNumItems, the row with the erase cell,
        // where Select deletes the remaining letter.
        Phone.press(Phone.SELECT);
        assertEquals("the erase cell", 0, Phone.num("Menus.enter_iLength"));

        Phone.press(Phone.UP);
        // Twenty letters are tried, and the entry stops taking them at its width limit.
        for (int i = 0; i < 20; i++) Phone.press(Phone.SELECT);
        int length = Phone.num("Menus.enter_iLength");
        assertTrue("refused past the width limit", length > 1 && length < 20);
        // Soft key 2 ends the entry and shows the high-score table, scene 123, with the new score
        // first.
        Phone.press(Phone.SOFT2);
        Phone.awaitScene(123);
        assertEquals(500, ((int[]) Phone.get("Menus.hisc_arrScore"))[0]);
        assertEquals(length, ((byte[]) Phone.get("Menus.hisc_arrLength"))[0]);
        assertArrayEquals(Arrays.copyOf(name, length), Arrays.copyOf(((byte[][]) Phone.get("Menus.hisc_arrName"))[0], length));
        assertNotNull(Phone.call("Dev.storeGet", "XX_SETTINGS"));
    }
}
