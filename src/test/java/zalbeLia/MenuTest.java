package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens: controls, sound switch, about. */
public class MenuTest extends Emulator {
    @Before
    public void onMenu() throws Exception {
        menu();
        set("SkateCanvas", "menuChoice", 0);
        set("SkateCanvas", "soundOn", 9);
        clearProgress();
    }

    /**
     * Returns the menuChoice reached after each tap, as one string of digits.
     */
    String steps(int key, int count) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < count; i++) {
            tap(key);
            seen.append(num("SkateCanvas", "menuChoice"));
        }
        return seen.toString();
    }

    /** Without progress the arrows skip CONTINUE and FREE TOUR; select opens the entry. */
    @Test
    public void arrowsStepTheEntriesAndSelectActs() throws Exception {
        // Without progress, entries 1 (CONTINUE) and 2 (FREE TOUR) are skipped in both directions,
        // and the choice wraps from 6 to 0.
        assertEquals("34560", steps(RIGHT, 5));
        assertEquals("65430", steps(LEFT, 5));
        set("SkateCanvas", "menuChoice", 6);
        tap(SELECT);
        assertEquals("EXIT opens the quit prompt", 8, state());
    }

    /** The skips with progress (CONTINUE and FREE TOUR shown) and when all is complete (CONTINUE skipped). */
    @Test
    public void skipsFollowProgressAndCompletion() throws Exception {
        progress()[0][0] = 1;
        // chooseMenuState sets the first entry from the stars: 1 with progress, 2 when all is
        // complete.
        call("SkateCanvas", "chooseMenuState");
        assertEquals(1, num("SkateCanvas", "menuChoice"));
        assertEquals("234560", steps(RIGHT, 6));
        assertEquals("6543210", steps(LEFT, 7));
        progress()[5][1] = 3;
        call("SkateCanvas", "chooseMenuState");
        assertEquals(2, num("SkateCanvas", "menuChoice"));
        // Once complete, only CONTINUE (1) is skipped: from 2 it goes 3, 4, 5, 6, 0, 2, 3.
        assertEquals("3456023", steps(RIGHT, 7));
        assertEquals("2065", steps(LEFT, 4));
    }

    /** CONTROLS shows the controls text; BACK returns. */
    @Test
    public void controlsAndBack() throws Exception {
        set("SkateCanvas", "menuChoice", 3);
        tap(SELECT);
        assertEquals(13, state());
        tap(LEFT_SOFT);
        assertEquals(14, state());
    }

    /** SFX switches the sound off, when nothing plays, and on; the flag goes into the record. */
    @Test
    public void soundSwitch() throws Exception {
        set("SkateCanvas", "menuChoice", 4);
        tap(SELECT);
        assertEquals(8, num("SkateCanvas", "soundOn"));
        tap(RIGHT);
        // -1 means no sound is playing.
        assertEquals("nothing plays when off", -1, num("cMIDlet", "currentSound"));
        call("SkateCanvas", "saveRecords");
        assertEquals(8, record()[62]);
        tap(LEFT);
        tap(SELECT);
        assertEquals(9, num("SkateCanvas", "soundOn"));
        // Two frames pass so the switch back on is in effect before RIGHT plays the step sound.
        frames(2);
        tap(RIGHT);
        assertEquals("the menu step plays sound 1", 1, num("cMIDlet", "currentSound"));
    }

    /** ABOUT holds four pages for 40 paints each, then returns; BACK returns at once. */
    @Test
    public void aboutPagesReturnToTheMenu() throws Exception {
        set("SkateCanvas", "menuChoice", 5);
        tap(SELECT);
        assertEquals(23, state());
        await("menu after the fourth page", "state", 14);
        assertEquals(4, num("SkateCanvas", "aboutPage"));
        tap(SELECT);
        assertEquals(23, state());
        tap(LEFT_SOFT);
        assertEquals(14, state());
        // BACK leaves the pages before the fourth, so aboutPage stays below 4.
        assertTrue(num("SkateCanvas", "aboutPage") < 4);
    }
}
