package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: the map jobs, played by keys from a new game on map 10 (hero at (4,5) facing up), one
 * after the other in the order of the data's play-through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    static GameHarness game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = GameHarness.start();
        game.waitForScene("unnamed.GameMenuScreen", 30000);
        // The first key leaves the blinking prompt, the next picks the first entry: a new game.
        until("map 10 entered", 30000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.sceneIs("unnamed.GameCanvas") && map() == 10 && hero() != null;
            }
        });
    }

    @Test
    public void a_walksToTheBoxAndItPaysOnce() throws Exception {
        walkTo(2, 3);
        game.tap(GameHarness.KEY_UP);                          // the box blocks: he only turns up
        final int gold = attribute(0);
        until("the box pays 200", 3000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return attribute(0) == gold + 200;
            }
        });
        assertEquals("opened tile", mapField("maxImage"), tile(2, 2));
        for (int i = 0; i < 4; i++) {                         // closes the message, then opens again
            game.tap(GameHarness.KEY_SELECT);
            Thread.sleep(150);
        }
        assertEquals(gold + 200, attribute(0));
        assertEquals(1, ((int[]) canvas("boxIds")).length);
    }

    @Test
    public void b_buysInTheShop() throws Exception {
        walkTo(5, 3);
        game.tap(GameHarness.KEY_RIGHT);                       // faces 店小二 at (6,3)
        final int gold = attribute(0);
        until("one 大红 bought", 5000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return attribute(3) == 1;
            }
        });
        assertEquals(gold - 30, attribute(0));
        until("the shop closed", 3000, GameHarness.KEY_SOFT_RIGHT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(game.displayController(), "currentScreen") == null;
            }
        });
    }

    @Test
    public void c_recruitsWuSongWithHisItems() throws Exception {
        walkTo(4, 8);
        game.tap(GameHarness.KEY_DOWN);                        // faces 武松 at (4,9)
        until("武松 joined", 8000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Number) canvas("unitCount")).intValue() == 2 && attribute(6) == 2;
            }
        });
        assertEquals(1, ((byte[]) canvas("actorIds"))[1]);
        until("messages closed", 3000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.keyState() == 0 && GameHarness.field(game.displayController(), "currentScreen") == null;
            }
        });
    }

    @Test
    public void d_jumpsToMap11ThenTravelsBackByTheWorldList() throws Exception {
        walkTo(18, 8);
        // Walking east, the camera scrolls up to the map's edge, where centerOn pins it.
        assertEquals(24 * 20 - ((Integer) canvas("screenWidth")).intValue(), ((Integer) canvas("cameraX")).intValue());
        walkTo(9, 8);
        walkTo(9, 19);                                         // the jumper to map 11 (9,1)
        waitForMap(11);
        walkTo(9, 19);                                         // the jumper to the world list
        GameHarness.waitFor("the world list", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.field(game.displayController(), "currentScreen") != null;
            }
        });
        boolean[] unlocked = (boolean[]) canvas("mapUnlocked");
        assertFalse("梁山泊 locked", unlocked[4]);
        for (int i = 0; i < 4; i++) {
            game.tap(GameHarness.KEY_DOWN);
            Thread.sleep(100);
        }
        game.tap(GameHarness.KEY_SELECT);
        Thread.sleep(300);
        assertEquals("the locked map is refused", 11, map());
        for (int i = 0; i < 4; i++) {
            game.tap(GameHarness.KEY_UP);
            Thread.sleep(100);
        }
        game.tap(GameHarness.KEY_SELECT);
        waitForMap(10);
        assertEquals(9, heroInt("gridX"));
        assertEquals(17, heroInt("gridY"));
        GameHarness.waitFor("the box still opened", 3000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return tile(2, 2) == mapField("maxImage");
            }
        });
    }

    @Test
    public void e_anNpcWanderingFromColumnZeroDoesNotHangTheGame() throws Exception {
        // Script action 2's addNpc: a townsman at (0,10) on map 10 who wanders around his home.
        java.lang.reflect.Method addNpc = game.gameClass("unnamed.GameCanvas").getDeclaredMethod("addNpc",
                new Class[] { String.class, int.class, byte.class, byte.class, byte.class, byte.class, boolean.class });
        addNpc.invoke(null, new Object[] { "路人", new Integer(30), new Byte((byte) 2), new Byte((byte) 0),
                new Byte((byte) 10), new Byte((byte) 1), Boolean.TRUE });
        for (int i = 0; i < 20; i++) {
            final long frame = ((Long) GameHarness.field(game.displayController(), "frameStartTime")).longValue();
            GameHarness.waitFor("the next frame", 5000, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return ((Long) GameHarness.field(game.displayController(), "frameStartTime")).longValue() != frame;
                }
            });
            Thread.sleep(100);
        }
    }

    /** Taps the key every 150 ms until the condition holds. */
    static void until(String what, long timeoutMillis, final int key, final GameHarness.Condition condition)
            throws Exception {
        GameHarness.waitFor(what, timeoutMillis, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (condition.holds()) {
                    return true;
                }
                game.tap(key);
                Thread.sleep(150);
                return false;
            }
        });
    }

    /** Walks along x, then along y, a step a tap, waiting out NPCs in the way. */
    static void walkTo(final int x, final int y) throws Exception {
        GameHarness.waitFor("the hero at " + x + "," + y, 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                int gridX = heroInt("gridX");
                int gridY = heroInt("gridY");
                if (gridX == x && gridY == y) {
                    return true;
                }
                game.tap(gridX < x ? GameHarness.KEY_RIGHT : gridX > x ? GameHarness.KEY_LEFT
                        : gridY < y ? GameHarness.KEY_DOWN : GameHarness.KEY_UP);
                Thread.sleep(160);
                return false;
            }
        });
    }

    static void waitForMap(final int id) throws Exception {
        GameHarness.waitFor("map " + id, 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return map() == id && canvas("map") != null && ((Number) GameHarness.field(hero(), "actionState")).intValue() == 0;
            }
        });
    }

    static Object canvas(String name) throws Exception {
        return GameHarness.field(game.scene(), name);
    }

    static int map() throws Exception {
        return ((Byte) canvas("currentMap")).byteValue();
    }

    static Object hero() throws Exception {
        Object[] units = (Object[]) canvas("units");
        return units == null ? null : units[0];
    }

    static int heroInt(String name) throws Exception {
        return ((Integer) GameHarness.field(hero(), name)).intValue();
    }

    static int attribute(int index) throws Exception {
        return ((short[]) canvas("attributes"))[index];
    }

    static int mapField(String name) throws Exception {
        return ((Integer) GameHarness.field(canvas("map"), name)).intValue();
    }

    static int tile(int x, int y) throws Exception {
        return ((byte[][]) GameHarness.field(canvas("map"), "tiles"))[y][x] & 0xff;
    }
}
