package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Issue 5: the start, behind the protection. */
public class StartTest {
    @Test
    public void splashRunsThenTheTitleSceneIsCurrentAndDraws() throws Exception {
        final GameHarness game = GameHarness.start();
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
