package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, behind the protection, and a pause during the splash. */
public class StartTest {
    @Test
    public void splashRunsThenTheTitleSceneIsCurrentAndDraws() throws Exception {
        final GameHarness game = GameHarness.start();
        // The system may pause the MIDlet while its splash shows, before the canvas is made.
        GameHarness.waitFor("the splash shown, no canvas yet", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.current() != null && game.current().getClass().getName().equals("unnamed.SplashCanvas")
                        && game.displayController() == null;
            }
        });
        MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
        game.waitForScene("unnamed.GameMenuScreen", 30000);

        assertFalse("checkIntegrityA", ((Boolean) game.callStatic("unnamed.GameCanvas", "checkIntegrityA")).booleanValue());
        assertFalse("checkIntegrityB", ((Boolean) game.callStatic("unnamed.GameCanvas", "checkIntegrityB")).booleanValue());
        // SplashCanvas shows the progress bar once loaded is 1, between its two waits.
        assertEquals(1, ((Integer) game.staticField("unnamed.SplashCanvas", "loaded")).intValue());

        GameHarness.waitFor("the DisplayController shown, the title drawn into its back buffer", 5000,
                new GameHarness.Condition() {
                    public boolean holds() throws Exception {
                        return game.current() == game.displayController() && GameHarness.drawn(game.backBuffer());
                    }
                });
    }
}
