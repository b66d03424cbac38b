/*
 * Walks the main menu and its screens in one start of M, the tests running a_ to f_ by name so
 * each finds the menu where the last one left it. open slides the menu right to an item and
 * selects it; back leaves a screen with soft key 2 and waits for the menu, scene 120. What M saves
 * is checked through Dev.storeGet.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** M's jobs outside play, in the order a user meets them: one start of M for all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /** Slides the main menu to an item, as the right key does. */
    static void open(int item) {
        for (int i = 0; Phone.item() != item; i++) {
            // Fails after eight presses, naming the item and the scene reached.
            assertTrue("item " + Phone.item() + " scene " + Phone.num("Man.iScene"), i < 8);
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
    }

    static void back() {
        Phone.press(Phone.SOFT2);
        Phone.awaitScene(120);
    }

    @Test
    public void a_startShowsTheFirstLogoThenTheMainMenu() throws IOException {
        long start = System.currentTimeMillis();
        Phone.start();
        // Start returns only at the main menu, so its wall time covers the logo screen.
        assertTrue(System.currentTimeMillis() - start >= Phone.num("Load.LOGO_TIME"));
        assertEquals("phases: the font, the texts and the five sounds", 7, Phone.num("Load.iLoadPhase"));
        // the bottom tiles of the menu, with the item's name in the middle
        assertEquals(0x4e220e, Phone.pixel(40, 215));

        // From a jar the data file comes in pieces: a read gives fewer bytes than it was asked for.
        byte[] widths = ((byte[][]) Phone.get("Dev._FontW"))[0];
        // MakeData writes font 0 at the start of d, so reading the file from its first byte loads
        // that font again.
        Phone.call("Dev.unloadFont", 0);
        // Capped at 7 bytes a read, loadFont must keep reading until each block is whole.
        Phone.call("Dev.loadFont", new DataInputStream(new FileInputStream("target/classes/d") {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        }), 0);
        // The widths read in pieces must equal those loaded at start.
        assertArrayEquals(widths, ((byte[][]) Phone.get("Dev._FontW"))[0]);
        assertNotNull(((Object[]) Phone.get("Dev._FontImage"))[0]);
    }

    @Test
    public void b_mainMenuSlidesBetweenItemsAndSkipsContinueWithoutAGame() {
        assertEquals("New game first on a fresh store", 1, Phone.item());
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.item());
        Phone.press(Phone.LEFT);
        // With no game, Left from New game skips Continue and wraps to Exit, and Right from Exit
        // wraps back to New game.
        Phone.press(Phone.LEFT);
        assertEquals("Exit, past Continue", 7, Phone.item());
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.item());
    }

    @Test
    public void c_settingsCycleAndAreSavedOnlyWhenChanged() {
        // Settings opened and left unchanged: nothing may be written to the store.
        open(4);
        Phone.awaitScene(121);
        back();
        assertNull(Phone.call("Dev.storeGet", "XX_SETTINGS"));

        open(4);
        Phone.awaitScene(121);
        // Three presses of Select cycle the skill through 2, 0 and back to 1.
        for (int skill : new int[] {2, 0, 1}) {
            Phone.press(Phone.SELECT);
            assertEquals(skill, Phone.num("Man.iSkill"));
        }
        // Down moves to the next setting and soft key 1 turns it off.
        for (String value : new String[] {"Snd.bSoundOn", "Snd.bVibraOn", "Man.bNextFigure"}) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.SOFT1);
            assertEquals("soft key 1 selects: " + value, 0, Phone.num(value));
        }
        back();
        // Sound and next-figure are set back on before loadSettings, so the zeros below can only
        // come from the store.
        Phone.set("Snd.bSoundOn", true);
        Phone.set("Man.bNextFigure", true);
        Phone.call("Man.loadSettings");
        assertEquals(0, Phone.num("Snd.bSoundOn"));
        assertEquals(0, Phone.num("Snd.bVibraOn"));
        assertEquals(0, Phone.num("Man.bNextFigure"));
        assertEquals(1, Phone.num("Man.iSkill"));
    }

    @Test
    public void d_helpScrollsWithItsIllustrationAndAboutShowsItsText() {
        open(5);
        Phone.awaitScene(124);
        assertTrue(Phone.num("Menus.iNumItems") > Phone.num("Menus.iNumFitting"));
        int[] breaks = (int[]) Phone.get("Menus.wrap_arrBreaks");
        for (int i = 0; i < Phone.num("Menus.iNumItems"); i++) {
            // Line i runs from breaks[i] to breaks[i + 1] - 1 of the text bytes; its width in font
            // 0 must fit the 156-pixel box.
            int width = (Integer) Phone.call("Dev.textWidthTotal", 0, Phone.get("Dev._Texts"), breaks[i], breaks[i + 1] - 1);
            assertTrue("line " + i + " fits the box", width <= 156);
        }
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("Menus.iTopItem"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("Menus.iTopItem"));
        // The first illustration line; Down scrolls until it is on screen.
        int line = ((int[]) Phone.get("Menus.wrap_arrPicLine"))[0];
        while (line >= Phone.num("Menus.iTopItem") + Phone.num("Menus.iNumFitting")) Phone.press(Phone.DOWN);
        int y = Phone.num("Menus.iTopY") + (line - Phone.num("Menus.iTopItem")) * Phone.num("Menus.iItemHeight");
        assertEquals("the illustration's stones", 0xc04040, Phone.pixel(16, y + 4));
        back();

        open(6);
        Phone.awaitScene(122);
        assertTrue("five lines and the wrapped ones", Phone.num("Menus.iNumItems") > 5);
        back();
    }

    @Test
    public void e_highScoresShowTheDefaultTable() {
        open(3);
        Phone.awaitScene(123);
        byte[][] names = (byte[][]) Phone.get("Menus.hisc_arrName");
        byte[] lengths = (byte[]) Phone.get("Menus.hisc_arrLength");
        int[] scores = (int[]) Phone.get("Menus.hisc_arrScore");
        // assertArrayEquals compares lengths too, so each name array must be 31 bytes with the
        // same padding.
        byte[] player = new byte[31];
        // Text 20 is the name every default entry holds, and copyText returns its length.
        int length = (Integer) Phone.call("Dev.copyText", 20, player);
        for (int i = 0; i < scores.length; i++) {
            assertEquals(length, lengths[i]);
            assertArrayEquals(player, names[i]);
            assertEquals(0, scores[i]);
        }
        back();
    }

    @Test
    public void f_exitAsksAndEndsOnlyOnYes() {
        // Exit asks first; soft key 2 goes back to the menu without ending M.
        open(7);
        Phone.awaitScene(103);
        back();
        open(7);
        Phone.awaitScene(103);
        // Soft key 1 answers yes; it is held, not pressed, as M ends before a release could be
        // taken.
        Phone.hold(Phone.SOFT1);
        Phone.waitFor(() -> !Phone.running(), 5000);
    }
}
