/*
 * Checks the game's matching, scoring, level and high-score rules. It writes state into G, Man and
 * Menus through Phone, naming each as "Class.member", and then calls their methods. The runs
 * helper lays out stones column by column and asks G.analize for the run count, while
 * nextSceneAfter fires a Man action and reads the scene it requests. All tests share one started
 * Phone and its static game state, so each sets the fields it depends on before acting.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, run through G, Man and Menus as M has loaded them. */
public class RulesTest {

    /**
     * Stone codes written straight into G's cells, next to the plain types 1 to 5 that the tests
     * use.
     */
    static final int JOKER = 10, BLOCKER = 9;

    @BeforeClass
    public static void start() {
        // Runs once before any test, since every helper goes through Phone.
        Phone.start();
    }

    /** Puts these columns (stones bottom up) on an empty tower and counts the runs G finds. */
    static int runs(int[]... columns) {
        // Every column is filled with 255 above its stones and its height set to the stone count,
        // so a column not passed, or a call with no columns, leaves that column empty.
        Phone.onPhone(() -> {
            short[][] cells = (short[][]) Phone.get("G._cells");
            byte[] heights = (byte[]) Phone.get("G._colHeight");
            for (int c = 0; c < cells.length; c++) {
                Arrays.fill(cells[c], (short) 255);
                int[] stones = c < columns.length ? columns[c] : new int[0];
                for (int i = 0; i < stones.length; i++) cells[c][i] = (short) stones[i];
                heights[c] = (byte) stones.length;
            }
        });
        // Only the first element of G.analize's result is read, as the number of runs.
        return ((int[]) Phone.call("G.analize"))[0];
    }

    /** Runs this action and reads the scene it asks for before a frame can take it. */
    static int nextSceneAfter(int action) {
        // A one-element array lets the lambda hand its reading back out.
        int[] next = new int[1];
        Phone.onPhone(() -> {
            Phone.invoke("Man.onAction", action);
            next[0] = Phone.num("Man.iNextScene");
        });
        return next[0];
    }

    static int[] col(int... stones) {
        return stones;
    }

    @Test
    public void threeEqualStonesInARowColumnOrDiagonalMatchWithJokersButNotBlockers() {
        int[] none = {};
        assertEquals("a column", 1, runs(col(1, 1, 1)));
        assertEquals("a row across columns 9 and 0", 1,
                runs(col(3), col(3), none, none, none, none, none, none, none, col(3)));
        assertEquals("a diagonal up to the right", 1,
                runs(col(4), col(BLOCKER, 4), col(BLOCKER, BLOCKER, 4)));
        assertEquals("a diagonal up to the left", 1,
                runs(col(BLOCKER, BLOCKER, 5), col(BLOCKER, 5), col(5)));
        assertEquals("a joker between two equal stones", 1, runs(col(2, JOKER, 2)));
        assertEquals("blockers never match", 0, runs(col(BLOCKER, BLOCKER, BLOCKER)));
        assertEquals("two are no run", 0, runs(col(1, 1, 2)));
    }

    @Test
    public void aChainMultipliesTheScoreOfItsRuns() {
        Phone.set("G.iScore", 0);
        Phone.set("G._iFastRotate", 1);
        // All zero except the first three entries, which the assertion expects to score 30 and 40,
        // doubled by a multiplier of 2 to 140.
        int[] combine = new int[13];
        combine[0] = 2;
        combine[1] = 1;
        combine[2] = 1;
        Phone.call("G.gamePlay", (Object) combine);
        assertEquals("(30 + 40) x 2", 140, Phone.num("G.iScore"));
        assertEquals(2, Phone.num("G._iMultiplyScores"));
    }

    @Test
    public void everyThirdLevelAddsAStoneTypeAndTheLastLevelWins() {
        Phone.onPhone(() -> {
            Phone.set("G._iBoxTypeCount", 3);
            Phone.set("G._iForNextLevelCount", 2);
            Phone.set("G._iLevel", 3);
            Phone.set("G._iExplosionForLevelCount", 20);
            Phone.set("G._iFastRotate", 0);
        });
        // Clears the tower so gamePlay starts with no stones.
        runs();
        Phone.call("G.gamePlay", (Object) new int[13]);
        assertEquals(4, Phone.num("G._iLevel"));
        assertEquals(4, Phone.num("G._iBoxTypeCount"));
        assertEquals("jokers again", 1, Phone.num("G._bBoxtypeAny"));
        assertEquals(30, Phone.num("G._iLevelCompletedEffect"));

        Phone.onPhone(() -> {
            Phone.set("G._iLevel", 21);
            Phone.set("G._iExplosionForLevelCount", 35);
        });
        Phone.call("G.gamePlay", (Object) new int[13]);
        assertEquals(60, Phone.num("G._iYouWin"));
    }

    @Test
    public void aNewHighScoreGoesBelowAnEqualOneAndOnlyAHigherScoreIsEntered() {
        int[] scores = (int[]) Phone.get("Menus.hisc_arrScore");
        Phone.onPhone(() -> {
            Arrays.fill(scores, 0);
            scores[0] = 900;
            scores[1] = 800;
            scores[scores.length - 1] = 100;
            Phone.set("G.iScore", 100);
        });
        // A score of 100, equal to the lowest kept entry, does not qualify, so action 205 leads to
        // scene 123 rather than name entry.
        assertEquals("equal to the last: the table", 123, nextSceneAfter(205));
        Phone.awaitScene(123);

        Phone.set("G.iScore", 800);
        assertEquals("higher: name entry", 102, nextSceneAfter(205));
        Phone.awaitScene(102);
        Phone.call("Menus.Enter_KeyPress", Phone.SOFT2, 21);
        // The new 800 lands after the existing 800 and shifts the rest down, so the lowest entry
        // drops off.
        assertArrayEquals(new int[] {900, 800, 800, 0}, Arrays.copyOf(scores, 4));
        assertEquals("the last one dropped off", 0, scores[scores.length - 1]);
    }
}
