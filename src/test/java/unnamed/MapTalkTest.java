/*
 * Plays a second fresh game through map tasks that involve talk and scripts: the entry banner and
 * bubble, a dialogue that sets a script flag, a chat-log trigger, a box kept across save and load,
 * NPC wandering and the speed option. It reuses MapJobsTest's shared game field and helpers
 * through static import, so newGame replaces that harness. Tests run in name order and each relies
 * on where the previous one left the hero. The helpers below press keys until a polled condition
 * holds or its time runs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MapJobsTest.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map jobs MapJobsTest leaves, played by keys from a new game on map 10. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTalkTest {
    /**
     * Both are sampled while newGame waits, because the banner and the bubble show only briefly;
     * test a checks the kept results.
     */
    private static boolean banner;
    private static Object bubble;

    @BeforeClass
    public static void newGame() throws Exception {
        game = GameHarness.start();
        game.waitForScene("unnamed.GameMenuScreen", 30000);
        game.until("the map scene", 30000, KEY_SELECT, new Condition() {
            public boolean holds() throws Exception {
                return game.sceneIs("unnamed.GameCanvas");
            }
        });
        // Polls repeatedly until both have been seen once, or fails after 30 s.
        waitFor("the name banner and 王老汉's bubble", 30000, new Condition() {
            public boolean holds() throws Exception {
                // The banner: the name in a black band.
                int[] pixels = game.backBuffer();
                boolean lit = false;
                // Scans row 80 of the 240 px wide back buffer, pixels 1 to 238, for any colour
                // other than opaque black.
                for (int x = 80 * 240 + 1; x < 80 * 240 + 239; x++) {
                    lit |= pixels[x] != 0xFF000000;
                }
                // The banner counts when both end pixels of the row are black and some inside
                // pixel is lit; |= keeps it true after it fades.
                banner |= pixels[80 * 240] == 0xFF000000 && pixels[80 * 240 + 239] == 0xFF000000 && lit;
                // Script action 15: the f0 bubble over 王老汉 for 2 s.
                Object wang = npc(20);
                // Keeps the first bubble seen, since it is cleared after its time.
                if (wang != null && bubble == null) {
                    bubble = field(wang, "speechBubble");
                }
                return banner && bubble != null;
            }
        });
    }

    @Test
    public void a_entryShowsTheNameBannerAndTheFaceBubble() throws Exception {
        assertEquals("清河县", field(canvas("map"), "mapName"));
        assertTrue("banner drawn", banner);
        assertNotNull("the f0 bubble", bubble);
        assertNotNull("its art", field(bubble, "images"));
    }

    @Test
    public void b_wangAsksAndTheAnswerSetsTheFlagHeTalksOf() throws Exception {
        talkToWang();
        assertEquals("王老汉", field(game.top(), "title"));
        // Closing his question sets script flag 1 to 1.
        closeUntilFlag1Is(1);                                   // the question: 景阳冈
        talkToWang();
        // With flag 1 set, the second talk starts with a different line.
        assertTrue(((String[]) field(game.top(), "lines"))[0].startsWith("景阳冈上有大虫"));
        closeUntilFlag1Is(0);
    }

    @Test
    public void c_theChatLogTriggerAtItsCell() throws Exception {
        walkByRow4(15, 3);
        // Twenty more frames must not log the message again.
        assertTrue(game.frames(20, 10000));                     // once, not once a frame
        // The log must hold just this one line.
        assertEquals("[【系统】: 前面是县衙,闲人免进。]", field(canvas("messageLog"), "lines").toString());
    }

    @Test
    public void d_anOpenedBoxStaysOpenedAfterASaveAndALoad() throws Exception {
        walkByRow4(2, 3);
        game.press(KEY_UP);
        game.until("the box opened", 3000, KEY_SELECT, new Condition() {
            public boolean holds() throws Exception {
                // boxIds stays null until some box is opened.
                return canvas("boxIds") != null;
            }
        });
        closeUntilFlag1Is(0);
        menu(new String[] { "选项", "保存", null });          // null: the first slot
        game.until("saved in slot 0", 5000, KEY_SELECT, new Condition() {
            public boolean holds() throws Exception {
                // Select is pressed until the static saveSlot is 0 and no screen is open.
                return ((Number) game.staticField("unnamed.GameCanvas", "saveSlot")).intValue() == 0 && game.top() == null;
            }
        });
        // Keeps the map object so the reload can be told apart by identity.
        final Object before = canvas("map");
        menu(new String[] { "选项", "载入", null });
        waitFor("map 10 loaded and its entry script run", 10000, new Condition() {
            public boolean holds() throws Exception {
                // The reload is done when a new map object exists and the entry script has added
                // NPC 20 again.
                return canvas("map") != before && npc(20) != null;
            }
        });
        assertEquals("opened tile", mapField("openedTile"), tile(2, 2));
    }

    @Test
    public void e_wangWandersAndTheSpeedSettingAppliesToTheHero() throws Exception {
        final Object wang = npc(20);
        final int x = ((Integer) field(wang, "gridX")).intValue();
        waitFor("王老汉 wanders", 30000, new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field(wang, "gridX")).intValue() != x;
            }
        });
        int mode = ((Number) game.callStatic("unnamed.GameCanvas", "getSpeedMode")).intValue();
        // The hero's speed is 4 + 2 × mode, so modes 0, 1, 2 give 4, 6, 8.
        assertEquals(4 + 2 * mode, heroInt("moveSpeed"));
        // One pick of the option advances the mode by one and wraps; mode 2 gives (2 + 1) % 3 = 0,
        // speed 4.
        menu(new String[] { "选项", "移动速度" });                // 慢 → 中 → 快 → 慢
        closeUntilFlag1Is(0);
        assertEquals(4 + 2 * ((mode + 1) % 3), heroInt("moveSpeed"));
        game.walkTo(heroInt("gridX") + 1, heroInt("gridY"));         // a step lands on the cell
        // After one step the hero rests on a cell edge, 24 px per cell; gridX 5 gives pixelX 120.
        assertEquals(24 * heroInt("gridX"), heroInt("pixelX"));
    }

    /** By row 4, free of walls and standing NPCs. */
    static void walkByRow4(int x, int y) throws Exception {
        // From row 7 or below, the hero first walks to column 12, then up to row 4.
        if (heroInt("gridY") >= 7) {
            game.walkTo(12, heroInt("gridY"));
        }
        game.walkTo(heroInt("gridX"), 4);
        game.walkTo(x, 4);
        game.walkTo(x, y);
    }

    /** A script goes on 200 ms after its speech box closes. */
    static void closeUntilFlag1Is(final int value) throws Exception {
        // Select is pressed until nothing is open and scriptVars[1] equals value.
        game.until("flag 1 is " + value, 10000, KEY_SELECT, new Condition() {
            public boolean holds() throws Exception {
                return game.idle() && ((byte[]) canvas("scriptVars"))[1] == value;
            }
        });
    }

    /** Picks the entries from the left soft key's menu; null is the first. */
    static void menu(String[] path) throws Exception {
        // Opens the menu once; each label then moves the cursor down until it matches, and then
        // selects.
        game.press(KEY_SOFT_LEFT);
        for (int i = 0; i < path.length; i++) {
            final String label = path[i];
            waitFor("menu " + label, 5000, new Condition() {
                public boolean holds() throws Exception {
                    Object menu = game.top();
                    if (!(field(menu, "items") instanceof String[])) {
                        return false;
                    }
                    int at = ((Integer) field(menu, "selected")).intValue();
                    // A null label matches index 0; otherwise a prefix is enough, so entries with
                    // text after the label still match.
                    if (label == null ? at == 0 : ((String[]) field(menu, "items"))[at].startsWith(label)) {
                        return true;
                    }
                    // One down per poll, so the cursor advances while the wait runs.
                    game.press(KEY_DOWN);
                    return false;
                }
            });
            game.press(KEY_SELECT);
        }
    }

    static Object npc(int id) throws Exception {
        // NPCs are looked up by id in a static Hashtable with Integer keys; it may be null before
        // any is added.
        Hashtable units = (Hashtable) game.staticField("unnamed.GridUnit", "unitsById");
        return units == null ? null : units.get(new Integer(id));
    }

    /** Steps beside the wandering 王老汉, faces him and presses select until he speaks. */
    static void talkToWang() throws Exception {
        waitFor("王老汉 speaks", 30000, new Condition() {
            public boolean holds() throws Exception {
                if (game.top() == null) {
                    int x = ((Integer) field(npc(20), "gridX")).intValue();
                    int y = ((Integer) field(npc(20), "gridY")).intValue();
                    int heroX = heroInt("gridX");
                    // The target cell is beside him on the hero's side: with the hero at x 3 and
                    // 王老汉 at x 7, the target is x 6 and the hero faces right.
                    int side = heroX < x ? x - 1 : x + 1;
                    int toward = heroX < x ? KEY_RIGHT : KEY_LEFT;
                    if (heroX == side && heroInt("gridY") == y) {
                        game.press(toward);                     // he blocks: the hero turns
                        game.press(KEY_SELECT);
                    } else {
                        // Steps one cell at a time, across to that column first, then up or down
                        // to his row.
                        game.step(hero(), heroX != side ? toward : heroInt("gridY") < y ? KEY_DOWN : KEY_UP, 1000);
                    }
                }
                // Any screen on top ends the wait, even one his speech did not open.
                return game.top() != null;
            }
        });
    }
}
