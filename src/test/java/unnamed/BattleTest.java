package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle 1, started by talking to 强盗头目 on map 10, through the game's
 * keys: the roster, the unit menu, moves, attacks and enemy turns, then victory or defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameHarness game;

    @Test
    public void a_rosterKeepsTheRequiredHeroAndAMoveStopsAtTheReach() throws Exception {
        Object roster = walkToTheBanditAndTalk(true);
        game.press(GameHarness.KEY_SELECT); // the required hero can't be taken out
        assertEquals("宋江(必须) *", call(roster, "getItemText", 0));
        game.press(GameHarness.KEY_DOWN);
        game.press(GameHarness.KEY_SELECT); // 武松 goes too
        assertEquals("武松 *", call(roster, "getItemText", 1));
        game.press(GameHarness.KEY_DOWN);
        game.press(GameHarness.KEY_SELECT); // 出战
        Object hero = waitForHeroTurn();
        assertEquals("10,12", cell(hero));

        move(hero); // the reach is 3 cells (speed 40)
        for (int i = 0; i < 3; i++) {
            assertTrue("step " + (i + 1), game.step(hero, GameHarness.KEY_UP, 5000));
        }
        assertFalse("the fourth step is refused", game.step(hero, GameHarness.KEY_UP, 1000));
        assertEquals("10,9", cell(hero));
        game.press(GameHarness.KEY_SOFT_RIGHT); // undo the move
        waitForHeroTurn();
        assertEquals("10,12", cell(hero));
    }

    @Test
    public void b_battleOneIsWonWithExperienceAndTheMapComesBack() throws Exception {
        fight(true);
        assertFalse("the battle ended", (Boolean) GameHarness.field(game.scene(), "inBattle"));
        final Object hero = hero();
        Object wuSong = ((Object[]) GameHarness.field(game.scene(), "units"))[1];
        GameHarness.waitFor("the hero back on map 10 where he talked, and the map running", 20000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return "11,12".equals(cell(hero)) && gi(hero, "actionState") == 0 && game.idle();
            }
        });
        // Each of the two gets 40 * 3 / 4 = 30 from the pool, on top of his kills (10 and 5).
        int experience = 0;
        for (int i = 0; i < 2; i++) {
            Object member = i == 0 ? hero : wuSong;
            assertEquals(2, ((short[]) GameHarness.field(member, "stats"))[0]);
            experience += 20 + gi(member, "exp");
        }
        assertEquals(2 * 30 + 15, experience);
        Hashtable units = (Hashtable) game.staticField("unnamed.GridUnit", "unitsById");
        assertNull("强盗头目 stays defeated", units.get(new Integer(23)));
        assertTrue("the map takes keys again", game.step(hero, GameHarness.KEY_DOWN, 5000));
        assertEquals("11,13", cell(hero));
    }

    @Test
    public void c_aReachFilledFromTheMapEdgeStaysOnTheMap() {
        // Twelve moves pay for a blocked cell (cost 12), which is what a cell off the map costs.
        PathGrid grid = new PathGrid((byte) 3, (byte) 3, new byte[3][3], null);
        grid.applyOverlay(2);
        byte[][] reach = new byte[3][3];
        grid.fillRegion(reach, (byte) 0, (byte) 0, 12, 4, 0, new byte[530][2]);
        assertEquals(12, reach[0][0]);
        assertEquals(8, reach[2][2]);
    }

    // ---- helpers, also used by BattleDefeatTest ----

    /**
     * New game, walk from (4,5) past 武松 at (4,9) (he may join) to (11,12) facing the bandit, talk,
     * then any key: the roster.
     */
    static Object walkToTheBanditAndTalk(boolean withWuSong) throws Exception {
        newGame();
        game.walkTo(4, 8);
        if (withWuSong) { // facing 武松: talk, yes, then his lines
            game.until("武松 joined", 10000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return gi(game.scene(), "unitCount") == 2;
                }
            });
            game.closeBoxes();
        }
        game.walkTo(11, 12);
        game.press(GameHarness.KEY_RIGHT); // the bandit blocks: the hero turns to him
        // Talk, close his line, and the next key loads the battle.
        game.until("the roster", 20000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return screenIs("ChoiceMenu");
            }
        });
        return screen();
    }

    /**
     * Plays the hero's turns until the battle is over: with attack, it closes in on the first
     * enemy and hits it with 拳脚; without, it waits. Message boxes are confirmed, offers declined.
     */
    static void fight(boolean attack) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end && inBattle()) {
            GameHarness.waitFor("a box, the hero's unit menu or the battle's end", 60000, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return !inBattle() || screenIs("MessageBox") || heroMenu();
                }
            });
            if (screenIs("MessageBox")) {
                game.press(((Number) GameHarness.field(screen(), "rightButton")).intValue() == -1 ? GameHarness.KEY_SELECT
                        : GameHarness.KEY_SOFT_RIGHT);
                continue;
            }
            if (!heroMenu()) {
                continue;
            }
            Object hero = GameHarness.field(game.scene(), "actingUnit");
            int direction = enemyNextTo(hero);
            if (attack && direction < 0 && gi(hero, "actionState") == 0) {
                move(hero);
                for (int n = 0; n < 3 && enemyNextTo(hero) < 0; n++) {
                    Object enemy = firstEnemy();
                    int dx = gi(enemy, "gridX") - gi(hero, "gridX");
                    int dy = gi(enemy, "gridY") - gi(hero, "gridY");
                    game.step(hero, Math.abs(dx) > Math.abs(dy) ? dx > 0 ? GameHarness.KEY_RIGHT : GameHarness.KEY_LEFT
                            : dy > 0 ? GameHarness.KEY_DOWN : GameHarness.KEY_UP, 1000);
                }
                endMove();
            } else if (!attack || direction < 0) {
                unitMenu(2); // wait
            } else {
                unitMenu(1); // attack
                GameHarness.waitFor("the skill list", 10000, new GameHarness.Condition() {
                    public boolean holds() throws Exception {
                        return game.top() != null && game.top().getClass().getName().endsWith("ChoiceMenu");
                    }
                });
                game.press(GameHarness.KEY_SELECT); // 拳脚
                act(hero, new int[] { GameHarness.KEY_UP, GameHarness.KEY_DOWN, GameHarness.KEY_LEFT, GameHarness.KEY_RIGHT }[direction]);
            }
        }
    }

    static boolean inBattle() throws Exception {
        return ((Boolean) GameHarness.field(game.scene(), "inBattle")).booleanValue() && gi(game.scene(), "activeCount") > 0;
    }

    /** The hero's unit menu, before he has acted. */
    private static boolean heroMenu() throws Exception {
        Object hero = GameHarness.field(game.scene(), "actingUnit");
        return screenIs("ItemSelector") && hero != null && hero.getClass().getName().endsWith("Shot")
                && (gi(hero, "actionState") == 0 || gi(hero, "actionState") == 2);
    }

    /** Picks an entry of the unit menu on top: 0 move, 1 attack, 2 wait, 3 item, 4 status. */
    static void unitMenu(final int entry) throws Exception {
        final Object menu = game.top();
        game.until("unit menu entry " + entry, 10000, GameHarness.KEY_DOWN, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return gi(menu, "selected") == entry;
            }
        });
        game.press(GameHarness.KEY_SELECT);
    }

    /** Move from the unit menu: the reach is marked and the unit takes direction keys. */
    static void move(final Object unit) throws Exception {
        unitMenu(0);
        GameHarness.waitFor("the reach", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.top() == null && GameHarness.field(unit, "accessMap") != null;
            }
        });
    }

    /** Select ends the move: the unit menu again, on attack. */
    static void endMove() throws Exception {
        game.until("the unit menu after the move", 10000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return screenIs("ItemSelector");
            }
        });
    }

    /** Holds the key that aims or confirms an attack or skill until the unit plays it. */
    static void act(final Object unit, int key) throws Exception {
        assertTrue("the attack played", game.hold(key, 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return gi(unit, "actionState") >= 3;
            }
        }));
    }

    /** New game: the hero on map 10 at (4,5), and the map running. */
    static void newGame() throws Exception {
        game = GameHarness.start();
        game.choose("新的故事");
        game.waitForScene("unnamed.GameCanvas", 30000);
        GameHarness.waitFor("the map running", 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(game.scene(), "units") != null && game.idle();
            }
        });
    }

    static Object waitForHeroTurn() throws Exception {
        GameHarness.waitFor("the hero's unit menu", 20000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return screenIs("ItemSelector");
            }
        });
        return hero();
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
