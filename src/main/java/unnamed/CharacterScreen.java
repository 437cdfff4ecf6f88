/*
 * Builds and draws a character status screen. The constructor reads the "st" image archive into
 * ImageCache, decodes the stat and money icons, and frees the raw bytes. It then shows the acting
 * unit in battle, or units[0] otherwise. showCharacter turns one unit's stats, three equipment
 * slots and skill ids into cached strings and icons, which paint only reads back. handleKey cycles
 * through units outside battle and through the three slots, while confirmSelection acts on the
 * chosen slot through a menu and a MessageBox whose exit pops this screen. Every paint relies on
 * showCharacter having run first, which the constructor ensures.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.ActionListener;
import app.game.Animation;
import app.game.ChoiceMenu;
import app.game.DisplayController;
import app.game.ImageCache;
import app.game.MessageBox;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the screen and the listener of its own detail box, so onExit receives that box's
 * events.
 */
public final class CharacterScreen
extends ActionEvent
implements ActionListener {
    private DisplayController display;
    private MessageBox detailBox;
    private String[] infoLines;
    private Shot character;
    private GameCanvas game;
    private Image[] icons;
    private Image moneyIcon;
    private Animation upArrow;
    private Animation downArrow;
    private String[] skillNames;
    /**
     * Position of the shown character in game.units; paint labels it as currentIndex + 1.
     */
    private int currentIndex;
    /**
     * Equipment slot under the cursor, kept in 0..2 by handleKey and not reset when another unit
     * is shown.
     */
    private int selected;
    /**
     * Both arrays are indexed by slot 0..2. A null icon marks an empty slot, which paint leaves as
     * a plain box and confirmSelection ignores.
     */
    private Image[] slotIcons;
    private String[] slotTexts;

    public CharacterScreen(GameCanvas game, DisplayController display) {
        this.display = display;
        this.game = game;
        this.setSize(game.screenWidth, game.screenHeight);
        this.setButtons((byte)0, (byte)1);
        this.icons = new Image[13];
        String archiveName = "st";
        try {
            // The ".i" index lists the entry names; the archive holds length-prefixed entry data in the same order.
            String indexPath = archiveName;
            // Turns "st" into "/st.i": a leading slash is added if absent and the ".i" suffix if
            // missing.
            if (archiveName.charAt(0) != '/') {
                indexPath = new StringBuffer().append("/").append(indexPath).toString();
            }
            if (!indexPath.endsWith(".i")) {
                indexPath = new StringBuffer().append(indexPath).append(".i").toString();
            }
            DataInputStream indexStream = new DataInputStream(GameCanvas.openResource(indexPath.getClass(), indexPath));
            // Index layout is a short count, then for each entry a UTF name followed by four bytes
            // that are skipped.
            short entryCount = indexStream.readShort();
            String[] entryNames = new String[entryCount];
            int i = 0;
            while (i < entryCount) {
                entryNames[i] = indexStream.readUTF();
                indexStream.skip(4L);
                ++i;
            }
            indexStream.close();
            // A fresh table replaces whatever archive was cached before, so only this archive's
            // entries are found while the icons load.
            ImageCache.cache = null;
            ImageCache.cache = new Hashtable();
            InputStream dataStream = GameCanvas.openResource(archiveName.getClass(), new StringBuffer().append("/").append(archiveName).toString());
            i = 0;
            while (i < entryCount) {
                // Each entry starts with a four-byte big-endian length: bytes 00 00 01 2C give a
                // 300-byte array, which readFully fills completely before the next length is read.
                byte[] bytes = new byte[(dataStream.read() & 0xff) << 24 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 8 | dataStream.read() & 0xff];
                new DataInputStream(dataStream).readFully(bytes);
                ImageCache.cache.put(entryNames[i], bytes);
                ++i;
            }
            dataStream.close();
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // Icons come from the entries "0.png" through "12.png", matching the 13 slots; paint draws
        // indices 0 to 6.
        int i = 0;
        while (i < this.icons.length) {
            this.icons[i] = ImageCache.getImage(new StringBuffer().append(i).append(".png").toString());
            ++i;
        }
        this.moneyIcon = ImageCache.getImage("15.png");
        // Once the images are decoded the raw bytes are dropped. Any later ImageCache.getImage
        // needs a cache loaded again first.
        ImageCache.cache.clear();
        ImageCache.cache = null;
        System.gc();
        // The arrow animations come from the shared "allgui" sprite set, which is loaded before
        // getSprite is called.
        Animation.loadSprite("allgui", null, false);
        this.upArrow = Animation.getSprite("r-2_3", false);
        this.downArrow = Animation.getSprite("r-2_2", false);
        this.detailBox = new MessageBox(this.display);
        this.detailBox.setListener(this);
        this.detailBox.setButtons((byte)-1, (byte)1);
        // In battle the screen stays on the acting unit, whose index is looked up so the "n/count"
        // label matches; outside battle it starts at the first unit.
        if (game.inBattle) {
            this.showCharacter((Shot)game.actingUnit, game.indexOfUnit(game.actingUnit));
            return;
        }
        this.showCharacter(game.units[0], 0);
    }

    /**
     * Rebuilds every string and icon shown for hero. index is its position in game.units and drives the
     * "n/count" label and cycling.
     */
    private void showCharacter(Shot hero, int index) {
        // Skills for this hero are loaded from the skill data file only outside battle, ahead of
        // the Skill.nameOf lookups at the end of this method.
        if (!this.game.inBattle) {
            GameCanvas.preloadSkills(hero, Skill.openDataFile());
        }
        this.character = hero;
        this.currentIndex = index;
        this.infoLines = null;
        this.infoLines = new String[13];
        int attackBonus = 0;
        int defenceBonus = 0;
        // Slots 0 to 2 are read by the hero's entityId. Only slot 0 adds attack and only slot 1
        // adds defence; slot 2 just gets an icon and text. With stats[1] of 10 and a slot-0 attack
        // of 5, the attack line reads 15.
        Item firstEquip = this.game.getItemAt(hero.entityId, 0);
        Item secondEquip = this.game.getItemAt(hero.entityId, 1);
        Item thirdEquip = this.game.getItemAt(hero.entityId, 2);
        // Both arrays are rebuilt on each call, so a slot emptied by takeItem shows as null after
        // the refresh.
        this.slotIcons = new Image[3];
        this.slotTexts = new String[3];
        if (firstEquip != null) {
            attackBonus += firstEquip.getAttack();
            this.slotIcons[0] = DisplayController.loadImage("/e0.png");
            // Detail text is the name, a newline, then the full description; the detail box later
            // shows it.
            this.slotTexts[0] = new StringBuffer().append(firstEquip.name).append("\n").append(firstEquip.getFullDescription()).toString();
        }
        if (secondEquip != null) {
            defenceBonus += secondEquip.getDefense();
            this.slotIcons[1] = DisplayController.loadImage("/e1.png");
            this.slotTexts[1] = new StringBuffer().append(secondEquip.name).append("\n").append(secondEquip.getFullDescription()).toString();
        }
        if (thirdEquip != null) {
            this.slotIcons[2] = DisplayController.loadImage("/e2.png");
            this.slotTexts[2] = new StringBuffer().append(thirdEquip.name).append("\n").append(thirdEquip.getFullDescription()).toString();
        }
        // paint draws only entries 0 to 6. Entries 7 to 12 take stats 8 and 9, then stats 4 to 7,
        // in that order.
        this.infoLines[0] = new StringBuffer().append(hero.stats[0]).append("").toString();
        this.infoLines[1] = new StringBuffer().append(hero.hp).append("/").append(hero.maxHp()).toString();
        this.infoLines[2] = new StringBuffer().append(hero.energy).append("/").append(hero.maxEnergy()).toString();
        // The exp target is expTable row stats[0] at column thresholdColumn, so stats[0] must be a
        // valid row index.
        this.infoLines[3] = new StringBuffer().append(hero.exp).append("/").append(GameCanvas.expTable[hero.stats[0]][GameCanvas.thresholdColumn]).toString();
        this.infoLines[4] = new StringBuffer().append(hero.stats[1] + attackBonus).append("").toString();
        this.infoLines[5] = new StringBuffer().append(hero.stats[2] + defenceBonus).append("").toString();
        this.infoLines[6] = new StringBuffer().append(hero.stats[3]).append("").toString();
        this.infoLines[7] = new StringBuffer().append(hero.stats[8]).append("").toString();
        this.infoLines[8] = new StringBuffer().append(hero.stats[9]).append("").toString();
        this.infoLines[9] = new StringBuffer().append(hero.stats[4]).append("").toString();
        this.infoLines[10] = new StringBuffer().append(hero.stats[5]).append("").toString();
        this.infoLines[11] = new StringBuffer().append(hero.stats[6]).append("").toString();
        this.infoLines[12] = new StringBuffer().append(hero.stats[7]).append("").toString();
        // Entries whose id is 0 stay null, and paint lists names only up to the first null.
        this.skillNames = new String[hero.skillIds.length];
        int i = 0;
        while (i < this.skillNames.length) {
            if (hero.skillIds[i] != 0) {
                this.skillNames[i] = Skill.nameOf(hero.skillIds[i]);
            }
            ++i;
        }
    }

    public final void onEnter(ActionEvent source) {
    }

    public final boolean handlePointer(int pointerX, int pointerY) {
        return false;
    }

    public final void onExit(ActionEvent source) {
        // Only an exit from the detail box triggers popScreen; exits from other sources are
        // ignored.
        if (source == this.detailBox) {
            this.display.popScreen();
        }
    }

    public final void onLeftSoftKey(ActionEvent source) {
    }

    /**
     * Does nothing in battle or on an empty slot. Otherwise a two-option menu acts on the selected
     * slot.
     */
    final void confirmSelection() {
        if (this.game.inBattle) {
            return;
        }
        if (this.slotIcons[this.selected] == null) {
            return;
        }
        String[] options = new String[]{"卸载", "详细资料"};
        // Menu width is three quarters of this screen's width: a width of 240 gives 120 + 60 =
        // 180.
        ChoiceMenu menu = new ChoiceMenu((this.width >> 1) + (this.width >> 2), options.length, null, options, null, null, this.display);
        menu.setButtons((byte)0, (byte)1);
        byte choice = ChoiceMenu.show(false, menu, this.display);
        // Maps slot 0..2 to the values 1..3 that are passed to takeItem.
        byte[] slots = new byte[]{1, 2, 3};
        switch (choice) {
            case 0: {
                // Choice 0 takes the item out of the slot, adds one to the count of the returned
                // item id, and rebuilds the display so the slot icon and bonuses update.
                byte itemId = this.game.takeItem((byte)this.character.entityId, slots[this.selected]);
                this.game.adjustCount(itemId, 1);
                this.showCharacter(this.character, this.currentIndex);
                return;
            }
            case 1: {
                // Choice 1 puts the slot text in the detail box and docks the box at the bottom of
                // the screen before pushing it; any other result does nothing.
                this.detailBox.setText(this.slotTexts[this.selected], 3);
                this.detailBox.setLocation(this.detailBox.getX(), this.game.screenHeight - this.detailBox.getHeight());
                this.display.pushScreen(this.detailBox);
            }
        }
    }

    /**
     * consumeKey gets the first chance at every key. Outside battle only, codes 1 and 2 move
     * between units with wrap-around: with 3 units, code 1 from index 0 goes to 2. Codes 4 and 8
     * move the slot cursor within 0..2, also wrapping.
     */
    public final void handleKey(int key) {
        if (this.consumeKey(key)) {
            return;
        }
        if (!this.game.inBattle && key == 1) {
            --this.currentIndex;
            if (this.currentIndex < 0) {
                this.currentIndex = this.game.unitCount - 1;
            }
            this.showCharacter(this.game.units[this.currentIndex], this.currentIndex);
            return;
        }
        if (!this.game.inBattle && key == 2) {
            ++this.currentIndex;
            if (this.currentIndex >= this.game.unitCount) {
                this.currentIndex = 0;
            }
            this.showCharacter(this.game.units[this.currentIndex], this.currentIndex);
            return;
        }
        if (key == 4) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = 2;
            }
        } else if (key == 8) {
            ++this.selected;
            if (this.selected > 2) {
                this.selected = 0;
            }
        }
    }

    /**
     * Draws from cached strings only. Rows advance downward through lineY, and lineX returns to
     * left at the start of each row.
     */
    public final void paint(Graphics graphics) {
        ActionEvent.drawFrame(this.x, this.y, this.width, this.height, graphics);
        graphics.setClip(this.x, this.y, DisplayController.screenWidth, DisplayController.screenHeight);
        graphics.setColor(13311);
        int left = this.x + ActionEvent.borderWidth() + 2;
        int lineY = this.y + ActionEvent.borderHeight() + 2;
        int lineX = left;
        int iconMid = this.icons[0].getHeight() >> 1;
        // The "n/count" label is right-aligned against the frame's right border.
        graphics.drawString(new StringBuffer().append(this.currentIndex + 1).append("/").append(this.game.unitCount).toString(), this.x + this.width - ActionEvent.borderWidth() - 1, lineY, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(this.character.name, lineX, lineY, Graphics.LEFT | Graphics.TOP);
        lineX += DisplayController.font.stringWidth(this.character.name) + 4;
        // drawNumber's return value advances lineX, so the level icon follows right after the
        // number.
        lineX += this.game.drawNumber(this.infoLines[0], lineX, lineY + iconMid, 1);
        graphics.drawImage(this.icons[0], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX = left;
        lineY += DisplayController.fontHeight + 2;
        int slot = 0;
        while (slot < 3) {
            if (this.selected == slot) {
                graphics.setColor(13311);
            } else {
                graphics.setColor(11184810);
            }
            // Three 16-pixel boxes 18 pixels apart. The cursor box takes the highlight colour, and
            // an equipped slot draws its icon over its box.
            graphics.fillRect(lineX + slot * 18, lineY, 16, 16);
            if (this.slotIcons[slot] != null) {
                graphics.drawImage(this.slotIcons[slot], lineX + slot * 18, lineY, Graphics.LEFT | Graphics.TOP);
            }
            ++slot;
        }
        graphics.setColor(13311);
        lineX = left;
        lineY += 18;
        graphics.drawImage(this.icons[1], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.icons[1].getWidth() + 2;
        // Fill width is 120 * hp / maxHp(). With hp 30 and maxHp 120 it gives 30 px; maxHp()
        // must not be 0.
        int fill = 120 * this.character.hp / this.character.maxHp();
        GridUnit.drawBar(lineX, lineY + 4, 120, 8, fill, 0xFFFFFF, 0xFF0000, graphics);
        lineX += 120 + 4;
        this.game.drawNumber(this.infoLines[1], lineX, lineY + iconMid, 1);
        lineX = left;
        lineY += 14;
        graphics.drawImage(this.icons[2], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.icons[2].getWidth() + 2;
        // Same scaling with energy over maxEnergy(). The 121-wide outline leaves room for a fill of up to
        // 120 starting one pixel in.
        fill = 120 * this.character.energy / this.character.maxEnergy();
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(lineX, lineY + 4, 121, 8);
        graphics.setColor(13311);
        graphics.fillRect(lineX + 1, lineY + 4 + 1, fill, 7);
        lineX += 120 + 4;
        this.game.drawNumber(this.infoLines[2], lineX, lineY + iconMid, 1);
        lineX = left;
        lineY += 14;
        graphics.drawImage(this.icons[3], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.icons[3].getWidth() + 2;
        this.game.drawNumber(this.infoLines[3], lineX, lineY + iconMid, 1);
        lineX = left;
        lineY += 14;
        graphics.drawImage(this.icons[4], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.icons[4].getWidth() + 2;
        this.game.drawNumber(this.infoLines[4], lineX, lineY + iconMid, 1);
        // The second column starts 8 pixels left of mid-screen: with screenWidth 240 and left 10,
        // it lands at 10 + 120 - 8 = 122.
        lineX = left + (DisplayController.screenWidth >> 1) - 8;
        graphics.drawImage(this.icons[5], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.icons[5].getWidth() + 2;
        this.game.drawNumber(this.infoLines[5], lineX, lineY + iconMid, 1);
        lineX = left;
        lineY += 14;
        graphics.drawImage(this.icons[6], lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.icons[6].getWidth() + 2;
        this.game.drawNumber(this.infoLines[6], lineX, lineY + iconMid, 1);
        lineX = left + (DisplayController.screenWidth >> 1) - 8;
        graphics.drawImage(this.moneyIcon, lineX, lineY + DisplayController.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
        lineX += this.moneyIcon.getWidth() + 2;
        // Money is read live from itemCounts[0] on each paint, not cached by showCharacter.
        this.game.drawNumber(new StringBuffer().append(this.game.itemCounts[0]).append("").toString(), lineX, lineY + iconMid, 1);
        lineY += DisplayController.fontHeight + 1;
        lineX = left;
        graphics.setColor(16711680);
        graphics.drawString("武功:", lineX, lineY, Graphics.LEFT | Graphics.TOP);
        lineY += DisplayController.fontHeight + 1;
        int i = 0;
        // Skill names stop at the end of the array or at the first null, whichever comes first.
        while (i < this.skillNames.length && this.skillNames[i] != null) {
            graphics.drawString(this.skillNames[i], lineX, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += DisplayController.fontHeight + 1;
            ++i;
        }
        // Arrows appear only when units can be cycled, that is outside battle with more than one
        // unit. nextFrame advances each animation once per paint.
        if (!this.game.inBattle && this.game.unitCount > 1) {
            this.upArrow.paint((this.width >> 1) - 8, 1, graphics);
            this.upArrow.nextFrame();
            this.downArrow.paint((this.width >> 1) - 8, this.height - 12 - 1, graphics);
            this.downArrow.nextFrame();
        }
    }
}
