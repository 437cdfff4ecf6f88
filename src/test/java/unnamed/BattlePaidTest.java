/*
 * Drives a fresh game through simulated keys and reflection. Invoking enterMap on the live scene
 * brings up the world list, and the fourth entry is tried and declined. The scene at value 101 is
 * then flagged paid through SaveStore, and the third entry loads map 101. There, talking to 教头
 * starts battle 2, and fight(true) plays it until the map comes back at the cell of the talk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The paid scenes of the world list (values 101, 102; LicenseCheck stays as written, so
 * "paid" is set only by this test) and battle 2 there, which its script ends with endBattle.
 */
public class BattlePaidTest {
    @Test
    public void anUnpaidSceneIsRefusedAndBattleTwoInAPaidOneEndsByItsScript() throws Exception {
        BattleTest.newGame();
        final GameHarness game = BattleTest.game;
        final Object canvas = game.scene();
        // enterMap is public, so getMethod finds it; the parameter types must match exactly, hence
        // byte.class and int.class with boxed arguments.
        canvas.getClass().getMethod("enterMap", new Class[] { byte.class, int.class, int.class, byte.class })
                .invoke(canvas, new Object[] { new Byte((byte) 0), new Integer(0), new Integer(0), new Byte((byte) 0) });
        final Object worldList = BattleSkillTest.top();
        assertEquals("演武厅", ((String[]) GameHarness.field(worldList, "items"))[3]);
        // From the first row, three downs reach index 3, 演武厅; the later check that one up gives
        // index 2 depends on this.
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.KEY_DOWN);
        }
        game.press(GameHarness.KEY_SELECT); // 演武厅 (102): the pay prompt, declined
        GameHarness.waitFor("the prompt", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return BattleSkillTest.topIs("MessageBox");
            }
        });
        // The right soft key answers no to the prompt.
        game.press(GameHarness.KEY_SOFT_RIGHT);
        GameHarness.waitFor("the world list again", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.top() == worldList;
            }
        });
        // Map 10 still being current shows that the refusal loaded nothing.
        assertEquals(10, ((Byte) GameHarness.field(canvas, "currentMap")).byteValue());

        // saveTime is not public, so it is fetched with getDeclaredMethod and opened with
        // setAccessible; the null target means it is static.
        Method saveTime = game.gameClass("unnamed.SaveStore").getDeclaredMethod("saveTime", new Class[] { int.class, int.class });
        saveTime.setAccessible(true);
        saveTime.invoke(null, new Object[] { new Integer(18), new Integer(2) }); // 练功场 (101) paid
        game.press(GameHarness.KEY_UP);
        assertEquals(2, ((Number) GameHarness.field(worldList, "selected")).intValue());
        game.press(GameHarness.KEY_SELECT);
        final Object hero = BattleTest.hero();
        GameHarness.waitFor("练功场 at (9,17)", 20000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) GameHarness.field(canvas, "currentMap")).byteValue() == 101 && "9,17".equals(BattleTest.cell(hero));
            }
        });
        // Stops one cell below 教头, which is the cell the hero must be back on once the battle
        // ends.
        game.walkTo(9, 10); // up to 教头 at (9,9)
        // Talk, yes to 切磋, then the next key loads battle 2: the roster, 出战.
        game.until("the roster", 20000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return BattleSkillTest.topIs("ChoiceMenu")
                        && ((String[]) GameHarness.field(BattleSkillTest.top(), "items"))[0].startsWith("宋江");
            }
        });
        game.press(GameHarness.KEY_DOWN);
        game.press(GameHarness.KEY_SELECT);
        // Battle 2 places the hero at (9,12).
        assertEquals("9,12", BattleTest.cell(BattleTest.waitForHeroTurn()));
        BattleTest.fight(true);
        // Both leaving battle and standing on (9,10) are required, so a map that comes back with
        // the hero elsewhere fails here after 10 s.
        GameHarness.waitFor("back on 练功场 where he talked", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) GameHarness.field(canvas, "inBattle")).booleanValue() && "9,10".equals(BattleTest.cell(hero));
            }
        });
        assertEquals(101, ((Byte) GameHarness.field(canvas, "currentMap")).byteValue());
        assertFalse(BattleSkillTest.topIs("MessageBox"));
    }
}
