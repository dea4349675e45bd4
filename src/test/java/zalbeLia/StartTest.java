package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J1: the host starts cMIDlet; the splash and the 23-step load lead to the main menu and its sound. */
public class StartTest extends Emulator {
    @Test
    public void startLoadsEverythingAndShowsTheMenu() throws Exception {
        assertEquals(14, state());
        assertEquals(23, num("SkateCanvas", "introStep"));
        assertEquals("NEW GAME", 0, num("SkateCanvas", "menuChoice"));
        assertEquals("start sound", 0, num("cMIDlet", "currentSound"));
        Object[] images = (Object[]) get("SkateCanvas", "images");
        for (int i = 1; i < images.length; i++) {
            assertNotNull("image " + i, images[i]);
        }
        Object[] sprites = (Object[]) get("SkateCanvas", "sprites");
        for (int i = 0; i < sprites.length; i++) {
            assertNotNull("sprite " + i, sprites[i]);
        }
        assertNotNull(((Object[]) get("cMIDlet", "sounds"))[10]);
        assertEquals("texts", 33, bytes("SkateCanvas", "dataBytes")[0]);
    }
}
