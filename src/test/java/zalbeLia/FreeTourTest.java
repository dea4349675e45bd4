/*
 * Goes from the main menu through FREE TOUR's level and goal selection into a run, ends the run by
 * moving its timer back, and checks that the higher score replaces the stored best while no star
 * is awarded.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** FREE TOUR level select, contest or sponsor row, a goal-less run and its best score. */
public class FreeTourTest extends Emulator {
    /**
     * Only level 1 holds a contest star: on level 2 SELECT does nothing and state stays 7. Level
     * 1's sponsor row (menuRow 120) opens the goal screen with selectedLevel[3] 1, and SELECT
     * starts the run in free mode.
     */
    @Test
    public void freeTourRunKeepsTheBestScore() throws Exception {
        progress()[0][0] = 1;
        int[][] best = (int[][]) get("SkateCanvas", "bestScores");
        best[0][1] = 500;
        set("SkateCanvas", "menuChoice", 2);
        tap(SELECT);
        assertEquals(7, state());
        tap(RIGHT);
        assertEquals(2, num("SkateCanvas", "level"));
        tap(SELECT);
        assertEquals("level 2 has no contest star", 7, state());
        tap(LEFT);
        tap(DOWN);
        assertEquals("sponsor row", 120, num("SkateCanvas", "menuRow"));
        tap(SELECT);
        assertEquals(12, state());
        assertEquals(1, bytes("SkateCanvas", "selectedLevel")[3]);
        tap(SELECT);
        await("live play", "phase", -2);
        assertEquals(1, num("SkateCanvas", "freeMode"));
        set("SkateEngine", "totalScore", 1234);
        set("SkateCanvas", "levelTime", num("SkateCanvas", "levelTime") - 54000L);
        set("SkateCanvas", "rampDistance", 400);
        // Moving levelTime back 54 s puts level 1's run past its 53-second limit, so the run
        // finishes (state 5) and 1234 replaces the best of 500.
        await("Run finished! Score hit", "state", 5);
        assertEquals(1234, best[0][1]);
        assertEquals("no star in free mode", 0, progress()[0][1]);
        // The right soft key leaves the result for the free tour selection screen (state 7).
        tap(RIGHT_SOFT);
        assertEquals(7, state());
    }
}
