package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10: battle 1 lost by waiting every turn; the revive offer declined, back to the title. */
public class BattleDefeatTest {
    @Test
    public void aHeroWhoOnlyWaitsIsBeatenAndTheTitleComesBack() throws Exception {
        BattleTest.walkToTheBanditAndTalk(false);
        BattleTest.tap(GameHarness.KEY_DOWN);
        BattleTest.tap(GameHarness.KEY_SELECT); // 出战
        BattleTest.waitForHeroTurn();
        BattleTest.fight(false);
        // 战斗失败, the poem (the first select shows it whole, the second leaves it), the revive
        // offer (declined with the right soft key), then 角色已死 and the title.
        boolean offered = false;
        long end = System.currentTimeMillis() + 30000;
        while (!BattleTest.game.sceneIs("unnamed.GameMenuScreen") && System.currentTimeMillis() < end) {
            boolean offer = BattleTest.screenIs("MessageBox")
                    && ((Number) GameHarness.field(BattleTest.screen(), "rightButton")).intValue() != -1;
            offered |= offer;
            BattleTest.tap(offer ? GameHarness.KEY_SOFT_RIGHT : GameHarness.KEY_SELECT);
        }
        assertTrue("the revive offer was made", offered);
        BattleTest.game.waitForScene("unnamed.GameMenuScreen", 5000);
    }
}
