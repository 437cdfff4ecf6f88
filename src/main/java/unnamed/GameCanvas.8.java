package unnamed;

import engine.core.ActionListener;
import engine.core.Animation;
import engine.core.CommandListener;
import engine.core.DisplayController;
import engine.core.ui.ChoiceMenu;
import engine.core.ui.MessageBox;
import app.store.ByteUtil;
import app.store.RecordStorage;
import app.store.StringTable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {

	private byte unitPrice;
	static byte saveSlot;
	static String[] menuLabels;
	DisplayController display;
	private MessageLog chatBox;
	private Graphics graphics;
	private byte currentMap;
	private Animation clock;

	// Screen size and camera offset
	int screenWidth;
	int screenHeight;
	int cameraX;
	int cameraY;

	private byte[] actionQueue;

	private int[] boxIds;
	private byte[] mapFlags;
	private int elapsedTime;
	private int[] mapIds;
	private byte[] mapX;
	private byte[] mapY;
	private Hashtable cache;
	private byte[] actorIds;
	private Vector pendingEvents;
	private String[] mapNames;
	private byte[] mapLevel2;
	private int npcCount;

	private boolean chatPending;
	private boolean[] mapUnlocked;
	boolean inBattle2;

	private MapLoader map;
	private ItemSelector itemList;
	private CharacterScreen dialogScreen;
	private ItemListPanel battleView;
	private SkillListScreen characterPool;
	private ShopMenu battleMenu;
	private ChoiceMenu menu;

	Hero[] units;
	short[] attributes;

	private int cursorMode;
	private int animFrame;

	private byte selectedIndex;
	byte unitCount;
	private byte currentMap2;
	private byte dayPhase;
	private byte highlightPos;
	private static byte globalState;

	GridUnit player;

	private byte phase;
	private int battleReward;




	public final boolean tryMove(byte id, byte direction) {
		GridUnit unit = GridUnit.findUnitById(id);
		boolean result;
		if(unit != null && units[selectedIndex].actionState == 0) {
			GridUnit hero = units[selectedIndex];
			// Accepts the 3x3 block around the selected hero, including the hero's own cell.
			if(unit.gridX >= hero.gridX - 1 && unit.gridX <= hero.gridX + 1 && unit.gridY >= hero.gridY - 1 && unit.gridY <= hero.gridY + 1) {
				// Refuses while any of these screens is open, leaving battleReward untouched.
				if(battleView != null || dialogScreen != null || characterPool != null) {
					return false;
				}

				battleReward = 0;
				if(direction != 0) {
					// Packs the target as map<<24 | homeX<<16 | homeY<<8 | 0x11; map 3 at (5,7)
					// gives 0x03050711. spawnNpc reads the same layout from boxIds and treats low
					// byte 17 as this marker.
					battleReward = currentMap << 24;
					battleReward |= (ByteUtil.toSignedByte(unit.homeX)) << 16;
					battleReward |= (ByteUtil.toSignedByte(unit.homeY)) << 8;
					battleReward |= 0x11;
				} else {
					// With direction 0 the id is recorded instead, and spawnNpc will not spawn
					// that id again while it stays below elapsedTime.
					mapFlags[elapsedTime++] = id;
				}

				unit.autoMove = false;
				unit.actionState = 0;
				result = true;
				return result;
			}
		}

		result = false;
		return result;
	}

	public final boolean isSkillAtLeast(byte attributeId, byte value) {
		boolean result;
		if(attributes[attributeId] >= value) {
			result = true;
			return result;
		} else {
			result = false;
			return result;
		}
	}

	public final boolean selectNpcTarget(byte npcId) {
		FacingUnit unit = (FacingUnit)GridUnit.findUnitById(npcId);
		boolean result;
		// Succeeds only when this NPC is the selected hero's current target.
		if(unit != null && units[selectedIndex].targetUnit == unit) {
			battleReward = 0;
			battleReward = currentMap << 24;
			battleReward |= (ByteUtil.toSignedByte(unit.homeX)) << 16;
			battleReward |= (ByteUtil.toSignedByte(unit.homeY)) << 8;
			battleReward |= 0x11;
			result = true;
			return result;
		} else {
			result = false;
			return result;
		}
	}

	public final boolean isLevelAtLeast(byte minLevel, byte level) {
		boolean ok;
		if(attributes[minLevel] >= level){
			ok = true;
			return ok;
		} else {
			ok = false;
			return ok;
		}
	}

	public final boolean hasPartyMembersAtLeast(byte count) {
		boolean ok;
		if(unitCount >= count){
			ok = true;
			return ok;
		} else {
			ok = false;
			return ok;
		}
	}

	static boolean actorHasAction(byte actorId, byte actionId) {
		GridUnit unit = GridUnit.findUnitById(actorId);
		boolean result;
		if(unit == null) {
			result = false;
			return result;
		} else {
			// Any unit found must have a non-null statusEffects array.
			byte[] actions = unit.statusEffects;
			int length = actions.length;

			for(int index = 0; index < length; ++index) {
				if(actions[index] == actionId) {
					result = true;
					return result;
				}
			}

			result = false;
			return result;
		}
	}

	final boolean setAction(byte index, byte actionId) {
		actionQueue[index] = actionId;
		return true;
	}

	static boolean isAtPosition(byte actorId, byte gridX, byte gridY) {
		GridUnit unit = GridUnit.findUnitById(actorId);
		boolean result;
		if(unit != null) {
			if(unit.gridX == gridX && unit.gridY == gridY) {
				result = true;
				return result;
			}

			result = false;
			return result;
		} else {
			result = false;
			return result;
		}
	}

	public final void showMessage(String message) {
		chatBox.addMessage(message, 0);
		chatPending = true;
	}

	private void showMapSelect() {
		boolean[] flags = new boolean[mapUnlocked.length];

		for(int i = 0; i < flags.length; ++i) {
			// A map is locked exactly when it is not unlocked.
			flags[i] = !mapUnlocked[i];
		}

		// The menu starts at three quarters of the screen width, 180 for a width of 240.
		menu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2), 8, "选择目的地", mapNames, 
				null, mapIds, display);
		
		menu.setListener(this);
		menu.setSelection((byte) 0, (byte) -1);
		menu.setLocked(flags);
		display.show(menu);
	}

	public final void enterMap(byte index, int gridXId, int gridYId, byte phase) {
		if(inBattle2) {
			// Leaves the battle state before any map data is loaded.
			restoreAndEnter();
		}

		if(index == 0) {
			// Each map entry in the text table spans five fields: id, name, x, y, level
			try {
				StringTable st = new StringTable("/text.s");
				String[] text = st.get("mapName");
				// Each map uses five consecutive fields; a count not divisible by five ends in an
				// exception caught below, leaving the arrays partly filled.
				mapNames = new String[text.length / 5];
				mapIds = new int[text.length / 5];
				mapUnlocked = new boolean[text.length / 5];
				mapX = new byte[text.length / 5];
				mapY = new byte[text.length / 5];
				mapLevel2 = new byte[text.length / 5];

				for(int i = 0; i < text.length; i += 5) {
					mapIds[i / 5] = Byte.parseByte(text[i]);
					mapNames[i / 5] = text[i + 1];
					mapX[i / 5] = Byte.parseByte(text[i + 2]);
					mapY[i / 5] = Byte.parseByte(text[i + 3]);
					mapLevel2[i / 5] = Byte.parseByte(text[i + 4]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Resources.clear();
			Resources.loadMap(new StringBuffer().append("/map/s").append(index).append(".dat").toString(), this);
			Resources.loadBank((byte)0);
			showMapSelect();
		} else {
			currentMap2 = phase;
			display.reset();
			playIntro(graphics);
			releaseResources2();
			// Resources are released and collected twice with a pause before changeMap loads the
			// next map.
			System.gc();
			pause(250L);
			System.gc();
			// The hero's position and facing are set before changeMap.
			units[selectedIndex].gridX = gridXId;
			units[selectedIndex].gridY = gridYId;
			units[selectedIndex].setFacing(currentMap2);
			changeMap(index);
			resetInteraction();
		}
	}

	public static void addNpc(String name, int id, byte phase, byte gridX, byte gridY, byte level, boolean flag) {
		GridUnit npc = new FacingUnit(name, id, phase, gridX, gridY, level, flag, true);
		// A phase of -1 adds the NPC hidden.
		if(phase == -1) {
			npc.visible = false;
		}

		GridUnit.addUnit(npc);
		System.out.println(new StringBuffer().append("addNpc: ").append(npc.name).toString());
	}

	public final void spawnNpc(String name, int id, byte phase, byte gridX, byte gridY, byte level, boolean flag) {
		int index;
		if(boxIds != null && boxIds.length > 0) {
			for(index = 0; index < boxIds.length; ++index) {
				// Skips spawning when an entry for this map carries type 17 and its packed
				// coordinates equal the spawn cell.
				if(boxIds[index] >>> 24 == currentMap) {
					byte type = (byte)(boxIds[index] & 255);
					if(type == 17) {
						int boxX = ByteUtil.toUnsignedByte(boxIds[index] >> 16 & 255);
						int boxY = ByteUtil.toUnsignedByte(boxIds[index] >> 8 & 255);
						if(boxX == gridX && boxY == gridY) {
							System.out.println("return");
							return;
						}
					}
				}
			}
		}

		for(index = 0; index < elapsedTime; ++index) {
			if(id == mapFlags[index]) {
				return;
			}
		}

		FacingUnit npcUnit = new FacingUnit(name, id, phase, gridX, gridY, level, flag, true);
		GridUnit.addUnit(npcUnit);
		++npcCount;
	}

	final void showSpeechBubble(int unitId, String text, byte phase) {
		GridUnit unit = GridUnit.findUnitById(unitId);
		if(unit != null) {
			MessageBox box = null;
			box = new MessageBox(display);
			box.setListener(this);
			box.init(text, 2, phase, null, unit.name);
			box.setPosition(0, screenHeight - box.getHeight());
			unit.startEffect(clock);
			display.show(box);
			boolean running = true;

			while(running) {
				paint2(graphics);
				int key = display.getKey();
				// Key 16 closes the box only once its text is finished; any other key goes to the
				// box. This loop blocks until then.
				if(key == 16 && box.isFinished()) {
					display.back();
					running = false;
				} else {
					box.handleKey(key);
				}

				display.flushGraphics();
				pause(20L);
			}

			unit.clearEffect();
			clock.play((byte)0);
		}

		pause(200L);
		resetInteraction();
	}

	public final void clearTarget() {
		if(units[selectedIndex].targetUnit != null) {
			((FacingUnit)units[selectedIndex].targetUnit).resetAnimation();
			units[selectedIndex].targetUnit = null;
		}

		resetInteraction();
	}

	final void addPendingItem(byte itemId) {
		if(pendingEvents == null) {
			pendingEvents = new Vector();
		}

		pendingEvents.addElement(new Byte(itemId));
	}

	final void openMenu() {
		// pendingEvents must be non-null here; it is emptied and set to null at the end.
		Item[] pendingItems = new Item[pendingEvents.size()];

		int i;
		for(i = 0; i < pendingEvents.size(); ++i) {
			byte id = ((Byte)pendingEvents.elementAt(i)).byteValue();
			pendingItems[i] = Item.getById(id);
		}

		Vector owned = new Vector();

		// Ids 0-127 with a non-zero attribute are offered as owned items, so attributes needs at
		// least 128 entries.
		for(i = 0; i < 128; ++i) {
			if(attributes[i] != 0) {
				Item item = Item.getById((byte)i);
				if(item != null) {
					owned.addElement(item);
				}
			}
		}

		Item[] items = new Item[owned.size()];
		owned.copyInto(items);
		// Empty lists are passed to the menu as null.
		if(pendingItems.length == 0) {
			pendingItems = null;
		}

		if(items.length == 0) {
			items = null;
		}

		battleMenu = new ShopMenu(this, display);
		battleMenu.itemLists[0] = pendingItems;
		battleMenu.itemLists[1] = items;
		battleMenu.updateDescription();
		battleMenu.setMode((byte)0, (byte)1);
		battleMenu.setListener(this);

		display.show(battleMenu);
		pendingEvents.removeAllElements();
		pendingEvents = null;
	}

	public final void setActionAt(int index, byte actionId) {
		actionQueue[index] = actionId;
	}

	public final void recruitMember(String memberName, byte memberId) {
		int sendCount;
		// The party holds at most 20 members.
		if(unitCount == 20) {
			resolveOption("你的队伍人数太多,不能再加入新成员了!", (byte)0, (byte)-1, false, false, true);
		} else {
			// Members with an id above 2 have to be paid for by SMS first
			if(memberId > 2) {
				// Integer division: unitPrice 1 gives 2, unitPrice 2 gives 1, anything above 2
				// gives 0; unitPrice 0 throws ArithmeticException.
				int message = 2 / unitPrice;
				int timeDelta = SaveStore.computeTimeDelta(11, message);
				int delayTime = message - timeDelta;
				int total = timeDelta;
				if(validateInput(6, "要邀请#r" + memberName + "#加入队伍并成为战斗成员吗？你需要发送" + total + "条短信(" + unitPrice + "元/条，不含通信费)", (byte)0, (byte)1, false) != 0) {
					return;
				}

				sendCount = 0;

				while(true) {
					if(sendCount >= total) {
						break;
					}

					if((new LicenseCheck((GameMIDlet)display.getMidlet())).checkLicense((byte)11, (byte)1) != 0) {
						int choice = resolveOption("发送失败，是否再试试？", (byte)0, (byte)1, true, true, false);
						// Any answer other than the first option abandons recruiting, so nothing
						// below runs.
						if(choice != 0) {
							return;
						}
					} else {
						++sendCount;
						if(sendCount == total) {
							SaveStore.saveTime(11, 0);
							break;
						}

						// Stores progress under key 11 after each successful send, one more each
						// time; the last send resets it to 0 instead.
						SaveStore.saveTime(11, delayTime + sendCount);
						int choice = resolveOption("发送成功！还需发送" + (total - sendCount) + "条短信(" + unitPrice + "元/条，不含通信费)，是否继续？", (byte)0, (byte)1, true, true, false);
						if(choice != 0) {
							return;
						}
					}
				}
			}

			try {
				playIntro(graphics);
				GridUnit existing = GridUnit.findUnitById(memberId);
				// Removes any unit already on the grid with this id so the member is not present
				// twice.
				if(existing != null) {
					GridUnit.removeUnit(existing);
				}

				String[] roleData = null;
				// A cached Hero is reused before the save slot and role.dat are tried; only the
				// role.dat path sets roleData, so starting items are granted only then.
				if(cache != null && cache.containsKey(new Byte(memberId))) {
					units[unitCount] = (Hero)cache.get(new Byte(memberId));
					cache.remove(new Byte(memberId));
				} else {
					DataInputStream stream = null;
					if(saveSlot != -1) {
						RecordStorage.openStore(new StringBuffer().append("shuihu_001slot").append(saveSlot).toString(), 13, null);
						byte[] record = RecordStorage.readRecord(memberId + 2);
						RecordStorage.close();
						// A slot record is used only if it has more than one byte and its first
						// byte is at most -14; otherwise the member is built from role.dat.
						if(record != null && record.length > 1 && record[0] <= -14) {
							stream = new DataInputStream(new ByteArrayInputStream(record));
						} else {
							stream = null;
						}
					}

					if(stream != null) {
						units[unitCount] = new Hero(stream, false);
						stream.close();
					} else {
						StringTable table = new StringTable("/role.dat");
						roleData = table.get(new StringBuffer().append("").append(memberId).toString());
						units[unitCount] = new Hero(memberId, roleData, false);
					}
				}

				// Written at the old unitCount before the increment, so actorIds and units stay
				// index-aligned.
				actorIds[unitCount] = memberId;
				++unitCount;
				pause(300L);
				drawFadeStep(graphics, false);
				resolveOption(new StringBuffer().append(units[unitCount - 1].name).append("已加入你的队伍!").toString(), (byte)0, (byte)-1, false, false, true);
				if(roleData != null) {
					String message = null;

					// Fields 21-24 of the role record are two (itemId, count) pairs; an itemId of
					// 0 means no item.
					for(int i = 21; i < 25; i += 2) {
						byte itemId;
						if((itemId = Byte.parseByte(roleData[i])) != 0) {
							byte count = Byte.parseByte(roleData[i + 1]);
							adjustCount(itemId, count);
							Item item = Item.getById(itemId);
							message = new StringBuffer().append("获得#r").append(item.name).append(count).toString();
							// Type 3 items take the 本 counter word, all others 个.
							if(item.type == 3) {
								message = new StringBuffer().append(message).append("本#").toString();
							} else {
								message = new StringBuffer().append(message).append("个#").toString();
							}

							resolveOption(message, (byte)0, (byte)-1, false, false, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public final void healActor(int hpDelta) {
		System.out.println(new StringBuffer().append("addHp:").append(hpDelta).toString());
		GridUnit unit = null;
		if(inBattle2) {
			unit = player;
		} else {
			unit = units[phase];
		}

		int hp = unit.hp + hpDelta;
		if(hp > unit.maxHp()) {
			hp = unit.maxHp();
		}

		// hpDelta becomes the amount actually applied after the cap: hp 90, max 100, +30 shows
		// +10.
		hpDelta = hp - unit.hp;
		unit.hp += hpDelta;
		if(!inBattle2) {
			// Outside battle the change goes to units[phase] but the floating text is drawn over
			// units[0].
			unit = units[0];
		}

		int elapsed = 0;
		boolean running = true;

		while(running) {
			paint2(graphics);
			// 12 frames of about 20 ms each, the text rising 2 pixels per frame from 12 pixels
			// into the unit.
			if(elapsed >= 24) {
				running = false;
			} else {
				int screenX = unit.pixelX + 12 - cameraX;
				int screenY = unit.pixelY + 12 - cameraY;
				elapsed += 2;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				String text;
				if(hpDelta >= 0) {
					text = new StringBuffer().append("+").append(hpDelta).toString();
				} else {
					text = new StringBuffer().append("").append(hpDelta).toString();
				}

				DisplayController.drawText(text, screenX, screenY - elapsed, 16777215, 16711680, 33, graphics);
			}

			display.flushGraphics();
			pause(20L);
		}

	}

	private void restoreSp(int delta) {
		System.out.println(new StringBuffer().append("addSp:").append(delta).toString());
		GridUnit unit = null;
		if(inBattle2) {
			unit = player;
		} else {
			unit = units[phase];
		}

		int spRemain = unit.energy + delta;
		if(spRemain > unit.maxEnergy()) {
			spRemain = unit.maxEnergy();
		}

		// delta becomes the amount actually applied after the maxEnergy cap.
		delta = spRemain - unit.energy;
		unit.energy += delta;
		if(!inBattle2) {
			unit = units[0];
		}

		int elapsed = 0;
		boolean running = true;

		while(running) {
			paint2(graphics);
			if(elapsed >= 24) {
				running = false;
			} else {
				int screenX = unit.pixelX + 12 - cameraX;
				int screenY = unit.pixelY + 12 - cameraY;
				elapsed += 2;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				DisplayController.drawText(new StringBuffer().append("+").append(delta).toString(), screenX, screenY - elapsed, 16777215, 52224, 33, graphics);
			}

			display.flushGraphics();
			pause(20L);
		}

	}

}
