/*
 * Checks that starting the game under the emulator leaves it in the menu with all resources
 * loaded, and that the sprite decoder ends a frame at a zero-length run. The first test only reads
 * state. The second builds sprites from a hand-made byte array, and it sets the hidden flag, steps
 * frames and installs a direct graphics before drawing.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The host starts cMIDlet; the splash and the 23-step load lead to the main menu and its sound. */
public class StartTest extends Emulator {
    @Test
    public void startLoadsEverythingAndShowsTheMenu() throws Exception {
        assertEquals(14, state());
        // 23 is the last step of the load.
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
        // Index 10 is the last of the 11 sounds in sound.bin.
        assertNotNull(((Object[]) get("cMIDlet", "sounds"))[10]);
        // The texts entry opens with its message count, the 33 messages.
        assertEquals("texts", 33, bytes("SkateCanvas", "dataBytes")[0]);
    }

    /**
     * A zero-length run ends its frame: the next frame starts after it, whether the frames are
     * decoded up front (sprite 16) or when drawn.
     */
    @Test
    public void aZeroLengthRunEndsItsFrame() throws Exception {
        // The header gives width 2, total height 2 and 2 frames, so each frame is 2 by 1. Run 0x21
        // is one pixel of slot 1, 0x00 is the zero-length run, and 0x42 is two pixels of slot 2.
        byte[] data = {2, 0, 2, 0, 2, 0, 0, 0, 0x21, 0x00, 0x42};
        Class<?> cls = loader.loadClass("zalbeLia.SpriteAnimation");
        Constructor<?> sprite = cls.getConstructor(int.class, int.class, byte[].class);
        short[][] decoded = (short[][]) field("SpriteAnimation", "pixelFrames").get(sprite.newInstance(16, 2, data));
        // Frame 0 stops after its single pixel, so its second pixel stays 0.
        assertEquals(0, decoded[0][1]);
        short colour = ((short[][][]) get("SpriteAnimation", "banks"))[2][2][0];
        assertTrue(colour != 0);
        assertEquals("frame 1 after the zero run", colour, decoded[1][1]);
        Object drawn = sprite.newInstance(99, 2, data);
        set("SkateCanvas", "hidden", true);
        frames(2);
        // A 2 by 1 image matches one frame, so the draw fits the clip.
        Graphics g = Image.createImage(2, 1).getGraphics();
        set("SkateCanvas", "directGraphics", loader.loadClass("com.nokia.mid.ui.DirectUtils")
                .getMethod("getDirectGraphics", Graphics.class).invoke(null, g));
        cls.getMethod("draw", Graphics.class).invoke(drawn, g);
        set("SkateCanvas", "hidden", false);
        assertEquals("frame 0 drawn without frame 1's pixels", 0, ((short[]) get("SpriteAnimation", "frameBuffer"))[1]);
    }
}
