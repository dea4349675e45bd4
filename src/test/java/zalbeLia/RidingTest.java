package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/** Riding in live play, every track to its end, the rising trick score, track 4's wrap and limit. */
public class RidingTest extends Emulator {
    @Before
    public void onMenu() throws Exception {
        menu();
        for (byte[] level : progress()) {
            // A contest star on every level lets FREE TOUR open all six tracks.
            level[0] = 1;
        }
    }

    /** Push, a long-held jump, a flip in the air and the landing score it brings. */
    @Test
    public void pushJumpFlipScores() throws Exception {
        freeTour(2);
        tap(RIGHT);
        // Pushed means the meter is at least 25 and the skater is rolling (state -1).
        until("pushed", () -> num("SkateEngine", "meter") >= 25 && num("SkateEngine", "state") == -1);
        assertTrue(num("SkateEngine", "xPos") > 50);
        // DOWN is held for 300 ms instead of a tap, for the long-hold jump.
        press(DOWN);
        Thread.sleep(300);
        release(DOWN);
        until("in the air", () -> num("SkateEngine", "state") == 2);
        tap(RIGHT);
        assertEquals("flip icon", 8, num("SkateEngine", "moveIndex"));
        int peak = 0;
        // Altitude is sampled every 10 ms until the skater lands (state -1).
        while (num("SkateEngine", "state") != -1) {
            peak = Math.max(peak, num("SkateEngine", "altitude"));
            Thread.sleep(10);
        }
        assertTrue("a long hold jumps high: " + peak, peak > 30);
        // A jump (10) and a flip (150) make 160, as in the engine rules.
        until("score added", () -> num("SkateEngine", "totalScore") == 160);
    }

    /** Each level's track loads, scrolls from start to end without leaving its maps, and finishes. */
    @Test
    public void everyTrackRidesToItsEnd() throws Exception {
        for (int level = 1; level <= 6; level++) {
            freeTour(level);
            // Level 1's track ends by time, not distance, so levelTime is moved 54 s back.
            if (level == 1) {
                set("SkateCanvas", "levelTime", num("SkateCanvas", "levelTime") - 54000L);
                set("SkateCanvas", "rampDistance", 400);
            } else {
                rideTo(num("SkateCanvas", "levelLength") + 90);
            }
            await("Run finished", "state", 5);
            // RIGHT_SOFT leaves the result for the level select, and LEFT_SOFT leaves that for the
            // menu.
            tap(RIGHT_SOFT);
            tap(LEFT_SOFT);
            assertEquals(14, state());
        }
    }

    /**
     * Reads a pixel of the emulated screen through the display's private context field. The mask
     * drops the alpha byte.
     */
    static int pixel(int x, int y) throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        MutableImage screen = ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A landed trick score climbs from y 38 into the HUD, then joins the total. */
    @Test
    public void landedScoreRisesToTheTotal() throws Exception {
        freeTour(2);
        set("SkateEngine", "lastScore", 500);
        set("SkateEngine", "landed", true);
        boolean risen = false;
        // No sleep in this loop, so a frame with the score mid-rise is not missed.
        while (num("SkateEngine", "landed") == 1) {
            risen |= pixel(140, 28) == 0xF0F0F0;
        }
        assertTrue("digits drawn at y 28 on the way up", risen);
        assertEquals(500, num("SkateEngine", "totalScore"));
        // After joining the total, scoreY is back at its start of 38.
        assertEquals(38, num("SkateEngine", "scoreY"));
    }

    /** Track 4 wraps every 640 and ends after 53 s; each run slides the finish banner in anew. */
    @Test
    public void trackFourWrapsAndEndsAfter53Seconds() throws Exception {
        set("SkateCanvas", "finishOffset", 35);
        freeTour(1);
        assertEquals(0, num("SkateCanvas", "finishOffset"));
        set("SkateCanvas", "rampDistance", 630);
        until("wrapped", () -> num("SkateCanvas", "offsetX") == 640);
        assertTrue(num("SkateEngine", "xPos") < 100);
        assertTrue(num("SkateEngine", "obstacleIndex") <= 1);
        set("SkateCanvas", "levelTime", num("SkateCanvas", "levelTime") - 52000L);
        frames(10);
        assertEquals("not yet at 53 s", 0, num("SkateCanvas", "finishing"));
        set("SkateCanvas", "levelTime", num("SkateCanvas", "levelTime") - 2000L);
        set("SkateCanvas", "rampDistance", 400);
        await("Run finished", "state", 5);
        assertTrue(num("SkateCanvas", "finishOffset") >= 30);
    }
}
