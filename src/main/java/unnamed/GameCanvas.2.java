package unnamed;

import engine.ui.DisplayController;
import engine.ui.ActionListener;
import engine.ui.CommandListener;
import engine.ui.widgets.CommandChecker;
import engine.ui.widgets.ChoiceMenu;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements ActionListener,
		CommandListener, Runnable {
	DisplayController display;
	private MapLoader map;
	int screenWidth;
	int screenHeight;
	int cameraX;
	int cameraY;

	private ItemSelector itemList;
	private ItemListPanel battleView;
	Shot[] units;

	byte unitCount;
	private byte[] actionQueue;
	short[] attributes;
	private byte[] equipSlots;
	private int elapsedTime;

	GridUnit player;

	private byte phase;
	private byte currentMap2;
	boolean inBattle2;
	private byte cursorMode;
	private byte facing;

	// Centres the camera on the unit, clamping at the map edges.
	public final void centerOn(GridUnit unit, int fade) {
		if (unit == null) {
			return;
		}

		// tiles are 24 pixels wide
		int unitPixelX = unit.gridX * 24;
		int unitPixelY = unit.gridY * 24;
		// Camera's top-left so the unit's sprite sits at screen centre; the sprite's offset is
		// halved so its middle, not its corner, is centred.
		int left = unitPixelX - (screenWidth / 2 - unit.pixelOffsetX / 2);
		int top = unitPixelY - (screenHeight / 2 - unit.pixelOffsetY / 2);
		unit.stepX = 0;
		unit.stepY = 0;
		// Only when the centred view would run past a map edge is the camera pinned and the unit
		// drawn off-centre instead.
		if (left < 0 || left + screenWidth >= map.pixelWidth || top < 0
				|| top + screenHeight >= map.pixelHeight) {
			int spare1 = 0;
			int spare2 = 0;
			int spare3 = 0;
			int spare4 = 0;
			int camX;
			int unitX;
			if (left < 0) {
				camX = 0;
				unitX = unitPixelX;
				// Camera pinned at the left edge, so the unit is drawn at its own map pixel and
				// stepX holds its offset from the screen centre.
				unit.stepX = -(screenWidth / 2 - unit.pixelOffsetX / 2 - unitX);
			} else if (left + screenWidth >= map.pixelWidth) {
				camX = map.pixelWidth - screenWidth;
				unit.stepX = unitPixelX
						- (camX + (screenWidth / 2 - unit.pixelOffsetX / 2));
				unitX = unit.stepX + (screenWidth / 2 - unit.pixelOffsetX / 2);
			} else {
				camX = left;
				unitX = screenWidth / 2 - unit.pixelOffsetX / 2;
			}

			int camY;
			int unitY;
			if (top < 0) {
				camY = 0;
				unitY = unitPixelY;
				unit.stepY = -(screenHeight / 2 - unit.pixelOffsetY / 2 - unitY);
			} else if (top + screenHeight >= map.pixelHeight) {
				camY = map.pixelHeight - screenHeight;
				unit.stepY = unitPixelY
						- (camY + (screenHeight / 2 - unit.pixelOffsetY / 2));
				unitY = unit.stepY + (screenHeight / 2 - unit.pixelOffsetY / 2);
			} else {
				camY = top;
				unitY = screenHeight / 2 - unit.pixelOffsetY / 2;
			}

			// Snaps the off-centre step to a whole multiple of moveSpeed, truncating toward zero:
			// 37 with speed 4 gives 36, -37 gives -36. moveSpeed must not be zero.
			unit.stepX -= unit.stepX % unit.moveSpeed;
			unit.stepY -= unit.stepY % unit.moveSpeed;
			// With a positive fade the camera first steps from its current spot toward the target
			// before snapping there.
			if (fade > 0) {
				stepTowards(cameraX, cameraY, camX, camY, fade);
			}

			map.setCamera(camX, camY);
			unit.setPixelX(unitX);
			unit.setPixelY(unitY);
		} else {
			if (fade > 0) {
				stepTowards(cameraX, cameraY, left, top, fade);
			}

			map.setCamera(left, top);
			unit.setPixelX(screenWidth / 2 - unit.pixelOffsetX / 2);
			unit.setPixelY(screenHeight / 2 - unit.pixelOffsetY / 2);
		}
	}

	private int resolveOption(String message, byte ignoredType, byte option,
			boolean ignoredFirst, boolean ignoredSecond, boolean blocking) {
		return validateInput(3, message, (byte) 0, option, blocking);
	}

	private int validateInput(int mode, String message, byte type, byte option,
			boolean blocking) {
		// Yields 1 when the check fails and 0 when it passes.
		return !CommandChecker
				.check(message, mode, type, option, (byte) 0, display, blocking) ? 1 : 0;
	}

	private void resetInteraction() {
		if (this.inBattle2) {
			// In battle the screen is popped only without an item list or when the player isn't a
			// Shot; otherwise nothing changes.
			if (this.itemList == null || !(this.player instanceof Shot)) {
				this.display.popScreen();
				return;
			}
		} else {
			this.display.popScreen();
			this.display.showScreen((byte) 3, (byte) -1);
		}
	}

	final void adjustCount(int itemId, int delta) {
		// The sum is cast to short, so counts above 32767 wrap negative.
		this.attributes[itemId] = (short) (this.attributes[itemId] + delta);
	}

	private void placeItem(int unitId, int itemId) {
		Item item;
		int slot = this.findSlot(unitId);
		if (this.attributes[itemId] <= 0) {
			return;
		}
		item = Item.getById((byte) itemId);
		byte taken = 0;
		if (item.type == 1) {
			// The old item must be taken out before the new id overwrites the slot, or it would be
			// lost rather than returned to stock.
			taken = this.takeItem((byte) unitId, (byte) 1);
			this.equipSlots[slot * 3] = (byte) itemId;
			this.attributes[itemId]--;
		} else if (item.type == 2) {
			taken = this.takeItem((byte) unitId, (byte) 2);
			this.equipSlots[slot * 3 + 1] = (byte) itemId;
			this.attributes[itemId]--;
		} else if (item.type == 3) {
			taken = this.takeItem((byte) unitId, (byte) 3);
			this.equipSlots[slot * 3 + 2] = (byte) itemId;
			this.units[slot].defense = item.defense;
			this.units[slot].bonusSpeed = 0;
			this.attributes[itemId]--;
		}

		if (this.battleView != null && this.attributes[itemId] == 0) {
			this.battleView.removeSelected();
		}

		// A taken id of 0 means the slot was empty, so nothing goes back to stock.
		if (taken != 0) {
			this.adjustCount(taken, 1);
			if (this.battleView != null) {
				Item returned = Item.getById(taken);
				ItemListPanel panel = this.battleView;
				String name = returned.name;
				short price = returned.price;
				// the returned item is added to the list only if not already shown
				for (int i = 0; i < panel.itemNames.length; i++) {
					if (panel.itemIds[i] == taken) {
						// Already listed, so placeItem ends here without rebuilding the panel.
						return;
					}
				}
				String[] names = new String[panel.itemNames.length + 1];
				byte[] ids = new byte[panel.itemNames.length + 1];
				String[] prices = new String[panel.itemNames.length + 1];
				System.arraycopy(panel.itemNames, 0, names, 0, panel.itemNames.length);
				System.arraycopy(panel.itemIds, 0, ids, 0, panel.itemIds.length);
				System.arraycopy(panel.itemPrices, 0, prices, 0, panel.itemNames.length);
				names[names.length - 1] = name;
				ids[ids.length - 1] = taken;
				prices[prices.length - 1] = price + "";
				panel.itemNames = names;
				panel.itemIds = ids;
				panel.itemPrices = prices;
				panel.selectedIndex = 0;
				panel.scrollOffset = 0;
				if (panel.itemNames.length > 0) {
					panel.selectItem(panel.selectedIndex);
					return;
				}
				panel.setInfoText("");
			}
		}

	}

	/**
	 * Returns the item id that was in the slot, 0 if empty, and clears it. unitId must belong to
	 * one of the first unitCount units, or the -1 index throws.
	 */
	final byte takeItem(byte unitId, byte slot) {
		byte taken = 0;
		int index = this.findSlot(unitId);
		if (slot == 1) {
			taken = this.equipSlots[index * 3];
			this.equipSlots[index * 3] = 0;
		} else if (slot == 2) {
			taken = this.equipSlots[index * 3 + 1];
			this.equipSlots[index * 3 + 1] = 0;
		} else if (slot == 3) {
			taken = this.equipSlots[index * 3 + 2];
			this.equipSlots[index * 3 + 2] = 0;
			this.units[index].defense = 0;
			this.units[index].bonusSpeed = 0;
		}

		return taken;
	}

	final Item getItemAt(int unitId, int slot) {
		// Here slot is 0-based (0 to 2), unlike takeItem's 1 to 3; each unit owns three
		// consecutive bytes of equipSlots.
		return Item.getById(this.equipSlots[this.findSlot(unitId) * 3 + slot]);
	}

	private int findSlot(int unitId) {
		for (int i = 0; i < this.unitCount; i++) {
			if (this.units[i].entityId == unitId) {
				return i;
			}
		}

		return -1;
	}

	private void showOptionMenu() {
		Object selected = null;
		Vector options = new Vector();
		byte firstOption = 55;
		// Option 55 is offered only while actionQueue[128] is 0.
		if (this.actionQueue[128] == (byte) 0) {
			options.addElement(new Byte((byte) 55));
		}

		options.addElement(new Byte((byte) 57));
		options.addElement(new Byte((byte) 58));
		options.addElement(new Byte((byte) 60));
		options.addElement(new Byte((byte) 61));
		int[] optionIds = new int[options.size()];

		for (int i = 0; i < optionIds.length; i++) {
			optionIds[i] = ((Byte) options.elementAt(i)).byteValue();
		}

		String[] labels = this.labelsFor(optionIds);
		ChoiceMenu menu;
		(menu = new ChoiceMenu((this.screenWidth >> 1)
				+ (this.screenWidth >> 2), labels.length + 1, "增值服务",
				labels, null, optionIds, this.display)).setCursor((byte) 0,
				(byte) 1);
		byte choice;
		if ((choice = ChoiceMenu.showAndWait(true, menu, this.display)) != -1) {
			this.handleCommand(choice);
		}

	}
}
