package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 增值服务 menu (LicenseCheck stays as written; "paid" is set only by this test). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the battle comes last
public class GameMenuPaidTest {
    @Test
    public void aDeclinedPurchaseBuysNothingAndOffersTheServicesAgain() throws Exception {
        Object canvas = GameMenuTest.onMap();
        GameMenuTest.mainMenu();
        GameMenuTest.pick("商城");
        GameMenuTest.pick("开通永久双倍经验");
        GameMenuTest.answer(GameHarness.KEY_SOFT_RIGHT);

        assertEquals("增值服务", GameHarness.field(GameMenuTest.waitTop("app.game.ChoiceMenu"), "title"));
        assertEquals(0, ((byte[]) GameHarness.field(canvas, "scriptVars"))[128]);
        Method progress = GameMenuTest.game.gameClass("unnamed.SaveStore").getDeclaredMethod("computeTimeDelta",
                new Class[] { int.class, int.class });
        progress.setAccessible(true);
        assertEquals("both messages still to send", 2,
                ((Integer) progress.invoke(null, new Object[] { new Integer(10), new Integer(2) })).intValue());
        GameMenuTest.back();
        GameMenuTest.onMap();
    }

    @Test
    public void boughtDoubleExperienceReachesTheBattle() throws Exception {
        final Object canvas = GameMenuTest.onMap();
        ((byte[]) GameHarness.field(canvas, "scriptVars"))[128] = 1; // as option 55 leaves it once paid
        // Script action 20 (stage 1); the battle loads on the next key.
        Method enterStage = canvas.getClass().getMethod("enterStage", new Class[] { short.class });
        enterStage.invoke(canvas, new Object[] { new Short((short) 1) });
        GameMenuTest.game.until("the battle loaded", 20000, GameHarness.KEY_UP, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) GameHarness.field(canvas, "inBattle")).booleanValue();
            }
        });
        GameMenuTest.pick("出战");
        GameHarness.waitFor("battle 1 started", 20000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(canvas, "pathFinder") != null;
            }
        });
        assertEquals(2, ((Byte) GameHarness.field(canvas, "expMultiplier")).byteValue());
    }
}
