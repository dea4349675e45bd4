package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1: the host starts cMIDlet; the splash and the staged load lead to the main menu. */
public class StartTest extends Emulator {
    @Test
    public void startReachesTheMainMenuWithNewGame() throws Exception {
        start();
        assertEquals(14, state());
        assertEquals(23, num("SkateCanvas", "introStep"));
        assertEquals(0, num("SkateCanvas", "menuChoice"));
    }
}
