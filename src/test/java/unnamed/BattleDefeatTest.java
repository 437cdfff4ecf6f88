package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle 1 lost by waiting every turn; the revive offer accepted (SaveThread as written
 * answers the LicenseCheck with success) and the battle restored, then lost again, the offer
 * declined, back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
    @Test
    public void a_anAcceptedReviveRestoresTheBattle() throws Exception {
        BattleTest.walkToTheBanditAndTalk(false);
        GameHarness game = BattleTest.game;
        game.press(GameHarness.KEY_DOWN);
        game.press(GameHarness.KEY_SELECT); // 出战
        Object hero = BattleTest.waitForHeroTurn();
        Object canvas = BattleTest.game.scene();
        short[] counts = (short[]) GameHarness.field(canvas, "itemCounts");
        int red = counts[3], smallRed = counts[6];
        BattleTest.move(hero); // one cell up, then wait
        assertTrue(game.step(hero, GameHarness.KEY_UP, 5000));
        BattleTest.endMove();
        BattleTest.unitMenu(2);
        assertEquals("10,11", BattleTest.cell(hero));
        BattleTest.fight(false);
        // The poem, then the offer: accepted with select; 所有角色已复活！, then the hero's turn.
        game.until("the hero's turn again", 30000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return BattleTest.screenIs("ItemSelector");
            }
        });
        assertTrue((Boolean) GameHarness.field(canvas, "inBattle"));
        assertEquals(1, BattleTest.gi(canvas, "activeCount"));
        assertEquals("back on his saved cell", "10,12", BattleTest.cell(hero));
        assertEquals(BattleTest.gi(hero, "savedFacing"), BattleTest.gi(hero, "facing"));
        java.lang.reflect.Method maxHp = BattleTest.game.gameClass("unnamed.GridUnit").getDeclaredMethod("maxHp", new Class[0]);
        maxHp.setAccessible(true);
        assertEquals(maxHp.invoke(hero, new Object[0]), GameHarness.field(hero, "hp"));
        assertEquals(red + 5, counts[3]);
        assertEquals(smallRed + 5, counts[6]);
        Object[] enemies = (Object[]) GameHarness.field(canvas, "npcs");
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                assertEquals(BattleTest.gi(enemies[i], "savedX") + "," + BattleTest.gi(enemies[i], "savedY"), BattleTest.cell(enemies[i]));
            }
        }
    }

    @Test
    public void b_aHeroWhoOnlyWaitsIsBeatenAndTheTitleComesBack() throws Exception {
        BattleTest.fight(false);
        // 战斗失败, the poem (the first select shows it whole, the second leaves it), the revive
        // offer (declined with the right soft key), then 角色已死 and the title.
        final boolean[] offered = new boolean[1];
        GameHarness.waitFor("the title", 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (BattleTest.game.sceneIs("unnamed.GameMenuScreen")) {
                    return true;
                }
                boolean offer = BattleTest.screenIs("MessageBox")
                        && ((Number) GameHarness.field(BattleTest.screen(), "rightButton")).intValue() != -1;
                offered[0] |= offer;
                BattleTest.game.press(offer ? GameHarness.KEY_SOFT_RIGHT : GameHarness.KEY_SELECT);
                return false;
            }
        });
        assertTrue("the revive offer was made", offered[0]);
    }
}
