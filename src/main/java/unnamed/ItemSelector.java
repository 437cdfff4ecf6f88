/*
 * Shows a column of six item slot icons at the left edge, centred vertically, and moves a
 * highlight through them with keys 1 and 2. In shifted mode slot 0 is neither drawn nor reachable,
 * and the column is recentred for five slots.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.DisplayController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 快捷选择物品
 */
public final class ItemSelector extends ActionEvent
{

	/**
	 * 快捷选择卡位的数量
	 */
	final static int slotCount = 6;
	/**
	 * Each slot has two frames: index i is the normal icon and i + slotCount the highlighted one, so at
	 * least 12 frames are needed.
	 */
	private Image[] itemIcons = DisplayController.loadImages("/waritem.png", 25, 23);
    /**
     * Index of the highlighted slot, 0 to 5; paint draws that slot with its highlighted frame.
     */
    int selected;
	private GameCanvas game;
    boolean shifted;
    byte[] commandIds = {38, 39, 44, 42, 43, 48};


	public ItemSelector (GameCanvas game, DisplayController display)
	{
        this.game = game;

        // 按图标尺寸设置大小
        setSize(itemIcons[0].getWidth(), (itemIcons[0].getHeight() * slotCount));
	}

	public final void handleKey (int key)
	{
        if (consumeKey(key)) return;
        if (key == 1)
		{
            selected--;
            // Moving up from slot 1 in shifted mode wraps to slot 5 instead of landing on the
            // hidden slot 0.
            if (selected == 0 && shifted) selected = 5;
            if (selected < 0)
			{
                selected = 5;
				return;
			}
		}
        else if (key == 2)
		{
            selected++;
            if (selected >= slotCount) {
                selected = 0;
                if (shifted) // 偏移模式下跳过卡位0
                selected++;
            }
		}
	}

    public final boolean handlePointer (int pointerX, int pointerY) { return false; }

    public final void paint(Graphics g) {
        // Centres the column: with screenHeight 320 and 23-pixel icons, iconY is (320 - 138) >> 1
        // = 91.
        int iconY = ((game.screenHeight - slotCount * itemIcons[0].getHeight()) >> 1);

        int firstSlot = 0;

        if (shifted) {
            firstSlot = 1;
            iconY = ((game.screenHeight - (slotCount-1) * itemIcons[0].getHeight()) >> 1);
        }

        for (int i = firstSlot; i < slotCount; i++) {
            if (i == selected)
                g.drawImage(itemIcons[i + slotCount], 0, iconY, Graphics.LEFT | Graphics.TOP);
            else g.drawImage(itemIcons[i], 0, iconY, Graphics.LEFT | Graphics.TOP);
            iconY += itemIcons[i].getHeight();
        }
    }
}
