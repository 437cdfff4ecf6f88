package unnamed;

import core.ui.ActionEvent;
import core.ui.ActionListener;
import core.ui.Animation;
import core.ui.CommandListener;
import core.ui.DisplayController;
import core.ui.menu.ChoiceMenu;
import app.store.ByteUtil;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main game canvas.
 */
public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {

    // ========================================================================
    // Static Fields
    // ========================================================================

    static byte saveSlot;
    static String[] menuLabels;
    static byte[] byteTable;

    static byte hintCode;
    /**
     * Frame index of the current wipe. Each wipe must start with this at 0, which is why every
     * phase change resets it.
     */
    private static int frameCounter2;

    // ========================================================================
    // Instance Fields
    // ========================================================================

    // References
    DisplayController display;
    private GameMap map;
    private ScrollPanel chatBox;
    private ListScreen characterPool;
    private DialogScreen battleView;
    private ItemListScreen itemListScreen;
    private PageScreen dialogScreen;
    private ChoiceMenu imageBank;
    private BattleMenu battleMenu;
    private Graphics screenGraphics;
    private Animation animation;

    // Screen size
    int screenWidth;
    int screenHeight;
    int contentHeight;

    // Actor data
    Hero[] units;
    /**
     * Parallel to units, with -127 marking an empty slot.
     */
    private byte[] actorIds;
    byte unitCount;
    private byte selectedIndex;
    private byte[] actionQueue;
    private int[] boxIds;
    /**
     * Index 0 holds money and indexes 1 to 127 hold inventory counts by item id.
     */
    short[] attributes;
    Actor player;
    private int stepValue;
    private byte currentMap;
    boolean inBattle;
    boolean inBattle2;

    /**
     * Besides its name, this also holds the wipe phase: 0 starts, 1 and 2 animate, and 3 means
     * done. Both wipe methods leave it at 0 on exit.
     */
    private int dragStartX;
    private int dragStartY;
    private int dragStartTime;
    private byte phase;

    private int[] mapIds;
    private byte menuState;

    // Dismissed party members, keyed by id
    private Hashtable cache;
    private byte dayPhase;
    private int npcCount;

    private int activeCount;
    private byte facing;
    private byte heroX;
    private byte flag;
    private short lastKey;
    private byte optionLevel = 2;

    /**
     * Plays the grid wipe that covers the screen in black, then clears it.
     *
     * @param g graphics context
     */
    private void playIntro(Graphics g) {
        // Grows the black grid each frame until the screen is covered. A 5 ms pause follows every
        // flush.
        while (dragStartX < 3) {
            paintScene(g);
            switch (dragStartX) {
                case 0:
                    frameCounter2 = 0;
                    dragStartX = 1;
                    break;
                case 1:
                    if (drawWipe(g, screenWidth, screenHeight, 9, 6, 0, 0x14, true)) {
                        dragStartX = 3;
                        frameCounter2 = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                case 2:
                    dragStartX = 3;
                    break;
            }
            frameCounter2++;
            display.flushGraphics();
            pause(5L);
        }
        // Resets the phase and clears to black so the next wipe starts from phase 0 on a blank
        // screen.
        frameCounter2 = 0;
        dragStartX = 0;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Runs the grid wipe that reveals the scene. With the overlay, the map name
     * is shown in a banner and the wipe lasts at least one second.
     *
     * @param g           graphics context
     * @param withOverlay true to show the map name banner
     */
    private void drawFadeStep(Graphics g, boolean withOverlay) {
        long startTime = 0L;
        int destHeight = 0;
        int zoomFactor = 0;
        if (withOverlay) {
            // The banner's start offset is twice a random value plus one line plus 2, and it is
            // negative so the banner approaches 0 from above.
            destHeight = (ActionEvent.nextRandom() << 1) + DisplayController.lineHeight + 2;
            zoomFactor = 10;
            Object imageBuffer = null;
            long lastTime = 0L;
            Object markers = null;
            startTime = nowMillis();
        }
        int currentY = -destHeight;
        while (true) {
            if (dragStartX >= 3) {
                if (!withOverlay) {
                    frameCounter2 = 0;
                    dragStartX = 0;
                    return;
                }
                // With the overlay, the wipe must be done, currentY must reach 48 and at least one
                // second must pass before returning.
                if (currentY >= 48) {
                    Object curThread = null;
                    long curFrame = 0L;
                    Object zoomState = null;
                    if (nowMillis() - startTime >= 1000L) {
                        frameCounter2 = 0;
                        dragStartX = 0;
                        return;
                    }
                }
            }
            switch (dragStartX) {
                case 0:
                    frameCounter2 = 0;
                    dragStartX = 1;
                    break;
                case 1:
                    // Phase 1 paints the scene once and then blacks it out, so phase 2 reveals the
                    // scene by shrinking black cells over a fresh paint.
                    paintScene(g);
                    dragStartX = 2;
                    frameCounter2 = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 2:
                    paintScene(g);
                    if (drawWipe(g, screenWidth, screenHeight, 9, 6, 0, 0x14, false)) {
                        dragStartX = 3;
                    }
                    break;
            }
            if (withOverlay) {
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 2;
                g.setColor(0);
                g.fillRect(0, centerY - DisplayController.fontAscent - 2, screenWidth, DisplayController.lineHeight + 4);
                g.setColor(0xFFFFFF);
                // Anchor 17 is Graphics.HCENTER plus Graphics.TOP, so the name is centred on
                // centerX.
                g.drawString(map.mapName, centerX, centerY - DisplayController.fontAscent, 17);
                // The speed eases 10, 8, 6, 4, 2 and then stays at 2, because it only drops while
                // above 3.
                currentY += zoomFactor;
                if (zoomFactor > 3) {
                    zoomFactor -= 2;
                }
                frameCounter2++;
                display.flushGraphics();
                // In overlay mode there is no per-frame pause. The only delay is 10 ms on the
                // frame where currentY is exactly 0.
                if (currentY == 0) {
                    pause(10L);
                }
                continue;
            }
            frameCounter2++;
            display.flushGraphics();
            pause(5L);
        }
    }

    /**
     * Draws one step of the grid wipe: a black rectangle in each cell of a
     * 6 x 9 grid, sized by the current frame counter.
     *
     * @param g       graphics context
     * @param width   screen width
     * @param height  screen height
     * @param rows    unused
     * @param cols    unused
     * @param cellW   unused
     * @param cellH   unused
     * @param zoomIn  true to grow the rectangles until the screen is covered,
     *                false to shrink them until the screen is clear
     * @return true if the animation has finished
     */
    private static boolean drawWipe(Graphics g, int width, int height, int rows, int cols, int cellW, int cellH, boolean zoomIn) {
        g.setColor(0);
        // Each cell is one sixth of the width and one ninth of the height. The step is a fortieth
        // of a cell, but at least 1. For example, 240 x 320 gives 40 x 35 cells, and both steps
        // are 1.
        int midX = width / 6;
        int midY = height / 9;
        int stepX = midX / 0x28;
        int stepY = midY / 0x28;
        if (stepX < 1) {
            stepX = 1;
        }
        if (stepY < 1) {
            stepY = 1;
        }
        int eased = 0;
        int computedProgress = 0;
        int spareX = 0;
        int spareY = 0;
        int adjustedX;
        int adjustedY;
        int deltaX2;
        int deltaY2;
        if (zoomIn) {
            // When growing, each rectangle is centred in its cell. The offset is half a cell minus
            // frame times step, and the size is twice frame times step. With 40 x 35 cells, this
            // finishes at frame 20, once both offsets are at or below 0.
            adjustedX = (midX / 2) - (frameCounter2 * stepX);
            adjustedY = (midY / 2) - (frameCounter2 * stepY);
            deltaX2 = 2 * frameCounter2 * stepX;
            deltaY2 = 2 * frameCounter2 * stepY;
            if (adjustedX <= 0 && adjustedY <= 0) {
                return true;
            }
        } else {
            // When shrinking, the offset grows from the cell corner and the size is the cell minus
            // twice frame times step. MIDP fillRect draws nothing for a size of 0 or less, so one
            // axis may finish early without drawing.
            adjustedX = frameCounter2 * stepX;
            adjustedY = frameCounter2 * stepY;
            deltaX2 = midX - 2 * frameCounter2 * stepX;
            deltaY2 = midY - 2 * frameCounter2 * stepY;
            if (deltaX2 <= 0 && deltaY2 <= 0) {
                return true;
            }
        }
        // The grid is fixed at 9 rows by 6 columns to match the division above, whatever rows and
        // cols are passed.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                g.fillRect(adjustedX + (col * midX), adjustedY + (row * midY), deltaX2, deltaY2);
            }
        }
        return false;
    }

    /**
     * Opens the item list screen for a hero, laid out by the hero's action state.
     *
     * @param hero the unit being acted upon
     */
    private void openUnitMenu(Hero hero) {
        if (itemListScreen == null) {
            itemListScreen = new ItemListScreen(this, display);
        }
        itemListScreen.attach(this);
        if (hero.actionState == 0) {
            itemListScreen.setLayout((byte) 0, (byte) -1);
            itemListScreen.reversed = false;
            ItemListScreen listScreen = itemListScreen;
            int i = 0;
            listScreen.mode = i;
        } else {
            itemListScreen.setLayout((byte) 0, (byte) 1);
            itemListScreen.reversed = true;
            ItemListScreen listScreen = itemListScreen;
            int i = 1;
            listScreen.mode = i;
        }
        // The subtraction is done before the shift, so this centres the screen vertically. For
        // example, 320 and 100 give 110.
        itemListScreen.setOrigin(0, screenHeight - itemListScreen.getHeight() >> 1);
        display.show(itemListScreen);
    }

    /**
     * Returns all unit display names.
     *
     * @return array of unit names
     */
    final String[] getUnitNames() {
        String[] names = new String[unitCount];
        for (int i = 0; i < unitCount; i++) {
            names[i] = units[i].name;
        }
        return names;
    }

    /**
     * Returns all unit entity IDs.
     *
     * @return array of unit IDs
     */
    final int[] getUnitIds() {
        int[] ids = new int[unitCount];
        for (int i = 0; i < unitCount; i++) {
            ids[i] = units[i].entityId;
        }
        return ids;
    }

    /**
     * Collects all item IDs of a given type from the inventory.
     *
     * @param type item category
     * @return byte array of matching item IDs
     */
    private byte[] getItemIdsOfType(byte type) {
        Vector vector = new Vector();
        // Scans ids 1 to 127, because index 0 of attributes is money rather than an item.
        for (int i = 1; i < 128; i++) {
            Effect effect;
            if (attributes[i] != 0 && (effect = Effect.fromId((byte) i)).kind == type) {
                vector.addElement(new Byte((byte) i));
            }
        }
        byte[] bs = new byte[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            bs[i] = ((Byte) vector.elementAt(i)).byteValue();
        }
        return bs;
    }

    /**
     * Opens the inventory browser. Outside battle a category menu is shown first.
     */
    private void showInventory() {
        byte category = 0;
        // In battle the category menu is skipped and category 0 is used.
        if (!inBattle2) {
            int[] types = new int[]{0, 1, 2, 3, 4};
            // Menu width is three quarters of the screen, so 240 gives 180.
            ChoiceMenu typeMenu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2),
                    types.length + 1, "查看物品", Effect.names, null, types, display);
            typeMenu.setLayout((byte) 0, (byte) 1);
            // dragStartY remembers the chosen category between openings and is cleared on cancel.
            typeMenu.setSelected(dragStartY);
            category = ChoiceMenu.select(true, typeMenu, display);
            dragStartY = typeMenu.getSelected();
            if (category == -1) {
                dragStartY = 0;
                if (!inBattle2) {
                    openMenu2();
                }
                return;
            }
        }
        battleView = new DialogScreen(category, this, display);
        DialogScreen browser = battleView;
        byte type = category;
        GameCanvas canvas = this;
        Vector vector = new Vector();
        // This uses the same filter and scan order as getItemIdsOfType, so names[k] and ids[k]
        // refer to the same item.
        for (int i = 1; i < 128; i++) {
            Effect effect;
            if (canvas.attributes[i] != 0 && (effect = Effect.fromId((byte) i)).kind == type) {
                vector.addElement(effect.name);
            }
        }
        String[] names = new String[vector.size()];
        vector.copyInto(names);
        byte[] ids = getItemIdsOfType(category);
        DialogScreen screen = browser;
        String[] objectName = names;
        screen.items = objectName;
        screen.ids = ids;
        screen.labels = new String[screen.ids.length];
        screen.cursor = 0;
        // showEntry is called only when at least one item matches.
        if (objectName != null && screen.items.length > 0) {
            screen.showEntry(screen.cursor);
        }
        browser.title = Effect.names[category];
        battleView.attach(this);
        display.show(battleView);
    }

    /**
     * Finds the index of a unit in the units array.
     *
     * @param hero the unit to find
     * @return the index, or -1 if not found
     */
    final int indexOfUnit(Actor hero) {
        for (int i = 0; i < unitCount; i++) {
            // Matches by reference, not by entity id.
            if (units[i] == hero) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds a unit by its entity ID.
     *
     * @param entityId the unit's entity ID
     * @return the unit, or null if not found
     */
    private Actor findUnitById(int entityId) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].entityId == entityId) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Opens the martial arts view.
     * Shows a character selection list, then their learned skills and current training.
     */
    private void openTrainMenu() {
        String[] unitNames = new String[20];
        int[] unitIds = new int[20];
        String[] existingNames = getUnitNames();
        int[] existingIds = getUnitIds();
        // Pads the list to 20 entries. Padding entries carry id -1, so choosing one is handled
        // like a cancel.
        for (int i = 0; i < 20; i++) {
            if (i < existingNames.length) {
                unitNames[i] = existingNames[i];
                unitIds[i] = existingIds[i];
            } else {
                unitNames[i] = "-";
                unitIds[i] = -1;
            }
        }
        ChoiceMenu charMenu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2),
                7, "查看人物武功", unitNames, null, unitIds, display);
        charMenu.setLayout((byte) 0, (byte) 1);
        // dragStartTime remembers the last chosen row between openings and is reset to 0 on
        // cancel.
        charMenu.setSelected(dragStartTime);
        byte selectedId = ChoiceMenu.select(true, charMenu, display);
        dragStartTime = charMenu.getSelected();
        if (selectedId != -1) {
            Actor selectedUnit = findUnitById(selectedId);
            characterPool = new ListScreen(this, display);
            characterPool.setLayout((byte) -1, (byte) 1);
            characterPool.attach(this);
            ListScreen pool = characterPool;
            String unitTitle = selectedUnit.name;
            pool.title = unitTitle;
            applyAttributes(selectedUnit, Item.all());
            Item[] itemList = new Item[selectedUnit.statusEffects.length];
            int itemCount = 0;
            // A 0 entry ends the learned list, so entries after the first 0 are not shown.
            for (int i = 0; i < selectedUnit.statusEffects.length && selectedUnit.statusEffects[i] != 0; i++) {
                itemList[i] = Item.forId(selectedUnit.statusEffects[i]);
                itemCount++;
            }
            String currentInfo;
            String prefix = "正在修炼：\n  ";
            // An armorByte of 0 means nothing is being trained. Otherwise progress is shown as
            // speedByte out of 100.
            if (selectedUnit.armorByte != 0) {
                Item skillItem = Item.forId(selectedUnit.armorByte);
                currentInfo = new StringBuffer().append(prefix).append(skillItem.name).append(selectedUnit.speedByte)
                        .append("/100").toString();
            } else {
                currentInfo = new StringBuffer().append(prefix).append("无").toString();
            }
            Item[] learnedSkills = new Item[itemCount];
            System.arraycopy(itemList, 0, learnedSkills, 0, itemCount);
            ListScreen skillScreen = characterPool;
            byte[] unitData = selectedUnit.statusEffects;
            Actor targetUnit = selectedUnit;
            byte[] statusEffects = unitData;
            String currentInfo2 = currentInfo;
            Item[] learnedSkills2 = learnedSkills;
            ListScreen canvas = skillScreen;
            skillScreen.items = learnedSkills2;
            canvas.selected = 0;
            String currentInfo3 = currentInfo2;
            ListScreen selected = canvas;
            Vector extra = new Vector();
            DisplayController.wrapLines(extra, currentInfo3, selected.width - 2 - 12);
            selected.lines = new String[extra.size()];
            extra.copyInto(selected.lines);
            skillScreen.actor = targetUnit;
            display.show(characterPool);
            return;
        }
        dragStartTime = 0;
        openMenu2();
    }

    /**
     * Dismisses a unit from the party after confirmation.
     * Takes back its items in slots 1 to 3 and keeps it in the cache.
     *
     * @param unitId entity ID of the unit to dismiss
     */
    private void dismissUnit(byte unitId) {
        // Entity 0 can never be dismissed. The search also starts at index 1, so the first slot is
        // never removed.
        if (unitId == 0) {
            resolveOption("不是吧,连我你也想T?", (byte) 0, (byte) -1, true, true, true);
            return;
        }
        int i = 1;
        while (i < unitCount) {
            if (actorIds[i] != unitId) {
                i++;
                continue;
            }
            if (resolveOption("你确定要请\"" + units[i].name + "\"离开队伍吗?", (byte) 0, (byte) 1, true, false, true) == 0) {
                showSpeechBubble(0, units[i].name + ",你先回去吧,过一段时间我再回去找你!", (byte) 0);
                // The unit's items in slots 1 to 3 are taken back before the unit is cached.
                takeItem(unitId, (byte) 1);
                takeItem(unitId, (byte) 2);
                takeItem(unitId, (byte) 3);
                if (cache == null) {
                    cache = new Hashtable();
                }
                cache.put(new Byte(actorIds[i]), units[i]);
                System.out.println("fall out: " + actorIds[i] + " " + units[i].name);
                units[i] = null;
                // -127 marks an empty slot in actorIds.
                actorIds[i] = -127;
                int writeIdx = i;
                // Shifts later units down so units and actorIds stay packed and parallel in the
                // first unitCount slots.
                for (int j = i + 1; j < unitCount; j++) {
                    if (units[j] != null) {
                        units[writeIdx] = units[j];
                        actorIds[writeIdx] = actorIds[j];
                        units[j] = null;
                        actorIds[j] = -127;
                        writeIdx++;
                    }
                }
                unitCount--;
                return;
            }
            // A declined confirmation ends the search without changes. An id not in the party also
            // changes nothing.
            break;
        }
    }

    // ========================================
    // Inventory Item Application
    // ========================================

    /**
     * Uses an inventory item on a unit. In battle the target is the current player.
     *
     * - Consumables (HP/SP restore) are decremented from inventory
     * - Equipment is equipped to target
     * - Martial arts (skill books) are taught to target
     *
     * @param itemId   inventory slot of the item to use
     * @param targetId entity ID of the target unit
     */
    final void useItem(byte itemId, byte targetId) {
        byte unitIndex = 0;
        Actor hero = null;
        // In battle the target is always the current player and targetId is ignored. If the player
        // is not found, index 0 is used.
        if (inBattle2) {
            for (byte j = 0; j < unitCount; j++) {
                if (player == units[j]) {
                    unitIndex = j;
                    break;
                }
            }
            hero = player;
        } else {
            for (byte j = 0; j < unitCount; j++) {
                if (units[j].entityId == targetId) {
                    unitIndex = j;
                    hero = units[j];
                    break;
                }
            }
        }
        // selectedIndex points at the target only while the item is applied and is restored at the
        // end.
        byte savedIndex = selectedIndex;
        selectedIndex = unitIndex;

        Effect e = Effect.fromId(itemId);
        phase = unitIndex;
        switch (e.kind) {
            case 0: {                           // HP/SP consumable
                display.refresh();
                int amount = 1;
                byte rawValue = itemId;
                GameCanvas self = this;
                // Uses one from the stored count, never going below 0.
                attributes[rawValue]--;
                if (self.attributes[rawValue] < 0) {
                    self.attributes[rawValue] = 0;
                }
                if (e.healAmount != 0) {
                    if (inBattle2) {
                        display.refresh();
                        itemListScreen = null;
                    }
                    healActor(e.healAmount);
                }
                if (e.spAmount != 0) {
                    if (inBattle2) {
                        if (itemListScreen != null) {
                            display.refresh();
                            itemListScreen = null;
                        }
                        restoreSp(e.spAmount);
                    } else {
                        restoreSp(e.spAmount);
                    }
                }
                if (!inBattle2) {
                    display.show(battleView);
                } else {
                    clearSelection();
                }
                // The browser is reset once the last one of this item is used.
                if (attributes[itemId] == 0) {
                    battleView.reset();
                }
                break;
            }
            case 1:                             // Equipment
            case 2: {
                if (e.canEquip(hero)) {
                    placeItem(hero.entityId, (int) itemId);
                    resolveOption(hero.name + "已经装备了" + e.name, (byte) 0, (byte) -1, true, true, true);
                } else {
                    resolveOption(hero.name + "没有达到装备" + e.name + "的条件！", (byte) 0, (byte) -1, false, false, true);
                }
                break;
            }
            case 3: {                           // Martial art
                if (e.canTrain(hero)) {
                    placeItem(hero.entityId, (int) itemId);
                    resolveOption("#r" + hero.name + "#开始修炼#r" + e.name + "#", (byte) 0, (byte) -1, true, true, true);
                } else {
                    resolveOption("#r" + hero.name + "#不能再修炼#r" + e.name + "#了！", (byte) 0, (byte) -1, false, false, true);
                }
                break;
            }
        }
        selectedIndex = savedIndex;
    }

    /**
     * Checks whether inBattle is set and the selected unit stands at the given cell.
     */
    public final boolean isSelectedAt(int gridX, int gridY) {
        if (inBattle && ((Actor) units[selectedIndex]).gridX == gridX && units[selectedIndex].gridY == gridY) {
            return true;
        }
        return false;
    }

    public final boolean isCurrentSkill(byte entityId) {
        Turret skill;
        // The cast requires the actor to be a Turret or absent.
        if ((skill = (Turret) Actor.byId(entityId)) != null) {
            if (units[selectedIndex].targetUnit == skill) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean confirm(String message) {
        if (resolveOption(message, (byte) 0, (byte) 1, false, false, true) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if an entry of the action queue has exactly the given value.
     *
     * @param index entry index
     * @param flag  value to check
     * @return true if the entry equals the given value
     */
    public final boolean isTileFlag(int index, byte flag) {
        if (actionQueue[index] == flag) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a unit with the given entity ID exists in the party.
     *
     * @param entityId the entity ID to search for
     * @return true if the unit is found
     */
    public final boolean containsUnit(byte entityId) {
        for (int i = 0; i < unitCount; i++) {
            if (actorIds[i] == entityId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if an actor is missing or its hp value is at most the given threshold.
     *
     * @param entityId  entity ID of the actor
     * @param threshold upper bound
     * @return true if the actor is missing or at or below the threshold
     */
    public static boolean isWithinLevel(byte entityId, byte threshold) {
        Actor targetHero;
        // A missing actor counts as within the threshold.
        if ((targetHero = Actor.byId(entityId)) == null) {
            return true;
        }
        if (targetHero.hp <= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the counter chosen by type is zero.
     *
     * @param type 0 = activeCount, other = npcCount
     * @return true if the chosen counter is 0
     */
    public final boolean isAtEdge(byte type) {
        if (type == 0) {
            if (activeCount == 0) {
                return true;
            }
            return false;
        }
        if (npcCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if an actor's facing direction matches the given value.
     *
     * @param entityId entity ID of the actor
     * @param facing   facing direction
     * @return true if facing matches
     */
    public static boolean matchesKind(byte entityId, byte facing) {
        Actor targetHero;
        // Unlike isWithinLevel, there is no null check, so entityId must name an existing actor.
        if ((targetHero = Actor.byId(entityId)).facing == facing) {
            return true;
        }
        return false;
    }

    /**
     * Checks if an entry of the action queue is less than the given value.
     *
     * @param index entry index
     * @param bound upper bound
     * @return true if the entry is less than bound
     */
    public final boolean isTileBelow(int index, byte bound) {
        if (actionQueue[index] < bound) {
            return true;
        }
        return false;
    }

    /**
     * Opens a treasure box when the first unit faces it at the given cell.
     * Each box is recorded so it pays out only once. Item 0 gives money,
     * any other id adds that item to the inventory.
     *
     * @param gridX  box X position on the map
     * @param gridY  box Y position on the map
     * @param mode   box mode; 1 also updates the map tile
     * @param itemId item ID (0 = money)
     * @param count  quantity to collect
     * @return always false
     */
    public final boolean collectReward(int gridX, int gridY, byte mode, short itemId, int count) {
        int targetX = ((Actor) units[0]).gridX;
        int targetY = units[0].gridY;
        int direction = units[0].facing;

        // Moves the target one cell in the leader's facing direction and gives up at the map edge
        // before anything is recorded. A facing outside 0 to 3 leaves the target on the leader's
        // own cell.
        if (direction == 0) {                   // FACING_UP
            if (--targetY < 0) {
                return false;
            }
        } else if (direction == 1) {             // FACING_DOWN
            if (++targetY >= map.rows) {
                return false;
            }
        } else if (direction == 2) {             // FACING_LEFT
            if (--targetX < 0) {
                return false;
            }
        } else if (direction == 3) {              // FACING_RIGHT
            if (++targetX >= map.cols) {
                return false;
            }
        }

        if (gridX == targetX && gridY == targetY) {
            // Packs a box record as map id in the top byte, then the converted gridX and gridY,
            // leaving the low byte free for the mode. For example, map 3 puts 3 in bits 24 to 31,
            // and mode 1 is ORed into bits 0 to 7 when the record is stored.
            int id = currentMap << 24 | ByteUtil.toSignedByte(gridX) << 16
                    | ByteUtil.toSignedByte(gridY) << 8;
            // The first box needs no duplicate check because nothing has been recorded yet.
            if (boxIds == null) {
                boxIds = new int[1];
                boxIds[0] = id | mode;
            } else {
                // Only records whose low byte is 1 or 2 count as already opened, so a box stored
                // under either mode blocks a second payout under either mode.
                int openedA = id | 1;
                int openedB = id | 2;
                for (int j = 0; j < boxIds.length; j++) {
                    if (boxIds[j] == openedA || boxIds[j] == openedB) {
                        return false;
                    }
                }
                // The record array grows by exactly one entry per box opened.
                int[] newArray = new int[boxIds.length + 1];
                System.arraycopy(boxIds, 0, newArray, 0, boxIds.length);
                newArray[newArray.length - 1] = id | mode;
                boxIds = newArray;
            }

            String prefix = "\u4f60\u83b7\u5f97";
            String message;
            if (itemId == 0) {
                // Index 0 of attributes holds money, so item id 0 pays money instead of an item.
                attributes[0] += count;
                message = prefix + count + "\u4e24";
            } else {
                Effect e = Effect.fromId((byte) itemId);
                adjustCount(itemId, count);
                message = prefix + e.name + count + "\u4e2a";
            }

            if (mode == 1) {
                map.revealTile(gridX, gridY, map.tileLayer);
            }
            resolveOption(message, (byte) 0, (byte) -1, false, false, true);
        }
        // Every path returns false, including a successful payout.
        return false;
    }
}
