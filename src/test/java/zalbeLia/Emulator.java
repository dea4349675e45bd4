package zalbeLia;

import static org.junit.Assert.assertFalse;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts cMIDlet in MicroEmulator's headless host with the packaged jars, presses
 * keys through the emulated display, and reaches the game's static state in the classes that the
 * emulator's MIDlet class loader loaded.
 */
public class Emulator {
    /**
     * The negative key codes the emulated device sends for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * This is the MIDlet's class loader. The zalbeLia classes on the test classpath are different
     * classes with their own statics, so all reflection must go through this loader.
     */
    static ClassLoader loader;

    /** What the game and the emulator printed. */
    static final StringBuffer console = new StringBuffer();

    /**
     * Copies every byte to the original stream and into console. The byte-to-char cast only suits
     * single-byte text.
     */
    static PrintStream tee(final PrintStream to) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                to.write(b);
                console.append((char) b);
            }
        }, true);
    }

    /** Starts the MIDlet and waits for the main menu, once for each test class. */
    @BeforeClass
    public static void start() throws Exception {
        // Both streams are teed before the emulator starts, so its startup output is captured too.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        // Needs the appclasspath system property to point at the packaged jars.
        Headless.main(new String[] {"--appclasspath", System.getProperty("appclasspath"), "zalbeLia.cMIDlet"});
        until("cMIDlet started", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("zalbeLia.cMIDlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        await("main menu", "state", 14);
    }

    @After
    public void nothingThrown() {
        // Any "Exception" printed by the game or the emulator fails the test. Because console is
        // only ever appended to, every later test in the same JVM fails as well.
        assertFalse(console.toString(), console.toString().contains("Exception"));
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass("zalbeLia." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // Statics only: the field is read with a null instance.
        return field(cls, name).get(null);
    }

    /** A numeric or boolean static as an int (true = 1). */
    static int num(String cls, String name) throws Exception {
        Object v = get(cls, name);
        // A static that is neither Boolean nor Number throws ClassCastException here.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a static, converting an int to the field's own numeric type. */
    static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        Class<?> t = f.getType();
        // An Integer is narrowed to byte or short and widened to long for every other non-int
        // type. A float or char field would therefore fail, so long values such as times are
        // passed as Long directly.
        if (value instanceof Integer && t != int.class) {
            int v = ((Integer) value).intValue();
            value = t == byte.class ? (Object) (byte) v : t == short.class ? (Object) (short) v : (Object) (long) v;
        }
        f.set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("zalbeLia." + cls).getDeclaredMethods()) {
            // The first method with a matching name and parameter count wins, and overloads of
            // equal count are not told apart. invoke widens but never narrows, so an Integer
            // argument cannot reach a byte or short parameter.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // % 16 >= 8 tests the STATIC modifier bit (8). For example, public static (9) gets
                // a null target, while other methods run on cMIDlet.screen.
                return m.invoke(m.getModifiers() % 16 >= 8 ? null : get("cMIDlet", "screen"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Canvas state (SkateCanvas.state). */
    static int state() throws Exception {
        return num("SkateCanvas", "state");
    }

    /** Waits until a SkateCanvas static reaches the value. */
    static void await(String what, String name, int value) throws Exception {
        until(what + " (SkateCanvas." + name + " " + value + ")", () -> num("SkateCanvas", name) == value);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds. */
    static void until(String what, Check check) throws Exception {
        // Gives up after 20 s and polls every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static byte[][] progress() throws Exception {
        return (byte[][]) get("SkateCanvas", "levelProgress");
    }

    /**
     * Clears only the contest and sponsor stars of each level. Best scores and the saved position
     * stay.
     */
    static void clearProgress() throws Exception {
        for (byte[] level : progress()) {
            level[0] = level[1] = 0;
        }
    }

    static byte[] bytes(String cls, String name) throws Exception {
        return (byte[]) get(cls, name);
    }

    /** Puts the game back on the main menu, between tests. */
    static void menu() throws Exception {
        set("SkateCanvas", "paused", false);
        set("SkateCanvas", "resumeFlag", false);
        set("SkateCanvas", "state", 14);
        set("SkateCanvas", "repaint", true);
        // Keys are cleared before and after the two frames, so no press left over from the
        // previous test reaches the menu.
        call("SkateCanvas", "clearKeys");
        frames(2);
        call("SkateCanvas", "clearKeys");
    }

    /** From the main menu, CONTINUE (or NEW GAME without progress) into the career run's live play. */
    static void career() throws Exception {
        set("SkateCanvas", "menuChoice", 1);
        tap(SELECT);
        await("level intro", "state", 18);
        tap(RIGHT_SOFT);
        // The control picture (25) appears only on some starts. Otherwise the run starts directly
        // in state 1.
        until("control picture or run start", () -> state() == 25 || state() == 1);
        if (state() == 25) {
            tap(RIGHT);
        }
        await("run start text", "phase", 3);
        frames(14);
        tap(UP);
        await("live play", "phase", -2);
    }

    /** From the main menu, a FREE TOUR run of the level, contest row, into live play. */
    static void freeTour(int level) throws Exception {
        set("SkateCanvas", "menuChoice", 2);
        tap(SELECT);
        await("free tour", "state", 7);
        set("SkateCanvas", "level", level);
        set("SkateCanvas", "track", bytes("SkateCanvas", "trackOfLevel")[level - 1]);
        tap(SELECT);
        await("free tour goal", "state", 12);
        tap(SELECT);
        await("live play", "state", 1);
        await("live play", "phase", -2);
    }

    /**
     * Moves the skater forward in steps of 100 that the track's sections follow, up to x, inside
     * the crash grace so that no obstacle stops him.
     */
    static void rideTo(int x) throws Exception {
        while (num("SkateEngine", "xPos") < x) {
            set("SkateEngine", "stumbled", 1);
            set("SkateEngine", "recoverStart", Long.MAX_VALUE / 2);
            set("SkateEngine", "xPos", Math.min(x, num("SkateEngine", "xPos") + 100));
            // Two frames per step let the sections and obstacleIndex follow each jump of 100.
            frames(2);
        }
    }

    /** After a run: waits for the result text and closes it; the after-run menu follows. */
    static void closeResult() throws Exception {
        await("result text", "phase", 8);
        frames(14);
        tap(UP);
        await("after-run menu", "state", 19);
    }

    /** The 64 bytes of the game's record in RecordStore SKATERECORD. */
    static byte[] record() throws Exception {
        // With false, the store must already exist, otherwise RecordStoreNotFoundException is
        // thrown. Record id 1 is the first record added.
        RecordStore store = RecordStore.openRecordStore("SKATERECORD", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets the game loop run three frames. */
    static void tap(int keyCode) throws Exception {
        // The frame between press and release lets the game loop see the key down.
        press(keyCode);
        frames(1);
        release(keyCode);
        frames(2);
    }

    static void frames(int n) throws InterruptedException {
        // Assumes roughly 80 ms per game frame, so every wait here is timing based.
        Thread.sleep(80L * n);
    }
}
