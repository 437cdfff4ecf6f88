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
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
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
            running.context().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    paints++;
                }
            });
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
        Exception[] last = new Exception[1];
        if (!poll(timeoutMillis, 10, condition, last)) {
            AssertionError error = new AssertionError("timed out waiting for " + what);
            if (last[0] != null) {
                error.initCause(last[0]);
            }
            throw error;
        }
    }

    /** True once the condition holds, false when time runs out first. */
    private static boolean poll(long timeoutMillis, long sleepMillis, Condition condition, Exception[] last)
            throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception e) {
                last[0] = e;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(sleepMillis);
        }
    }

    /** The screen MicroEmulator shows now. */
    public Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /**
     * Presses a key as the phone does (through the lcdui event queue) once the game has drawn a
     * frame, so a screen it has just opened has cleared the keys, and once that screen is ready for
     * a new key (Ready). It holds the key until the game has taken it: cleared it, or gone twice
     * through a loop that reads the key and then draws (the frame loop, or a box or list that
     * waits for a key). Then it releases the key and waits until the game has gone through such a
     * loop twice more, so it has seen the release too.
     */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 10000, null);
    }

    /**
     * Holds the key, as press does, until the condition holds (null: until the game has taken the
     * key); false if time ran out first.
     */
    public boolean hold(int keyCode, long timeoutMillis, Condition done) throws Exception {
        return hold(new int[] { keyCode }, timeoutMillis, done);
    }

    /**
     * Holds a direction key until the unit starts a step, then waits until the step is done. The
     * unit first turns if it faces elsewhere. False if it did not move within the time.
     */
    public boolean step(final Object unit, int keyCode, long timeoutMillis) throws Exception {
        boolean moved = hold(keyCode, timeoutMillis, new Condition() {
            public boolean holds() throws Exception {
                return ((Number) field(unit, "actionState")).intValue() == 1;
            }
        });
        waitFor("the step done", 10000, new Condition() {
            public boolean holds() throws Exception {
                return ((Number) field(unit, "actionState")).intValue() != 1;
            }
        });
        return moved;
    }

    /** Taps the screen as the phone does, held like press. */
    public void tap(int x, int y) throws Exception {
        hold(new int[] { x, y }, 10000, null);
    }

    /** Holds a key code, or a tap at x and y. */
    private boolean hold(int[] input, long timeoutMillis, Condition done) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        poll(10000, 1, new Ready(), new Exception[1]);
        if (input.length == 1) {
            display.keyPressed(input[0]);
        } else {
            display.pointerPressed(input[0], input[1]);
        }
        boolean held = holdUntil(timeoutMillis, done != null ? done : new Paints(2, true));
        if (input.length == 1) {
            display.keyReleased(input[0]);
        } else {
            display.pointerReleased(input[0], input[1]);
        }
        holdUntil(5000, new Paints(2, false));
        return held;
    }

    /** Presses the key until the condition holds; each press waits until the game has taken it. */
    public void until(String what, long timeoutMillis, final int keyCode, final Condition condition) throws Exception {
        waitFor(what, timeoutMillis, new Condition() {
            public boolean holds() throws Exception {
                if (condition.holds()) {
                    return true;
                }
                press(keyCode);
                return false;
            }
        });
    }

    /** Closes the boxes a talk shows until its script has ended and the map runs again. */
    public void closeBoxes() throws Exception {
        until("the map running with no box open", 10000, KEY_SELECT, new Condition() {
            public boolean holds() throws Exception {
                return idle();
            }
        });
    }

    /** Leaves the title's blinking prompt, turns its menu line to the label and picks it. */
    public void choose(final String label) throws Exception {
        title();
        until(label, 10000, KEY_RIGHT, new Condition() {
            public boolean holds() throws Exception {
                return label.equals(((String[]) field(scene(), "menuLabels"))[((Integer) staticField(
                        "unnamed.GameMenuScreen", "selectedIndex")).intValue()]);
            }
        });
        press(KEY_SELECT);
    }

    /** The title with its menu line up: any key leaves the blinking prompt (state 2). */
    public void title() throws Exception {
        waitForScene("unnamed.GameMenuScreen", 30000);
        until("the title's menu line", 10000, KEY_RIGHT, new Condition() {
            public boolean holds() throws Exception {
                return ((Byte) field(scene(), "state")).byteValue() == 2;
            }
        });
    }

    /** The screen on top of the DisplayController's stack, or null. */
    public Object top() throws Exception {
        Object screen = field(displayController(), "currentScreen");
        while (screen != null && field(screen, "above") != null) {
            screen = field(screen, "above");
        }
        return screen;
    }

    /** True once the frame loop has begun that many more frames within the time. */
    public boolean frames(final int count, long timeoutMillis) throws Exception {
        final long[] seen = { frameStart(), 0 };
        return poll(timeoutMillis, 10, new Condition() {
            public boolean holds() throws Exception {
                if (frameStart() != seen[0]) {
                    seen[0] = frameStart();
                    seen[1]++;
                }
                return seen[1] >= count;
            }
        }, new Exception[1]);
    }

    /** True when no screen is open and the frame loop runs: no script or box holds the game. */
    public boolean idle() throws Exception {
        return top() == null && frames(2, 1000) && top() == null;
    }

    private long frameStart() throws Exception {
        return ((Long) field(displayController(), "frameStartTime")).longValue();
    }

    /**
     * Walks the hero (the scene's units[0]) along x, then along y, a step at a time, and waits out a
     * unit in the way or a screen open. Ends early on another map, as after a jumper.
     */
    public void walkTo(final int x, final int y) throws Exception {
        Object map = field(scene(), "currentMap");
        long end = System.currentTimeMillis() + 60000;
        while (field(scene(), "currentMap").equals(map)) {
            Object hero = ((Object[]) field(scene(), "units"))[0];
            int heroX = ((Integer) field(hero, "gridX")).intValue();
            int heroY = ((Integer) field(hero, "gridY")).intValue();
            if (heroX == x && heroY == y) {
                return;
            }
            int nextX = heroX + (heroX < x ? 1 : heroX > x ? -1 : 0);
            int nextY = heroX != x ? heroY : heroY + (heroY < y ? 1 : -1);
            if (System.currentTimeMillis() > end) {
                Object blocker = ((Object[][]) staticField("unnamed.GridUnit", "unitGrid"))[nextY][nextX];
                throw new AssertionError("timed out walking to " + x + "," + y + ": the hero stood at " + heroX + ","
                        + heroY + (blocker == null ? "" : ", " + field(blocker, "name") + " at " + nextX + "," + nextY)
                        + (top() == null ? "" : ", under " + top().getClass().getName()));
            }
            if (top() == null) {
                step(hero, nextX > heroX ? KEY_RIGHT : nextX < heroX ? KEY_LEFT : nextY > heroY ? KEY_DOWN : KEY_UP, 2000);
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** Waits until the events sent so far have reached the game, then until the condition holds. */
    private boolean holdUntil(long timeoutMillis, Condition done) throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        if (display == null) {
            return false; // the MIDlet has ended
        }
        final boolean[] delivered = new boolean[1];
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered[0] = true;
            }
        });
        waitFor("the lcdui event queue", 10000, new Condition() {
            public boolean holds() {
                return delivered[0] || MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        return delivered[0] && poll(timeoutMillis, 1, done, new Exception[1]);
    }

    /** Flushes of the screen, counted by MicroEmulator's display. */
    private static volatile int paints;

    /**
     * Holds once that many flushes have followed its first call; of two, the second comes from a
     * pass that read the keys after the first. With taken, also once the game has cleared the key.
     */
    private final class Paints implements Condition {
        private int start = -1;
        private final int count;
        private final boolean taken;

        Paints(int count, boolean taken) {
            this.count = count;
            this.taken = taken;
        }

        public boolean holds() throws Exception {
            if (start == -1) {
                start = paints;
            }
            return taken && keyState() == 0 || paints - start >= count;
        }
    }

    /**
     * Holds once a flush has followed its first call, and the screen the frame loop gives the keys
     * to (if any) has seen no key since its last one: a screen used again keeps the last key it
     * took, and takes the same key again only after a frame has shown it none. A screen that keeps
     * its last key through three flushes is under a loop that reads the keys itself.
     */
    private final class Ready implements Condition {
        private final Paints one = new Paints(1, false);
        private final Paints three = new Paints(3, false);

        public boolean holds() throws Exception {
            boolean flushed = one.holds();
            boolean looping = three.holds();
            Object display = displayController();
            Object screen = display == null ? null : field(display, "currentScreen");
            return flushed && (screen == null || ((Integer) field(screen, "lastKey")).intValue() == 0 || looping);
        }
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
        return (BufferedImage) ((J2SEMutableImage) context().getDisplayComponent().getDisplayImage()).getImage();
    }

    private EmulatorContext context() throws Exception {
        return (EmulatorContext) field(staticField(Common.class, "instance"), "emulatorContext");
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
