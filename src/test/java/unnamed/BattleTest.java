package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Issue 10: battle 1, started by talking to 强盗头目 on map 10 (data-map.md), through the game's
 * keys: the roster, the unit menu, moves, attacks and enemy turns, then victory or defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameHarness game;

    @Test
    public void a_rosterKeepsTheRequiredHeroAndAMoveStopsAtTheReach() throws Exception {
        Object roster = walkToTheBanditAndTalk(true);
        tap(GameHarness.KEY_SELECT); // the required hero can't be taken out
        assertEquals("宋江(必须) *", call(roster, "getItemText", 0));
        tap(GameHarness.KEY_DOWN);
        tap(GameHarness.KEY_SELECT); // 武松 goes too
        assertEquals("武松 *", call(roster, "getItemText", 1));
        tap(GameHarness.KEY_DOWN);
        tap(GameHarness.KEY_SELECT); // 出战
        Object hero = waitForHeroTurn();
        assertEquals("10,12", cell(hero));

        tap(GameHarness.KEY_SELECT); // move: the reach is 3 cells (speed 40)
        for (int i = 0; i < 4; i++) {
            tap(GameHarness.KEY_UP);
        }
        assertEquals("the fourth step is refused", "10,9", cell(hero));
        tap(GameHarness.KEY_SOFT_RIGHT); // undo the move
        assertEquals("10,12", cell(hero));
        assertTrue("the unit menu is back", screenIs("ItemSelector"));
    }

    @Test
    public void b_battleOneIsWonWithExperienceAndTheMapComesBack() throws Exception {
        fight(true);
        assertFalse("the battle ended", (Boolean) GameHarness.field(game.scene(), "inBattle2"));
        final Object hero = hero();
        Object wuSong = ((Object[]) GameHarness.field(game.scene(), "units"))[1];
        GameHarness.waitFor("the hero back on map 10 where he talked", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return "11,12".equals(cell(hero)) && gi(hero, "actionState") == 0;
            }
        });
        Thread.sleep(1000);
        // Each of the two gets 40 * 3 / 4 = 30 from the pool, on top of his kills (10 and 5).
        int experience = 0;
        for (int i = 0; i < 2; i++) {
            Object member = i == 0 ? hero : wuSong;
            assertEquals(2, ((short[]) GameHarness.field(member, "stats"))[0]);
            experience += 20 + gi(member, "serial");
        }
        assertEquals(2 * 30 + 15, experience);
        Hashtable units = (Hashtable) game.staticField("unnamed.GridUnit", "unitsById");
        assertNull("强盗头目 stays defeated", units.get(new Integer(23)));
        for (int n = 0; n < 3 && "11,12".equals(cell(hero)); n++) {
            tap(GameHarness.KEY_DOWN); // the first key may come while the map still loads
        }
        assertEquals("the map takes keys again", "11,13", cell(hero));
    }

    // ---- helpers, also used by BattleDefeatTest ----

    /**
     * New game, walk from (4,5) past 武松 at (4,9) (he may join) to (11,12) facing the bandit, talk,
     * then any key: the roster.
     */
    static Object walkToTheBanditAndTalk(boolean withWuSong) throws Exception {
        newGame();
        int[] keys = { GameHarness.KEY_DOWN, 3, GameHarness.KEY_RIGHT, 7, GameHarness.KEY_DOWN, 4, GameHarness.KEY_RIGHT, 1 };
        for (int i = 0; i < keys.length; i += 2) {
            if (i == 2 && withWuSong) { // facing 武松: talk, yes, then his lines
                for (int n = 0; n < 4 && gi(game.scene(), "unitCount") < 2; n++) {
                    tap(GameHarness.KEY_SELECT);
                }
                Thread.sleep(1500);
                for (int n = 0; n < 4 && screenIs("MessageBox"); n++) {
                    tap(GameHarness.KEY_SELECT);
                }
            }
            for (int n = 0; n < keys[i + 1]; n++) {
                tap(keys[i]);
            }
        }
        // Talk, close his line, and the next key loads the battle.
        for (int n = 0; n < 4 && !screenIs("ChoiceMenu"); n++) {
            tap(GameHarness.KEY_SELECT);
        }
        return screen();
    }

    /**
     * Plays the hero's turns until the battle is over: with attack, it closes in on the first
     * enemy and hits it with 拳脚; without, it waits. Message boxes are confirmed, offers declined.
     */
    static void fight(boolean attack) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end && (Boolean) GameHarness.field(game.scene(), "inBattle2")
                && ((Number) GameHarness.field(game.scene(), "activeCount")).intValue() > 0) {
            Thread.sleep(100);
            Object screen = screen();
            if (screenIs("MessageBox")) {
                tap(((Number) GameHarness.field(screen, "rightButton")).intValue() == -1 ? GameHarness.KEY_SELECT
                        : GameHarness.KEY_SOFT_RIGHT);
                continue;
            }
            Object hero = GameHarness.field(game.scene(), "player");
            if (!screenIs("ItemSelector") || hero == null || !(hero.getClass().getName().endsWith("Shot"))
                    || ((Number) GameHarness.field(hero, "actionState")).intValue() != 0) {
                continue;
            }
            if (!attack) {
                tap(GameHarness.KEY_DOWN);
                tap(GameHarness.KEY_DOWN);
                tap(GameHarness.KEY_SELECT); // wait
                continue;
            }
            int direction = enemyNextTo(hero);
            if (direction < 0) {
                tap(GameHarness.KEY_SELECT); // move
                for (int n = 0; n < 3 && enemyNextTo(hero) < 0; n++) {
                    Object enemy = firstEnemy();
                    int dx = gi(enemy, "gridX") - gi(hero, "gridX");
                    int dy = gi(enemy, "gridY") - gi(hero, "gridY");
                    tap(Math.abs(dx) > Math.abs(dy) ? dx > 0 ? GameHarness.KEY_RIGHT : GameHarness.KEY_LEFT
                            : dy > 0 ? GameHarness.KEY_DOWN : GameHarness.KEY_UP);
                }
                tap(GameHarness.KEY_SELECT); // the menu again, on attack
                if ((direction = enemyNextTo(hero)) < 0) {
                    tap(GameHarness.KEY_DOWN);
                    tap(GameHarness.KEY_SELECT); // wait
                    continue;
                }
            } else {
                tap(GameHarness.KEY_DOWN);
            }
            tap(GameHarness.KEY_SELECT); // attack
            tap(GameHarness.KEY_SELECT); // 拳脚
            tap(new int[] { GameHarness.KEY_UP, GameHarness.KEY_DOWN, GameHarness.KEY_LEFT, GameHarness.KEY_RIGHT }[direction]);
        }
    }

    /** New game: the hero on map 10 at (4,5). */
    static void newGame() throws Exception {
        game = GameHarness.start();
        game.waitForScene("unnamed.GameMenuScreen", 30000);
        Thread.sleep(1000);
        tap(GameHarness.KEY_SELECT);
        tap(GameHarness.KEY_RIGHT); // 新的故事
        tap(GameHarness.KEY_SELECT);
        game.waitForScene("unnamed.GameCanvas", 30000);
        GameHarness.waitFor("the hero on map 10", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(game.scene(), "units") != null;
            }
        });
        Thread.sleep(3000);
    }

    static Object waitForHeroTurn() throws Exception {
        GameHarness.waitFor("the hero's unit menu", 20000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return screenIs("ItemSelector");
            }
        });
        return hero();
    }

    /** Presses a key briefly, as a tap on the phone, and gives the game time to act on it. */
    static void tap(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet()).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(40);
        display.keyReleased(key);
        Thread.sleep(500);
    }

    static Object hero() throws Exception {
        return ((Object[]) GameHarness.field(game.scene(), "units"))[0];
    }

    static Object screen() throws Exception {
        return GameHarness.field(game.displayController(), "currentScreen");
    }

    static boolean screenIs(String name) throws Exception {
        Object screen = screen();
        return screen != null && screen.getClass().getName().endsWith("." + name);
    }

    static String cell(Object unit) throws Exception {
        return gi(unit, "gridX") + "," + gi(unit, "gridY");
    }

    static int gi(Object unit, String name) throws Exception {
        return ((Number) GameHarness.field(unit, name)).intValue();
    }

    static Object call(Object target, String name, int argument) throws Exception {
        return target.getClass().getMethod(name, new Class[] { int.class }).invoke(target, new Object[] { new Integer(argument) });
    }

    private static Object firstEnemy() throws Exception {
        Object[] enemies = (Object[]) GameHarness.field(game.scene(), "npcs");
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                return enemies[i];
            }
        }
        return null;
    }

    /** The facing (0 up, 1 down, 2 left, 3 right) toward an enemy next to the unit, or -1. */
    private static int enemyNextTo(Object unit) throws Exception {
        Object[] enemies = (Object[]) GameHarness.field(game.scene(), "npcs");
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                int dx = gi(enemies[i], "gridX") - gi(unit, "gridX");
                int dy = gi(enemies[i], "gridY") - gi(unit, "gridY");
                if (Math.abs(dx) + Math.abs(dy) == 1) {
                    return dx == 0 ? dy < 0 ? 0 : 1 : dx < 0 ? 2 : 3;
                }
            }
        }
        return -1;
    }
}
