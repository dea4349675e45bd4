/*
 * Drives career mode in the running MIDlet by tapping keys and by reading or writing the game's
 * static fields through reflection. The tests check the level intro, the goal texts, star awards,
 * the saved position, the reset prompt and the completion screen. Because one MIDlet serves the
 * whole class, onMenu first puts the canvas back on the main menu, zeroes both star counts of
 * every level and sets the saved selection to mode 0, level index 0. Tests that need other
 * progress write it after that. The helpers chain: career takes the menu into live play, and
 * finishWith then ends that run and closes its result, leaving the after-run menu (state 19) up.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Career runs: the run, its result, reset, completion; goals, stars and the texts. */
public class CareerTest extends Emulator {
    /**
     * Statics keep their values from one test to the next, so the menu, the stars and the saved
     * position are reset before each test.
     */
    @Before
    public void onMenu() throws Exception {
        menu();
        clearProgress();
        position(0, 0);
    }

    /**
     * Byte 0 holds the goal mode and byte 1 the zero-based level index. The tests below use mode 0
     * for the contest goal and 1 for the sponsor goal. The array is the game's own, so these
     * writes change the game directly.
     */
    static void position(int mode, int levelIndex) throws Exception {
        bytes("SkateCanvas", "savedSelection")[0] = (byte) mode;
        bytes("SkateCanvas", "savedSelection")[1] = (byte) levelIndex;
    }

    static String message() throws Exception {
        return (String) get("SkateCanvas", "message");
    }

    /**
     * The sprite's class exists only inside the emulator's loader, so frameIndex is looked up on
     * the object's runtime class rather than through field().
     */
    static int frame(int sprite) throws Exception {
        Object s = ((Object[]) get("SkateCanvas", "sprites"))[sprite];
        java.lang.reflect.Field f = s.getClass().getDeclaredField("frameIndex");
        f.setAccessible(true);
        return f.getInt(s);
    }

    /** Ends the live run at the track's end with the score given. */
    static void finishWith(int score) throws Exception {
        set("SkateEngine", "totalScore", score);
        // Going 90 past levelLength takes the skater beyond the track's end so the run finishes;
        // this needs live play to be running already, as career() leaves it.
        rideTo(num("SkateCanvas", "levelLength") + 90);
        closeResult();
    }

    /** NEW GAME without progress: load, intro with goal, actor and trick icon, GO, control picture, start text, live play. */
    @Test
    public void newGameRunsLevelOne() throws Exception {
        set("SkateCanvas", "firstRun", true);
        set("SkateCanvas", "menuChoice", 0);
        // With firstRun set and no stars held, NEW GAME goes straight to level 1's intro instead
        // of the reset prompt that newGameResetPrompt meets.
        tap(SELECT);
        await("level intro", "state", 18);
        assertEquals(1, num("SkateCanvas", "level"));
        assertTrue(message(), message().startsWith("Contest day!"));
        assertEquals("intro 17's trick icon", 6, frame(14));
        assertEquals("intro 17's actor", 2, num("SkateEngine", "animState"));
        // The right soft key leaves the intro; on a first run the control picture (state 25) comes
        // next, and RIGHT moves on to the start text.
        tap(RIGHT_SOFT);
        assertEquals("control picture", 25, state());
        tap(RIGHT);
        await("run start text", "phase", 3);
        assertTrue(message(), message().contains("Make 1000 points"));
        // Waits 14 frames of 80 ms, about 1.1 s, on the start text before UP, the same pause that
        // career() and closeResult use.
        frames(14);
        tap(UP);
        await("live play", "phase", -2);
        // An xPos still rising five frames after the start shows that the skater moves without
        // further keys.
        int x = num("SkateEngine", "xPos");
        frames(5);
        assertTrue("the ramp carries the skater", num("SkateEngine", "xPos") > x);
    }

    /** A met contest goal earns a star, saves and moves on to the sponsor goal; a missed one offers a retry. */
    @Test
    public void runResultEarnsAStarOrOffersRetry() throws Exception {
        // With level 1's contest and sponsor stars both at 3 and the position at contest mode,
        // level index 1, CONTINUE runs level 2, which the assertion finds on track 1.
        progress()[0][0] = 3;
        progress()[0][1] = 3;
        position(0, 1);
        career();
        assertEquals(1, num("SkateCanvas", "track"));
        // 1000 meets the goal: runResult becomes 1, that level's contest stars go from 0 to 1 and
        // the saved mode turns to sponsor (1). The record gets the mode in byte 0 and the star in
        // byte 4, which is 2 + 2 × level index 1 + mode 0.
        finishWith(1000);
        assertEquals("met", 1, num("SkateCanvas", "runResult"));
        assertTrue(message(), message().contains("star"));
        assertEquals(1, progress()[1][0]);
        assertEquals("sponsor goal next", 1, bytes("SkateCanvas", "savedSelection")[0]);
        assertEquals("star saved", 1, record()[4]);
        assertEquals("saved position", 1, record()[0]);
        tap(SELECT);
        await("level intro", "state", 18);
        // SELECT on the after-run menu opens the next intro with selectedLevel[3] set to 1, the
        // sponsor goal.
        assertEquals(1, bytes("SkateCanvas", "selectedLevel")[3]);
        menu();
        position(0, 1);
        career();
        // 999 is one point short of the goal, so runResult is 2 and the star count stays at 1;
        // SELECT then reopens the intro for a retry.
        finishWith(999);
        assertEquals("missed", 2, num("SkateCanvas", "runResult"));
        assertTrue(message(), message().contains("points"));
        assertEquals(1, progress()[1][0]);
        tap(SELECT);
        await("retry", "state", 18);
    }

    /** NEW GAME with progress asks; no returns; yes clears stars and position, keeps best scores, starts level 1. */
    @Test
    public void newGameResetPrompt() throws Exception {
        // Any star held makes NEW GAME ask first (state 19), and the assertion at the end expects
        // level index 2's contest star to land in record byte 2 + 2 × 2 + 0 = 6.
        progress()[0][0] = 3;
        progress()[2][0] = 2;
        position(1, 2);
        ((int[][]) get("SkateCanvas", "bestScores"))[2][0] = 4321;
        set("SkateCanvas", "menuChoice", 0);
        tap(SELECT);
        assertEquals(19, state());
        // The prompt's first choice is no, so SELECT returns to the menu with the stars kept.
        tap(SELECT);
        assertEquals("no", 14, state());
        assertEquals(2, progress()[2][0]);
        set("SkateCanvas", "menuChoice", 0);
        tap(SELECT);
        // DOWN moves to yes. After that the stars and the saved mode are cleared and level 1
        // starts, while bestScores keeps 4321.
        tap(DOWN);
        tap(SELECT);
        await("level intro", "state", 18);
        assertEquals(0, progress()[2][0]);
        assertEquals(1, num("SkateCanvas", "level"));
        assertEquals(0, bytes("SkateCanvas", "savedSelection")[0]);
        assertEquals(4321, ((int[][]) get("SkateCanvas", "bestScores"))[2][0]);
        assertEquals("cleared in the record", 0, record()[6]);
    }

    /** The third sponsor star of level 6 shows Congratulations!, then the menu opens on FREE TOUR. */
    @Test
    public void completion() throws Exception {
        // Every level holds three stars of each kind except level 6's sponsor goal at 2. Sponsor
        // mode at level index 5 therefore runs track 6, and 7000 points earns the last star.
        for (byte[] level : progress()) {
            level[0] = level[1] = 3;
        }
        progress()[5][1] = 2;
        position(1, 5);
        career();
        assertEquals(6, num("SkateCanvas", "track"));
        finishWith(7000);
        assertEquals(3, progress()[5][1]);
        // The completion screen keeps cycling its title: after 20 frames the phase counter is past
        // 20. SELECT then opens the menu on FREE TOUR (choice 2) rather than CONTINUE.
        assertEquals(1, num("SkateCanvas", "repaint"));
        frames(20);
        assertTrue("the title keeps cycling", num("SkateCanvas", "phase") > 20);
        tap(SELECT);
        assertEquals(14, state());
        assertEquals("FREE TOUR", 2, num("SkateCanvas", "menuChoice"));
    }

    /** Stars run contest, sponsor, next level; after level 6 round again until complete; a miss changes nothing. */
    @Test
    public void starProgression() throws Exception {
        // Worked rows: sponsor at level index 2 with one star and 1200 points (level 3's sponsor
        // target in the message test below) gives two stars and contest at index 3. Sponsor at
        // index 5 wraps to contest at index 0. 3499 at contest index 3 is a miss, so nothing
        // changes.
        int[][] cases = {
            // saved mode, level index, stars before, score, then: mode, level index, stars after
            {1, 2, 1, 1200, 0, 3, 2},
            {1, 5, 0, 2000, 0, 0, 1},
            {0, 3, 0, 3499, 0, 3, 0},
        };
        for (int[] c : cases) {
            position(c[0], c[1]);
            progress()[c[1]][c[0]] = (byte) c[2];
            // Instead of riding, each case writes the selected goal, level, score and the
            // result-text state (state 1, phase 8) directly, so that UP closes the result as at
            // the end of a real run.
            bytes("SkateCanvas", "selectedLevel")[2] = (byte) c[1];
            bytes("SkateCanvas", "selectedLevel")[3] = (byte) c[0];
            set("SkateCanvas", "level", c[1] + 1);
            set("SkateEngine", "totalScore", c[3]);
            set("SkateEngine", "meter", 0);
            set("SkateCanvas", "shakeStart", 0);
            set("SkateCanvas", "phase", 8);
            set("SkateCanvas", "state", 1);
            tap(UP);
            assertEquals(19, state());
            assertEquals(c[4], bytes("SkateCanvas", "savedSelection")[0]);
            assertEquals(c[5], bytes("SkateCanvas", "savedSelection")[1]);
            assertEquals(c[6], progress()[c[1]][c[0]]);
            // menu() puts the canvas back on the main menu before the next case writes its own
            // values.
            menu();
        }
    }

    /** loadMessage picks the text by goal, progress and level, and fills in target, team and trick. */
    @Test
    public void messagesChosenAndFilled() throws Exception {
        // Only the last of loadMessage's four arguments changes here. With 0 the text follows the
        // selected level, goal and star count. With 2 and with 3 the text still names the team,
        // and with 3 selection[3] picks one of level 3's sponsor intros and selection[2] a slide
        // icon.
        byte[] selectedLevel = bytes("SkateCanvas", "selectedLevel");
        set("SkateCanvas", "level", 2);
        selectedLevel[2] = 1;
        selectedLevel[3] = 0;
        progress()[1][0] = 2;
        call("SkateCanvas", "loadMessage", 0, 0, 0, 0);
        // Level 2, contest goal, two stars already: the contest text asks for 6000 points.
        assertTrue(message(), message().startsWith("Contest run!#Make 6000 points#for the next"));
        set("SkateCanvas", "level", 3);
        selectedLevel[2] = 2;
        selectedLevel[3] = 1;
        progress()[2][1] = 1;
        bytes("SkateCanvas", "savedSelection")[0] = 1;
        call("SkateCanvas", "loadMessage", 0, 0, 0, 0);
        assertEquals("Sponsor run:#Sam's Wears team#wants 1200 points#with the slide#", message());
        call("SkateCanvas", "loadMessage", 0, 0, 0, 2);
        assertTrue(message(), message().contains("Sam's Wears"));
        call("SkateCanvas", "loadMessage", 0, 0, 0, 3);
        byte[] selection = bytes("SkateCanvas", "selection");
        assertTrue("level 3 sponsor intros are 27..30", selection[3] >= 10 && selection[3] <= 13);
        assertTrue("a slide icon", selection[2] >= 2 && selection[2] <= 5);
        assertTrue(message(), message().contains("Sam's Wears") && message().contains("slide#"));
    }
}
