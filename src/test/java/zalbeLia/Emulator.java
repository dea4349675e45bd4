package zalbeLia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts cMIDlet in MicroEmulator's headless host with the packaged jars, presses
 * keys through the emulated display, and reaches the game's static state in the classes that the
 * emulator's MIDlet class loader loaded.
 */
public class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader loader;

    /** Starts the MIDlet and waits for the main menu. */
    static void start() throws Exception {
        Headless.main(new String[] {"--appclasspath", System.getProperty("appclasspath"), "zalbeLia.cMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("zalbeLia.cMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("cMIDlet did not start");
            }
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        await("main menu", "state", 14);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass("zalbeLia." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    /** A numeric or boolean static as an int (true = 1). */
    static int num(String cls, String name) throws Exception {
        Object v = get(cls, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a static, converting an int to the field's own numeric type. */
    static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        Class<?> t = f.getType();
        if (value instanceof Integer && t != int.class) {
            int v = ((Integer) value).intValue();
            value = t == byte.class ? (Object) (byte) v : t == short.class ? (Object) (short) v : (Object) (long) v;
        }
        f.set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("zalbeLia." + cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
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
        long end = System.currentTimeMillis() + 20000;
        while (num("SkateCanvas", name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + ": SkateCanvas." + name + " is " + num("SkateCanvas", name) + ", not " + value);
            }
            Thread.sleep(10);
        }
    }

    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets the game loop run three frames. */
    static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(1);
        release(keyCode);
        frames(2);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(80L * n);
    }
}
