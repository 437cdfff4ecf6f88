package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test-only MIDlet: starts the game where the protected splash hands over (startGame), with the
 * state a passed check leaves set by reflection. It makes, reads and decodes no payload.
 *
 * MicroEmulator loads it with its MIDlet class loader, so it must stay plain (no lambdas) and must
 * not use the test harness.
 */
public class BehindProtectionMIDlet extends GameMIDlet implements Runnable {
    /** Fixed text for the two hints the integrity checks read. */
    static final String HINT = "behind the protection";

    /** Where the splash loop leaves baseTime: frameLimit, 32 frames of 64 ms. */
    static final long SPLASH_END = 2048L;

    protected void startApp() {
        if (startCount == 0) {
            try {
                passProtection();
            } catch (Exception e) {
                throw new RuntimeException("cannot set the protection state: " + e);
            }
            startCount++;
            // The splash thread calls shutdown at its end, which is suspend and resume.
            new Thread(this).start();
        } else {
            this.startGame();
        }
    }

    public void run() {
        this.suspend();
        this.resume();
    }

    private void passProtection() throws Exception {
        // The splash stage has ended, so openResource and nowMillis are live.
        setStatic("randomState", new Integer(1));
        setStatic("baseTime", new Long(SPLASH_END));
        setStatic("midlet", this);

        // checkIntegrityA reads hint 19 and checkIntegrityB hint 4. Each compares its seed with
        // hashString(hint) - baseTime, so the seeds get that value for the fixed text.
        String[] hints = (String[]) field("hintTexts").get(null);
        hints[4] = HINT;
        hints[19] = HINT;
        Method hashString = GameCanvas.class.getDeclaredMethod("hashString", new Class[] { String.class });
        hashString.setAccessible(true);
        long seed = ((Integer) hashString.invoke(null, new Object[] { HINT })).intValue() - SPLASH_END;
        if (seed != (int) seed) {
            throw new IllegalStateException("hash of the fixed hint does not fit keySeedB");
        }
        setStatic("keySeedB", new Integer((int) seed));
        setStatic("keySeedC", new Long(seed));
    }

    private static Field field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(String name, Object value) throws Exception {
        field(name).set(null, value);
    }
}
