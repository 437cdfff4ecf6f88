package unnamed;

import app.game.ActionEvent;
import app.game.ActionListener;
import app.game.Animation;
import app.game.ChoiceMenu;
import app.game.DisplayController;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Item browser panel.
// Modes (set by ItemListPanel constructor):
//   0 = unit choices offered as "使用"
//   1 and 2 = unit choices offered as "装备"
//   3 = unit choices offered as "练习"
//   4 = list only, no action
public final class ItemListPanel extends ActionEvent implements ActionListener {
    // List entries, their item ids and prices, and the wrapped description text.
    String[] itemNames = new String[0];
    byte[] itemIds = new byte[0];
    String[] prices = new String[0];
    private String[] lines = new String[0];

    private byte mode;
    String title;

    private GameCanvas game;
    private DisplayController display;

    // Geometry
    private int titleX;
    private int titleY;
    private int listX;     // name column x
    private int listY;     // first data row y
    private int listWidth;        // width of the list rows; the count is right-aligned at its end
    int selected;       // index into itemNames
    int detailScroll;   // first shown description line
    private int listHeight;        // pixel height of list area
    private int visibleRows;   // number of visible rows in list
    private int detailX;
    private int detailY;
    private int detailWidth;
    private int detailHeight;
    private int detailRows;

    // Arrows for list scroll
    private Animation upArrow;
    private Animation downArrow;

    /**
     * Layout is fixed here from the screen size. Example: height 240 or more gives 4 description
     * lines, otherwise 2.
     */
    public ItemListPanel(byte mode, GameCanvas game, DisplayController display) {
        this.mode     = mode;
        this.game    = game;
        this.display = display;

        setSize(DisplayController.screenWidth, DisplayController.screenHeight);

        Animation.loadSprite("allgui", null, false);
        upArrow   = Animation.getSprite("r-2_3", false);
        downArrow = Animation.getSprite("r-2_2", false);

        setButtons((byte) 0, (byte) 1);

        // Detail area displays two wrapped lines on compact screens or four on taller screens.
        if (height >= 240) {
            detailRows = 4;
        } else {
            detailRows = 2;
        }
        titleX  = x + ActionEvent.borderWidth() + 2;
        titleY  = y + ActionEvent.borderHeight() + 2;
        listX   = x + ActionEvent.borderWidth() + 1;
        listWidth = width - (ActionEvent.borderWidth() << 1) - 4;
        listY   = y + ActionEvent.borderHeight() + 1 + DisplayController.fontHeight + 2 + 1 + 4;

        detailX     = listX;
        detailWidth = listWidth;
        // Height of the description block: each line plus 1 px gap and one extra pixel. Example:
        // fontHeight 12 and 4 lines gives 5 + 48 = 53.
        detailHeight  = (detailRows + 1) + DisplayController.fontHeight * detailRows;
        detailY     = y + height - ActionEvent.borderHeight() - 2 - detailHeight;

        // The list gets what is left after the borders, the description block, the header row and
        // 4 px of padding.
        listHeight  = height - (ActionEvent.borderHeight() << 1) - detailHeight - DisplayController.fontHeight - 4;
        // Rows are counted at fontHeight + 2 each, although paint steps rows by fontHeight + 1.
        visibleRows = listHeight / (DisplayController.fontHeight + 2);
    }

    // Removes the selected entry from both item arrays.
    final void removeSelected() {
        int i;
        // Shifts every entry after the selection one slot left, so the last slot becomes a
        // duplicate and is cut off below.
        for (i = selected; i < itemNames.length - 1; i++) {
            itemNames[i]   = itemNames[i + 1];
            itemIds[i] = itemIds[i + 1];
        }
        String[]  newNames = new String[itemNames.length  - 1];
        byte[] newIds = new byte[itemNames.length - 1];
        System.arraycopy(itemNames, 0, newNames, 0, newNames.length);
        System.arraycopy(itemIds, 0, newIds,   0, newIds.length);
        itemNames   = newNames;
        itemIds = newIds;
        // Selection and description scroll always restart at the first entry after a removal.
        selected    = 0;
        detailScroll = 0;
        if (itemNames.length > 0) {
            showItem(selected);
        } else {
            // With nothing left, the description is cleared to no lines.
            wrapText("");
        }
    }

    // Touch input is not handled
    public final boolean handlePointer(int pointerX, int pointerY) { return false; }

    // Focus callbacks (no-op)
    public final void onEnter(ActionEvent source) {}
    public final void onExit(ActionEvent source)  {}
    // Shows the description of the item at index
    final void showItem(int index) {
        Item item = Item.getById(itemIds[index]);
        wrapText(item.getFullDescription());
    }

    final void wrapText(String text) {
        detailScroll = 0;
        Vector v = new Vector();
        // Wraps 14 px narrower than the description area.
        DisplayController.wrapText(v, text, detailWidth - 2 - 12);
        lines = null;
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    public final void onLeftSoftKey(ActionEvent source) {
    }

    // Lets the user pick a unit for the selected item and applies the item to it.
    final void useSelected() {
        // Empty lists and list-only mode 4 offer no action.
        if (itemIds == null || itemIds.length == 0 || mode == 4) {
            return;
        }
        String[] menuItems = null;
        int[] menuValues = null;
        // In battle only the player is offered, whatever the mode.
        if (game.inBattle) {
            menuItems  = new String[]{game.actingUnit.name + "使用"};
            menuValues = new int[]{game.actingUnit.entityId};
        } else if (mode == 0 || mode == 2 || mode == 1 || mode == 3) {
            menuItems = game.getUnitNames();
            menuValues = game.getUnitIds();
            for (int i = 0; i < menuItems.length; i++) {
                if (mode == 0) {
                    menuItems[i] = menuItems[i] + "使用";
                } else if (mode == 3) {
                    menuItems[i] = menuItems[i] + "练习";
                } else {
                    menuItems[i] = menuItems[i] + "装备";
                }
            }
        }
        // Menu width is three quarters of the panel. Example: width 240 gives 120 + 60 = 180.
        ChoiceMenu actionMenu = new ChoiceMenu((width >> 1) + (width >> 2), menuValues.length, null, menuItems, null, menuValues, display);
        actionMenu.setButtons((byte) 0, (byte) 1);
        byte chosenUnit;
        // -1 means the menu was cancelled; otherwise the chosen unit id, as a byte, receives the
        // item.
        if ((chosenUnit = ChoiceMenu.show(true, actionMenu, display)) != -1) {
            game.useItem(itemIds[selected], chosenUnit);
        }
    }

    // Item list/detail keyboard navigation.
    public final void handleKey(int key) {
        if (consumeKey(key)) {
            return;
        }
        // The 3 and 9 keys scroll the description only,
        // so they return before the description is rebuilt.
        if (key == Canvas.KEY_NUM3) {
            if (detailScroll > 0) {
                detailScroll--;
            }
            return;
        } else if (key == Canvas.KEY_NUM9) {
            // Stops once the last page is full, so the final lines stay on screen.
            if (detailScroll + detailRows < lines.length) {
                detailScroll++;
            }
            return;
        } else if (key == 1) {
            // Up and down wrap around the list. On an empty list the selection becomes -1, and
            // showItem is skipped below.
            selected--;
            if (selected < 0) {
                selected = itemNames.length - 1;
            }
        } else if (key == 2) {
            selected++;
            if (selected == itemNames.length) {
                selected = 0;
            }
        } else {
            if (key == 16) {
                useSelected();
                return;
            }
            return;
        }

        // Moving the selection rebuilds the description and resets its scroll.
        if (this.itemNames.length > 0) {
            showItem(this.selected);
        }
    }

    // Main item-list paint.
    public final void paint(Graphics g) {
        drawFrame(x, y, width, height, g);

        // Title
        g.setColor(0xFF0000);
        g.drawString(title, titleX, titleY, Graphics.LEFT | Graphics.TOP);

        // Column header: right-aligned "数量"
        g.drawString("数量", titleX + listWidth, titleY, Graphics.RIGHT | Graphics.TOP);

        // Header separator lines
        g.setColor(0x383028);
        g.drawLine(listX, listY - 4, listX + listWidth, listY - 4);
        g.setColor(0xCCCCCC);
        g.drawLine(listX, listY - 3, listX + listWidth, listY - 3);

        // Data rows
        int startIdx = selected - visibleRows + 1;
        if (startIdx < 0) startIdx = 0;
        int drawY = 0;
        int total = itemNames.length;

        g.setColor(0x000000);
        for (int i = startIdx; i < startIdx + visibleRows && i < total; i++) {
            int rowDrawY = listY + drawY;
            if (i == selected) {
                g.setColor(0x30AEC9);
                g.fillRect(listX, rowDrawY, listWidth, DisplayController.fontHeight);
                g.setColor(0x000000);
                g.drawString(itemNames[i], listX, rowDrawY, Graphics.LEFT | Graphics.TOP);
                // The count shown is game.itemCounts at the item's id, not at the list
                // position.
                g.drawString(game.itemCounts[itemIds[i]] + "", listX + listWidth, rowDrawY, Graphics.RIGHT | Graphics.TOP);
                g.setColor(0x000000);
            } else {
                g.drawString(itemNames[i], listX, rowDrawY, Graphics.LEFT | Graphics.TOP);
                g.drawString(game.itemCounts[itemIds[i]] + "", listX + listWidth, rowDrawY, Graphics.RIGHT | Graphics.TOP);
            }
            drawY += DisplayController.fontHeight + 1;
        }

        // Detail area divider
        int divY = detailY + 1;
        g.setColor(0x383028);
        g.drawLine(detailX, divY, detailX + detailWidth, divY);
        g.setColor(0xCCCCCC);
        g.drawLine(detailX, divY + 1, detailX + detailWidth, divY + 1);
        // Description text starts below both divider lines.
        divY++;

        // Wrapped description
        g.setColor(0x111111);
        int lineY = 0;
        for (int i = detailScroll; i < detailScroll + detailRows && i < lines.length; i++) {
            g.drawString(lines[i], detailX + 1, divY + lineY + 1, Graphics.LEFT | Graphics.TOP);
            lineY += DisplayController.fontHeight + 1;
        }

        // List scroll arrows
        if (startIdx > 0) {
            upArrow.paint((width >> 1) - 6, listY - 12, g);
            upArrow.nextFrame();
        }
        // Down arrow appears only while entries remain after the shown window.
        if (total - startIdx > visibleRows) {
            downArrow.paint((width >> 1) - 6, listY + listHeight - 12, g);
            downArrow.nextFrame();
        }

        // Detail scroll hints
        g.setClip(x, y, width, height);
        g.setColor(0xFFFFFF);
        if (detailScroll > 0) {
            // These hints match the '3' and '9' scroll keys handled in handleKey.
            g.drawString("3", detailX + detailWidth, divY, Graphics.RIGHT | Graphics.TOP);
        }
        if (detailScroll + detailRows < lines.length) {
            g.drawString("9", detailX + detailWidth, divY + detailHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
