/*
 * Checks the title jobs that keep the player on the title: the settings popup toggling sound and
 * cycling move speed, help paging, credits, taps standing in for keys, and the two answers to
 * quitting. Each test starts its own harness through choose or title; name ordering puts the
 * MIDlet-ending quit last. Overlays are read from the display controller's currentScreen and
 * awaited by polling with timeouts. The settings test also reads the saved global record from the
 * record store and feeds it back through readGlobalData.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title screen jobs that stay on the title, in one game, quitting last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
    private GameHarness game;

    @Test
    public void a_settingsToggleSoundAndCycleSpeedAndKeepThemInTheGlobalRecord() throws Exception {
        choose("游戏设置");
        // The popup's first line shows the sound state; the test expects sound on at start, with
        // SoundPlayer.player non-null.
        Object popup = waitForOverlay("app.game.ChoiceMenu");
        byte[] table = (byte[]) game.staticField("unnamed.GameCanvas", "globalData");
        assertEquals("声音已开", text(popup));
        assertNotNull("the title music plays", sound());

        game.press(GameHarness.KEY_SELECT);
        waitForText(popup, "声音已关");
        // Turning sound off leaves the static player null, and turning it on again must yield a
        // started MIDI player.
        assertNull("sound off releases the player", sound());
        game.press(GameHarness.KEY_SELECT);
        waitForText(popup, "声音已开");
        Player player = (Player) sound();
        assertEquals("sound on plays /4.mid again", Player.STARTED, player.getState());
        assertEquals("javax.microedition.media.MidiAudioPlayer", player.getClass().getName());

        // The second line holds the speed, which steps from 快 to 慢 on successive selects.
        game.press(GameHarness.KEY_DOWN);
        game.press(GameHarness.KEY_SELECT);
        waitForText(popup, "移动速度-快");
        game.press(GameHarness.KEY_SELECT);
        waitForText(popup, "移动速度-慢");
        game.press(GameHarness.KEY_SOFT_RIGHT);
        assertNull("the right soft key closes the popup", overlay());

        // A restart reads the global record back, as startGame does.
        RecordStore store = RecordStore.openRecordStore("shuihu_001", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Both settings are overwritten with other values so that only reading the record can
        // restore them: sound on as bit 0 of table[0] set, and 慢 as table[4] == 0.
        table[0] = 0;
        table[4] = 2;
        // readGlobalData is a public static method, so it is invoked with a null receiver.
        Method read = game.gameClass("unnamed.GameCanvas").getMethod("readGlobalData", new Class[] { DataInputStream.class });
        read.invoke(null, new Object[] { new DataInputStream(new ByteArrayInputStream(record)) });
        assertEquals(1, table[0] & 1);
        assertEquals(0, table[4]);
    }

    @Test
    public void b_helpPagesAndGoesBackWithTheRightSoftKey() throws Exception {
        choose("游戏帮助");
        Object box = waitForOverlay("app.game.MessageBox");
        game.press(GameHarness.KEY_SELECT);
        // One select pages forward, moving the first shown line to 8.
        assertEquals(8, ((Integer) GameHarness.field(box, "firstShown")).intValue());
        game.press(GameHarness.KEY_SOFT_RIGHT);
        waitForNoOverlay();
    }

    @Test
    public void c_creditsAreTypedThenTheMenuComesBack() throws Exception {
        choose("制作人员");
        // typeText clears the screen to black; the title image is not black.
        waitForCorner("the credits page", true);
        // Two selects finish the typed credits and return to the title, whose top-left pixel is
        // not black.
        game.press(GameHarness.KEY_SELECT);
        game.press(GameHarness.KEY_SELECT);
        waitForCorner("the title again", false);
        assertTrue(game.sceneIs("unnamed.GameMenuScreen"));
    }

    @Test
    public void d_tapsDriveTheSameKeys() throws Exception {
        title();
        int before = selected();
        // A tap on the left side steps back one line of six, wrapping: from 0, (0 + 5) % 6 gives
        // 5; a tap on the right side steps forward again.
        game.tap(20, 160);
        assertEquals((before + 5) % 6, selected());
        game.tap(220, 160);
        assertEquals(before, selected());
        // At most six right taps walk the whole menu to reach 游戏设置, and a centre tap then opens
        // it.
        for (int i = 0; i < 6 && !"游戏设置".equals(label()); i++) {
            game.tap(220, 160);
        }
        game.tap(120, 160);
        Object popup = waitForOverlay("app.game.ChoiceMenu");
        // The expected text after confirming is the opposite of the sound state shown now.
        String other = "声音已开".equals(text(popup)) ? "声音已关" : "声音已开";
        // A tap inside the popup is its left soft key, which confirms the selected line.
        game.tap(120, 160);
        waitForText(popup, other);
        // A tap near the bottom-right corner acts as the right soft key and closes the popup.
        game.tap(235, 315);
        waitForNoOverlay();
    }

    @Test
    public void e_quitAnsweredNoStays() throws Exception {
        choose("退出游戏");
        waitForOverlay("app.game.MessageBox");
        game.press(GameHarness.KEY_SOFT_RIGHT);
        waitForNoOverlay();
        // Answering no keeps this harness's MIDlet current and the title scene showing.
        assertSame(game.midlet(), MIDletBridge.getCurrentMIDlet());
        assertTrue(game.sceneIs("unnamed.GameMenuScreen"));
    }

    @Test
    public void f_quitAnsweredYesEndsTheMIDlet() throws Exception {
        choose("退出游戏");
        waitForOverlay("app.game.MessageBox");
        game.press(GameHarness.KEY_SELECT);
        // Answering yes must make a different MIDlet current, or none, within 5000 ms.
        GameHarness.waitFor("the MIDlet ended", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != game.midlet();
            }
        });
    }

    /** The title with its menu line up. */
    private void title() throws Exception {
        game = GameHarness.start();
        game.title();
    }

    private void choose(String label) throws Exception {
        game = GameHarness.start();
        game.choose(label);
    }

    private int selected() throws Exception {
        return ((Integer) game.staticField("unnamed.GameMenuScreen", "selectedIndex")).intValue();
    }

    private String label() throws Exception {
        return ((String[]) GameHarness.field(game.scene(), "menuLabels"))[selected()];
    }

    private Object sound() throws Exception {
        return game.staticField("unnamed.SoundPlayer", "player");
    }

    private Object overlay() throws Exception {
        return GameHarness.field(game.displayController(), "currentScreen");
    }

    private Object waitForOverlay(final String className) throws Exception {
        GameHarness.waitFor(className, 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return overlay() != null && overlay().getClass().getName().equals(className);
            }
        });
        return overlay();
    }

    private void waitForText(final Object menu, final String text) throws Exception {
        GameHarness.waitFor(text, 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return text.equals(text(menu));
            }
        });
    }

    private void waitForNoOverlay() throws Exception {
        GameHarness.waitFor("no overlay", 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return overlay() == null;
            }
        });
    }

    private void waitForCorner(String what, final boolean black) throws Exception {
        GameHarness.waitFor(what, 5000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The first back-buffer pixel is masked to its RGB bits so alpha is ignored; zero
                // means black.
                return ((game.backBuffer()[0] & 0xFFFFFF) == 0) == black;
            }
        });
    }

    /** ChoiceMenu's selected line, read from its fields. */
    private static String text(Object menu) throws Exception {
        return ((String[]) GameHarness.field(menu, "items"))[((Integer) GameHarness.field(menu, "selected")).intValue()];
    }
}
