/*
 * Plays one fresh game by simulated key presses through a fixed chain of map tasks: a box that
 * pays once, a shop purchase, a recruit, map jumps and the world list, and a wandering townsman.
 * Each test starts where the previous one left the hero, so the tests depend on NAME_ASCENDING
 * order and on the single harness started in newGame. The static helpers at the end read game
 * state by reflection through the current scene, so they follow whichever GameCanvas is current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs, played by keys from a new game on map 10 (hero at (4,5) facing up), one
 * after the other in the order of the data's play-through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    /**
     * MapTalkTest also assigns this field through its static import, so these helpers act on
     * whichever harness was started last.
     */
    static GameHarness game;

    @BeforeClass
    public static void newGame() throws Exception {
        // Runs once for the whole class; every lettered test shares this game.
        game = GameHarness.start();
        game.waitForScene("unnamed.GameMenuScreen", 30000);
        // The first key leaves the blinking prompt, the next picks the first entry: a new game.
        game.until("map 10 entered", 30000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // units is null until the map is built, so hero() != null means the hero exists
                // and can be driven.
                return game.sceneIs("unnamed.GameCanvas") && map() == 10 && hero() != null;
            }
        });
    }

    @Test
    public void a_walksToTheBoxAndItPaysOnce() throws Exception {
        game.walkTo(2, 3);
        // The box at (2,2) is not walkable, so the key only turns the hero to face it, and the
        // next select acts on the box.
        game.press(GameHarness.KEY_UP);                        // the box blocks: he only turns up
        // itemCounts[0] is read as gold in these tests.
        final int gold = attribute(0);
        game.until("the box pays 200", 3000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return attribute(0) == gold + 200;
            }
        });
        // Opening replaces the box's tile with the map's openedTile value.
        assertEquals("opened tile", mapField("openedTile"), tile(2, 2));
        game.closeBoxes();
        // A second select on the same box must leave gold unchanged, and boxIds must hold just the
        // one opened box.
        game.press(GameHarness.KEY_SELECT);                    // opens it again
        game.closeBoxes();
        assertEquals(gold + 200, attribute(0));
        assertEquals(1, ((int[]) canvas("boxIds")).length);
    }

    @Test
    public void b_buysInTheShop() throws Exception {
        game.walkTo(5, 3);
        game.press(GameHarness.KEY_RIGHT);                     // faces 店小二 at (6,3)
        final int gold = attribute(0);
        // Select is repeated until itemCounts[3] reaches 1; the next check expects a price of 30.
        game.until("one 大红 bought", 5000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return attribute(3) == 1;
            }
        });
        assertEquals(gold - 30, attribute(0));
        // The right soft key is repeated until no screen is open.
        game.until("the shop closed", 5000, GameHarness.KEY_SOFT_RIGHT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.idle();
            }
        });
    }

    @Test
    public void c_recruitsWuSongWithHisItems() throws Exception {
        game.walkTo(4, 8);
        game.press(GameHarness.KEY_DOWN);                      // faces 武松 at (4,9)
        game.until("武松 joined", 8000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Joining needs two conditions: the party count reaches 2, and itemCounts[6]
                // reaches 2 from the items he brings.
                return ((Number) canvas("unitCount")).intValue() == 2 && attribute(6) == 2;
            }
        });
        // Party slot 1 holds actor id 1.
        assertEquals(1, ((byte[]) canvas("actorIds"))[1]);
        game.closeBoxes();
    }

    @Test
    public void d_jumpsToMap11ThenTravelsBackByTheWorldList() throws Exception {
        game.walkTo(18, 8);
        // Walking east, the camera scrolls up to the map's edge, where centerOn pins it.
        assertEquals(24 * 20 - ((Integer) canvas("screenWidth")).intValue(), ((Integer) canvas("cameraX")).intValue());
        game.walkTo(9, 8);
        game.walkTo(9, 19);                                         // the jumper to map 11 (9,1)
        waitForMap(11);
        game.walkTo(9, 19);                                         // the jumper to the world list
        GameHarness.waitFor("the world list", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.top() != null;
            }
        });
        boolean[] unlocked = (boolean[]) canvas("mapUnlocked");
        assertFalse("梁山泊 locked", unlocked[4]);
        final Object list = game.top();
        // Four downs move to list index 4, which is locked here, so select must leave the map at
        // 11 and the same list on top.
        for (int i = 0; i < 4; i++) {
            game.press(GameHarness.KEY_DOWN);
        }
        game.press(GameHarness.KEY_SELECT);
        assertEquals("the locked map is refused", 11, map());
        assertEquals(list, game.top());
        // Four ups return to the first entry, which leads back to map 10.
        for (int i = 0; i < 4; i++) {
            game.press(GameHarness.KEY_UP);
        }
        game.press(GameHarness.KEY_SELECT);
        waitForMap(10);
        // Arriving from the list puts the hero at (9,17).
        assertEquals(9, heroInt("gridX"));
        assertEquals(17, heroInt("gridY"));
        // The opened box keeps its tile after leaving map 10 and coming back.
        GameHarness.waitFor("the box still opened", 3000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return tile(2, 2) == mapField("openedTile");
            }
        });
    }

    @Test
    public void e_anNpcWanderingFromColumnZeroDoesNotHangTheGame() throws Exception {
        // Script action 2's addNpc: a townsman at (0,10) on map 10 who wanders around his home.
        java.lang.reflect.Method addNpc = game.gameClass("unnamed.GameCanvas").getDeclaredMethod("addNpc",
                new Class[] { String.class, int.class, byte.class, byte.class, byte.class, byte.class, boolean.class });
        // addNpc is static, so it is invoked with a null target. frames(100, 30000) fails unless
        // 100 frames pass within 30 s while he wanders from column 0.
        addNpc.invoke(null, new Object[] { "路人", new Integer(30), new Byte((byte) 2), new Byte((byte) 0),
                new Byte((byte) 10), new Byte((byte) 1), Boolean.TRUE });
        assertTrue("the frames go on while he wanders", game.frames(100, 30000));
    }

    static void waitForMap(final int id) throws Exception {
        GameHarness.waitFor("map " + id, 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // A map counts as entered only once currentMap matches, the map object exists and
                // the hero's actionState is back at 0.
                return map() == id && canvas("map") != null && ((Number) GameHarness.field(hero(), "actionState")).intValue() == 0;
            }
        });
    }

    static Object canvas(String name) throws Exception {
        // Reads from game.scene() on each call, so after a load it reads the new canvas.
        return GameHarness.field(game.scene(), name);
    }

    static int map() throws Exception {
        return ((Byte) canvas("currentMap")).byteValue();
    }

    static Object hero() throws Exception {
        // Null before the map is built; the hero is always units[0].
        Object[] units = (Object[]) canvas("units");
        return units == null ? null : units[0];
    }

    static int heroInt(String name) throws Exception {
        return ((Integer) GameHarness.field(hero(), name)).intValue();
    }

    static int attribute(int index) throws Exception {
        return ((short[]) canvas("itemCounts"))[index];
    }

    static int mapField(String name) throws Exception {
        return ((Integer) GameHarness.field(canvas("map"), name)).intValue();
    }

    static int tile(int x, int y) throws Exception {
        // tiles is indexed [y][x]; & 0xff reads the byte unsigned, so a stored -1 gives 255.
        return ((byte[][]) GameHarness.field(canvas("map"), "tiles"))[y][x] & 0xff;
    }
}
