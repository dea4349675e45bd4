/*
 * Tests the game record and the exit path in the running emulator, in fixed name order because
 * each test builds on the one before. Test a writes and reloads the 64-byte record, b stores a
 * star and exits through the menu so the MIDlet saves on its way out, and c starts a new MIDlet
 * and reads back what a and b left. From the assertions: bytes 0 and 1 hold the position, byte 2 +
 * 2 × level index + mode holds the stars, and each best score takes four 7-bit bytes, low group
 * first, from 14 + 4 × (2 × level index + mode). Byte 62 holds the sound flag.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Exit, then the record surviving a restart; the record's pack and unpack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends Emulator {
    /** Stars, 7-bit scores, position and the sound byte in the 64-byte record, and back. */
    @Test
    public void a_recordPacksAndUnpacks() throws Exception {
        // 1000 is 7 × 128 + 104, so level index 2's sponsor score lands at 14 + 4 × 5 = 34 as 104,
        // then 7. 2^21 + 3 at index 54 puts 3 in the first byte and 1 in the fourth.
        int[][] best = (int[][]) get("SkateCanvas", "bestScores");
        best[2][1] = 1000;
        best[5][0] = (1 << 21) + 3;
        progress()[4][1] = 2;
        bytes("SkateCanvas", "savedSelection")[1] = 4;
        set("SkateCanvas", "soundOn", 8);
        call("SkateCanvas", "saveRecords");
        byte[] record = record();
        assertEquals(4, record[1]);
        assertEquals(2, record[11]);
        assertEquals(104, record[34]);
        assertEquals(7, record[35]);
        assertEquals(3, record[54]);
        assertEquals(1, record[57]);
        assertEquals(8, record[62]);
        // The values are zeroed and soundOn set to 9, so only loadRecords can bring back the saved
        // ones.
        best[2][1] = best[5][0] = 0;
        progress()[4][1] = 0;
        set("SkateCanvas", "soundOn", 9);
        call("SkateCanvas", "loadRecords");
        assertEquals(1000, best[2][1]);
        assertEquals((1 << 21) + 3, best[5][0]);
        assertEquals(2, progress()[4][1]);
        assertEquals(8, num("SkateCanvas", "soundOn"));
    }

    /** EXIT asks; NO returns to the menu; YES ends the MIDlet, which saves the record. */
    @Test
    public void b_exitAsksThenEnds() throws Exception {
        progress()[0][0] = 3;
        set("SkateCanvas", "menuChoice", 6);
        tap(SELECT);
        assertEquals(8, state());
        tap(LEFT_SOFT);
        assertEquals(14, state());
        tap(SELECT);
        tap(RIGHT_SOFT);
        // The MIDlet's end is detected by its second image slot being emptied. The saved record
        // then holds the 3 contest stars set on level 1 (byte 2).
        until("MIDlet ended", () -> ((Object[]) get("SkateCanvas", "images"))[1] == null);
        assertEquals(3, state());
        assertEquals("saved on the way out", 3, record()[2]);
    }

    /** A restarted MIDlet reads stars, best scores, position and the sound flag back. */
    @Test
    public void c_recordSurvivesARestart() throws Exception {
        // The new MIDlet loads its classes in a new loader. The test waits until that loader
        // differs from the old one, then points loader at it so that get and set reach the new
        // statics.
        ClassLoader before = loader;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        until("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != before);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        await("main menu", "state", 14);
        assertEquals(3, progress()[0][0]);
        assertEquals(2, progress()[4][1]);
        assertEquals(1000, ((int[][]) get("SkateCanvas", "bestScores"))[2][1]);
        assertEquals(4, bytes("SkateCanvas", "savedSelection")[1]);
        assertEquals(8, num("SkateCanvas", "soundOn"));
        // With stars held, the menu opens on CONTINUE.
        assertEquals("CONTINUE first", 1, num("SkateCanvas", "menuChoice"));
    }
}
