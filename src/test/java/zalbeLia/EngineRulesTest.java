/*
 * Checks SkateEngine's score arithmetic, crash penalties, obstacle hits and rail grinds by calling
 * its methods directly through reflection and reading the statics they change. Before each test
 * the canvas is put on the menu at level 1 with the contest goal and free mode off, and idle
 * resets the engine to a skater standing on the ground. obstacle then writes a single segment so
 * that update and tryGrind see exactly one obstacle. Tests that try several cases call idle and
 * obstacle again between them, so each case starts from a fresh skater.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** SkateEngine's scoring, collisions and grinds, run by the engine's own update while the menu shows. */
public class EngineRulesTest extends Emulator {
    @Before
    public void onMenu() throws Exception {
        menu();
        set("SkateCanvas", "level", 1);
        set("SkateCanvas", "freeMode", false);
        bytes("SkateCanvas", "selectedLevel")[3] = 0;
        idle();
    }

    /** A new run's skater, standing still on the ground. */
    static void idle() throws Exception {
        call("SkateEngine", "reset");
        set("SkateEngine", "mode", 1);
        set("SkateCanvas", "state", 14);
    }

    static int points() throws Exception {
        return num("SkateEngine", "runPoints");
    }

    /**
     * Segment 0 gets x, kind and y, and segmentCount 1 makes it the only and last obstacle. Kind 4
     * is run into in the collision test and kind 20 is ground in the grind test.
     */
    static void obstacle(int x, int kind, int y) throws Exception {
        short[][] segments = (short[][]) get("SkateCanvas", "segments");
        segments[0][0] = (short) x;
        segments[0][1] = (short) kind;
        segments[0][2] = (short) y;
        set("SkateCanvas", "segmentCount", 1);
        set("SkateEngine", "obstacleIndex", 0);
    }

    /** Trick points, the sponsor multipliers that zero other tricks, and the +200 a trick combo bonus. */
    @Test
    public void trickPointsMultipliersAndComboBonus() throws Exception {
        // Contest goal: 10 plus 150 gives runPoints 160.
        call("SkateEngine", "addTrickPoints", 10, 0, 6);
        call("SkateEngine", "addTrickPoints", 150, 1, 9);
        assertEquals("jump and flip", 160, points());
        // With the sponsor goal selected on level 1, only the call whose last argument is 9
        // scores: the 200 adds nothing and the next 150 takes the total to 310.
        bytes("SkateCanvas", "selectedLevel")[3] = 1;
        call("SkateEngine", "addTrickPoints", 200, 1, 7);
        assertEquals("level 1's sponsor counts flips only", 160, points());
        call("SkateEngine", "addTrickPoints", 150, 1, 9);
        assertEquals(310, points());
        bytes("SkateCanvas", "selectedLevel")[3] = 0;
        // Back on the contest goal the 200 counts, making 510, and commitScore adds the 400 combo
        // bonus, giving a lastScore of 910.
        call("SkateEngine", "addTrickPoints", 200, 1, 7);
        call("SkateEngine", "commitScore");
        assertEquals("three tricks add 400", 910, num("SkateEngine", "lastScore"));
        assertEquals(1, num("SkateEngine", "landed"));
        call("SkateEngine", "addTrickPoints", 2, 0, 1);
        assertEquals("the next points move the last score into the total", 910, num("SkateEngine", "totalScore"));
        set("SkateEngine", "runPoints", -100);
        call("SkateEngine", "commitScore");
        assertEquals("a small negative run is dropped", 0, num("SkateEngine", "lastScore"));
    }

    /** A crash costs 250 a star held, one tier less in free mode. */
    @Test
    public void crashPenaltyTiers() throws Exception {
        // Two contest stars cost 2 × 250 = 500 on a crash. In free mode one tier less leaves 250,
        // and with one star in free mode the crash costs nothing.
        progress()[0][0] = 2;
        call("SkateEngine", "crash", 1, 0);
        assertEquals(3, num("SkateEngine", "state"));
        assertEquals(-500, num("SkateEngine", "lastScore"));
        set("SkateCanvas", "freeMode", true);
        call("SkateEngine", "crash", 1, 0);
        assertEquals(-250, num("SkateEngine", "lastScore"));
        progress()[0][0] = 1;
        call("SkateEngine", "crash", 1, 0);
        assertEquals(0, num("SkateEngine", "lastScore"));
        // Resets the star so later tests start without it.
        progress()[0][0] = 0;
    }

    /** Running into an obstacle, the only or last one of its table too, crashes; jumping over it and passing it does not. */
    @Test
    public void obstacleCollision() throws Exception {
        // The obstacle at x 200 is 10 px ahead. At altitude 30 the skater clears it, and on the
        // ground he crashes (state 3).
        obstacle(200, 4, 0);
        set("SkateEngine", "xPos", 190);
        set("SkateEngine", "altitude", 30);
        call("SkateEngine", "update");
        assertFalse("above it", num("SkateEngine", "state") == 3);
        idle();
        obstacle(200, 4, 0);
        set("SkateEngine", "xPos", 190);
        call("SkateEngine", "update");
        assertEquals("into it", 3, num("SkateEngine", "state"));
        idle();
        obstacle(200, 4, 0);
        set("SkateEngine", "xPos", 238);
        call("SkateEngine", "update");
        assertEquals("passed", 1, num("SkateEngine", "obstacleIndex"));
        assertFalse(num("SkateEngine", "state") == 3);
    }

    /** Falling onto a rail starts a grind that scores its distance; its end drops the skater into the air. */
    @Test
    public void railGrind() throws Exception {
        obstacle(200, 20, 0);
        set("SkateEngine", "state", 2);
        set("SkateEngine", "velocityY", 1);
        set("SkateEngine", "meter", 40);
        set("SkateEngine", "xPos", 210);
        set("SkateEngine", "altitude", 60);
        // Falling onto the rail at x 200 from altitude 60 is too high to catch it, while 40
        // catches it: state 8, move 4 and 150 points.
        assertEquals(false, call("SkateEngine", "tryGrind", 0));
        set("SkateEngine", "altitude", 40);
        assertEquals(true, call("SkateEngine", "tryGrind", 0));
        assertEquals(8, num("SkateEngine", "state"));
        assertEquals(4, num("SkateEngine", "moveIndex"));
        assertEquals(150, points());
        set("SkateEngine", "xPos", 230);
        set("SkateEngine", "stateTime", 0L);
        // Grinding from x 210 to 230 adds 30 points, making 180. At x 270 the skater has passed
        // the rail's end and drops back into the air (state 2).
        call("SkateEngine", "update");
        assertEquals("20 px grinded", 180, points());
        set("SkateEngine", "xPos", 270);
        call("SkateEngine", "update");
        assertEquals("off the rail's end", 2, num("SkateEngine", "state"));
    }
}
