/*
 * Lays out and runs a skill list. The constructor splits the screen into a title row, a scrolling
 * list and a detail area pinned to the bottom, and handleKey moves the selection and scrolls the
 * detail text. unit, skills, title and lines are package fields this class never assigns. paint
 * reads lines directly, so lines must be set first, and skills must share indices with
 * unit.skillIds. confirmSkill upgrades the selected skill to id - 1, or shows that level's or the
 * current level's description.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.Animation;
import app.game.ChoiceMenu;
import app.game.CommandChecker;
import app.game.DisplayController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lists a unit's skills with their cost, a scrollable detail text, and the count in
 * game.itemCounts[100] that upgrades draw on.
 */
public final class SkillListScreen
extends ActionEvent {
    GridUnit unit;
    Skill[] skills = new Skill[0];
    String title;
    private int titleX;
    private int titleY;
    private int listX;
    private int listY;
    private int listWidth;
    /**
     * Index into skills; firstShown is moved so that selected - firstShown stays below
     * visibleRows.
     */
    int selected;
    /**
     * First detail line shown, reset to 0 whenever the selection moves.
     */
    private int detailScroll;
    private int firstShown;
    String[] lines;
    private int detailRows;
    private int visibleRows;
    private int listHeight;
    int detailWidth;
    private GameCanvas game;
    private int detailY;
    private int detailHeight;
    private int detailX;
    private DisplayController display;
    private Animation upArrow;
    private Animation downArrow;

    public SkillListScreen(GameCanvas game, DisplayController display) {
        this.game = game;
        this.display = display;
        this.setSize(DisplayController.screenWidth, DisplayController.screenHeight);
        Animation.loadSprite("allgui", null, false);
        this.upArrow = Animation.getSprite("r-2_3", false);
        this.downArrow = Animation.getSprite("r-2_2", false);
        // Four detail rows at a height of 240 or more and three above 160. Otherwise detailRows
        // keeps its default of 0, which makes detailHeight 1 and shows no detail lines.
        if (this.height >= 240) {
            this.detailRows = 4;
        } else if (this.height > 160) {
            this.detailRows = 3;
        }
        this.titleX = this.x + ActionEvent.borderWidth() + 2;
        this.titleY = this.y + ActionEvent.borderHeight() + 2;
        this.listX = this.x + ActionEvent.borderWidth() + 1;
        this.listWidth = this.width - (ActionEvent.borderWidth() << 1) - 4;
        // The list starts below the title row and the two separator lines that paint draws at
        // listY - 4 and listY - 3.
        this.listY = this.y + ActionEvent.borderHeight() + 1 + DisplayController.fontHeight + 2 + 1 + 4;
        this.detailX = this.listX;
        this.detailWidth = this.listWidth;
        // Height of the detail area, one pixel between and around rows. With fontHeight 16 and 3
        // rows: 48 + 4 = 52.
        this.detailHeight = DisplayController.fontHeight * this.detailRows + (this.detailRows + 1);
        // The detail area is bottom-aligned, ending 2 pixels above the bottom border.
        this.detailY = this.y + this.height - ActionEvent.borderHeight() - 2 - this.detailHeight;
        // List height is what remains after both borders, the detail area, the title row and 8
        // pixels of spacing. Example with height 320, border 8, fontHeight 16 and 4 detail rows
        // (69 px): 320 - 16 - 69 - 16 - 8 = 211, which gives 211 / 17 = 12 visible rows.
        this.listHeight = this.height - (ActionEvent.borderHeight() << 1) - this.detailHeight - DisplayController.fontHeight - 4 - 4;
        // Number of list rows that fit, each fontHeight + 1 pixels tall.
        this.visibleRows = this.listHeight / (DisplayController.fontHeight + 1);
    }

    public final boolean handlePointer(int pointerX, int pointerY) {
        return false;
    }

    /**
     * Returns silently when skills is null or the selected entry is null.
     */
    final void confirmSkill() {
        if (this.skills == null) {
            return;
        }
        if (this.skills[this.selected] == null) {
            return;
        }
        String[] options = new String[]{"升级", "武功信息", "下一级武功信息"};
        // Flags go to setDisabled by option index. Index 0 is set when the cost is 0 or below the
        // count in itemCounts[100]; index 2 only when the cost is 0.
        boolean[] disabled = new boolean[]{false, false, false};
        // Upgrade is disabled when the count in itemCounts[100] is below the cost: a count of 4
        // against a cost of 5 disables it, and a count of 5 allows it. A cost of 0 disables both
        // upgrade and next-level info.
        if (this.skills[this.selected].upgradeCost == 0 || this.game.itemCounts[100] < this.skills[this.selected].upgradeCost) {
            disabled[0] = true;
        }
        if (this.skills[this.selected].upgradeCost == 0) {
            disabled[2] = true;
        }
        ChoiceMenu menu = new ChoiceMenu(this.width / 2 + this.width / 4, 3, null, options, null, null, this.display);
        menu.setDisabled(disabled);
        menu.setButtons((byte)0, (byte)1);
        switch (ChoiceMenu.show(false, menu, this.display)) {
            case 0: {
                // Upgrading spends the cost and swaps in the skill whose id is one lower, loaded
                // first so Skill.get finds it. Id 12 with cost 5 and a count of 8 leaves a count
                // of 3 and skill 11.
                this.game.itemCounts[100] -= this.skills[this.selected].upgradeCost;
                byte nextId = (byte)(this.skills[this.selected].id - 1);
                Skill.load(nextId, Skill.openDataFile());
                this.skills[this.selected] = Skill.get(nextId);
                // skills and unit.skillIds share indices, so the upgrade is written back at
                // the same position.
                this.unit.skillIds[this.selected] = this.skills[this.selected].id;
                CommandChecker.show(new StringBuffer().append(this.unit.name).append("学会了#r").append(this.skills[this.selected].name).append("#！").toString(), (byte)0, (byte)-1, this.display, false);
                return;
            }
            case 1: {
                // Option 1 describes the current skill and option 2 the skill at id - 1; each
                // loads its skill data before calling Skill.get.
                byte id = this.skills[this.selected].id;
                Skill.load(id, Skill.openDataFile());
                CommandChecker.show(Skill.get(id).describe(), 5, (byte)0, (byte)-1, (byte)0, this.display, false);
                return;
            }
            case 2: {
                byte nextId = (byte)(this.skills[this.selected].id - 1);
                Skill.load(nextId, Skill.openDataFile());
                CommandChecker.show(Skill.get(nextId).describe(), 5, (byte)0, (byte)-1, (byte)0, this.display, false);
            }
        }
    }

    public final void handleKey(int key) {
        if (this.consumeKey(key)) {
            return;
        }
        // The 3 and 9 number keys scroll the detail text.
        if (key == Canvas.KEY_NUM3) {
            if (this.detailScroll > 0) {
                --this.detailScroll;
            }
            return;
        }
        if (key == Canvas.KEY_NUM9) {
            // Scrolling down stops once the last detail line is on screen: with 6 lines and 3
            // rows, the scroll tops out at 3.
            if (this.detailScroll + this.detailRows < this.lines.length) {
                ++this.detailScroll;
            }
            return;
        }
        // Moving the selection keeps it inside the window starting at firstShown and resets the
        // detail scroll.
        if (key == 1) {
            // Up: when the selection is at the top of a scrolled window, the window moves up with
            // it. At index 0 nothing changes.
            if (this.firstShown != 0) {
                if (this.firstShown != this.selected) {
                    --this.selected;
                } else {
                    --this.selected;
                    --this.firstShown;
                }
            } else if (this.selected != 0) {
                --this.selected;
            }
            this.detailScroll = 0;
            return;
        }
        if (key == 2) {
            // Down: the selection moves until the last skill, and when it would fall visibleRows
            // or more below firstShown the window slides down. With 4 visible rows, going from 3
            // to 4 makes firstShown 1.
            if (this.firstShown == 0) {
                if (this.selected < this.skills.length - 1) {
                    ++this.selected;
                    if (this.selected >= this.visibleRows) {
                        ++this.firstShown;
                    }
                }
            } else if (this.selected < this.skills.length - 1) {
                ++this.selected;
                if (this.selected - this.firstShown >= this.visibleRows) {
                    ++this.firstShown;
                }
            }
            this.detailScroll = 0;
        }
    }

    /**
     * Draws the title and a right-aligned header, the windowed list with each skill's upgradeCost
     * on the right, the detail lines from detailScroll, and below them the itemCounts[100] line.
     */
    public final void paint(Graphics g) {
        ActionEvent.drawFrame(this.x, this.y, this.width, this.height, g);
        g.setColor(16711680);
        g.drawString(this.title, this.titleX, this.titleY, Graphics.LEFT | Graphics.TOP);
        g.drawString("升级需要七星石", this.titleX + this.listWidth, this.titleY, Graphics.RIGHT | Graphics.TOP);
        g.setColor(3682344);
        g.drawLine(this.listX, this.listY - 4, this.listX + this.listWidth, this.listY - 4);
        g.setColor(13421772);
        g.drawLine(this.listX, this.listY - 3, this.listX + this.listWidth, this.listY - 3);
        int count = this.skills.length;
        g.setColor(0);
        int lineY = this.listY;
        int row = 0;
        // Draws at most visibleRows rows starting at firstShown and stops at the end of skills.
        while (row < this.visibleRows) {
            int index = row + this.firstShown;
            if (index >= count) break;
            // The selected row gets a filled bar and its own text colour, and the colour then
            // returns to 0 for the other rows.
            if (index == this.selected) {
                g.setColor(3190473);
                g.fillRect(this.listX, lineY, this.listWidth, DisplayController.fontHeight);
                g.setColor(1118481);
                g.drawString(this.skills[index].name, this.listX, lineY, Graphics.LEFT | Graphics.TOP);
                g.drawString(new StringBuffer().append(this.skills[index].upgradeCost).append("").toString(), this.listX + this.listWidth, lineY, Graphics.RIGHT | Graphics.TOP);
                g.setColor(0);
            } else {
                g.drawString(this.skills[index].name, this.listX, lineY, Graphics.LEFT | Graphics.TOP);
                g.drawString(new StringBuffer().append(this.skills[index].upgradeCost).append("").toString(), this.listX + this.listWidth, lineY, Graphics.RIGHT | Graphics.TOP);
            }
            lineY += DisplayController.fontHeight + 1;
            ++row;
        }
        lineY = this.detailY + 1;
        g.setColor(3682344);
        g.drawLine(this.detailX, lineY, this.detailX + this.detailWidth, lineY);
        g.setColor(13421772);
        g.drawLine(this.detailX, lineY + 1, this.detailX + this.detailWidth, lineY + 1);
        ++lineY;
        g.setColor(1118481);
        int i = this.detailScroll;
        // Shows detail lines from detailScroll up to detailScroll + detailRows - 1, cut off at the
        // end of lines.
        while (i < this.detailScroll + this.detailRows && i < this.lines.length) {
            g.drawString(this.lines[i], this.detailX + 1, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += DisplayController.fontHeight + 1;
            ++i;
        }
        g.setColor(16711680);
        // The count line sits right after the last detail line drawn, so it moves up when fewer
        // lines are shown.
        g.drawString(new StringBuffer().append("拥有七星石：").append(this.game.itemCounts[100]).toString(), this.detailX + 1, lineY, Graphics.LEFT | Graphics.TOP);
        // The up arrow marks rows hidden above; the down arrow appears when more than visibleRows
        // skills remain from firstShown.
        if (this.firstShown > 0) {
            this.upArrow.paint((this.width >> 1) - 6, this.listY - 12, g);
            this.upArrow.nextFrame();
        }
        if (count - this.firstShown > this.visibleRows) {
            this.downArrow.paint((this.width >> 1) - 6, this.listY + this.listHeight - 6, g);
            this.downArrow.nextFrame();
        }
        g.setClip(this.x, this.y, this.width, this.height);
    }
}
