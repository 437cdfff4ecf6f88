/*
 * Methods run in name order and build on each other. The first one starts the battle and keeps the
 * hero, 武松 and the boss in static fields, and each later one resumes from the turn the previous
 * one left, so none of them runs alone. Before each check the test forces hp, energy or training
 * with setField, so the expected numbers follow from known values. top and topIs read the screen
 * stack through the harness and are shared with BattlePaidTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One battle 1 with 武松 (BattleTest's way in), through the unit menu (move, attack,
 * wait, item, status, system): SP costs, an area skill, a heal, training, an item, status, wait
 * and an enemy too weak to fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleSkillTest {
    /**
     * Set in the first test and read by all later ones.
     */
    static Object hero;
    static Object wuSong;
    static Object boss;

    @Test
    public void a_aSkillThatCostsTooMuchIsGreyedAndRefused() throws Exception {
        BattleTest.walkToTheBanditAndTalk(true);
        // 医疗术 (book 20) put in training before the battle, two points short of 100.
        Object canvas = BattleTest.game.scene();
        ((short[]) GameHarness.field(canvas, "itemCounts"))[20] = 1;
        // placeItem is not public, hence getDeclaredMethod and setAccessible.
        Method placeItem = canvas.getClass().getDeclaredMethod("placeItem", new Class[] { int.class, int.class });
        placeItem.setAccessible(true);
        placeItem.invoke(canvas, new Object[] { new Integer(0), new Integer(20) });
        GameHarness.setField(BattleTest.hero(), "trainingProgress", new Short((short) 98));
        press(GameHarness.KEY_DOWN);
        press(GameHarness.KEY_SELECT); // 武松
        press(GameHarness.KEY_DOWN);
        press(GameHarness.KEY_SELECT); // 出战
        hero = BattleTest.waitForHeroTurn();
        Object[] units = (Object[]) GameHarness.field(BattleTest.game.scene(), "units");
        wuSong = units[1];
        boss = ((Object[]) GameHarness.field(BattleTest.game.scene(), "npcs"))[0];
        // Four energy, one short of 飞石's cost, is what should grey that entry out.
        GameHarness.setField(hero, "energy", new Short((short) 4));
        BattleTest.unitMenu(1); // attack: 拳脚, 飞石 (5 SP)
        press(GameHarness.KEY_DOWN);
        Object skills = top();
        assertEquals("飞石", ((String[]) GameHarness.field(skills, "items"))[1]);
        assertTrue("飞石 greyed", ((boolean[]) GameHarness.field(skills, "disabled"))[1]);
        // ChoiceMenu ignores select on a disabled row, so no result is set and the same list stays
        // on top.
        press(GameHarness.KEY_SELECT);
        assertTrue("refused: the list stays", top() == skills);
        // The right soft key cancels the list; energy still at 4 once the turn comes back shows
        // nothing was spent.
        press(GameHarness.KEY_SOFT_RIGHT);
        waitForTurnOf(hero);
        assertEquals(4, BattleTest.gi(hero, "energy"));
    }

    @Test
    public void b_anAreaSkillHitsBothEnemiesAndTheSkillInTrainingIsLearned() throws Exception {
        // Thirty energy, so that 飞石's cost of 5 leaves the 25 checked below.
        GameHarness.setField(hero, "energy", new Short((short) 30));
        Object canvas = BattleTest.game.scene();

        BattleTest.move(hero); // two cells right, to (12,12)
        assertTrue(BattleTest.game.step(hero, GameHarness.KEY_RIGHT, 5000));
        assertTrue(BattleTest.game.step(hero, GameHarness.KEY_RIGHT, 5000));
        BattleTest.endMove();
        BattleTest.unitMenu(1);
        press(GameHarness.KEY_DOWN);
        press(GameHarness.KEY_SELECT); // 飞石: a cross of 5, aimed at (14,12) hits (14,12) and (14,13)
        press(GameHarness.KEY_RIGHT); // the cursor reaches 2 cells (range 3), so it stops at (14,12)
        press(GameHarness.KEY_RIGHT);
        BattleTest.act(hero, GameHarness.KEY_SELECT);
        GameHarness.waitFor("学会了医疗术", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return topIs("MessageBox");
            }
        });
        assertEquals(25, BattleTest.gi(hero, "energy"));
        Object[] enemies = (Object[]) GameHarness.field(canvas, "npcs");
        assertTrue("强盗头目 hit", BattleTest.gi(enemies[0], "hp") < 40);
        assertTrue("喽啰 hit", BattleTest.gi(enemies[1], "hp") < 30);
        // Slot 2 of skillIds now holds 20, the book put in training in the first test, and
        // trainingSkillId 0 shows the training slot emptied.
        assertEquals(20, ((byte[]) GameHarness.field(hero, "skillIds"))[2]);
        assertEquals(0, BattleTest.gi(hero, "trainingSkillId"));
        // Closes the message box so the next test can wait for a turn.
        press(GameHarness.KEY_SELECT);
    }

    @Test
    public void c_aHealingSkillHeals() throws Exception {
        waitForTurnOf(wuSong);
        GameHarness.setField(wuSong, "hp", new Short((short) 60));
        BattleTest.unitMenu(1); // attack: 拳脚, 疗伤
        press(GameHarness.KEY_DOWN);
        press(GameHarness.KEY_SELECT);
        BattleTest.act(wuSong, GameHarness.KEY_SELECT); // on his own cell
        GameHarness.waitFor("his turn over", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(BattleTest.game.scene(), "actingUnit") != wuSong;
            }
        });
        assertEquals("60 + 30, capped at 80", 80, BattleTest.gi(wuSong, "hp"));
        assertEquals(15, BattleTest.gi(wuSong, "energy"));
    }

    @Test
    public void d_anItemIsUsedOnTheActingMember() throws Exception {
        waitForTurnOf(hero);
        // Twenty hp makes the 50 checked below a gain of 30 from one 小红.
        GameHarness.setField(hero, "hp", new Short((short) 20));
        BattleTest.unitMenu(3); // item: 小红 ×2
        press(GameHarness.KEY_SELECT);
        press(GameHarness.KEY_SELECT); // 宋江使用
        GameHarness.waitFor("his turn over", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(BattleTest.game.scene(), "actingUnit") != hero;
            }
        });
        assertEquals(50, BattleTest.gi(hero, "hp"));
        // There were two 小红 before, so one is left.
        assertEquals(1, ((short[]) GameHarness.field(BattleTest.game.scene(), "itemCounts"))[6]);
    }

    @Test
    public void e_statusShowsTheMemberAndWaitGivesBackFiveAndEndsTheTurn() throws Exception {
        waitForTurnOf(wuSong);
        BattleTest.unitMenu(4); // status
        GameHarness.waitFor("the status", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return topIs("CharacterScreen");
            }
        });
        // The right soft key leaves the status screen; the unit menu comes back for the same
        // member, so his turn is not spent.
        press(GameHarness.KEY_SOFT_RIGHT);
        waitForTurnOf(wuSong);
        // Known values for the wait check: 40 hp and 10 energy become 45 and 15.
        GameHarness.setField(wuSong, "hp", new Short((short) 40));
        GameHarness.setField(wuSong, "energy", new Short((short) 10));
        GameHarness.setField(boss, "hp", new Short((short) 5)); // too weak for his turn
        BattleTest.unitMenu(2); // wait
        GameHarness.waitFor("his turn ended", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(BattleTest.game.scene(), "actingUnit") != wuSong;
            }
        });
        assertEquals(45, BattleTest.gi(wuSong, "hp"));
        assertEquals(15, BattleTest.gi(wuSong, "energy"));
    }

    @Test
    public void f_aWeakEnemyRetreatsAndRecovers() throws Exception {
        // Read before the enemy turns that run while the test waits for the hero.
        String before = BattleTest.cell(boss);
        waitForTurnOf(hero);
        // The boss was left at 5 hp, so 10 means he recovered 5 on his turn.
        assertEquals(10, BattleTest.gi(boss, "hp"));
        assertTrue("he moved away from " + before, !before.equals(BattleTest.cell(boss)));
    }

    /**
     * Shorthand for a key press through BattleTest's shared harness.
     */
    private static void press(int key) throws Exception {
        BattleTest.game.press(key);
    }

    /**
     * Matches the class name by its suffix after a dot, so no game class object is needed here; an
     * empty stack gives false.
     */
    static boolean topIs(String name) throws Exception {
        Object screen = top();
        return screen != null && screen.getClass().getName().endsWith("." + name);
    }

    /**
     * Top of the harness's screen stack, which can differ from BattleTest.screen, read from the
     * display controller's currentScreen.
     */
    static Object top() throws Exception {
        return BattleTest.game.top();
    }

    /**
     * Ends only when the member is acting and his unit menu is on top, so the command keys that
     * follow reach that menu; waits up to 30 s.
     */
    private static void waitForTurnOf(final Object member) throws Exception {
        GameHarness.waitFor("the turn of " + GameHarness.field(member, "name"), 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(BattleTest.game.scene(), "actingUnit") == member && topIs("ItemSelector");
            }
        });
    }
}
