package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens behind 人物, 物品, 技能 and 选项, from the map behind the protection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuScreensTest {
    static Object hero(Object canvas) throws Exception {
        return ((Object[]) GameHarness.field(canvas, "units"))[0];
    }

    static short hp(Object unit, String name) throws Exception {
        return ((Short) GameHarness.field(unit, name)).shortValue();
    }

    /** Calls maxHp or maxEnergy once (a method called often fails in the MIDlet loader). */
    static short max(Object unit, String name) throws Exception {
        Method method = unit.getClass().getSuperclass().getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return ((Short) method.invoke(unit, new Object[0])).shortValue();
    }

    /** The wrapped lines of a MessageBox or SkillListScreen, joined. */
    static String text(Object box) throws Exception {
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) GameHarness.field(box, "lines");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Closes the screens on top one by one until the map runs again. */
    static void backToMap(int screens) throws Exception {
        for (int i = 0; i < screens; i++) {
            GameMenuTest.back();
        }
        GameMenuTest.onMap();
    }

    /** 物品, a category, the first or second entry, then the member's action. */
    static void useItem(String category, boolean second, String action) throws Exception {
        if (GameMenuTest.top() == null) {
            GameMenuTest.mainMenu();
            GameMenuTest.pick("物品");
            GameMenuTest.pick(category);
        }
        GameMenuTest.waitTop("unnamed.ItemListPanel");
        if (second) {
            GameMenuTest.game.press(GameHarness.KEY_DOWN);
        }
        GameMenuTest.game.press(GameHarness.KEY_SELECT);
        GameMenuTest.pick(action);
    }

    @Test
    public void a_characterScreenShowsTheMemberAndADetailBoxForEachPiece() throws Exception {
        Object canvas = GameMenuTest.onMap();
        Object hero = hero(canvas);
        ((byte[]) GameHarness.field(canvas, "equipSlots"))[1] = 11; // 布甲, def +3
        GameMenuTest.mainMenu();
        GameMenuTest.pick("人物");
        Object screen = GameMenuTest.waitTop("unnamed.CharacterScreen");

        assertEquals("宋江", GameHarness.field(GameHarness.field(screen, "character"), "name"));
        String[] info = (String[]) GameHarness.field(screen, "infoLines");
        short[] stats = (short[]) GameHarness.field(hero, "stats");
        assertEquals(stats[0] + "", info[0]);
        assertEquals(hp(hero, "hp") + "/" + max(hero, "maxHp"), info[1]);
        assertEquals(hp(hero, "energy") + "/" + max(hero, "maxEnergy"), info[2]);
        assertEquals(stats[2] + 3 + "", info[5]);
        GameMenuTest.game.press(GameHarness.KEY_RIGHT); // the armour's box
        GameMenuTest.game.press(GameHarness.KEY_SELECT);
        GameMenuTest.pick("详细资料");
        assertEquals("布甲粗布做的护甲防御+3", text(GameMenuTest.waitTop("app.game.MessageBox")));
        backToMap(3);
    }

    @Test
    public void b_consumablesRaiseHpAndSpToTheirCapsAndTheLastOneLeavesTheList() throws Exception {
        Object canvas = GameMenuTest.onMap();
        final Object hero = hero(canvas);
        short[] itemCounts = GameMenuTest.itemCounts(canvas);
        itemCounts[4] = 1; // 小蓝, SP 30
        itemCounts[6] = 2; // 小红, HP 30
        final short maxHp = max(hero, "maxHp");
        GameHarness.setField(hero, "hp", new Short((short) (maxHp - 10)));
        GameHarness.setField(hero, "energy", new Short((short) 0));

        useItem("药品", true, "宋江使用");
        GameHarness.waitFor("HP at its cap", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return hp(hero, "hp") == maxHp;
            }
        });
        final Object list = GameMenuTest.waitTop("unnamed.ItemListPanel"); // after the +10 rose
        assertEquals(1, itemCounts[6]);
        assertArrayEquals(new byte[] { 4, 6 }, (byte[]) GameHarness.field(list, "itemIds"));

        GameMenuTest.game.press(GameHarness.KEY_UP);
        useItem("药品", false, "宋江使用");
        GameHarness.waitFor("小蓝 used", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) GameHarness.field(list, "itemIds")).length == 1;
            }
        });
        assertEquals(Math.min(30, max(hero, "maxEnergy")), hp(hero, "energy"));
        assertEquals(0, itemCounts[4]);
        assertEquals(6, ((byte[]) GameHarness.field(list, "itemIds"))[0]);
        backToMap(3);
    }

    @Test
    public void c_aWeaponAboveTheMembersLevelIsRefused() throws Exception {
        Object canvas = GameMenuTest.onMap();
        GameMenuTest.itemCounts(canvas)[12] = 1; // 钢刀 needs level 3
        useItem("武器", false, "宋江装备");

        assertEquals("宋江没有达到装备钢刀的条件！", text(GameMenuTest.waitTop("app.game.MessageBox")));
        GameMenuTest.game.press(GameHarness.KEY_SELECT);
        GameMenuTest.waitTop("unnamed.ItemListPanel");
        assertEquals(0, ((byte[]) GameHarness.field(canvas, "equipSlots"))[0]);
        assertEquals(1, GameMenuTest.itemCounts(canvas)[12]);
        backToMap(3);
    }

    @Test
    public void d_aBookStartsTrainingAndTheSkillListShowsItsProgress() throws Exception {
        Object canvas = GameMenuTest.onMap();
        Object hero = hero(canvas);
        GameMenuTest.itemCounts(canvas)[20] = 1; // 医疗术
        useItem("武功", false, "宋江练习");
        GameMenuTest.answer(GameHarness.KEY_SELECT); // 宋江开始修炼医疗术
        GameMenuTest.waitTop("unnamed.ItemListPanel");
        assertEquals(20, ((byte[]) GameHarness.field(canvas, "equipSlots"))[2]);
        assertEquals(20, ((Byte) GameHarness.field(hero, "trainingSkillId")).byteValue());
        assertEquals(0, GameMenuTest.itemCounts(canvas)[20]);
        backToMap(3);

        GameHarness.setField(hero, "trainingProgress", new Short((short) 37));
        GameMenuTest.mainMenu();
        GameMenuTest.pick("技能");
        GameMenuTest.pick("宋江");
        Object screen = GameMenuTest.waitTop("unnamed.SkillListScreen");
        Object[] skills = (Object[]) GameHarness.field(screen, "skills");
        assertEquals(2, skills.length);
        assertEquals("拳脚", GameHarness.field(skills[0], "name"));
        assertEquals("飞石", GameHarness.field(skills[1], "name"));
        assertEquals("正在修炼：  医疗术37/100", text(screen));
        backToMap(3);
    }

    @Test
    public void e_optionsSwitchSoundAndSpeedAndAUsedSlotIsKeptOnNo() throws Exception {
        Object canvas = GameMenuTest.onMap();
        byte[] table = (byte[]) GameMenuTest.game.staticField("unnamed.GameCanvas", "globalData");
        String[] slots = (String[]) GameMenuTest.game.staticField("unnamed.GameCanvas", "slotLabels");
        GameMenuTest.mainMenu();
        GameMenuTest.pick("选项");
        GameMenuTest.pick("声音-已开");
        GameMenuTest.onMap();
        assertEquals(0, table[0]);
        GameMenuTest.mainMenu();
        GameMenuTest.pick("选项");
        GameMenuTest.pick("移动速度-中");
        GameMenuTest.onMap();
        assertEquals(2, table[4]);
        final Object hero = hero(canvas);
        GameHarness.waitFor("the hero at speed 4 + 2 * 2", 10000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) GameHarness.field(hero, "moveSpeed")).intValue() == 8;
            }
        });

        GameMenuTest.mainMenu();
        GameMenuTest.pick("选项");
        GameMenuTest.pick("保存");
        GameMenuTest.pick("无");
        GameMenuTest.answer(GameHarness.KEY_SELECT); // 记录已经保存!
        GameMenuTest.onMap();
        String saved = slots[0];
        Thread.sleep(1100); // a new save would show a later second
        GameMenuTest.mainMenu();
        GameMenuTest.pick("选项");
        GameMenuTest.pick("保存");
        GameMenuTest.pick(saved);
        assertEquals("要覆盖原来的记录吗?", text(GameMenuTest.waitTop("app.game.MessageBox")));
        GameMenuTest.game.press(GameHarness.KEY_SOFT_RIGHT);
        GameMenuTest.onMap();
        assertEquals(saved, slots[0]);

        GameMenuTest.mainMenu();
        GameMenuTest.pick("选项");
        GameMenuTest.pick("退出");
        GameMenuTest.answer(GameHarness.KEY_SOFT_RIGHT);
        assertTrue(GameMenuTest.onMap() == canvas);
    }
}
