package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The in-game menu jobs, from the map behind the protection. */
public class GameMenuTest {
    static GameHarness game;

    /** A new game on map 10 with no screen open. */
    static Object onMap() throws Exception {
        if (game == null) {
            game = GameHarness.start();
            game.waitForScene("unnamed.GameMenuScreen", 30000);
            // The first key ends the blinking prompt; 旧的回忆 with no saves starts a new game.
            game.until("the map scene", 30000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return game.sceneIs("unnamed.GameCanvas");
                }
            });
        }
        game.waitForScene("unnamed.GameCanvas", 20000);
        GameHarness.waitFor("the map with no screen open", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // state 1: the scene has attached (entered its map) and runs.
                return top() == null && ((Number) GameHarness.field(game.displayController(), "state")).intValue() == 1;
            }
        });
        return game.scene();
    }

    static Object top() throws Exception {
        return game.top();
    }

    static Object waitTop(final String className) throws Exception {
        GameHarness.waitFor(className + " on top", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return top() != null && top().getClass().getName().equals(className);
            }
        });
        return top();
    }

    /** Moves the cursor of the menu on top, or of the title, to label and selects it. */
    static void pick(String label) throws Exception {
        for (int i = 0; i < 30; i++) {
            Object menu = game.sceneIs("unnamed.GameCanvas") ? waitTop("app.game.ChoiceMenu") : top();
            // Fields only: a Method called often gets an accessor class the MIDlet loader refuses.
            Object owner = menu != null ? menu : game.scene();
            String shown = ((String[]) GameHarness.field(owner, menu != null ? "items" : "menuLabels"))[((Number) GameHarness
                    .field(owner, menu != null ? "selected" : "selectedIndex")).intValue()];
            if (shown.equals(label)) {
                game.press(GameHarness.KEY_SELECT);
                return;
            }
            game.press(GameHarness.KEY_DOWN);
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Opens the main menu from the map with the left soft key (a map fade may swallow a key). */
    static void mainMenu() throws Exception {
        game.until("the main menu", 10000, GameHarness.KEY_SOFT_LEFT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return top() != null;
            }
        });
    }

    /** Presses the right soft key and waits until the screen on top has changed. */
    static void back() throws Exception {
        final Object shown = top();
        game.press(GameHarness.KEY_SOFT_RIGHT);
        GameHarness.waitFor("the screen closed", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return top() != shown;
            }
        });
    }

    /** Presses a key on the message box on top. */
    static void answer(int key) throws Exception {
        waitTop("app.game.MessageBox");
        game.press(key);
    }

    static short[] itemCounts(Object canvas) throws Exception {
        return (short[]) GameHarness.field(canvas, "itemCounts");
    }

    /**
     * Runs a game method on its own thread, as the game thread would while the frame loop idles
     * (state -1, as when the canvas is hidden), and answers every message box it shows with select
     * until it returns.
     */
    static void runAnswering(final Object target, final String name, final Class[] types, final Object[] args)
            throws Exception {
        Object display = game.displayController();
        GameHarness.setField(display, "state", new Byte((byte) -1));
        assertTrue("the frame loop idles", game.frames(1, 5000));
        final Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        Thread thread = new Thread() {
            public void run() {
                try {
                    method.invoke(target, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        while (thread.isAlive()) {
            if (top() != null && top().getClass().getName().equals("app.game.MessageBox")) {
                game.press(GameHarness.KEY_SELECT);
            }
            thread.join(50);
        }
        GameHarness.setField(display, "state", new Byte((byte) 1));
    }

    @Test
    public void equipSaveQuitAndLoadInAFreshCanvasGiveBackTheSave() throws Exception {
        Object canvas = onMap();
        itemCounts(canvas)[0] = 123;
        itemCounts(canvas)[10] = 1; // 朴刀
        mainMenu();
        pick("物品");
        pick("武器");
        waitTop("unnamed.ItemListPanel");
        game.press(GameHarness.KEY_SELECT);
        pick("宋江装备");
        answer(GameHarness.KEY_SELECT);
        waitTop("unnamed.ItemListPanel");
        back(); // to the categories
        back(); // to the main menu
        back();
        onMap();
        byte[] equipSlots = (byte[]) GameHarness.field(canvas, "equipSlots");
        assertEquals(10, equipSlots[0]);
        assertEquals(0, itemCounts(canvas)[10]);

        mainMenu();
        pick("选项");
        pick("保存");
        pick("无");
        answer(GameHarness.KEY_SELECT); // 记录已经保存!
        onMap();
        itemCounts(canvas)[0] = 0;

        mainMenu();
        pick("选项");
        pick("退出");
        answer(GameHarness.KEY_SELECT);
        game.waitForScene("unnamed.GameMenuScreen", 10000);
        // The prompt, then 旧的回忆 offers the slots.
        game.until("the slots", 10000, GameHarness.KEY_SELECT, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return top() != null && top().getClass().getName().equals("app.game.ChoiceMenu");
            }
        });
        pick(((String[]) game.staticField("unnamed.GameCanvas", "slotLabels"))[0]);
        Object loaded = onMap();

        assertNotSame(canvas, loaded);
        assertEquals(123, itemCounts(loaded)[0]);
        assertEquals(0, itemCounts(loaded)[10]);
        assertEquals(10, ((byte[]) GameHarness.field(loaded, "equipSlots"))[0]);
        assertEquals(10, ((Byte) GameHarness.field(loaded, "currentMap")).byteValue());
    }

    @Test
    public void dismissingAMemberReturnsItsGearAndTheOthersKeepTheirs() throws Exception {
        Object canvas = onMap();
        // 林冲 (id 3) is paid by SMS: the test marks both messages as sent.
        Method saveTime = game.gameClass("unnamed.SaveStore").getDeclaredMethod("saveTime", new Class[] { int.class, int.class });
        saveTime.setAccessible(true);
        saveTime.invoke(null, new Object[] { new Integer(11), new Integer(2) });
        Class[] recruit = { String.class, byte.class };
        runAnswering(canvas, "recruitMember", recruit, new Object[] { "武松", new Byte((byte) 1) });
        runAnswering(canvas, "recruitMember", recruit, new Object[] { "林冲", new Byte((byte) 3) });
        assertEquals(3, ((Byte) GameHarness.field(canvas, "unitCount")).byteValue());
        byte[] equipSlots = (byte[]) GameHarness.field(canvas, "equipSlots");
        equipSlots[3] = 10; // 武松 holds 朴刀
        equipSlots[6 + 1] = 11; // 林冲 wears 布甲
        short swords = itemCounts(canvas)[10];

        runAnswering(canvas, "dismissUnit", new Class[] { byte.class }, new Object[] { new Byte((byte) 1) });

        assertEquals(2, ((Byte) GameHarness.field(canvas, "unitCount")).byteValue());
        assertEquals(swords + 1, itemCounts(canvas)[10]);
        // 林冲 moved to party index 1 with his armour; index 2 is empty for the next recruit.
        assertEquals(0, equipSlots[3]);
        assertEquals(11, equipSlots[3 + 1]);
        assertEquals(0, equipSlots[6 + 1]);
    }
}
