package unnamed;

import engine.core.ActionListener;
import engine.core.Animation;
import engine.core.CommandListener;
import engine.core.DisplayController;
import engine.core.menu.ChoiceMenu;
import app.store.ByteUtil;
import app.store.ObjectStack;
import app.store.RecordStorage;
import app.store.StringTable;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
		implements ActionListener, CommandListener, Runnable {
	static byte saveSlot;
	static String[] menuLabels;
	static byte[] byteTable;
	private String[] menuTexts;
	DisplayController display;
	private MapLoader map;
	private byte selectedIndex;
	int screenWidth;
	int screenHeight;
	int cameraX;
	int cameraY;
	private ScrollPanel chatBox;
	private ChoiceMenu confirmDialog;
	private EffectPlayer effectPlayer;
	private ListScreen listScreen;
	private DialogScreen dialogScreen;
	private PageScreen pageScreen;
	private ItemList itemList;
	private Graphics graphics;
	Hero[] units;
	private byte[] actorIds;
	byte unitCount;
	private byte[] actionQueue;
	private int[] boxIds;
	private byte[] mapFlags;
	short[] attributes;
	private byte[] equipSlots;
	private Vector effects;
	private Image backImage;
	private int visibleRows;
	private int visibleColumns;
	private static byte musicId;
	private static byte musicParam;
	private int mainMenuIndex;
	private int elapsedTime;
	private Animation talkAnimation;
	private byte savedMapId;
	private byte currentMap;
	private boolean menuVisible;
	private byte stepSize;
	static short[][] expTable;
	static byte actionNone;
	private static byte actionMove;
	private static byte actionAttack;
	private static byte actionHeal;
	private static byte actionPoison;
	private static byte actionItem;
	GridUnit player;
	private String[] dialogLines;
	private byte menuChoice;
	private long frameLimit;
	private static int frameCounter;
	private int moveCursor;
	private int attackFrame;
	private int cursorMode;
	private byte macroStep;
	boolean eventActive;
	private int eventPhase;
	private String[] optionTexts;
	private int[] optionIds;
	private boolean[] optionEnabled;
	private ChoiceMenu popupMenu;
	private byte[] teamSlots;
	private byte[] turnOrder;
	private byte[] targetList;
	private byte equipSlot;
	private Hashtable cache;
	private byte battleMap;
	private int battlePlayers;
	Npc[] npcs;
	private int npcCount;
	boolean inBattle;
	byte[] battleMembers;
	private int activeCount;
	private int cursorTile;
	private PathFinder pathFinder;
	private byte moveX;
	private byte moveY;
	private byte moveDir;
	private byte battleOutcome;
	private byte savedGridX;
	private byte savedGridY;
	private byte savedFacing;
	private short lastKey;
	private boolean paused;
	private int gameOverAnim;
	private int battleReward;
	private Animation animator;
	private ObjectStack fontRes;
	Image[] icons;
	private byte[] frameSequence;
	private int widthHalf;
	private Vector pendingEvents;
	boolean transitioning;
	private boolean rightMenuOpen;
	private static String[] hintTexts;
	private static byte[] bbBuffer;
	private int showTicket = 0;
	private int worldX;
	private long relativeMapTime;
	private static long baseTime;
	private static MIDlet midlet;
	private Image overlayImage;
	private byte viewMode = 2;
	private final byte[] scratchBuffer = new byte[256];
	private int dragTime;
	private int bgOffsetX;
	private int bgOffsetY;
	private int bufferOffset;
	private int dragOffsetX;
	private int dragOffsetY;
	private int colorSum;
	private long dragDelayTime;
	private int colorGroup;
	private byte[] keyBuffer;
	private int[] tileValues;
	private static int tickTotal;
	private static int firstMixInt = 163930757;
	private static long firstMixLong = 19546;
	private static int secondMixInt = -1867857405;
	private static long secondMixLong = 464055270;
	private static int thirdMixInt = -531976851;
	private static long thirdMixLong = 19526;
	private static int fourthMixInt = 1333439271;
	private static long fourthMixLong = 162494330;
	private static int fifthMixInt = 19526;
	private static long fifthMixLong = 466469424;
	private static int sixthMixInt = -1480140048;
	private static long sixthMixLong = -746064438;
	private static int seventhMixInt = 333655046;
	private static long seventhMixLong = -1867857405;
	private static int eighthMixInt = 1319798952;
	private static long eighthMixLong = 408513641;
	private static int ninthMixInt = -1671684058;
	private static long ninthMixLong = 466469424;
	private static int tenthMixInt = -1814324598;
	private static long tenthMixLong = -521507098;

	static {
		hintTexts = new String[20];
		bbBuffer = new byte[599];
		tickTotal = 0;
		saveSlot = -1;
		menuLabels = new String[] { "无", "无", "无" };
		byteTable = new byte[] { 17, 0, 0, 0, 1, 0 };
		actionNone = 0;
		actionMove = 1;
		actionAttack = 2;
		actionHeal = 3;
		actionPoison = 4;
		actionItem = 5;
		try {
			// expTable row 0 is never filled. Levels run from 1 to the count in the file, each
			// with six shorts. If reading fails, expTable stays null or only partly filled.
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/exp.dat"));
			byte levels = dis.readByte();
			expTable = new short[levels + 1][6];
			for (int i = 1; i <= levels; i++) {
				for (int j = 0; j < 6; j++) {
					expTable[i][j] = dis.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A single read may fill fewer than all 599 bytes. Failures are ignored and leave the
			// buffer as it was.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(bbBuffer);
			in.close();
		} catch (Exception e) {
		}
	}

	public GameCanvas() {
		menuTexts = new String[] { "\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf", "\u9000\u51fa",
				"\u8d2d\u4e70", "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907", "\u5378\u8f7d", "\u961f\u4f0d",
				"(DEBUG)\u6218\u6597", "(DEBUG)\u9000\u51fa\u6218\u6597", "", "", "", "", "", "", "", "",
				"\u4fdd\u5b58", "\u8f7d\u5165", "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09",
				"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09", "\u6cbb\u7597", "\u89e3\u6bd2",
				"\u79bb\u5f00\u961f\u4f0d", "", "", "", "", "", "", "\u79fb\u52a8", "\u653b\u51fb", "\u6cbb\u7597",
				"\u7528\u6bd2", "\u7269\u54c1", "\u72b6\u6001", "\u5f85\u673a", "\u4f7f\u7528",
				"\u88c5\u5907\u4fe1\u606f", "\u5fd8\u8bb0", "\u9009\u9879", "\u5546\u57ce", "\u58f0\u97f3-\u5df2\u5f00",
				"\u58f0\u97f3-\u5df2\u5173", "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u79fb\u52a8\u901f\u5ea6-\u4e2d",
				"\u79fb\u52a8\u901f\u5ea6-\u5feb", "\u5f00\u901a\u6c38\u4e45\u53cc\u500d\u7ecf\u9a8c", "",
				"\u8d2d\u4e70\u4e03\u661f\u77f3", "\u8d2d\u4e70\u4e07\u4f5b\u671d\u5b97\u79d8\u7c4d", "",
				"\u8d2d\u4e70\u9ad8\u7ea7\u533b\u7597\u672f", "\u8d2d\u4e7010000\u4e24\u6e38\u620f\u5e01", "", "", "" };
		selectedIndex = 0;
		unitCount = 1;
		actionQueue = new byte[256];
		attributes = new short[128];
		equipSlots = new byte[60];
		visibleRows = 5;
		visibleColumns = 8;
		savedMapId = 10;
		stepSize = 1;
		menuChoice = -1;
		eventPhase = 0;
		battleMap = 0;
		actorIds = new byte[20];
		// Slot 0 keeps id 0, and the other slots start at -127.
		for (int i = 1; i < 20; i++) {
			actorIds[i] = -127;
		}
		// Runs after the defaults, so saved values replace them.
		if (saveSlot != -1) {
			loadSlot((int) saveSlot);
		}
	}

	public final void refreshHost() {
		// During battle the screen is left as it is.
		if (!inBattle) {
			display.setScreen((byte) 3, (byte) -1);
		}
	}

	public static void readGlobalData(DataInputStream dis) {
		try {
			byte ver = dis.readByte();
			// Global record layout: version 14, a byte count, that many flag bytes, then exactly
			// three UTF labels. The stored count must not exceed byteTable's six entries.
			if (ver == 14) {
				byte cnt = dis.readByte();
				for (int i = 0; i < cnt; i++) {
					byteTable[i] = dis.readByte();
				}
				menuLabels = new String[3];
				for (int i = 0; i < menuLabels.length; i++) {
					menuLabels[i] = dis.readUTF();
				}
			} else {
				System.out.println("invalid global rms version! save new data");
				saveGlobalData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveGlobalData() {
		try {
			ByteArrayOutputStream arr = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(arr);
			// Must stay in step with readGlobalData. Both the version value and the field order
			// are checked there.
			dos.writeByte(14);
			dos.writeByte(byteTable.length);
			for (int i = 0; i < byteTable.length; i++) {
				dos.writeByte(byteTable[i]);
			}
			for (int i = 0; i < menuLabels.length; i++) {
				dos.writeUTF(menuLabels[i]);
			}
			RecordStorage.writeRecord(arr.toByteArray(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasGlobalFlag() {
		if ((byteTable[0] & 1) != 0) {
			return true;
		}
		return false;
	}

	public static byte getGlobalMode() {
		return byteTable[4];
	}

	/**
	 * Bit 0 of byteTable[0] gates sound. The flags are persisted first, then the last requested
	 * music is replayed or released.
	 */
	public static void setGlobalFlags(byte flags) {
		byteTable[0] = flags;
		RecordStorage.openStore("shuihu_001", 1, null);
		saveGlobalData();
		RecordStorage.close();
		if ((byteTable[0] & 0x1) != 0) {
			setLinkParams(musicId, musicParam);
		} else {
			SoundPlayer.release();
		}
	}

	/**
	 * Hero move speed is 4 + 2 * mode, so mode 0, 1 and 2 give 4, 6 and 8. Units already on the
	 * map are updated here.
	 */
	public static void setGlobalMode(byte mode) {
		byteTable[4] = mode;
		RecordStorage.openStore("shuihu_001", 1, null);
		saveGlobalData();
		RecordStorage.close();

		if (GridUnit.unitsById != null) {
			for (Enumeration ee = GridUnit.unitsById.elements(); ee.hasMoreElements();) {
				GridUnit tmp = (GridUnit) ee.nextElement();
				if (tmp instanceof Hero) {
					tmp.moveSpeed = 4 + mode * 2;
				}
			}
		}
	}

	/**
	 * The id and param are remembered even while sound is off, so setGlobalFlags can start them
	 * later.
	 */
	public static void setLinkParams(byte id, byte param) {
		musicId = id;
		musicParam = param;

		if ((byteTable[0] & 0x1) != 0) {
			SoundPlayer.playSound(id, param);
		}
	}

	public static void releaseResources() {
		SoundPlayer.release();
	}

	private void loadSlot(int gameSlot) {
		try {
			RecordStorage.openStore("shuihu_001slot" + gameSlot, 13, null);

			DataInputStream dis = RecordStorage.readStream(1);
			byte ver = dis.readByte();
			// Slot record 1 layout: version 1, map id, 256 action bytes, 128 shorts, 60 equip
			// bytes, unit count, that many actor ids, an unsigned box count, then one int per box.
			// Reads must follow this order exactly.
			if (ver == 1) {
				savedMapId = dis.readByte();
				for (int i = 0, len = actionQueue.length; i < len; i++) {
					actionQueue[i] = dis.readByte();
				}
				if (Item.count() == 0) {
					Item.loadAll();
				}
				for (int i = 0; i < 128; i++) {
					attributes[i] = dis.readShort();
				}
				for (int i = 0; i < equipSlots.length; i++) {
					equipSlots[i] = dis.readByte();
				}
				unitCount = dis.readByte();
				for (int i = 0; i < unitCount; i++) {
					actorIds[i] = dis.readByte();
				}
				final int boxNum = ByteUtil.toUnsignedByte(dis.readByte());
				System.out.println("boxNum: " + boxNum);
				// With a count of 0, boxIds keeps its previous value.
				if (boxNum > 0) {
					boxIds = new int[boxNum];
					for (int i = 0; i < boxNum; i++) {
						boxIds[i] = dis.readInt();
					}
				}
			} else {
				System.out.println("invalid base rms version,skiped!");
				saveSlot = -1;
			}

			RecordStorage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openMainMenu() {
		int[] isdx = { 49, 0, 1, 2, 48 };
		String[] ss = labelsFor(isdx);
		// The menu is three quarters of the screen wide, for example 180 on a 240-pixel screen.
		// The entries are menuTexts indexes.
		ChoiceMenu menu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2), ss.length,
				null, ss, null, isdx, display);
		menu.setSelected(mainMenuIndex);
		menu.setLayout((byte) 0, (byte) 1);
		byte choice = ChoiceMenu.run(true, menu, display);
		mainMenuIndex = menu.getSelected();
		if (choice != -1) {
			handleCommand(choice);
		} else {
			mainMenuIndex = 0;
		}
	}

	public final void initHost(DisplayController display) {
		this.display = display;
		graphics = display.getGraphics();
		screenWidth = DisplayController.displayWidth;
		screenHeight = DisplayController.displayHeight;

		chatBox = new ScrollPanel(display);

		// 初始化定义的物品s
		if (Item.count() == 0) {
			Item.loadAll();
		}
		// The map is loaded only on the first call. Later calls just show the screen again.
		if (map == null) {
			enterMap(savedMapId);
		}
		display.show();
		display.setScreen((byte) 3, (byte) -1);
	}

	/**
	 * Every index must be within menuTexts.
	 */
	private String[] labelsFor(int[] menuIndexs) {
		String[] items = new String[menuIndexs.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = menuTexts[menuIndexs[i]];
		}
		return items;
	}

	/** 选择人物, 设置人物朝向, 读取地图, 初始化地图窗口, 读取跳转点 */
	private void enterMap(byte mapId) {
		// mapFlags and elapsedTime reset only when a different map is entered. Re-entering the
		// same map keeps them.
		if (mapId != this.currentMap) {
			mapFlags = null;
			mapFlags = new byte[10];
			elapsedTime = 0;
		}
		npcCount = 0;
		cameraX = 0;
		cameraY = 0;
		this.currentMap = mapId;
		String s = mapId + "";

		map = new MapLoader(s, this);
		System.gc();
		pause(50L);
		map.setViewSize(screenWidth, screenHeight);
		GridUnit.setGame(this);
		GridUnit.initWorld(map);

		// The party is built once. Later map changes reuse the same Hero objects.
		if (units == null) {
			units = new Hero[20];
			if (saveSlot == -1) {
				try {
					System.out.println("new game,create a new player!");
					StringTable stringTable = new StringTable("/role.dat");
					units[0] = new Hero((byte) 0, stringTable.get("0"), false);
					((GridUnit) units[0]).gridX = 4;
					units[0].gridY = 5;
					units[0].facing = 2;
					units[0].setFacing(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					System.out.println("read player from slot" + saveSlot + " memberNum:"
							+ unitCount);
					RecordStorage.openStore("shuihu_001slot" + saveSlot, 13, null);
					for (int i = 0; i < unitCount; i++) {
						// Each hero is stored in record 2 plus its actor id. Only index 0 is
						// flagged as the lead.
						DataInputStream dis = RecordStorage.readStream(2 + actorIds[i]);
						units[i] = new Hero(dis, i == 0);
					}
					RecordStorage.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		units[0].reloadFrames();
		units[0].setFacing(units[0].facing);
		units[0].resetPosition();

		Animation.load("faces", null, false);
		// The selected unit must be positioned before this, because the camera centres on it here.
		GridUnit.addUnit(units[selectedIndex]);
		centerOn(units[selectedIndex], 0);

		applyBoxes();

		// Jumper.loadMap runs before loadJumpers, which then replaces the jumper set with
		// setJumpers.
		Jumper.loadMap(new StringBuffer().append("/map/s").append(mapId).append(".dat")
				.toString(), this);
		talkAnimation = Animation.load("talk", null, false);
		loadJumpers((int) mapId);
		Jumper.setStage((byte) 0);
		eventActive = false;
	}

	private void loadJumpers(int id) {
		try {
			String mid = new StringBuffer().append("m").append(id).toString();
			StringTable stringTable = new StringTable("/jumper.s");
			String[] data = stringTable.get(mid);
			// data[0] is the jumper count, followed by six fields per jumper: two for xy1 and four
			// for xy2. For example, jumper 1 reads data[7] to data[12].
			int num = Integer.parseInt(data[0]);
			Jumper[] js = new Jumper[num];
			for (int i = 0; i < num; i++) {
				final int dx2 = 0;
				final int dy2 = 0;
				Vector xy1 = new Vector();
				xy1.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1)])));
				xy1.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 1)])));

				Vector xy2 = new Vector();
				xy2.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 2)])));
				xy2.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 3)])));
				xy2.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 4)])));
				xy2.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 5)])));

				js[i] = new Jumper(new byte[] { (byte) dx2 }, new byte[] { (byte) dy2 },
						new Vector[] { xy1 }, new byte[] { 1 }, new Vector[] { xy2 }, this);
			}
			Jumper.setJumpers(js, (byte) 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Each box entry packs map id (bits 24-31), tile x, tile y and a type in the low byte;
	// type 1 entries of the current map clear their tile.
	private void applyBoxes() {
		if (boxIds != null && boxIds.length > 0) {
			int mid = (currentMap << 24) & 0xff000000;
			int da = 0x1;
			mid = mid | da;
			for (int i = 0; i < boxIds.length; i++) {
				System.out.println(Integer.toBinaryString(boxIds[i])
						+ " , " + Integer.toBinaryString(mid));
				// Only type-1 entries whose top byte equals the current map id are applied.
				if ((boxIds[i] >>> 24) == currentMap
						&& (boxIds[i] & 0xff) == da) {
					int tx = ByteUtil.toUnsignedByte((boxIds[i] >> 16) & 0xff);
					int ty = ByteUtil.toUnsignedByte((boxIds[i] >> 8) & 0xff);
					map.setTile(tx, ty, map.maxImage);
				}
			}
		}
	}

	private void restoreAndEnter() {
		inBattle = false;
		paused = false;

		display.clearScreen();

		playIntro(graphics);

		releaseMapResources();
		System.gc();
		pause(250L);
		System.gc();

		((GridUnit) units[selectedIndex]).gridX = savedGridX;
		units[selectedIndex].gridY = savedGridY;
		units[selectedIndex].setShowLabel(false);
		units[selectedIndex].setFacing(savedFacing);

		enterMap(currentMap);

		for (int i = 0; i < unitCount; i++) {
			if (units[i] != null) {
				units[i].actionState = 0;
			}
		}

		if (player != null) {
			player.setAccessMap((byte[][]) null);
			player.visible = true;
			player = null;
		}

		resetInteraction();
	}

	// Preloads the skill data referenced by the unit's status effects and armor.
	static void applyAttributes(GridUnit hero, StringTable stringTable) {
		byte[] statusEffects = hero.statusEffects;
		for (int i = 0; i < statusEffects.length; i++) {
			if (statusEffects[i] != 0) {
				Skill.load(statusEffects[i], stringTable);
			}
		}
		if (hero.armorByte != 0) {
			Skill.load(hero.armorByte, stringTable);
		}
	}

	private void resetTurnFlags() {
		// Once cursorTile has passed every NPC and active member, the round is over. Everyone's
		// action state is cleared and the cursor restarts at 0.
		if (cursorTile >= npcCount + activeCount) {
			for (int i = 0; i < unitCount; i++) {
				if (battleMembers[i] == 1) {
					units[i].actionState = 0;
				}
			}
			for (int i = 0; i < npcs.length; i++) {
				if (npcs[i] != null) {
					npcs[i].actionState = 0;
				}
			}
			cursorTile = 0;
		}
	}

	/**
	 * Pans the camera from (x1, y1) to (x2, y2) and draws one frame per step, 20 ms apart. The
	 * step is increment + 2 pixels. For example, from (0, 0) to (30, 40) with increment 3, the
	 * distance is 50 and the step is 5, so it takes 10 frames.
	 */
	private void stepTowards(int x1, int y1, int x2, int y2, int increment) {
		increment += 2;
		int dx = (x2 - x1);
		int dy = (y2 - y1);
		// integer square root of the squared distance
		long dis = (dx * dx + dy * dy), one = 0x1l << 62, temp = 0;
		while (one > 0) {
			if (dis >= temp + one) {
				dis -= (temp + one);
				temp >>= 1;
				temp += one;
			} else {
				temp >>= 1;
			}
			one >>= 2;
		}
		int disi = (int) temp;
		int len = 0;
		// If the two points are equal, disi is 0 and the loop never runs, so there is no division
		// by zero.
		while (len < disi) {
			len += increment;
			int nx = x1 + (x2 - x1) * len / disi, ny = y1 + (y2 - y1) * len / disi;
			// The last step can overshoot, so each axis is clamped to the target and the final
			// frame lands exactly on (x2, y2).
			if (x1 > x2) {
				if (nx < x2) {
					nx = x2;
				}
			} else if (nx > x2) {
				nx = x2;
			}
			if (y1 > y2) {
				if (ny < y2) {
					ny = y2;
				}
			} else if (ny > y2) {
				ny = y2;
			}
			map.setCamera(nx, ny);
			drawFrame(graphics);
			display.flushGraphics();
			pause(20L);
		}
	}
}
