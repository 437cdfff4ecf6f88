/*
 * Drives the title menu's new story (新的故事) and continue (旧的回忆) choices through a GameHarness,
 * pressing keys and reading the game's fields by reflection. The tests run in name order and
 * depend on one another: a expects that no save exists yet, b starts a new game, checks the hero,
 * then saves to the first slot and quits, and c finds that slot used and loads it. Each test
 * starts a fresh harness through choose, and a and b return to the title through quitToTitle.
 * Helpers poll conditions with timeouts, and waitForTop finds the topmost overlay by following the
 * "above" chain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's new story and continue, with a save made in the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenStoryTest {
    /**
     * Replaced by choose at the start of each test and read by every helper.
     */
    private GameHarness game;

    @Test
    public void a_continueWithNoSaveStartsANewGame() throws Exception {
        // With no save yet, continue is expected to fall through to a new game, which
        // assertNewGameOnMap10 checks by saveSlot being -1.
        choose("旧的回忆");
        assertNewGameOnMap10();
        quitToTitle();
    }

    @Test
    public void b_newStoryStartsOnMap10WithTheHeroFromRoleDat() throws Exception {
        choose("新的故事");
        assertNewGameOnMap10();
        // The hero is the first entry of the scene's units array.
        Object hero = ((Object[]) GameHarness.field(game.scene(), "units"))[0];
        assertEquals("宋江", GameHarness.field(hero, "name"));
        // Expected move speed is 4 + 2 * globalData[4], so a stored speed of 1 gives 6.
        byte speed = ((byte[]) game.staticField("unnamed.GameCanvas", "globalData"))[4];
        assertEquals(4 + 2 * speed, ((Integer) GameHarness.field(hero, "moveSpeed")).intValue());

        // Saves to the first slot through the game's menu: 选项, 保存, 存档一.
        openOptions();
        // From 保存 a select opens the slot list on its first line, still 无; selecting it brings up
        // a MessageBox whose confirmation writes the save.
        game.press(GameHarness.KEY_SELECT);
        waitForTop("app.game.ChoiceMenu", "无");
        game.press(GameHarness.KEY_SELECT);
        waitForTop("app.game.MessageBox", null);
        game.press(GameHarness.KEY_SELECT);
        quitToTitle();
    }

    @Test
    public void c_continueOffersTheSlotsAndLoadsAUsedOne() throws Exception {
        choose("旧的回忆");
        Object list = waitForTop("app.game.ChoiceMenu", null);
        String[] labels = (String[]) GameHarness.field(list, "items");
        // A used slot's label has a colon after its first character, while the second slot must
        // still read 无.
        assertTrue(labels[0], labels[0].indexOf(':') > 0);
        assertEquals("无", labels[1]);
        // An empty slot leaves the title as it is.
        game.press(GameHarness.KEY_DOWN);
        game.press(GameHarness.KEY_SELECT);
        waitForTop(null, null);
        assertTrue(game.sceneIs("unnamed.GameMenuScreen"));

        // Reopening the list and selecting right away loads the used first slot, shown by saveSlot
        // 0.
        game.press(GameHarness.KEY_SELECT);
        waitForTop("app.game.ChoiceMenu", null);
        game.press(GameHarness.KEY_SELECT);
        game.waitForScene("unnamed.GameCanvas", 30000);
        assertEquals(0, ((Byte) game.staticField("unnamed.GameCanvas", "saveSlot")).byteValue());
        waitForTheMap();
        assertEquals(10, ((Byte) GameHarness.field(game.scene(), "currentMap")).byteValue());
        assertEquals("宋江", GameHarness.field(((Object[]) GameHarness.field(game.scene(), "units"))[0], "name"));
    }

    /**
     * A new game shows as saveSlot -1, then polling waits for map 10 with a hero; units is checked
     * for null before indexing because the scene may not have built it yet.
     */
    private void assertNewGameOnMap10() throws Exception {
        game.waitForScene("unnamed.GameCanvas", 30000);
        assertEquals(-1, ((Byte) game.staticField("unnamed.GameCanvas", "saveSlot")).byteValue());
        GameHarness.waitFor("map 10 entered", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Object[] units = (Object[]) GameHarness.field(game.scene(), "units");
                return ((Byte) GameHarness.field(game.scene(), "currentMap")).byteValue() == 10
                        && units != null && units[0] != null;
            }
        });
    }

    /** GameCanvas.attach has ended: it shows the menu button (3) last. */
    private void waitForTheMap() throws Exception {
        GameHarness.waitFor("the map's menu button", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) GameHarness.field(game.displayController(), "leftButton")).byteValue() == 3;
            }
        });
    }

    /** The left soft key's menu, then its last line 选项 (it stays on the line last chosen), whose list starts at 保存. */
    private void openOptions() throws Exception {
        waitForTheMap();
        game.press(GameHarness.KEY_SOFT_LEFT);
        Object menu = waitForTop("app.game.ChoiceMenu", null);
        // The main menu keeps the line last chosen; when that is not 选项, a single UP press is
        // expected to reach it, which the next waitForTop confirms.
        if (!"选项".equals(((String[]) GameHarness.field(menu, "items"))[((Integer) GameHarness.field(menu, "selected")).intValue()])) {
            game.press(GameHarness.KEY_UP);
        }
        waitForTop("app.game.ChoiceMenu", "选项");
        game.press(GameHarness.KEY_SELECT);
        waitForTop("app.game.ChoiceMenu", "保存");
    }

    /** 选项, 退出 (the last line), yes. */
    private void quitToTitle() throws Exception {
        openOptions();
        // The options list opens on 保存, its first line, and one UP press is expected to land on
        // 退出, its last line.
        game.press(GameHarness.KEY_UP);
        game.press(GameHarness.KEY_SELECT);
        waitForTop("app.game.MessageBox", null);
        game.press(GameHarness.KEY_SELECT);
        game.waitForScene("unnamed.GameMenuScreen", 10000);
    }

    private void choose(String label) throws Exception {
        game = GameHarness.start();
        game.choose(label);
    }

    /** The top overlay: of that class (none for null), and for a menu with that selected line. */
    private Object waitForTop(final String className, final String selected) throws Exception {
        // A one-element array lets the anonymous Condition hand back the screen it found, since
        // captured locals must be final.
        final Object[] top = new Object[1];
        GameHarness.waitFor(className + " " + selected, 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Object screen = GameHarness.field(game.displayController(), "currentScreen");
                // Follows "above" links from the current screen to the topmost overlay.
                while (screen != null && GameHarness.field(screen, "above") != null) {
                    screen = GameHarness.field(screen, "above");
                }
                top[0] = screen;
                // A null className means waiting for no overlay at all; a wanted class with no
                // screen present is false.
                if (screen == null || className == null) {
                    return screen == null && className == null;
                }
                // The class name must match exactly, and the selected line is compared only when
                // one is given.
                return screen.getClass().getName().equals(className) && (selected == null || selected.equals(
                        ((String[]) GameHarness.field(screen, "items"))[((Integer) GameHarness.field(screen, "selected")).intValue()]));
            }
        });
        // Holds the screen seen by the last poll, the matching one once waitFor has returned.
        return top[0];
    }
}
