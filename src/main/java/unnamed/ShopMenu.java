/*
 * Runs the shop screen with a buy tab and a sell tab, each listing items from itemLists;
 * game.itemCounts holds owned counts by item id, with slot 0 as the money. handleKey moves a
 * cursor through a scrolling window of visibleRows rows and switches tabs, and each cursor change
 * calls updateDescription to rewrap the focused item's text. trade asks for a quantity in a
 * ChoiceMenu and moves money and items. After a purchase it grows the sell list, and after a sale
 * it shrinks it. paint draws the header with the money and the tabs, then the item window, then
 * the description box, from top to bottom.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.Animation;
import app.game.ChoiceMenu;
import app.game.DisplayController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 商店面板
 * 买标签列出可购买的物品，卖标签列出可出售的物品
 */
public final class ShopMenu extends ActionEvent {
    private GameCanvas game;

    private DisplayController display;

    /**
     * 可以展示的物品数据, 0购买 1出售
     */
    Item[][] itemLists = new Item[2][];

    /**
     * 物品描述文字（已按宽度换行）
     */
    private String[] descLines;

    /**
     * 当前显示数据的下标 0买、1卖
     */
    private int tab;

    /**
     * 聚焦的是第几个物品
     */
    private int cursor;

    /**
     * Animated marker drawn beside the active tab label; paint advances it one frame per call.
     */
    private Animation tabCursor;

    /**
     * Index of the item in the top row of the list window; handleKey keeps cursor between
     * firstShown and firstShown + visibleRows - 1.
     */
    private int firstShown;

    private int visibleRows = 9;

    public ShopMenu(GameCanvas game, DisplayController display) {
        this.game = game;
        this.display = display;
        setSize(game.screenWidth, game.screenHeight);

        // 加载图像资源和动画资源
        Animation.loadSprite("allgui", null, false);
        Animation.getSprite("r-2_3", false);
        Animation.getSprite("r-2_2", false);
        tabCursor = Animation.getSprite("r-2_0", false);
    }

    final void updateDescription() {
        // With no list for the tab, the old descLines stay as they are.
        if (itemLists[tab] == null)
            return;
        Item item = itemLists[tab][cursor];
        if (item != null) {
            String str = item.getFullDescription();
            Vector vector = new Vector();
            // Wraps to the inner width: the frame width minus both borders and 6 more pixels.
            DisplayController.wrapText(vector, str, width - (borderWidth() << 1) - 6);
            descLines = null;
            descLines = new String[vector.size()];
            vector.copyInto(descLines);
        } else {
            descLines = null;
        }
    }

    // 可以上架的物品
    private void addSellItem(Item soldItem) {
        // Items are matched by id, so buying an item that is already on the sell list leaves the
        // list unchanged. The loop reads the id of every entry, so the list must hold no null
        // entries.
        if(itemLists[1] != null) {
            for (int i = 0; i < itemLists[1].length; ++i) if(itemLists[1][i].id == soldItem.id) return;
        } else {
            itemLists[1] = new Item[1];
            itemLists[1][0] = soldItem;
            return;
        }

        // 创建新的数组，大小比当前数组大 1
        Item[] newItemList = new Item[itemLists[1].length + 1];

        // 将原数组的内容复制到新数组中
        System.arraycopy(itemLists[1], 0, newItemList, 0, itemLists[1].length);

        newItemList[newItemList.length - 1] = soldItem;

        // 更新 itemLists[1]
        itemLists[1] = newItemList;
    }

    // 下架没货的物品
    private void removeSoldItem() {
        // 查找要删除的物品索引
        int indexToRemove = -1;
        // Only the first entry whose count in game.itemCounts is 0 is removed per call.
        for (int i = 0; i < itemLists[1].length; i++) {
            if (game.itemCounts[itemLists[1][i].id] == 0) {
                indexToRemove = i;
                itemLists[1][i] = null;
                break;
            }
        }
        // 如果没有可删除的物品，则不执行任何操作
        if (indexToRemove == -1)
            return;
        // 只剩一个物品时直接清空列表
        if(itemLists[1].length == 1) {
            // With one entry left, the whole list becomes null, which handleKey, trade and paint
            // all treat as an empty tab.
            itemLists[1] = null;
            cursor = 0;
            descLines = null;
            return;
        }

        // Shifts later entries left over the removed slot, then copies all but the last: removing
        // B from [A, B, C] gives [A, C, C], then [A, C].
        for (int i = indexToRemove; i < itemLists[1].length - 1; i++) {
            itemLists[1][i] = itemLists[1][i + 1];
        }

        Item[] newItems = new Item[itemLists[1].length - 1];

        // 复制删除了物品的数组
        System.arraycopy(itemLists[1], 0, newItems, 0, itemLists[1].length - 1);

        // 更新 itemLists[1]
        itemLists[1] = newItems;

        // Cursor and scroll go back to the top because the focused row may no longer exist.
        cursor = 0;
        firstShown = 0;
        descLines = null;
    }

    public final void handleKey(int key) {
        if (consumeKey(key)) return;
        // Key 1 moves up. The list scrolls up only when the cursor sits on the top visible row,
        // where cursor equals firstShown.
        if (key == 1) {
            if (itemLists[tab] == null)
                return;
            if (firstShown != 0) {
                if (firstShown != cursor) {
                    cursor--;
                } else {
                    cursor--;
                    firstShown--;
                }
                updateDescription();
            } else {
                if (cursor != 0) {
                    cursor--;
                    updateDescription();
                }
            }
        } else if (key == 2) {
            // Key 2 moves down and scrolls by one once the cursor would leave the window. With 9
            // visible rows, moving from 8 to 9 sets firstShown to 1, so rows 1 to 9 show. Both
            // branches apply the same rule, since cursor - 0 equals cursor.
            if (itemLists[tab] == null)
                return;
            if (firstShown == 0) {
                if (cursor < itemLists[tab].length - 1) {
                    cursor++;
                    if (cursor >= visibleRows)
                        firstShown++;
                    updateDescription();
                }
            } else {
                if (cursor < itemLists[tab].length - 1) {
                    cursor++;
                    if (cursor - firstShown >= visibleRows) {
                        firstShown++;
                    }
                    updateDescription();
                }
            }
        } else if (key == 4 || key == 8) {
            // 切换买/卖标签
            tab = 1 - tab;
            // tab = 1 - tab toggles between 0 and 1. The cursor and the scroll reset, and the
            // description is rebuilt for the first item of the new tab.
            cursor = 0;
            firstShown = 0;
            descLines = null;
            updateDescription();
        }
    }

    public final void trade() {
        if (itemLists[tab] == null)
            return;
        Item item = itemLists[tab][cursor];
        if (item == null)
            return;
        if (tab == 0) {
            String[] options = {"购买1个", "购买5个", "购买10个"};
            // Each flag is true when the money in itemCounts[0] is below the cost of that option's
            // quantity. The flags go to setDisabled in option order.
            boolean[] disabled = {
                    game.itemCounts[0] < item.price,
                    game.itemCounts[0] < item.price*5,
                    game.itemCounts[0] < item.price*10,
            };

            ChoiceMenu menu = new ChoiceMenu(width >> 1, 3, null, options, null, null, display);
            menu.setDisabled(disabled);
            menu.setButtons((byte) 0, (byte) 1);
            // show returns the chosen option index. Any other value, such as a cancel, leaves the
            // money and the counts untouched.
            byte choice = ChoiceMenu.show(false, menu, display);
            if (choice == 0) {
                // Money drops by price times quantity before the count rises; with a price of 12,
                // buying five takes 60. addSellItem then makes the item sellable.
                game.itemCounts[0] -= item.price;
                game.adjustCount(item.id, 1);
                addSellItem(item);
            } else if (choice == 1) {
                game.itemCounts[0] -= item.price * 5;
                game.adjustCount(item.id, 5);
                addSellItem(item);
            } else if (choice == 2) {
                game.itemCounts[0] -= item.price * 10;
                game.adjustCount(item.id, 10);
                addSellItem(item);
            }
            updateDescription();
        } else {
            String[] options = {"卖出1个", "卖出5个", "卖出10个", "卖出全部"};
            // The fourth option, selling everything, needs only one item in stock.
            boolean[] disabled = {
                    game.itemCounts[item.id] < 1,
                    game.itemCounts[item.id] < 5,
                    game.itemCounts[item.id] < 10,
                    game.itemCounts[item.id] < 1
            };
            ChoiceMenu menu = new ChoiceMenu(width >> 1, 4, null, options, null, null, display);
            menu.setDisabled(disabled);
            menu.setButtons((byte) 0, (byte) 1);
            byte choice = ChoiceMenu.show(false, menu, display);
            // 卖出价为价格的一半
            if (choice == 0) {
                game.itemCounts[item.id]--;
                game.itemCounts[0] += item.price / 2;
                // removeSoldItem takes the item off the sell list once its count reaches 0.
                removeSoldItem();
            } else if (choice == 1) {
                game.itemCounts[item.id] -= 5;
                // Half price uses integer division: a price of 15 pays 7 per item, so selling five
                // pays 35.
                game.itemCounts[0] += item.price / 2 * 5;
                removeSoldItem();
            } else if (choice == 2) {
                game.itemCounts[item.id] -= 10;
                game.itemCounts[0] += item.price / 2 * 10;
                removeSoldItem();
            } else if (choice == 3) {
                // The payout uses the count before the next line sets it to zero, so these two
                // steps must stay in this order.
                game.itemCounts[0] += item.price / 2 * game.itemCounts[item.id];
                game.itemCounts[item.id] = 0;
                removeSoldItem();
            }
            // Rebuilds the description, which removeSoldItem clears when it resets the cursor.
            updateDescription();
        }
    }

    public final boolean handlePointer(int pointerX, int pointerY) { return false; }

    public final void paint(Graphics g) {
        // Inner origin of the header frame; offsetY later moves down into the list frame.
        int offsetX = x + borderWidth();
        int offsetY = y + borderHeight();

        // The header is one text line plus a top and a bottom border.
        int headerHeight = DisplayController.fontHeight + (borderHeight() << 1);

        drawFrame(0, 0, width, headerHeight, g);

        g.setColor(0xff0000);
        DisplayController.drawOutlinedString(game.itemCounts[0] + "两", offsetX, offsetY, 0xffffff, 0xff0000, Graphics.LEFT | Graphics.TOP, g);

        g.setColor(0x000000);
        g.drawString("买", width >> 1, offsetY, Graphics.HCENTER | Graphics.TOP);
        g.drawString("卖", width - borderWidth(), offsetY, Graphics.RIGHT | Graphics.TOP);

        // Places the tab cursor to the left of the active tab's label.
        if (tab == 0) tabCursor.paint((width >> 1) - 2 - (DisplayController.getStringWidth("卖") >> 1) - 12, (headerHeight - 12) >> 1, g);
        else if (tab == 1) tabCursor.paint(width - borderWidth() - DisplayController.getStringWidth("卖") - 2 - 12, (headerHeight - 12) >> 1, g);
        tabCursor.nextFrame();

        int bagY = headerHeight;
        // Each row is fontHeight + 1 tall, the same step the row loop and the description use.
        int bagHeight = (borderHeight() << 1) + visibleRows * (DisplayController.fontHeight+1);
        drawFrame(0, bagY, width, bagHeight, g);

        offsetY += headerHeight;
        int index = 0;

        if (itemLists[tab] != null) {
            // Draws up to visibleRows rows starting at firstShown, and stops at the end of the
            // list.
            for(int i = 0; i < visibleRows;) {
                index = i + firstShown;
                if(index < itemLists[tab].length) {
                    // The focused row gets a filled highlight bar, one row tall, behind the same
                    // three columns: name, owned count and price.
                    if (cursor == index) {
                        g.setColor(0x30aec9);
                        g.fillRect(offsetX, offsetY, width - (borderWidth() << 1), DisplayController.fontHeight+1);
                        g.setColor(0x000000);
                        g.drawString(itemLists[tab][index].name, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                        g.drawString(game.itemCounts[itemLists[tab][index].id] + "", (width >> 1) + 20, offsetY, Graphics.LEFT | Graphics.TOP);
                        // On the sell tab the price shown is halved with a shift, which is what a
                        // sale pays per item for non-negative prices.
                        int price = (tab == 0 ? itemLists[tab][index].price : itemLists[tab][index].price >> 1);
                        g.drawString(price + "两", width - borderWidth(), offsetY, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        g.setColor(0x000000);
                        g.drawString(itemLists[tab][index].name, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                        g.drawString(game.itemCounts[itemLists[tab][index].id] + "", (width >> 1) + 20, offsetY, Graphics.LEFT | Graphics.TOP);
                        int price = (tab == 0 ? itemLists[tab][index].price : itemLists[tab][index].price >> 1);
                        g.drawString(price + "两", width - borderWidth(), offsetY, Graphics.RIGHT | Graphics.TOP);
                    }
                    offsetY += DisplayController.fontHeight + 1;
                    ++i;
                } else break;
            }
        }

        int descY = bagY + bagHeight;
        // The description box fills the height left below the header and the list.
        int descHeight = height - bagHeight - headerHeight;
        drawFrame(0, descY, width, descHeight, g);

        // Description text starts one border below the top of the description frame.
        offsetY = headerHeight + bagHeight + borderHeight();
        if (descLines != null) {
            for (int i = 0; i < descLines.length; i++) {
                g.setColor(0x000000);
                g.drawString(descLines[i], offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                offsetY += DisplayController.fontHeight + 1;
            }
        }
    }

}
