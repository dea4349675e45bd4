package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu in live play, and the host pausing the MIDlet. */
public class PauseTest extends Emulator {
    @Before
    public void inPlay() throws Exception {
        menu();
        // A contest star on level 1 makes freeTour(1) possible.
        progress()[0][0] = 1;
        freeTour(1);
    }

    /** The soft key pauses; SFX, EXIT and NO, then RESUME with the timers shifted by the pause; MENU leaves. */
    @Test
    public void pauseMenu() throws Exception {
        tap(RIGHT_SOFT);
        assertEquals(2, state());
        // Two RIGHTs reach index 3 because CONTROLS is skipped in the pause menu.
        tap(RIGHT);
        tap(RIGHT);
        assertEquals("CONTROLS skipped", 3, num("SkateCanvas", "menuIndex"));
        tap(SELECT);
        assertEquals(8, num("SkateCanvas", "soundOn"));
        tap(RIGHT);
        tap(SELECT);
        assertEquals("quit prompt", 8, state());
        tap(LEFT_SOFT);
        assertEquals("NO returns to the pause", 2, state());
        tap(RIGHT);
        assertEquals(0, num("SkateCanvas", "menuIndex"));
        long paused = ((Long) get("SkateCanvas", "pauseStart")).longValue();
        set("SkateCanvas", "pauseStart", paused - 5000L);
        long levelTime = ((Long) get("SkateCanvas", "levelTime")).longValue();
        long recover = ((Long) get("SkateEngine", "recoverStart")).longValue();
        tap(SELECT);
        assertEquals(1, state());
        assertTrue(((Long) get("SkateCanvas", "levelTime")).longValue() - levelTime >= 5000);
        assertTrue(((Long) get("SkateEngine", "recoverStart")).longValue() - recover >= 5000);
        tap(RIGHT_SOFT);
        tap(RIGHT);
        tap(SELECT);
        assertEquals("MENU", 14, state());
    }

    /** The host pausing the MIDlet in play brings up the pause menu; play resumes from it. */
    @Test
    public void hostPauseAndResume() throws Exception {
        // The host pause arrives through MIDletAccess, as it would from the device.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, state());
        int x = num("SkateEngine", "xPos");
        frames(3);
        // While paused, xPos must not move.
        assertEquals("the run stands still", x, num("SkateEngine", "xPos"));
        tap(SELECT);
        assertEquals(1, state());
        frames(3);
        assertTrue("the run goes on", num("SkateEngine", "xPos") != x);
    }
}
