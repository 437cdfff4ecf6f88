package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator's Headless emulator inside the test JVM, behind the protection
 * (BehindProtectionMIDlet), and reaches its objects by reflection.
 *
 * The game's classes run in MicroEmulator's MIDlet class loader, which serves resources as on a
 * phone. They are other classes than the ones the tests see under the same names, so game objects
 * are read by name through reflection only; the javax.microedition and org.microemu classes are
 * shared. One emulator runs per JVM: start() starts it once and then returns the same one.
 */
public final class GameHarness {
    public static final String MIDLET = "unnamed.BehindProtectionMIDlet";

    /** Key codes as DisplayController reads them. */
    public static final int KEY_UP = Canvas.KEY_NUM2;
    public static final int KEY_DOWN = Canvas.KEY_NUM8;
    public static final int KEY_LEFT = Canvas.KEY_NUM4;
    public static final int KEY_RIGHT = Canvas.KEY_NUM6;
    public static final int KEY_SELECT = Canvas.KEY_NUM5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static GameHarness running;

    private final MIDlet midlet;

    private GameHarness(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the emulator with target/classes and target/test-classes on its appclasspath. */
    public static synchronized GameHarness start() throws Exception {
        if (running == null) {
            File testClasses = new File(GameHarness.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File classes = new File(testClasses.getParentFile(), "classes");
            System.setProperty("java.awt.headless", "true");
            // Headless adds "--rms memory": every run starts with an empty record store.
            Headless.main(new String[] { "--appclasspath", classes + File.pathSeparator + testClasses,
                    "--resizableDevice", "240", "320", MIDLET });
            waitFor("the MIDlet " + MIDLET, 10000, new Condition() {
                public boolean holds() {
                    MIDlet current = MIDletBridge.getCurrentMIDlet();
                    return current != null && current.getClass().getName().equals(MIDLET);
                }
            });
            running = new GameHarness(MIDletBridge.getCurrentMIDlet());
        }
        return running;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The MIDlet class loader's class of that name. */
    public Class gameClass(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** GameMIDlet.canvas, the DisplayController; null until startGame has made it. */
    public Object displayController() throws Exception {
        return field(midlet, "canvas");
    }

    /** The DisplayController's current scene, or null. */
    public Object scene() throws Exception {
        Object display = displayController();
        return display == null ? null : field(display, "scene");
    }

    public boolean sceneIs(String className) throws Exception {
        Object scene = scene();
        return scene != null && scene.getClass().getName().equals(className);
    }

    public void waitForScene(final String className, long timeoutMillis) throws Exception {
        waitFor("scene " + className, timeoutMillis, new Condition() {
            public boolean holds() throws Exception {
                return sceneIs(className);
            }
        });
    }

    /** Polls every 10 ms; an exception counts as not yet and is the cause if time runs out. */
    public static void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        Exception last = null;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                AssertionError error = new AssertionError("timed out waiting for " + what);
                if (last != null) {
                    error.initCause(last);
                }
                throw error;
            }
            Thread.sleep(10);
        }
    }

    /** The screen MicroEmulator shows now. */
    public Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /**
     * Presses a key as the phone does (through the lcdui event queue), holds it until the game has
     * taken and cleared it or 200 ms have passed, then releases it.
     */
    public void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        holdUntilTaken();
        display.keyReleased(keyCode);
    }

    /** Waits until the game has seen the press, then until it has cleared it or 200 ms have passed. */
    private void holdUntilTaken() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        while (keyState() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        end = System.currentTimeMillis() + 200;
        while (keyState() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Presses a key for 30 ms, a frame or two: one step on the map. */
    public void tap(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(30);
        display.keyReleased(keyCode);
    }

    /** Taps the screen as the phone does, held like press. */
    public void tap(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.pointerPressed(x, y);
        holdUntilTaken();
        display.pointerReleased(x, y);
    }

    /** DisplayController.keyState, the key the frame loop sees (0 for none). */
    public int keyState() throws Exception {
        Object display = displayController();
        return display == null ? 0 : ((Integer) field(display, "keyState")).intValue();
    }

    /** The pixels of DisplayController's back buffer, which the scenes draw into. */
    public int[] backBuffer() throws Exception {
        Image buffer = (Image) field(displayController(), "offscreenBuffer");
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        return pixels;
    }

    /** What the emulated phone's screen shows. */
    public BufferedImage screen() throws Exception {
        EmulatorContext context = (EmulatorContext) field(staticField(Common.class, "instance"), "emulatorContext");
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** True when the pixels hold more than one colour. */
    public static boolean drawn(int[] pixels) {
        for (int i = 1; i < pixels.length; i++) {
            if (pixels[i] != pixels[0]) {
                return true;
            }
        }
        return false;
    }

    /** Reads a field, private or inherited, of a game object. */
    public static Object field(Object target, String name) throws Exception {
        return declaredField(target.getClass(), name).get(target);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        declaredField(target.getClass(), name).set(target, value);
    }

    /** Reads a static field of a game class. */
    public Object staticField(String className, String name) throws Exception {
        return staticField(gameClass(className), name);
    }

    /** Calls a static method without arguments of a game class. */
    public Object callStatic(String className, String name) throws Exception {
        Method method = gameClass(className).getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(null, new Object[0]);
    }

    private static Object staticField(Class type, String name) throws Exception {
        return declaredField(type, name).get(null);
    }

    private static Field declaredField(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
