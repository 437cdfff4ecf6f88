/*
 * Runs in two roles chosen by the constructor: a splash instance that unwraps, checks and shows a
 * packed resource before the game proper, and a scene instance for exploring, turn-based battles,
 * shops and save slots. On the scene side handleKeys is the per-key entry point. Outside battle it
 * moves the walking unit and runs map scripts; in battle it picks the fastest unit yet to act and
 * lets the player or the computer resolve the turn through useSkill and endTurn. Party state is
 * kept in parallel arrays indexed by party position, with itemCounts[0] as money, and save slots
 * and global settings are written to RecordStorage stores.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.ActionListener;
import app.game.Animation;
import app.game.ChoiceMenu;
import app.game.CommandChecker;
import app.game.CommandListener;
import app.game.DisplayController;
import app.game.MessageBox;
import app.store.ByteUtil;
import app.store.ObjectStack;
import app.store.RecordStorage;
import app.store.StringTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game screen. It turns numbered commands from menus into actions, and it owns the party, the
 * map state and save and load. Several menus pass a chosen entry's id straight back into
 * handleCommand, so the case numbers are also the ids stored in menu entries.
 *
 * Canvas that receives the events of every sub-screen it opens and routes them by identity to the
 * matching screen or handler.
 */
public final class GameCanvas extends Canvas
		implements ActionListener, CommandListener, Runnable {
	/**
	 * -1 while no slot has been loaded or saved this session. It is static, so a new canvas built
	 * after a load calls loadSlot in its constructor. The save cases also read it to decide
	 * whether to create, migrate or reopen a store.
	 */
	static byte saveSlot;
	/**
	 * Labels of the three save slots shown by commands 21 and 22. A successful save replaces the
	 * label with the save time, and the global record stores all three after globalData.
	 */
	static String[] slotLabels;
	/**
	 * Six persisted global bytes. Bit 0 of entry 0 turns sound on, entries 1 to 3 are 1 once slots
	 * 0 to 2 hold a save, and entry 4 is the speed mode. The default 17 has bit 0 set, so sound
	 * starts on, and the speed mode starts at 1.
	 */
	static byte[] globalData;
	/**
	 * Indexed by command id. handleCommand, labelsFor and the menus all use the same numbers, so
	 * the empty strings keep later ids in step and must stay in place.
	 */
	private String[] commandLabels;
	DisplayController display;
	private MapLoader map;
	/**
	 * Party index of the unit walking on the map, used for positions, triggers and the camera.
	 * useItem swaps it briefly and puts it back.
	 */
	private byte selectedIndex;
	int screenWidth;
	int screenHeight;
	int cameraX;
	int cameraY;
	private MessageLog messageLog;
	private ChoiceMenu skillMenu;
	private SkillListScreen skillListScreen;
	private CharacterScreen characterScreen;
	private ItemSelector unitMenu;
	private ItemListPanel inventoryPanel;
	private ShopMenu shopMenu;
	private Graphics graphics;
	/**
	 * Party members by party index, up to 20. Entries at unitCount and beyond are null, and
	 * dismissUnit and removeMember compact the array so members stay at the front.
	 */
	Shot[] units;
	/**
	 * Entity id per party index, with -127 marking a free slot. A member's save record number is 2
	 * plus this id.
	 */
	private byte[] actorIds;
	byte unitCount;
	/**
	 * 256 script variables set and tested by map scripts, saved whole in slot record 1.
	 */
	private byte[] scriptVars;
	/**
	 * Packed map-state entries: map id in the top byte, cell x and y in the next two bytes, and a
	 * type in the low byte. Types 1 and 2 record opened boxes, and type 1 also makes applyBoxes
	 * show the opened tile. Type 17 (0x11) marks a defeated encounter whose NPC spawnNpc then
	 * skips. Null until the first entry.
	 */
	private int[] boxIds;
	/**
	 * Ids of NPCs fought on the current map, appended by encounterNearby in mode 0. It holds ten
	 * entries and is reset only when a different map is entered.
	 */
	private byte[] foughtNpcIds;
	/**
	 * Count per item id 0 to 127, with index 0 holding money. Saved as exactly 128 shorts.
	 */
	short[] itemCounts;
	/**
	 * Three bytes per party index for 20 members. Offset 0 holds the type 1 item, offset 1 the
	 * type 2 item, and offset 2 the type 3 item being trained; 0 means empty.
	 */
	private byte[] equipSlots;
	/**
	 * Actors given queued steps by queueMove and waited on by waitForMovesEnd, which restores
	 * their speed and sets this back to null.
	 */
	private Vector movingActors;
	private Image digitsImage;
	private int digitWidth;
	private int digitHeight;
	private static byte musicId;
	private static byte musicLoops;
	private int mainMenuIndex;
	private int foughtNpcCount;
	private Animation talkAnimation;
	private byte savedMapId;
	private byte currentMap;
	private boolean chatPending;
	private byte unitPrice;
	/**
	 * Rows by level, from 1 up to the count read from exp.dat; row 0 stays zero. Each row has six
	 * columns, picked by the column indexes below: the experience needed to leave that level, then
	 * the gains in hp, energy, attack, defence and speed.
	 */
	static short[][] expTable;
	/**
	 * Column indexes into expTable rows, fixed in the static block.
	 */
	static byte thresholdColumn;
	private static byte hpGainColumn;
	private static byte energyGainColumn;
	private static byte attackGainColumn;
	private static byte defenceGainColumn;
	private static byte speedGainColumn;
	/**
	 * In battle, the unit whose turn it is. It is null between turns, which tells handleKeys to
	 * pick the next unit.
	 */
	GridUnit actingUnit;
	private String[] tipLines;
	private byte tipIndex;
	private long tipTime;
	/**
	 * Frame counter of the grid wipe, shared by drawWipe, wipeToBlack and revealScene. Both
	 * callers reset it and wipePhase to 0 when they finish.
	 */
	private static int wipeFrame;
	private int wipePhase;
	private int inventoryCategory;
	private int trainMenuRow;
	private byte itemTargetIndex;
	boolean stepFinished;
	/**
	 * Packed box entry for the fight in progress. encounterNearby and encounterTarget set it, and
	 * showVictory adds it to boxIds when it is nonzero.
	 */
	private int enemyBoxEntry;
	/**
	 * Destination list built when map 0 is entered: row names, map ids used as menu values, unlock
	 * flags, and the entry cell and facing for each row.
	 */
	private String[] mapNames;
	private int[] mapIds;
	private boolean[] mapUnlocked;
	private ChoiceMenu mapMenu;
	private byte[] mapX;
	private byte[] mapY;
	private byte[] mapFacing;
	private byte entryFacing;
	/**
	 * Members sent away by dismissUnit, keyed by their actor id as a Byte. Their records are still
	 * written on save, and recruitMember takes a unit back from here before reading a record or
	 * role.dat.
	 */
	private Hashtable dismissedUnits;
	/**
	 * 0 while the map is drawn. setActive(false) sets 2, and paint2 then only clears the screen
	 * and draws the message log.
	 */
	private byte sceneState;
	/**
	 * Experience shared out at victory, read as a big-endian short from bytes 1 and 2 of the stage
	 * data.
	 */
	private int expPool;
	/**
	 * Battle enemies built from the stage data. An entry becomes null when that enemy is defeated.
	 */
	Unit[] npcs;
	private int npcCount;
	boolean inBattle;
	/**
	 * Per party index: 1 fights in the current battle, 0 stays out, and -127 marks a member
	 * defeated in this battle.
	 */
	byte[] battleMembers;
	/**
	 * Party members still fighting; it drops as members fall.
	 */
	private int activeCount;
	/**
	 * Turns taken this round. resetTurnFlags starts a new round once it reaches the number of
	 * living units on both sides.
	 */
	private int turnCount;
	/**
	 * Built for each battle on the battle map. Movement reach, skill range and the computer's
	 * reach all go through it.
	 */
	private PathGrid pathFinder;
	private byte undoX;
	private byte undoY;
	private byte undoFacing;
	/**
	 * 1 or 2. It multiplies experience from defeated units in useSkill and the share paid out in
	 * showVictory.
	 */
	private byte expMultiplier;
	/**
	 * The walker's cell and facing at battle start, restored by leaveBattle.
	 */
	private byte savedGridX;
	private byte savedGridY;
	private byte savedFacing;
	private short pendingStageId;
	/**
	 * Set by the first enterStage call. The next key press calls enterStage again, and that call
	 * loads the stage.
	 */
	private boolean stagePending;
	/**
	 * Loading progress shown by the worker thread started in enterStage, which draws the bar until
	 * loadDone reaches loadTotal.
	 */
	private int loadTotal;
	private int loadDone;
	/**
	 * Target cursor drawn by useSkill, loaded with the battle sprites.
	 */
	private Animation cursorAnimation;
	private ObjectStack spawnPoints;
	/**
	 * Tiles of road.png cut 24 x 24 when a stage loads, dropped by releaseMapResources.
	 */
	Image[] icons;
	/**
	 * Battle line-up at battle start, copied back by restoreBattle when the party is revived.
	 */
	private byte[] savedBattleMembers;
	private int savedActiveCount;
	private Vector shopItemIds;
	/**
	 * True while waitForMovesEnd blocks for queued moves.
	 */
	boolean waitingForMoves;
	private boolean shown;
	private static String[] hintTexts;
	/**
	 * Raw bytes of the _bb resource. loadResources replaces them with the unwrapped payload and
	 * then drops the array.
	 */
	private static byte[] bbBuffer;
	/**
	 * How many hintTexts entries paint has passed through decodeString: one per paint call, up to
	 * 20.
	 */
	private int decodedCount = 0;
	/**
	 * The splash loop adds frameDelay to baseTime for each shown frame and stops at frameLimit, so
	 * 2048 / 64 gives 32 frames.
	 */
	private int frameDelay;
	private long frameLimit;
	private static long baseTime;
	private static MIDlet midlet;
	private Image cachedImage;
	/**
	 * Must equal byte 0 of the wrapped payload, or unwrapPayload throws.
	 */
	private byte difficulty = 2;
	/**
	 * RC4 permutation filled by initKey and advanced by crypt. rc4I and rc4J carry the stream
	 * position between calls.
	 */
	private final byte[] keyState = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining words used by the digest methods, with animFrame holding the third word.
	 */
	private int h0;
	private int h1;
	private int animFrame;
	private int h3;
	private int h4;
	/**
	 * Bits already compressed. It rises by 512 per block and supplies the length field in the
	 * padding.
	 */
	private long byteCount;
	/**
	 * Bytes waiting in buffer for a full 64-byte block.
	 */
	private int bufferLength;
	private byte[] buffer;
	/**
	 * Holds the 80-word SHA-1 message schedule while a digest is open.
	 */
	private int[] sceneIds;
	/**
	 * Below 1 during the splash; incrementStage raises it when the splash ends. nowMillis,
	 * openResource, run and paint behave differently on each side of that step.
	 */
	private static int randomState;
	private static int keySeedA = 163930757;
	private static long firstMixLong = 19546;
	private static int secondMixInt = -1867857405;
	private static long secondMixLong = 464055270;
	/**
	 * Compared by checkIntegrityB with the hash of hintTexts[4] minus baseTime.
	 */
	private static int keySeedB = -531976851;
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
	/**
	 * Compared by checkIntegrityA with the hash of hintTexts[19] minus baseTime.
	 */
	private static long keySeedC = -521507098;

	static {
		// Runs once when the class loads. If exp.dat cannot be read, expTable stays null and the
		// stack trace is printed. Any error while reading _bb is ignored, and bbBuffer keeps
		// whatever bytes were read.
		hintTexts = new String[20];
		bbBuffer = new byte[599];
		randomState = 0;
		saveSlot = -1;
		slotLabels = new String[] { "无", "无", "无" };
		globalData = new byte[] { 17, 0, 0, 0, 1, 0 };
		thresholdColumn = 0;
		hpGainColumn = 1;
		energyGainColumn = 2;
		attackGainColumn = 3;
		defenceGainColumn = 4;
		speedGainColumn = 5;
		try {
			// exp.dat starts with one byte giving the level count, followed by six big-endian
			// shorts per level, in the order the column indexes name.
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/exp.dat"));
			byte levels = dis.readByte();
			// levels + 1 rows, so a unit's level indexes its row directly; for 60 levels the table
			// has 61 rows.
			expTable = new short[levels + 1][6];
			for (int i = 1; i <= levels; i++) {
				for (int j = 0; j < 6; j++) {
					expTable[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The bytes stay encrypted here. For the splash instance, buildKey and unwrapPayload
			// turn them into hint values and an image.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(bbBuffer);
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the scene instance. The arrays get fixed sizes that the save layout depends on: 256
	 * script variables, 128 item counts and 60 equipment bytes. The map is built later by attach.
	 */
	public GameCanvas() {
		commandLabels = new String[] { "\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf", "\u9000\u51fa",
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
		scriptVars = new byte[256];
		itemCounts = new short[128];
		equipSlots = new byte[60];
		digitWidth = 5;
		digitHeight = 8;
		// Map entered on the first attach of a new game; loadSlot overwrites it with the saved
		// map.
		savedMapId = 10;
		unitPrice = 1;
		tipIndex = -1;
		enemyBoxEntry = 0;
		sceneState = 0;
		// Index 0 keeps id 0 for the leader, and the other 19 start as free slots.
		actorIds = new byte[20];
		for (int i = 1; i < 20; i++) {
			actorIds[i] = -127;
		}
		// A slot chosen earlier in the session is loaded at once, so enterMap builds the party
		// from that slot's records.
		if (saveSlot != -1) {
			loadSlot(saveSlot);
		}
	}

	/**
	 * Restores the exploring soft keys. In battle it does nothing, because the battle menus set
	 * their own.
	 */
	public final void restoreButtons() {
		if (!inBattle) {
			display.setButtons((byte) 3, (byte) -1);
		}
	}

	/**
	 * Reads the global record from a stream the caller opened. On an unknown version the current
	 * defaults are written back instead, which needs the global store to be open.
	 */
	public static void readGlobalData(DataInputStream dis) {
		try {
			byte ver = dis.readByte();
			// Global record layout: version 14, a byte count, that many flag bytes, then exactly
			// three UTF labels. The stored count must not exceed globalData's six entries.
			if (ver == 14) {
				byte count = dis.readByte();
				for (int i = 0; i < count; i++) {
					globalData[i] = dis.readByte();
				}
				slotLabels = new String[3];
				for (int i = 0; i < slotLabels.length; i++) {
					slotLabels[i] = dis.readUTF();
				}
			} else {
				System.out.println("invalid global rms version! save new data");
				saveGlobalData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the global record as record 1 of whichever store is open; setGlobalFlags and
	 * setSpeedMode open the global store around the call. The layout mirrors readGlobalData, with
	 * version 14 first.
	 */
	private static void saveGlobalData() {
		try {
			ByteArrayOutputStream arr = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(arr);
			dos.writeByte(14);
			dos.writeByte(globalData.length);
			for (int i = 0; i < globalData.length; i++) {
				dos.writeByte(globalData[i]);
			}
			for (int i = 0; i < slotLabels.length; i++) {
				dos.writeUTF(slotLabels[i]);
			}
			RecordStorage.writeRecord(arr.toByteArray(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sound is on when bit 0 of globalData[0] is set; the other bits are ignored here.
	 */
	public static boolean isSoundOn() {
		if ((globalData[0] & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 0, 1 or 2, as set by commands 54, 52 and 53.
	 */
	public static byte getSpeedMode() {
		return globalData[4];
	}

	/**
	 * Bit 0 of globalData[0] gates sound. The flags are persisted first, then the last requested
	 * music is replayed or released.
	 */
	public static void setGlobalFlags(byte flags) {
		// The whole byte is replaced, so callers pass 0 or 1 and any other bits are cleared.
		globalData[0] = flags;
		RecordStorage.openStore("shuihu_001", 1, null);
		saveGlobalData();
		RecordStorage.close();
		if ((globalData[0] & 0x1) != 0) {
			playMusic(musicId, musicLoops);
		} else {
			SoundPlayer.release();
		}
	}

	/**
	 * Saves the mode first, then updates every Shot in the world. moveSpeed becomes 4 + 2 * mode,
	 * so 4, 6 or 8, each of which divides the 24-pixel tile evenly.
	 */
	public static void setSpeedMode(byte mode) {
		globalData[4] = mode;
		RecordStorage.openStore("shuihu_001", 1, null);
		saveGlobalData();
		RecordStorage.close();

		// unitsById is null while no world exists, for example before the first map is entered.
		if (GridUnit.unitsById != null) {
			for (Enumeration e = GridUnit.unitsById.elements(); e.hasMoreElements();) {
				GridUnit unit = (GridUnit) e.nextElement();
				if (unit instanceof Shot) {
					unit.moveSpeed = 4 + mode * 2;
				}
			}
		}
	}

	/**
	 * The id and loop count are remembered even while sound is off, so setGlobalFlags can start them
	 * later.
	 */
	public static void playMusic(byte id, byte loops) {
		musicId = id;
		musicLoops = loops;

		if ((globalData[0] & 0x1) != 0) {
			SoundPlayer.playSound(id, loops);
		}
	}

	/**
	 * Releases the player without clearing musicId, so turning sound on again restarts the last
	 * track.
	 */
	public static void stopMusic() {
		SoundPlayer.release();
	}

	/**
	 * Loads slot record 1 into the scene fields; enterMap reads the member records later. Any
	 * failure prints the trace and closes the store, which can leave the fields partly filled.
	 */
	private void loadSlot(int gameSlot) {
		try {
			RecordStorage.openStore("shuihu_001slot" + gameSlot, 13, null);

			DataInputStream dis = RecordStorage.readStream(1);
			byte ver = dis.readByte();
			// Slot record 1 layout: version 1, map id, 256 script variables, 128 shorts, 60 equip
			// bytes, unit count, that many actor ids, an unsigned box count, then one int per box.
			// Reads must follow this order exactly.
			if (ver == 1) {
				savedMapId = dis.readByte();
				for (int i = 0, len = scriptVars.length; i < len; i++) {
					scriptVars[i] = dis.readByte();
				}
				// Item definitions must exist before the counts are read, because later menus look
				// items up by these ids.
				if (Item.count() == 0) {
					Item.loadAll();
				}
				for (int i = 0; i < 128; i++) {
					itemCounts[i] = dis.readShort();
				}
				for (int i = 0; i < equipSlots.length; i++) {
					equipSlots[i] = dis.readByte();
				}
				unitCount = dis.readByte();
				for (int i = 0; i < unitCount; i++) {
					actorIds[i] = dis.readByte();
				}
				// Read as unsigned, so up to 255 boxes are kept; the save writes the length as a
				// signed byte.
				final int boxNum = ByteUtil.toUnsignedByte(dis.readByte());
				System.out.println("boxNum: " + boxNum);
				// With 0 boxes boxIds is left as it was, which is why the load command clears it
				// first.
				if (boxNum > 0) {
					boxIds = new int[boxNum];
					for (int i = 0; i < boxNum; i++) {
						boxIds[i] = dis.readInt();
					}
				}
			} else {
				System.out.println("invalid base rms version,skiped!");
				// Reset so enterMap starts a new game instead of reading member records from this
				// slot.
				saveSlot = -1;
			}

			RecordStorage.close();
		} catch (Exception e) {
			e.printStackTrace();
			RecordStorage.close();
		}
	}

	/**
	 * Shows the top menu and runs the chosen command. In handleCommand, ids 49, 0, 1, 2 and 48
	 * open the paid services, the character screen, the items, the skills and the options. The
	 * highlighted row is remembered in mainMenuIndex across openings and reset on cancel.
	 */
	private void openMainMenu() {
		int[] ids = { 49, 0, 1, 2, 48 };
		String[] labels = labelsFor(ids);
		// The menu is three quarters of the screen wide, for example 180 on a 240-pixel screen.
		// The entries are commandLabels indexes.
		ChoiceMenu menu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2), labels.length,
				null, labels, null, ids, display);
		menu.setSelected(mainMenuIndex);
		menu.setButtons((byte) 0, (byte) 1);
		byte choice = ChoiceMenu.show(true, menu, display);
		mainMenuIndex = menu.getSelectedIndex();
		if (choice != -1) {
			handleCommand(choice);
		} else {
			mainMenuIndex = 0;
		}
	}

	/**
	 * Binds the canvas to the display controller and its back buffer. The map is entered only on
	 * the first attach, so attaching again keeps the current map and party.
	 */
	public final void attach(DisplayController display) {
		this.display = display;
		graphics = display.getBufferGraphics();
		screenWidth = DisplayController.screenWidth;
		screenHeight = DisplayController.screenHeight;

		messageLog = new MessageLog(display);

		// 初始化定义的物品s
		if (Item.count() == 0) {
			Item.loadAll();
		}
		if (map == null) {
			enterMap(savedMapId);
		}
		display.clearKeys();
		display.setButtons((byte) 3, (byte) -1);
	}

	/**
	 * Every index must be within commandLabels.
	 */
	private String[] labelsFor(int[] ids) {
		String[] labels = new String[ids.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = commandLabels[ids[i]];
		}
		return labels;
	}

	/** 选择人物, 设置人物朝向, 读取地图, 初始化地图窗口, 读取跳转点 */
	private void enterMap(byte mapId) {
		// foughtNpcIds and foughtNpcCount reset only when a different map is entered. Re-entering the
		// same map keeps them.
		if (mapId != this.currentMap) {
			foughtNpcIds = new byte[10];
			foughtNpcCount = 0;
		}
		npcCount = 0;
		cameraX = 0;
		cameraY = 0;
		this.currentMap = mapId;

		// Every caller releases the old map first, with releaseMapResources, or has none yet,
		// because a fresh MapLoader is created here. The map's name for the loader is the id as
		// text.
		map = new MapLoader(mapId + "", this);
		System.gc();
		pause(50L);
		map.setViewSize(screenWidth, screenHeight);
		// The world is bound to this canvas and the new map before any unit is added.
		GridUnit.setGame(this);
		GridUnit.initWorld(map);

		// The party is created only when units is null: on the first map of the session and after
		// a load, which nulls it. Moving between maps keeps the same Shot objects.
		if (units == null) {
			units = new Shot[20];
			if (saveSlot == -1) {
				try {
					System.out.println("new game,create a new player!");
					StringTable stringTable = new StringTable("/role.dat");
					// role.dat entry 0 describes the leader of a new game, who starts at cell (4,
					// 5).
					units[0] = new Shot((byte) 0, stringTable.get("0"), false);
					units[0].gridX = 4;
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
						// Member i is read from record 2 plus its actor id, matching how the save
						// case writes it. The second argument is true only for party index 0.
						DataInputStream dis = RecordStorage.readStream(2 + actorIds[i]);
						units[i] = new Shot(dis, i == 0);
					}
					RecordStorage.close();
				} catch (Exception e) {
					e.printStackTrace();
					RecordStorage.close();
				}
			}
		}

		// releaseMapResources dropped the frames, so the leader reloads them before being placed.
		// Only units[selectedIndex] is added to the world; the other members have no map position
		// outside battle.
		units[0].reloadFrames();
		units[0].setFacing(units[0].facing);
		units[0].resetPosition();

		Animation.loadSprite("faces", null, false);
		GridUnit.addUnit(units[selectedIndex]);
		// A panning speed of 0 snaps the camera straight to the unit.
		centerOn(units[selectedIndex], 0);

		// Opened boxes of this map are applied once the world exists and before the scripts run.
		applyBoxes();

		// Resources.load runs before loadJumpers, which then replaces the jumper set with
		// addEntries.
		Resources.load(new StringBuffer().append("/map/s").append(mapId).append(".dat")
				.toString(), this);
		talkAnimation = Animation.loadSprite("talk", null, false);
		loadJumpers(mapId);
		// Executes the loaded scripts with argument 0 once the map, units and jumpers are in
		// place. handleKeys executes them with 2 on each key.
		Resources.execute((byte) 0);
		// Cleared so that isSelectedAt reports no arrival until stepFinished is set again.
		stepFinished = false;
	}

	/**
	 * Builds one script entry per jumper of the map from the m<id> row of jumper.s and registers
	 * them as group 2. A missing row or a malformed number prints the trace and adds no jumpers
	 * from this table.
	 */
	private void loadJumpers(int mapId) {
		try {
			String key = new StringBuffer().append("m").append(mapId).toString();
			StringTable stringTable = new StringTable("/jumper.s");
			String[] data = stringTable.get(key);
			// data[0] is the jumper count, followed by six fields per jumper: two for the trigger
			// cell and four for the destination (map id, cell and facing). For example, jumper 1
			// reads data[7] to data[12].
			int count = Integer.parseInt(data[0]);
			Resources[] jumpers = new Resources[count];
			for (int i = 0; i < count; i++) {
				Vector cell = new Vector();
				// Fields arrive as text and are parsed as bytes, so coordinates and ids must fit
				// in -128 to 127.
				cell.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1)])));
				cell.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 1)])));

				Vector destination = new Vector();
				destination.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 2)])));
				destination.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 3)])));
				destination.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 4)])));
				destination.addElement(new Byte(Byte.parseByte(data[(i * 6 + 1 + 5)])));

				jumpers[i] = new Resources(new byte[] { 0 }, new byte[] { 0 },
						new Vector[] { cell }, new byte[] { 1 }, new Vector[] { destination }, this);
			}
			Resources.addEntries(jumpers, (byte) 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Each box entry packs map id (bits 24-31), tile x, tile y and a type in the low byte;
	// type 1 entries of the current map clear their tile.
	private void applyBoxes() {
		// Runs on every map entry, so chest tiles opened earlier reappear opened. Example: entry
		// 0x0A050301 belongs to map 10, cell (5, 3), type 1, so that tile becomes map.openedTile
		// whenever map 10 is entered. Type 2 entries and entries of other maps are left alone.
		if (boxIds != null && boxIds.length > 0) {
			int key = (currentMap << 24) & 0xff000000;
			int openedType = 0x1;
			key = key | openedType;
			for (int i = 0; i < boxIds.length; i++) {
				System.out.println(Integer.toBinaryString(boxIds[i])
						+ " , " + Integer.toBinaryString(key));
				// The unsigned shift yields the map byte without sign extension.
				if ((boxIds[i] >>> 24) == currentMap
						&& (boxIds[i] & 0xff) == openedType) {
					int tx = ByteUtil.toUnsignedByte((boxIds[i] >> 16) & 0xff);
					int ty = ByteUtil.toUnsignedByte((boxIds[i] >> 8) & 0xff);
					map.setTile(tx, ty, map.openedTile);
				}
			}
		}
	}

	/**
	 * Returns from battle to the map it started on. Scripts, sprites and the world are dropped,
	 * the walking unit goes back to the cell and facing saved by enterStage, and the map is
	 * entered again. Member action states are cleared so no one stays marked as having acted.
	 */
	private void leaveBattle() {
		inBattle = false;
		stagePending = false;

		display.resetButtons();

		wipeToBlack(graphics);

		releaseMapResources();
		System.gc();
		pause(250L);
		System.gc();

		units[selectedIndex].gridX = savedGridX;
		units[selectedIndex].gridY = savedGridY;
		units[selectedIndex].setShowLabel(false);
		units[selectedIndex].setFacing(savedFacing);

		// Re-entering the same map keeps foughtNpcIds, so NPCs already fought there are not
		// spawned again.
		enterMap(currentMap);

		for (int i = 0; i < unitCount; i++) {
			if (units[i] != null) {
				units[i].actionState = 0;
			}
		}

		// If a unit was still acting, its reach overlay is removed and it is made visible again.
		if (actingUnit != null) {
			actingUnit.setAccessMap(null);
			actingUnit.visible = true;
			actingUnit = null;
		}

		resetInteraction();
	}

	// Preloads the skill data of the unit's learned skills and of the skill it is training.
	static void preloadSkills(GridUnit hero, StringTable stringTable) {
		byte[] skillIds = hero.skillIds;
		for (int i = 0; i < skillIds.length; i++) {
			if (skillIds[i] != 0) {
				Skill.load(skillIds[i], stringTable);
			}
		}
		if (hero.trainingSkillId != 0) {
			Skill.load(hero.trainingSkillId, stringTable);
		}
	}

	private void resetTurnFlags() {
		// Once turnCount has passed every NPC and active member, the round is over. Everyone's
		// action state is cleared and the cursor restarts at 0.
		if (turnCount >= npcCount + activeCount) {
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
			// restoreBattle sets turnCount to 100 so this check passes and a fresh round starts.
			turnCount = 0;
		}
	}

	/**
	 * Moves the camera in a straight line, repainting every 20 ms. increment is raised by 2, so a
	 * panSpeed of 8 moves 10 pixels a frame. Example: from (0, 0) to (30, 40) the distance is 50,
	 * giving stops at 10, 20, 30, 40 and 50 pixels along the line.
	 */
	private void panCamera(int x1, int y1, int x2, int y2, int increment) {
		increment += 2;
		int dx = (x2 - x1);
		int dy = (y2 - y1);
		// integer square root of the squared distance
		long rest = (dx * dx + dy * dy), bit = 0x1l << 62, root = 0;
		// Bitwise square root: bit starts at 4^31 and moves down two bits per pass, settling one
		// result bit each time. For a squared distance of 2500 it yields 50.
		while (bit > 0) {
			if (rest >= root + bit) {
				rest -= (root + bit);
				root >>= 1;
				root += bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		int distance = (int) root;
		int travelled = 0;
		// If the two points are equal, distance is 0 and the loop never runs, so there is no division
		// by zero.
		while (travelled < distance) {
			travelled += increment;
			int nx = x1 + (x2 - x1) * travelled / distance, ny = y1 + (y2 - y1) * travelled / distance;
			// The last step can pass the target when travelled exceeds distance, and these clamps
			// hold nx and ny at the end point. Example: an increment of 12 over a distance of 50
			// reaches travelled 60, where nx would be 36 for a target x of 30; it is cut to 30.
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
			paint2(graphics);
			display.flushGraphics();
			pause(20L);
		}
	}

	// Centres the camera on the unit, clamping at the map edges.
	public final void centerOn(GridUnit unit, int panSpeed) {
		if (unit == null) {
			return;
		}

		// tiles are 24 pixels wide
		int unitPixelX = unit.gridX * 24;
		int unitPixelY = unit.gridY * 24;
		// Camera's top-left so the unit's sprite sits at screen centre; the sprite's size is
		// halved so its middle, not its corner, is centred.
		int left = unitPixelX - (screenWidth / 2 - unit.spriteWidth / 2);
		int top = unitPixelY - (screenHeight / 2 - unit.spriteHeight / 2);
		// stepX and stepY hold the unit's pixel offset from the screen-centre position when a map
		// edge stops the camera. They stay 0 when the camera can centre the unit.
		unit.stepX = 0;
		unit.stepY = 0;
		if (left < 0 || left + screenWidth >= map.pixelWidth || top < 0
				|| top + screenHeight >= map.pixelHeight) {
			int camX;
			int unitX;
			// Example on a 240-wide screen with a 24-wide sprite, where the centre x is 108: a
			// unit at cell 2 has pixel x 48, so left is -60. The camera stays at 0, the unit is
			// drawn at 48, and stepX is -60.
			if (left < 0) {
				camX = 0;
				unitX = unitPixelX;
				unit.stepX = -(screenWidth / 2 - unit.spriteWidth / 2 - unitX);
			} else if (left + screenWidth >= map.pixelWidth) {
				camX = map.pixelWidth - screenWidth;
				unit.stepX = unitPixelX
						- (camX + (screenWidth / 2 - unit.spriteWidth / 2));
				unitX = unit.stepX + (screenWidth / 2 - unit.spriteWidth / 2);
			} else {
				camX = left;
				unitX = screenWidth / 2 - unit.spriteWidth / 2;
			}

			int camY;
			int unitY;
			if (top < 0) {
				camY = 0;
				unitY = unitPixelY;
				unit.stepY = -(screenHeight / 2 - unit.spriteHeight / 2 - unitY);
			} else if (top + screenHeight >= map.pixelHeight) {
				camY = map.pixelHeight - screenHeight;
				unit.stepY = unitPixelY
						- (camY + (screenHeight / 2 - unit.spriteHeight / 2));
				unitY = unit.stepY + (screenHeight / 2 - unit.spriteHeight / 2);
			} else {
				camY = top;
				unitY = screenHeight / 2 - unit.spriteHeight / 2;
			}

			// Offsets are rounded toward zero to a multiple of moveSpeed. With moveSpeed 8, -60
			// becomes -56, because -60 % 8 is -4 in Java.
			unit.stepX -= unit.stepX % unit.moveSpeed;
			unit.stepY -= unit.stepY % unit.moveSpeed;
			// With a positive panSpeed the camera first steps from its current spot toward the target
			// before snapping there.
			if (panSpeed > 0) {
				panCamera(cameraX, cameraY, camX, camY, panSpeed);
			}

			map.setCamera(camX, camY);
			unit.setPixelX(unitX);
			unit.setPixelY(unitY);
		} else {
			if (panSpeed > 0) {
				panCamera(cameraX, cameraY, left, top, panSpeed);
			}

			map.setCamera(left, top);
			unit.setPixelX(screenWidth / 2 - unit.spriteWidth / 2);
			unit.setPixelY(screenHeight / 2 - unit.spriteHeight / 2);
		}
	}

	/**
	 * Always shows a three-row box with left button 0; the left-button argument and the two flags
	 * are not used. It returns 0 when the box is accepted and 1 when it is declined, as
	 * showBoxRows does.
	 */
	private int showBox(String message, byte ignoredLeftButton, byte rightButton,
			boolean ignoredFirst, boolean ignoredSecond, boolean paintScene) {
		return showBoxRows(3, message, (byte) 0, rightButton, paintScene);
	}

	private int showBoxRows(int rows, String message, byte leftButton, byte rightButton,
			boolean paintScene) {
		// Yields 1 when the box is declined and 0 when it is accepted.
		return !CommandChecker
				.show(message, rows, leftButton, rightButton, (byte) 0, display, paintScene) ? 1 : 0;
	}

	private void resetInteraction() {
		if (this.inBattle) {
			// In battle the screen is popped only without a unit menu or when the acting unit
			// isn't a Shot; otherwise nothing changes.
			if (this.unitMenu == null || !(this.actingUnit instanceof Shot)) {
				this.display.popScreen();
				return;
			}
		} else {
			this.display.popScreen();
			this.display.setButtons((byte) 3, (byte) -1);
		}
	}

	/**
	 * Adds delta with no bounds check and casts the result to short, so callers such as placeItem
	 * test the count first. Index 0 is money, so adjustCount(0, n) pays gold.
	 */
	final void adjustCount(int itemId, int delta) {
		this.itemCounts[itemId] = (short) (this.itemCounts[itemId] + delta);
	}

	/**
	 * Equips an item, or starts training a book, for the member with entity id unitId. The slot is
	 * party index * 3 + type - 1, so a type 2 item on party index 2 goes to equipSlots[7]. The
	 * previous item is taken out and returned to stock. If the inventory list is open, the used
	 * row goes when its count reaches 0 and the returned item gets a row if it has none. Types
	 * other than 1 to 3 change nothing.
	 */
	private void placeItem(int unitId, int itemId) {
		Item item;
		int slot = this.partyIndexOf(unitId);
		if (this.itemCounts[itemId] <= 0) {
			return;
		}
		item = Item.getById((byte) itemId);
		byte taken = 0;
		if (item.type == 1) {
			taken = this.takeItem((byte) unitId, (byte) 1);
			this.equipSlots[slot * 3] = (byte) itemId;
			this.itemCounts[itemId]--;
		} else if (item.type == 2) {
			taken = this.takeItem((byte) unitId, (byte) 2);
			this.equipSlots[slot * 3 + 1] = (byte) itemId;
			this.itemCounts[itemId]--;
		} else if (item.type == 3) {
			taken = this.takeItem((byte) unitId, (byte) 3);
			this.equipSlots[slot * 3 + 2] = (byte) itemId;
			// For books, the item's energy field holds the skill id to train, and progress
			// restarts at 0.
			this.units[slot].trainingSkillId = (byte) item.energy;
			this.units[slot].trainingProgress = 0;
			this.itemCounts[itemId]--;
		}

		if (this.inventoryPanel != null && this.itemCounts[itemId] == 0) {
			this.inventoryPanel.removeSelected();
		}

		if (taken != 0) {
			this.adjustCount(taken, 1);
			if (this.inventoryPanel != null) {
				Item returned = Item.getById(taken);
				ItemListPanel panel = this.inventoryPanel;
				String name = returned.name;
				short price = returned.price;
				// the returned item is added to the list only if not already shown
				for (int i = 0; i < panel.itemNames.length; i++) {
					if (panel.itemIds[i] == taken) {
						return;
					}
				}
				// The returned item's row is appended, and the selection jumps back to the first
				// row.
				String[] names = new String[panel.itemNames.length + 1];
				byte[] ids = new byte[panel.itemNames.length + 1];
				String[] prices = new String[panel.itemNames.length + 1];
				System.arraycopy(panel.itemNames, 0, names, 0, panel.itemNames.length);
				System.arraycopy(panel.itemIds, 0, ids, 0, panel.itemIds.length);
				System.arraycopy(panel.prices, 0, prices, 0, panel.itemNames.length);
				names[names.length - 1] = name;
				ids[ids.length - 1] = taken;
				prices[prices.length - 1] = price + "";
				panel.itemNames = names;
				panel.itemIds = ids;
				panel.prices = prices;
				panel.selected = 0;
				panel.detailScroll = 0;
				if (panel.itemNames.length > 0) {
					panel.showItem(panel.selected);
					return;
				}
				panel.wrapText("");
			}
		}

	}

	/**
	 * Empties one slot of a member and returns the item id that was there, or 0 if it was empty.
	 * slot counts from 1 here (1, 2 and 3 for offsets 0, 1 and 2), unlike getItemAt, which counts
	 * from 0. Emptying slot 3 also stops training. Any other slot value returns 0 and changes
	 * nothing.
	 */
	final byte takeItem(byte unitId, byte slot) {
		byte taken = 0;
		int index = this.partyIndexOf(unitId);
		if (slot == 1) {
			taken = this.equipSlots[index * 3];
			this.equipSlots[index * 3] = 0;
		} else if (slot == 2) {
			taken = this.equipSlots[index * 3 + 1];
			this.equipSlots[index * 3 + 1] = 0;
		} else if (slot == 3) {
			taken = this.equipSlots[index * 3 + 2];
			this.equipSlots[index * 3 + 2] = 0;
			this.units[index].trainingSkillId = 0;
			this.units[index].trainingProgress = 0;
		}

		return taken;
	}

	/**
	 * slot counts from 0: 0 reads the type 1 slot and 1 the type 2 slot, as useSkill does when
	 * adding equipment attack and defence. useSkill treats a null result as no equipment.
	 */
	final Item getItemAt(int unitId, int slot) {
		return Item.getById(this.equipSlots[this.partyIndexOf(unitId) * 3 + slot]);
	}

	/**
	 * Returns -1 when no member has that id, so callers must pass the id of a current member.
	 */
	private int partyIndexOf(int unitId) {
		for (int i = 0; i < this.unitCount; i++) {
			if (this.units[i].entityId == unitId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Lists the paid options as command ids and runs the chosen one through handleCommand. Each
	 * paid command comes back here when its confirmation is declined.
	 */
	private void showServiceMenu() {
		Vector options = new Vector();
		// Option 55 is offered only while scriptVars[128] is 0.
		if (this.scriptVars[128] == 0) {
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
				labels, null, optionIds, this.display)).setButtons((byte) 0,
				(byte) 1);
		byte choice;
		if ((choice = ChoiceMenu.show(true, menu, this.display)) != -1) {
			this.handleCommand(choice);
		}

	}

	/**
	 * Dispatches a command id: direct menu entries, save and load slots, battle actions (38 move,
	 * 39 skills, 44 rest) and the paid services. A -1 from a cancelled menu falls to default and
	 * does nothing, so nested menus can pass their result straight in.
	 */
	private void handleCommand(byte command) {
        switch (command) {
            case 0:
            case 43:
                this.characterScreen = new CharacterScreen(this, this.display);
                this.characterScreen.setListener(this);
                this.display.pushScreen(this.characterScreen);
                return;
            case 1:
            case 42:
                showInventory();
                return;
            case 2:
                showSkills();
                return;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 45:
            case 47:
                // These ids have labels but no action here.
                return;
            case 4:
                // On confirm, the whole screen stack is dropped and the display switches to state
                // 1. On decline, resetInteraction tidies up.
                if (showBox("你确定要退出游戏吗?", (byte) 0, (byte) 1, true, true, true) == 0) {
                    this.display.drainScreens();
                    wipeToBlack(this.graphics);
                    setActive(false);
                    this.display.setState((byte) 1);
                    return;
                }
                resetInteraction();
                return;
            case 10:
                // Both lists always hold 20 rows, padded with "-" and id -1 past the last member.
                String[] labels = new String[20];
                int[] memberIds = new int[20];
                String[] unitNames = getUnitNames();
                int[] unitIds = getUnitIds();
                for (int i = 0; i < 20; ++i) {
                    if (i < unitNames.length) {
                        labels[i] = unitNames[i];
                        memberIds[i] = unitIds[i];
                    } else {
                        labels[i] = "-";
                        memberIds[i] = -1;
                    }
                }
                ChoiceMenu dismissMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        7, "请离队员", labels, null, memberIds, this.display);
                dismissMenu.setButtons((byte) 0, (byte) 1);
                byte dismiss = ChoiceMenu.show(true, dismissMenu, this.display);
                // -1 means the list was cancelled, so control goes back to openMainMenu and nobody is
                // dismissed.
                if (dismiss == -1) {
                    openMainMenu();
                    return;
                }
                dismissUnit(dismiss);
                return;
            case 21:
                String[] saveNames = new String[] { this.slotLabels[0], this.slotLabels[1],
                        this.slotLabels[2] };
                // Entries here carry the save commands 23 to 25. The load menu below carries the
                // load commands 26 to 28, and the choice is run through handleCommand.
                int[] saveCommands = new int[] { 23, 24, 25 };
                ChoiceMenu saveMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        saveNames.length + 1, this.commandLabels[21], saveNames, null, saveCommands, this.display);
                saveMenu.setButtons((byte) 0, (byte) 1);
                handleCommand(ChoiceMenu.show(true, saveMenu, this.display));
                return;
            case 22:
                String[] loadNames = new String[] { this.slotLabels[0], this.slotLabels[1],
                        this.slotLabels[2] };
                int[] loadCommands = new int[] { 26, 27, 28 };
                ChoiceMenu loadMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        loadNames.length + 1, this.commandLabels[22], loadNames, null, loadCommands, this.display);
                loadMenu.setButtons((byte) 0, (byte) 1);
                handleCommand(ChoiceMenu.show(true, loadMenu, this.display));
                return;
            case 23:
            case 24:
            case 25:
                // The current slot is the static GameCanvas.saveSlot, and slot is the target.
                // Commands 23, 24 and 25 map to slots 0, 1 and 2, whose flags
                // are globalData[1] to globalData[3].
                int slot = command - 23;
                // The box is shown only for a slot already in use. Declining it (1) skips the
                // write, but dismissedUnits is still cleared below.
                if (globalData[slot + 1] != 1
                        || showBox("要覆盖原来的记录吗?", (byte) 0, (byte) 1, true, false, true) != 1) {
                    try {
                        // Three cases: with no current slot an empty store is created; with a
                        // different current slot, migrateStore is given the current and target
                        // store names; with the same slot, the store is reopened.
                        if (GameCanvas.saveSlot == -1) {
                            RecordStorage.initStore("shuihu_001slot" + slot, 13);
                        } else if (GameCanvas.saveSlot != slot) {
                            RecordStorage.migrateStore("shuihu_001slot" + GameCanvas.saveSlot,
                                    "shuihu_001slot" + slot);
                        } else {
                            RecordStorage.openStore("shuihu_001slot" + slot, 13,
                                    null);
                        }
                        // record 1: global progress
                        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
                        DataOutputStream dataOut = new DataOutputStream(byteArrayStream);
                        // The order of these writes is the layout of record 1. Changing it changes
                        // the format of every existing save. It must hold exactly 128 shorts, so
                        // itemCounts needs at least 128 entries.
                        dataOut.writeByte(1);
                        dataOut.writeByte(this.currentMap);
                        for (int i = 0; i < this.scriptVars.length; ++i) {
                            dataOut.writeByte(this.scriptVars[i]);
                        }
                        for (int i = 0; i < 128; ++i) {
                            dataOut.writeShort(this.itemCounts[i]);
                        }
                        for (int i = 0; i < this.equipSlots.length; ++i) {
                            dataOut.writeByte(this.equipSlots[i]);
                        }
                        dataOut.writeByte(this.unitCount);
                        for (int i = 0; i < this.unitCount; ++i) {
                            dataOut.writeByte(this.actorIds[i]);
                        }
                        // A null boxIds is written as a count of 0, which loadSlot reads back as
                        // no boxes.
                        if (this.boxIds == null) {
                            dataOut.writeByte(0);
                        } else {
                            dataOut.writeByte(ByteUtil.toSignedByte(this.boxIds.length));
                            for (int i = 0; i < this.boxIds.length; ++i) {
                                dataOut.writeInt(this.boxIds[i]);
                            }
                        }
                        RecordStorage.writeRecord(byteArrayStream.toByteArray(), 1);
                        // one record per unit, placed after the global record
                        for (int i = 0; i < this.unitCount; ++i) {
                            byteArrayStream = new ByteArrayOutputStream();
                            dataOut = new DataOutputStream(byteArrayStream);
                            this.units[i].writeState(dataOut);
                            RecordStorage.writeRecord(byteArrayStream.toByteArray(),
                                    2 + this.units[i].entityId);
                        }
                        // Dismissed members get their records rewritten too, and dismissedUnits is
                        // cleared afterwards, so recruiting them later reads their latest state
                        // from this slot.
                        if (this.dismissedUnits != null) {
                            Enumeration enumeration = this.dismissedUnits.elements();
                            while (enumeration.hasMoreElements()) {
                                Shot unit = (Shot) enumeration.nextElement();
                                byteArrayStream = new ByteArrayOutputStream();
                                dataOut = new DataOutputStream(byteArrayStream);
                                unit.writeState(dataOut);
                                RecordStorage.writeRecord(byteArrayStream.toByteArray(),
                                        2 + unit.entityId);
                            }

                        }
                        RecordStorage.close();
                        globalData[slot + 1] = 1;
                        RecordStorage.openStore("shuihu_001", 1, null);
                        // The slot label becomes the local time as hour:minute:second, followed by
                        // year-month-day, with no zero padding.
                        Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
                        String year = String.valueOf(currentTime.get(Calendar.YEAR));
                        String month = String.valueOf(currentTime.get(Calendar.MONTH) + 1);
                        String day = String.valueOf(currentTime.get(Calendar.DATE));
                        String hour = String.valueOf(currentTime.get(Calendar.HOUR_OF_DAY));
                        String minute = String.valueOf(currentTime.get(Calendar.MINUTE));
                        String second = String.valueOf(currentTime.get(Calendar.SECOND));
                        String timestamp = hour + ":" + minute + ":" + second + " ";
                        if (currentTime.get(Calendar.MONTH) + 1 <= 9 && currentTime.get(Calendar.DATE) <= 9) {
                            timestamp = timestamp + year + "-" + month + "-" + day;
                        } else if (currentTime.get(Calendar.MONTH) + 1 > 9 && currentTime.get(Calendar.DATE) > 9) {
                            timestamp = timestamp + year + "-" + month + "-" + day;
                        } else if (currentTime.get(Calendar.MONTH) + 1 <= 9 && currentTime.get(Calendar.DATE) > 9) {
                            timestamp = timestamp + year + "-" + month + "-" + day;
                        } else if (currentTime.get(Calendar.MONTH) + 1 > 9 && currentTime.get(Calendar.DATE) <= 9) {
                            timestamp = timestamp + year + "-" + month + "-" + day;
                        }
                        slotLabels[slot] = timestamp;
                        saveGlobalData();
                        RecordStorage.close();
                        this.showBox("记录已经保存!", (byte) 0, (byte) -1, true, true, true);
                        // The current slot changes only after every write has succeeded, since an
                        // exception skips this line.
                        GameCanvas.saveSlot = (byte) slot;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The dismissed units are dropped whether the save ran, was declined or failed.
                if (this.dismissedUnits != null) {
                    this.dismissedUnits.clear();
                    this.dismissedUnits = null;
                }
                return;
            case 26:
            case 27:
            case 28:
                byte loadSlot = (byte) (command - 26);
                // A slot never saved does nothing.
                if (globalData[loadSlot + 1] != 1) {
                    return;
                }
                // The party, boxes and map are dropped so loadSlot and enterMap rebuild them; a
                // null units makes enterMap read the member records from the slot.
                this.display.popScreen();
                wipeToBlack(this.graphics);
                this.units = null;
                this.boxIds = null;
                releaseMapResources();
                // Item counts are zeroed before loading, so a count the save does not set is left
                // at 0.
                for (int i = 0; i < 128; i++) {
                    this.itemCounts[i] = 0;
                }
                GameCanvas.saveSlot = loadSlot;
                loadSlot(loadSlot);
                enterMap(this.savedMapId);
                this.display.setButtons((byte) 3, (byte) -1);
                if (this.dismissedUnits != null) {
                    this.dismissedUnits.clear();
                    this.dismissedUnits = null;
                }
                return;
            case 38:
                // mark the cells the player can reach from its current position
                int movePoints = this.actingUnit.stats[3] / 10;
                byte[][] movementCost = new byte[this.map.rows][this.map.cols];
                int area = ((movePoints << 1) - 1) * ((movePoints << 1) - 1);
                byte[][] outBuf = new byte[(area >> 1) + 1 << 1][2];
                this.pathFinder.applyOverlay(0);
                this.pathFinder.fillRegion(movementCost, (byte) this.actingUnit.gridX,
                        (byte) this.actingUnit.gridY, movePoints, 4, 0, outBuf);
                // The same cost grid is given to the player and set as the map's reachMap, so both
                // see one array.
                this.actingUnit.setAccessMap(movementCost);
                this.map.reachMap = movementCost;
                // undoX, undoY and undoFacing take the player's grid x, grid y and facing
                // before the move screen opens.
                this.undoX = (byte) this.actingUnit.gridX;
                this.undoY = (byte) this.actingUnit.gridY;
                this.undoFacing = (byte) this.actingUnit.facing;
                // The unit menu closes and handleKeys now moves the unit with the arrow keys. 16
                // or 32 confirms the move, and 64 returns the unit to undoX, undoY and undoFacing.
                this.display.popScreen();
                this.display.setButtons((byte) 0, (byte) 1);
                return;
            case 39:
                showSkillMenu();
                return;
            case 44:
                // Resting restores 5 hp and 5 energy and uses up the turn.
                restUnit(this.actingUnit);
                endTurn();
                return;
            case 48:
                int speedCommand;
                // globalData[4] of 0 or 1 offers modes 52 or 53. Any other value offers 54.
                if (globalData[4] == 0) {
                    speedCommand = 52;
                } else if (globalData[4] == 1) {
                    speedCommand = 53;
                } else {
                    speedCommand = 54;
                }
                int[] optionCommands;
                // In battle the menu offers only the sound toggle and the exit command 4, without
                // save, load or speed mode.
                if (this.inBattle) {
                    optionCommands = new int[] { isSoundOn() ? 50 : 51, 4 };
                } else {
                    optionCommands = new int[] { 21, 22, isSoundOn() ? 50 : 51,
                            speedCommand, 4 };
                }
                String[] optionLabels = labelsFor(optionCommands);
                ChoiceMenu optionsMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        optionLabels.length + 1, this.commandLabels[48],
                        optionLabels, null, optionCommands, this.display);
                optionsMenu.setButtons((byte) 0, (byte) 1);
                byte choice = ChoiceMenu.show(true, optionsMenu, this.display);
                handleCommand(choice);
                // In battle the view is repainted at once. Outside battle a speed change
                // re-centres units[0], because centring rounds its offsets to the new moveSpeed.
                if (this.inBattle) {
                    paint2(this.graphics);
                    return;
                } else if (choice == 52 || choice == 53 || choice == 54) {
                    centerOn(this.units[0], 2);
                }
                return;
            case 49:
                showServiceMenu();
                return;
            case 50:
                // Command 50 is offered while sound is on and turns it off; command 51 turns it
                // on.
                setGlobalFlags((byte) 0);
                return;
            case 51:
                setGlobalFlags((byte) 1);
                return;
            case 52:
                // 52, 53 and 54 are offered in modes 0, 1 and 2, and each moves to the next mode:
                // 0 to 1, 1 to 2, 2 to 0.
                setSpeedMode((byte) 1);
                return;
            case 53:
                setSpeedMode((byte) 2);
                return;
            case 54:
                setSpeedMode((byte) 0);
                return;
            case 55:
                // SMS purchase of double experience; the sent count is stored so it can be resumed
                int totalSMS2x = 2 / this.unitPrice;
                int tempCount = SaveStore.computeTimeDelta(10, totalSMS2x);
                totalSMS2x -= tempCount;
                if (showBoxRows(6, "是否觉得升级慢呢？连续发送" + tempCount
                        + "条短信(" + this.unitPrice + "元/条，不含通信费)" + "开通双倍经验后，将满足" +
                        "您的快速冲级欲望，是否付费？", (byte) 0, (byte) 1, false) != 0) {
                    showServiceMenu();
                    return;
                }
                int sent2x = 0;
                // Each pass sends one message. A failure asks to retry: continue retries and break
                // gives up. Each success but the last stores sent-before plus sent. The last one
                // grants the reward, stores 0, and ends the loop because sent now equals the
                // count.
                while (sent2x < tempCount) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMIDlet())
                            .checkLicense((byte) 10, (byte) 1);
                    if (result != 0) {
                        String askRetry1 = "发送失败，是否再试试？";
                        boolean inputResult = showBox(askRetry1, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent2x == tempCount) {
                        // scriptVars needs more than 128 entries. Entry 128 is saved with the
                        // rest of scriptVars in record 1.
                        this.scriptVars[128]++;
                        String endMsg1 = "付费成功，所有角色双倍经验功能已经开通！注意保存进度！！！";
                        showBox(endMsg1, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(10, 0);
                        continue;
                    }
                    SaveStore.saveTime(10, totalSMS2x + sent2x);
                    String hintMsg1 = "发送成功！还需发送" + (tempCount - sent2x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = showBox(hintMsg1, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            // Same flow as command 55 with service id 12; completion adds 100 of item 100.
            case 57:
                int totalSMS4x = 2 / this.unitPrice;
                int tempCount2 = SaveStore.computeTimeDelta(12, totalSMS4x);
                totalSMS4x -= tempCount2;
                if (showBoxRows(6, "连续发送" + tempCount2 + "条短信(" +
                        this.unitPrice + "元/条，不含通信费)" + "您将获得100个七星石！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showServiceMenu();
                    return;
                }
                int sent4x = 0;
                while (sent4x < tempCount2) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMIDlet())
                            .checkLicense((byte) 12, (byte) 1);
                    if (result != 0) {
                        String askRetry2 = "发送失败，是否再试试？";
                        boolean inputResult = showBox(askRetry2, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent4x == tempCount2) {
                        adjustCount(100, 100);
                        String endMsg2 = "付费成功，你获得100个七星石！注意保存进度！！！";
                        showBox(endMsg2, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(12, 0);
                        continue;
                    }
                    SaveStore.saveTime(12, totalSMS4x + sent4x);
                    String hintMsg2 = "发送成功！还需发送" + (tempCount2 - sent4x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";
                    boolean inputResult = showBox(hintMsg2, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            // Same flow with service id 13; completion adds one of item 43.
            case 58:
                int totalSMS5x = 2 / this.unitPrice;
                int tempCount5x = SaveStore.computeTimeDelta(13, totalSMS5x);
                totalSMS5x -= tempCount5x;
                if (showBoxRows(6, "想获得超高级的武林秘籍吗？连续发送" + tempCount5x + "条短信(" +
                        this.unitPrice + "元/条，不含通信费)" + "您将获得万佛朝宗秘籍一本！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showServiceMenu();
                    return;
                }
                int sent5x = 0;
                while (sent5x < tempCount5x) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMIDlet())
                            .checkLicense((byte) 13, (byte) 1);
                    if (result != 0) {
                        String askRetry5 = "发送失败，是否再试试？";
                        boolean inputResult = showBox(askRetry5, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent5x == tempCount5x) {
                        adjustCount(43, 1);
                        String endMsg5 = "付费成功，你获得万佛朝宗秘籍一本！注意保存进度！！！";
                        showBox(endMsg5, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(13, 0);
                        continue;
                    }
                    SaveStore.saveTime(13, totalSMS5x + sent5x);
                    String hintMsg5 = "发送成功！还需发送" + (tempCount5x - sent5x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = showBox(hintMsg5, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            // Same flow with service id 14; completion adds one of item 44.
            case 60:
                int totalSMS6x = 2 / this.unitPrice;
                int tempCount6x = SaveStore.computeTimeDelta(14, totalSMS6x);
                totalSMS6x -= tempCount6x;
                if (showBoxRows(6, "想获得超高级医疗术吗？连续发送" + tempCount6x +
                        "条短信(" + this.unitPrice + "元/条，不含通信费)" + "您将获得高级医疗术一本！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showServiceMenu();
                    return;
                }
                int sent6x = 0;
                while (sent6x < tempCount6x) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMIDlet())
                            .checkLicense((byte) 14, (byte) 1);
                    if (result != 0) {
                        String askRetry6 = "发送失败，是否再试试？";
                        boolean inputResult = showBox(askRetry6, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent6x == tempCount6x) {
                        adjustCount(44, 1);
                        String endMsg6 = "付费成功，你获得高级医疗术一本！注意保存进度！！！";
                        showBox(endMsg6, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(14, 0);
                        continue;
                    }
                    SaveStore.saveTime(14, totalSMS6x + sent6x);
                    String hintMsg6 = "发送成功！还需发送" + (tempCount6x - sent6x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = showBox(hintMsg6, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            // Same flow with service id 16; completion adds 10000 money to itemCounts[0].
            case 61:
                int totalSMS7x = 2 / this.unitPrice;
                int tempCount7x = SaveStore.computeTimeDelta(16, totalSMS7x);
                totalSMS7x -= tempCount7x;
                if (showBoxRows(6, "连续发送" + tempCount7x + "条短信(" +
                        this.unitPrice + "元/条，不含通信费)" + "您将获得10000两游戏币！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showServiceMenu();
                    return;
                }
                int sent7x = 0;
                while (sent7x < tempCount7x) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMIDlet())
                            .checkLicense((byte) 16, (byte) 1);
                    if (result != 0) {
                        String askRetry7 = "发送失败，是否再试试？";
                        boolean inputResult = showBox(askRetry7, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent7x == tempCount7x) {
                        // itemCounts is a short array. The added amount is kept only in memory
                        // until the player saves.
                        itemCounts[0] += 10000;
                        String endMsg7 = "付费成功，你获得10000两游戏币！注意保存进度！！！";
                        showBox(endMsg7, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(16, 0);
                        continue;
                    }
                    SaveStore.saveTime(16, totalSMS7x + sent7x);
                    String hintMsg7 = "发送成功！还需发送" + (tempCount7x - sent7x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = showBox(hintMsg7, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sleeps the calling thread; an interruption only prints its trace.
     */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Called when a pushed screen confirms. Screens are told apart by identity, so a field must
     * still point at the screen that raised the event.
     */
    public final void onEnter(ActionEvent event) {
        if (event == characterScreen) {
            characterScreen.confirmSelection();
            return;
        }
        if (event == inventoryPanel) {
            inventoryPanel.useSelected();
            return;
        }
        if (event == skillListScreen) {
            skillListScreen.confirmSkill();
            return;
        }
        if (event == this.unitMenu) {
            // The unit menu stores a command id per row, and the chosen id runs through
            // handleCommand, where 38, 39, 42, 43 and 44 are the battle actions.
            handleCommand(this.unitMenu.commandIds[this.unitMenu.selected]);
            return;
        }
        if (event == skillMenu) {
            // Entries with id 0 are shown as "-" by showSkillMenu, and -1 means no selection; neither
            // uses a skill.
            if (skillMenu.getSelectedValue() != 0 && skillMenu.getSelectedValue() != -1) {
                useSkill((byte) skillMenu.getSelectedValue(), (byte) 0, (byte) 0);
                return;
            }
        } else {
            if (event == shopMenu) {
                shopMenu.trade();
                return;
            }
            int index;
            if (event == mapMenu && (index = mapMenu.getSelectedIndex()) != -1) {
                // Map values 101 and 102 are paid scenes under service ids 18 and 19. When
                // SaveStore reports nothing left to send, the map opens without asking. Otherwise
                // the player must send the rest, and declining or giving up repaints the scene and
                // leaves the menu open.
                if (mapMenu.getSelectedValue() == 101) {
                    int perUnit = 2 / unitPrice;
                    int sendable = SaveStore.computeTimeDelta(18, perUnit);
                    int freeCount = perUnit - sendable;
                    int total = sendable;
                    if (sendable > 0) {
                        if (showBoxRows(6, new StringBuffer()
                                .append("\u8be5\u573a\u666f\u4e3a\u4ed8\u8d39\u573a\u666f\uff01\u8981\u8fdb\u5165\u8be5\u573a\u666f\u7ec3\u7ea7\uff0c\u4f60\u9700\u8981\u53d1\u9001")
                                .append(total).append("\u6761\u77ed\u4fe1(").append(unitPrice)
                                .append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u6c38\u4e45\u4f7f\u7528\uff0c\u4ee5\u540e\u8fdb\u5165\u8be5\u573a\u666f\u4e0d\u8981\u518d\u4ed8\u8d39\u3002")
                                .toString(), (byte) 0, (byte) 1, false) != 0) {
                            paint2(graphics);
                            return;
                        }
                        // Sends the remaining messages one at a time, storing the progress after each success
                        int sent = 0;
                        while (true) {
                            if (sent >= total) {
                                break;
                            }
                            byte result;
                            if ((result = new LicenseCheck((GameMIDlet) display.getMIDlet()).checkLicense((byte) 18, (byte) 1)) == 0) {
                                // On the last message the stored progress becomes 2 and the loop
                                // ends, falling through to enter the map.
                                if (++sent == total) {
                                    SaveStore.saveTime(18, 2);
                                    break;
                                }
                                SaveStore.saveTime(18, freeCount + sent);
                                if (showBox(new StringBuffer()
                                        .append("\u53d1\u9001\u6210\u529f\uff01\u8fd8\u9700\u53d1\u9001")
                                        .append(total - sent).append("\u6761\u77ed\u4fe1(").append(unitPrice)
                                        .append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                                        .toString(), (byte) 0, (byte) 1, true, true, false) != 0) {
                                    paint2(graphics);
                                    return;
                                }
                            } else if (showBox("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                                    (byte) 1, true, true, false) != 0) {
                                paint2(graphics);
                                return;
                            }
                        }
                    }
                } else if (mapMenu.getSelectedValue() == 102) {
                    int perUnit = 2 / unitPrice;
                    int sendable = SaveStore.computeTimeDelta(19, perUnit);
                    int freeCount = perUnit - sendable;
                    int total = sendable;
                    if (sendable > 0) {
                        if (showBoxRows(6, new StringBuffer()
                                .append("\u8be5\u573a\u666f\u4e3a\u4ed8\u8d39\u573a\u666f\uff01\u8981\u8fdb\u5165\u8be5\u573a\u666f\u7ec3\u7ea7\uff0c\u4f60\u9700\u8981\u53d1\u9001")
                                .append(total).append("\u6761\u77ed\u4fe1(").append(unitPrice)
                                .append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u6c38\u4e45\u4f7f\u7528\uff0c\u4ee5\u540e\u8fdb\u5165\u8be5\u573a\u666f\u4e0d\u8981\u518d\u4ed8\u8d39\u3002")
                                .toString(), (byte) 0, (byte) 1, false) != 0) {
                            paint2(graphics);
                            return;
                        }
                        int sent = 0;
                        while (true) {
                            if (sent >= total) {
                                break;
                            }
                            byte result;
                            if ((result = new LicenseCheck((GameMIDlet) display.getMIDlet()).checkLicense((byte) 19, (byte) 1)) == 0) {
                                if (++sent == total) {
                                    SaveStore.saveTime(19, 2);
                                    break;
                                }
                                SaveStore.saveTime(19, freeCount + sent);
                                if (showBox(new StringBuffer()
                                        .append("\u53d1\u9001\u6210\u529f\uff01\u8fd8\u9700\u53d1\u9001")
                                        .append(total - sent).append("\u6761\u77ed\u4fe1(").append(unitPrice)
                                        .append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                                        .toString(), (byte) 0, (byte) 1, true, true, false) != 0) {
                                    paint2(graphics);
                                    return;
                                }
                            } else if (showBox("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                                    (byte) 1, true, true, false) != 0) {
                                paint2(graphics);
                                return;
                            }
                        }
                    }
                }
                display.popScreen();
                // mapX, mapY and mapFacing must be parallel to the map menu entries, since
                // the selected index is used directly on all three.
                enterMap((byte) mapMenu.getSelectedValue(), mapX[index], mapY[index], mapFacing[index]);
            }
        }
    }

    public final void onExit(ActionEvent event) {
        // Each finished screen is closed and its field cleared so the next request builds a fresh
        // instance; inBattle decides whether to return to the battle view or to the menu.
        if (event == characterScreen) {
            display.popScreen();
            characterScreen = null;
            if (inBattle) {
                paint2(graphics);
                return;
            }
            openMainMenu();
            return;
        }
        if (event == inventoryPanel) {
            display.popScreen();
            inventoryPanel = null;
            if (inBattle) {
                paint2(graphics);
                return;
            }
            showInventory();
            return;
        }
        if (event == skillListScreen) {
            display.popScreen();
            skillListScreen = null;
            showSkills();
            return;
        }
        if (event == unitMenu) {
            // The unit menu only closes when the player has an action pending; that state is reset
            // first so it does not carry over.
            if (actingUnit.actionState != 0) {
                actingUnit.actionState = 0;
                display.popScreen();
                display.setButtons((byte) 0, (byte) 1);
                return;
            }
        } else {
            // Closing the skill menu returns to the battle view rather than to the unit menu.
            if (event == skillMenu) {
                display.popScreen();
                skillMenu = null;
                paint2(graphics);
                return;
            }
            // The shop only clears its field and pops; nothing else is reopened.
            if (event == shopMenu) {
                shopMenu = null;
                display.popScreen();
            }
        }
    }

    public final void onLeftSoftKey(ActionEvent event) {
        onEnter(event);
    }

    /**
     * Releases everything tied to the current map, plus the dismissed-member cache.
     */
    public final void destroy() {
        releaseMapResources();
        // The dismissed units are cleared last, after the other resources are released.
        if (dismissedUnits != null) {
            dismissedUnits.clear();
            dismissedUnits = null;
        }
    }

    /**
     * Drops sprites, the world, scripts, the skill cache, map arrays and icons so the next map or
     * stage can be loaded. Party members keep their data but lose their frames; enterMap reloads
     * the leader's frames and enterStage the fighters'. unitMenu is cleared so openUnitMenu builds
     * a fresh one.
     */
    private void releaseMapResources() {
        cursorAnimation = null;
        digitsImage = null;
        for (int i = 0; i < unitCount && units != null; i++) {
            if (units[i] != null) {
                units[i].frames = null;
                units[i].currentFrame = null;
                units[i].effectFrame = null;
                units[i].speechBubble = null;
                units[i].effectAnim = null;
            }
        }
        Animation.clearSprites();
        GridUnit.clearWorld();
        Resources.reset();
        if (Skill.skills != null) {
            Skill.skills.clear();
            Skill.skills = null;
        }
        if (map != null) {
            map.tileImages = null;
            map.tiles = null;
            map.animFrames = null;
            map.animState = null;
            System.gc();
            map = null;
        }
        icons = null;
        unitMenu = null;
        System.gc();
    }

    /**
     * Builds the skill list for the acting unit. Example: skillIds {5, 7, 9, 0} with last skill 9
     * are listed as 9, 5, 7 and then "-". Entries whose energy cost exceeds the unit's energy are
     * disabled. The menu is half the screen wide with four visible rows.
     */
    private void showSkillMenu() {
        // Works on a copy so reordering does not change actingUnit.skillIds.
        int[] ids = new int[actingUnit.skillIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = actingUnit.skillIds[i];
        }
        // Moves the player's last chosen entry to the front of the list
        if (actingUnit.lastSkillId != 0) {
            for (int i = 0; i < actingUnit.skillIds.length; i++) {
                if (actingUnit.skillIds[i] == actingUnit.lastSkillId) {
                    for (int shift = i; shift > 0; shift--) {
                        ids[shift] = ids[shift - 1];
                    }
                    ids[0] = actingUnit.lastSkillId;
                    break;
                }
            }
        }
        String[] labels = new String[ids.length];
        for (int i = 0; i < labels.length; i++) {
            if (ids[i] != 0) {
                labels[i] = Skill.nameOf((byte) ids[i]);
            } else {
                labels[i] = "-";
            }
        }
        skillMenu = new ChoiceMenu(screenWidth >> 1, 4, null, labels, null, ids, display);
        // Marks the entries whose cost exceeds the player's current energy
        boolean[] disabled = new boolean[ids.length];
        for (int i = 0; i < disabled.length; i++) {
            Skill skill;
            // Ids with no Skill found stay false.
            if ((skill = Skill.get((byte) ids[i])) != null && skill.spCost > actingUnit.energy) {
                disabled[i] = true;
            }
        }
        this.skillMenu.setDisabled(disabled);
        this.skillMenu.setButtons((byte) 0, (byte) 1);
        this.skillMenu.setListener(this);
        display.pushScreen(this.skillMenu);
    }

    /**
     * Returns 0 up, 1 down, 2 left or 3 right for the larger axis of the move from (fromX, fromY)
     * to (toX, toY); equal axes count as vertical. Example: (2, 2) to (5, 3) differs by 3 in x and
     * 1 in y, so it returns 3. These codes match the arrow keys in useSkill.
     */
    private static int directionOf(int fromX, int fromY, int toX, int toY) {
        if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            if (fromX > toX) {
                return 2;
            }
            return 3;
        }
        if (fromY > toY) {
            return 0;
        }
        return 1;
    }

    // Raises the level while the stored points reach the table's threshold, adding the table's gains
    private static boolean applyLevelUps(GridUnit actor) {
        boolean gained = false;
        System.out.println(new StringBuffer().append(actor.name).append(" exp:").append(actor.exp).append(" , ")
                .append(expTable[actor.stats[0]][thresholdColumn]).toString());
        // Each pass reads the row of the current level and then raises the level, so a large gain
        // can climb several levels. Example: level 3 with a threshold of 100 and 250 exp gains row
        // 3, keeps 150 exp and tests row 4. hp and energy are refilled to the new maxima, and
        // level 60 stops the loop.
        while (actor.stats[0] < 60 && actor.exp >= expTable[actor.stats[0]][thresholdColumn]) {
            actor.baseMaxHp += expTable[actor.stats[0]][hpGainColumn];
            actor.baseMaxEnergy += expTable[actor.stats[0]][energyGainColumn];
            actor.hp = actor.maxHp();
            actor.energy = actor.maxEnergy();
            actor.stats[1] += expTable[actor.stats[0]][attackGainColumn];
            actor.stats[2] += expTable[actor.stats[0]][defenceGainColumn];
            actor.stats[3] += expTable[actor.stats[0]][speedGainColumn];
            gained = true;
            actor.exp -= expTable[actor.stats[0]][thresholdColumn];
            actor.stats[0]++;
            if (actor.exp < 0) {
                actor.exp = 0;
            }
        }
        return gained;
    }

	/**
	 * Resolves one action of actingUnit with the given skill. A player unit first chooses a target
	 * cell for aimed skills or a direction for kind 0; computer units arrive with facing and
	 * target already set by handleKeys. Targets in the skill's pattern are then damaged or healed,
	 * rewards and training applied, the animation played, and endTurn called. Cancelling the
	 * choice reopens the unit menu instead.
	 */
	private void useSkill(byte skillId, byte targetX, byte targetY) {
		this.display.drainScreens();
		Skill skill = Skill.get(skillId);
		if (this.actingUnit instanceof Shot) {
			byte facing = -1;

			// Kind 0 is the plain attack aimed by direction; kind 1 and kind 2 (healing) are aimed
			// at a cell.
			if (skill.kind != 0) {
				//选择攻击位置
				byte range = skill.range;
				int side = (range << 1) - 1;
				// Rows of the scratch buffer for fillRegion, from side = 2*range-1. For range 3:
				// side = 5, (25>>1)+1 = 13, 13<<1 = 26.
				int spotRows = (side * side >> 1) + 1 << 1;
				byte[][] spots = new byte[spotRows][2];
				byte[][] accessMap = new byte[this.map.rows][this.map.cols];
				// fillRegion marks the cells within range of the unit under overlay 2, and the
				// cursor may only enter cells marked above 0.
				this.pathFinder.applyOverlay(2);
				this.pathFinder.fillRegion(accessMap, (byte) this.actingUnit.gridX, (byte) this.actingUnit.gridY, range, 4, 0, spots);
				this.map.reachMap = accessMap;
				this.display.resetButtons();
				// The target pattern is computed once around the unit. While drawing, it is
				// shifted by the cursor's offset so it follows the cursor.
				byte[][] area = skill.computeTargets((byte) this.actingUnit.gridX, (byte) this.actingUnit.gridY, (byte) 0);//计算攻击范围
				this.display.setButtons((byte) 0, (byte) 1);
				this.display.clearKeys();
				int cursorX = (byte) this.actingUnit.gridX;
				int cursorY = (byte) this.actingUnit.gridY;
				boolean selecting = true;
				int slideX = 0;
				int slideY = 0;
				int stepX = this.actingUnit.stepX;
				int stepY = this.actingUnit.stepY;
				byte[] chosenPoint = null;//终点gridX,gridY
				while (selecting) {
					if (slideX == 0 && slideY == 0) {
						// Keys 1, 2, 4 and 8 move the cursor one cell up, down, left and right, 16
						// or 32 confirms, and 64 cancels. A move starts a 24-pixel slide that
						// plays out at 8 pixels a frame, three frames, before the next key is
						// read.
						int key = this.display.getKeyState();
						if (key == 1) {
							//上移
							if (cursorY - 1 >= 0 && accessMap[cursorY - 1][cursorX] > 0) {
								slideY = -24;
								cursorY--;
							}
							continue;
						} else if (key == 2) {
							//下移
							if (cursorY + 1 < this.map.rows && accessMap[cursorY + 1][cursorX] > 0) {
								slideY = 24;
								cursorY++;
							}
							continue;
						} else if (key == 4) {
							//左移
							if (cursorX - 1 >= 0 && accessMap[cursorY][cursorX - 1] > 0) {
								slideX = -24;
								cursorX--;
							}
							continue;
						} else if (key == 8) {
							//右移
							if (cursorX + 1 < this.map.cols && accessMap[cursorY][cursorX + 1] > 0) {
								slideX = 24;
								cursorX++;
							}
							continue;
						} else if (key == 16 || key == 32) {
							chosenPoint = new byte[] {(byte) cursorX, (byte) cursorY};
							// Confirm leaves at once with a point. Cancel (64) still draws one
							// more frame and then leaves with chosenPoint null.
							break;
						} else if (key == 64) {
							//取消所攻击的位置
							selecting = false;
						}
					} else {
						// 光标每帧移动8像素，画面能滚动时跟着滚动
						if (slideX > 0) {
							//右移
							slideX -= 8;
							// The camera follows the cursor only while it can scroll and the
							// cursor is not off-centre the other way. While the cursor sits left
							// of centre (stepX < 0), its own offset moves back toward centre
							// instead.
							int nextX = this.cameraX + 8;
							if (this.map.canScrollToX(nextX) && stepX >= 0) {
								this.map.setCamera(nextX, this.cameraY);
							} else {
								stepX += 8;
							}
						} else if (slideX < 0) {
							//左移
							slideX += 8;
							int nextX = this.cameraX - 8;
							if (this.map.canScrollToX(nextX) && stepX <= 0) {
								this.map.setCamera(nextX, this.cameraY);
							} else {
								stepX -= 8;
							}
						}
						if (slideY > 0) {
							//下移
							slideY -= 8;
							int nextY = this.cameraY + 8;
							if (this.map.canScrollToY(nextY) && stepY >= 0) {
								this.map.setCamera(this.cameraX, nextY);
							} else {
								stepY += 8;
							}
						} else if (slideY < 0) {
							//上移
							slideY += 8;
							int nextY = this.cameraY - 8;
							if (this.map.canScrollToY(nextY) && stepY <= 0) {
								this.map.setCamera(this.cameraX, nextY);
							} else {
								stepY -= 8;
							}
						}
					}

					// Offset of the cursor from the unit in cells, used to shift the pattern
					// markers.
					byte offsetX = (byte) (cursorX - this.actingUnit.gridX);
					byte offsetY = (byte) (cursorY - this.actingUnit.gridY);
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					// Draws the same scene as paint2, but marks reach with icon 1 and the skill
					// pattern with icon 2.
					if (this.sceneState == 0) {
						GridUnit.updateAll();
						MapLoader loader = this.map;
						int rowEnd = loader.tileY + loader.viewRows + 2;
						rowEnd = rowEnd > loader.rows ? loader.rows : rowEnd;
						int colEnd = loader.tileX + loader.viewCols;
						colEnd = colEnd > loader.cols ? loader.cols : colEnd;
						int lastRow = rowEnd + 1 > loader.rows ? loader.rows : rowEnd + 1;
						int rowBottom = loader.pixelOffsetY + 24;
						int rowTop = loader.pixelOffsetY;
						GridUnit hidden = null;
						for (int row = loader.tileY; row < lastRow; row++) {
							if (row >= 0) {
								int cellLeft = loader.pixelOffsetX;
								for (int col = loader.tileX; col < colEnd && col >= 0; col++) {
									//显示地面障碍物
									int tile;
									if (row < rowEnd && 127 != (tile = loader.tiles[row][col] & 0x7f)) {
										//根据图像高度确定显示部分，调整锚点位置
										if (loader.tileImages[tile].getHeight() > 24) {
											graphics.drawImage(loader.tileImages[tile], cellLeft, rowBottom, Graphics.BOTTOM | Graphics.LEFT);
										} else {
											graphics.drawImage(loader.tileImages[tile], cellLeft, rowTop, Graphics.TOP | Graphics.LEFT);
										}
									}

									//最大可移动范围显示
									if (loader.reachMap[row][col] > 0) {
										loader.drawIcon(cellLeft + 1, rowTop + 1, 1, graphics);
									}
									cellLeft += 24;
								}

								//攻击范围
								for (int t = 0, count = area.length; t < count; t++) {
									// A marker is drawn in the row where its shifted pattern cell
									// lies.
									if (area[t][1] + offsetY == row) {
										graphics.setColor(0xffff00);
										loader.drawIcon((area[t][0] + offsetX) * 24 - loader.game.cameraX + 1, rowTop + 1, 2, graphics);
									}
								}

								//非 visible 的单位留到本行最后绘制
								for (int col = loader.tileX; col < colEnd && col >= 0; col++) {
									GridUnit unit = GridUnit.unitGrid[row][col];
									if (unit != null) {
										if (unit.visible) {
											unit.draw(graphics);
										} else {
											hidden = unit;
										}
									}
								}
								if (hidden != null) {
									hidden.draw(graphics);
									hidden = null;
								}
							}
							rowTop += 24;
							rowBottom += 24;
						}

						loader.updateAnimation();
						graphics.setColor(0);
					}
					//聊天框
					if (this.chatPending) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);//设置可视范围
						this.messageLog.paint(graphics);
						this.chatPending = this.messageLog.hasMessages();
					}
					// Subtracting the remaining slideX/slideY makes the cursor slide toward its new
					// cell instead of jumping.
					this.cursorAnimation.paint(cursorX * 24 - this.cameraX - slideX - 6, cursorY * 24 - this.cameraY - slideY + 6, this.graphics);
					this.cursorAnimation.nextFrame();
					this.display.flushGraphics();
					this.pause(20L);
				}//while

				// On cancel, the movement overlay the unit still holds is shown again, the camera
				// returns to the unit and the unit menu reopens; nothing is spent.
				this.map.reachMap = null;
				if (chosenPoint == null) {
					this.map.reachMap = this.actingUnit.accessMap;
					this.centerOn(this.actingUnit, 8);
					this.paint2(this.graphics);
					this.openUnitMenu((Shot) this.actingUnit);
					return;
				}
				targetX = chosenPoint[0];
				targetY = chosenPoint[1];
				facing = (byte) this.directionOf(this.actingUnit.gridX, this.actingUnit.gridY, targetX, targetY);
			} else {
				//选择方向
				int x = this.actingUnit.pixelX - this.cameraX + 6;
				int y = this.actingUnit.pixelY - this.cameraY + 6;
				int upX = x;
				int upY = y - 24;
				int downX = x;
				int downY = y + 24;
				int leftX = x - 24;
				int leftY = y;
				int rightX = x + 24;
				int rightY = y;

				Animation arrowUp = Animation.getSprite("r-2_3", false);
				Animation arrowDown = Animation.getSprite("r-2_2", false);
				Animation arrowLeft = Animation.getSprite("r-2_1", false);
				Animation arrowRight = Animation.getSprite("r-2_0", false);

				this.display.clearKeys();
				this.display.setButtons((byte) -1, (byte) 1);

				while (facing == -1) {
					int key;
					if ((key = this.display.getKeyState()) == 64) {
						this.paint2(this.graphics);
						this.openUnitMenu((Shot) this.actingUnit);
						return;
					}
					int direction;
					switch (key) {
						case 1: //Canvas.UP
							direction = 0;
							break;
						case 2: //Canvas.DOWN
							direction = 1;
							break;
						case 4: //Canvas.LEFT
							direction = 2;
							break;
						case 8: //Canvas.RIGHT
							direction = 3;
							break;
						default:
							direction = -1;
							break;
					}
					// Any key other than the four directions leaves facing at -1, so the loop
					// keeps waiting.
					facing = (byte) direction;
					this.paint2(this.graphics);
					arrowUp.paint(upX, upY, this.graphics);
					arrowUp.nextFrame();
					arrowDown.paint(downX, downY, this.graphics);
					arrowDown.nextFrame();
					arrowLeft.paint(leftX, leftY, this.graphics);
					arrowLeft.nextFrame();
					arrowRight.paint(rightX, rightY, this.graphics);
					arrowRight.nextFrame();
					this.display.flushGraphics();
					this.pause(20L);
				}
			}

			this.display.resetButtons();
			this.actingUnit.setFacing(facing);
			// Remembered so showSkillMenu lists this skill first next time.
			this.actingUnit.lastSkillId = skillId;//本次使用技能ID
		}

		this.actingUnit.setShowLabel(false);
		this.actingUnit.setAccessMap(null);
		this.map.reachMap = null;
		this.actingUnit.playAttack();

		byte[][] targets;//目标点集
		if (skill.kind == 0) {//普攻
			// A plain attack uses the pattern in the facing direction from the unit's own cell,
			// and that cell is also used as the effect origin.
			targets = skill.computeTargets((byte) this.actingUnit.gridX, (byte) this.actingUnit.gridY, (byte) this.actingUnit.facing);//计算攻击范围
			targetX = (byte) this.actingUnit.gridX;
			targetY = (byte) this.actingUnit.gridY;
		} else {//技能攻击
			targets = skill.computeTargets(targetX, targetY, (byte) 0);//计算攻击范围
			int speed = 8;
			// targetX * 24 is the cell's left pixel; subtracting half the screen less 12 puts the
			// cell's middle at the screen centre.
			int centredX = targetX * 24;
			int centredY = targetY * 24;
			centredX -= this.screenWidth / 2 - 12;
			centredY -= this.screenHeight / 2 - 12;

			//判断画面是否最大，无法在移动
			if ((centredX >= 0) && (centredX + this.screenWidth < this.map.pixelWidth) &&
					(centredY >= 0) &&
					(centredY + this.screenHeight < this.map.pixelHeight)) {
				this.panCamera(this.cameraX, this.cameraY, centredX, centredY, speed);
				this.map.setCamera(centredX, centredY);
			} else {
				int camX;
				int camY;
				if (centredX < 0) {
					camX = 0;
				} else if (centredX + this.screenWidth >= this.map.pixelWidth) {
					camX = this.map.pixelWidth - this.screenWidth;
				} else {
					camX = centredX;
				}
				if (centredY < 0) {
					camY = 0;
				} else if (centredY + this.screenHeight >= this.map.pixelHeight) {
					camY = this.map.pixelHeight - this.screenHeight;
				} else {
					camY = centredY;
				}
				this.panCamera(this.cameraX, this.cameraY, camX, camY, speed);
				this.map.setCamera(camX, camY);
			}
		}

		// Energy is spent here without a check. The player menu disables skills the unit cannot
		// afford, and a computer unit only attacks with enough energy for its dearest skill.
		this.actingUnit.energy -= skill.spCost;
		int expGain = 0;
		int hitCount = 0;
		GridUnit[] hits = new GridUnit[targets.length];
		GridUnit[] deads = new GridUnit[targets.length];
		int deadCount = 0;
		boolean levelUp = false;
		int[] damages = new int[targets.length];
		for (int i = 0; i < targets.length; i++) {
			GridUnit unit;
			// Cells marked -1 and empty cells are skipped. Damage skills hit only units of another
			// side; healing (kind 2) reaches only units of the acting unit's side.
			if (targets[i][0] != -1 && targets[i][1] != -1 && (unit = GridUnit.unitAt(targets[i][0], targets[i][1])) != null) {
				if (skill.kind != 2 && unit.side != this.actingUnit.side) {
					hits[hitCount] = unit;
					Random random = new Random();
					int effect;
					int defence;
					// Equipment defence counts only when the target is a Shot, and the acting
					// unit's equipment attack only when the target is not one; both are looked up
					// by entity id.
					if (unit instanceof Shot) {
						effect = this.actingUnit.stats[1] + skill.power;
						//获取防御人物装备
						Item firstEquip = this.getItemAt(unit.entityId, 0);
						Item secondEquip = this.getItemAt(unit.entityId, 1);
						defence = unit.stats[2];
						if (firstEquip != null) {
							defence += firstEquip.getDefense();
						}
						if (secondEquip != null) {
							defence += secondEquip.getDefense();
						}
					} else {
						//攻击人物装备
						Item firstEquip = this.getItemAt(this.actingUnit.entityId, 0);
						Item secondEquip = this.getItemAt(this.actingUnit.entityId, 1);
						effect = this.actingUnit.stats[1] + skill.power;
						if (firstEquip != null) {
							effect += firstEquip.getAttack();
						}
						if (secondEquip != null) {
							effect += secondEquip.getAttack();
						}
						defence = unit.stats[2];
					}

					//伤害为负时记为1
					int damage;
					// random.nextInt() % 5 lies between -4 and 4. Example: effect 30, defence 22
					// and a roll of -3 give 5. A negative result becomes 1, while exactly 0 stays
					// 0.
					if ((damage = effect - defence + random.nextInt() % 5) < 0) {
						damage = 1;
					}
					damages[hitCount] = (short) damage;
					unit.hp -= damages[hitCount];

					if (unit.hp <= 0) {
						// A unit that had already acted this round is counted in turnCount.
						// Lowering it keeps turnCount comparable with npcCount + activeCount,
						// which drop when the unit is removed.
						if (unit.actionState == GridUnit.ACTED) {
							this.turnCount--;
						}
						// Experience is the sum of the exp values of the defeated units, scaled
						// by expMultiplier below.
						expGain += unit.exp;
						deads[deadCount++] = unit;
					}
					hitCount++;
				} else if (skill.kind == 2 && unit.side == this.actingUnit.side) {
					//治疗
					hits[hitCount] = unit;
					// Healing adds skill.power, capped at maxHp, and the number shown is the
					// actual gain. Example: power 40 on 90 of 100 hp shows +10.
					damages[hitCount] = skill.power;
					short hpBefore = unit.hp;
					unit.hp += damages[hitCount];
					if (unit.hp > unit.maxHp()) {
						damages[hitCount] = (short) (unit.maxHp() - hpBefore);
						unit.hp = unit.maxHp();
					}
					hitCount++;
				}
			}
		}

		String learnedText = null;
		if (this.actingUnit instanceof Shot && hitCount > 0) {
			//正在学习的技能增加熟练度
			if (this.actingUnit.trainingSkillId != 0) {
				// Each attack that hits something adds the studied skill's progressPerHit. At 100 the skill
				// is learned and the counter resets.
				Skill studied = Skill.get(this.actingUnit.trainingSkillId);
				// Training advances only on a hit. Reaching 100 learns the skill, clears the book
				// from slot 3 without returning it to stock, and queues the message shown after
				// the turn.
				this.actingUnit.trainingProgress += studied.progressPerHit;
				if (this.actingUnit.trainingProgress >= 100) {
					this.actingUnit.trainingProgress = 0;
					this.actingUnit.addSkill(this.actingUnit.trainingSkillId);
					this.takeItem((byte) this.actingUnit.entityId, (byte) 3);
					this.actingUnit.trainingSkillId = 0;
					learnedText = "#r" + this.actingUnit.name + "#学会了#r" + studied.name + "#";
				}
			}
			// Only player units earn experience here: the defeated units' exp, scaled by
			// expMultiplier.
			this.actingUnit.exp += expGain * this.expMultiplier;
			levelUp = this.applyLevelUps(this.actingUnit);
		}

		int textOffset = 0;
		boolean running = true;
		boolean showDamage = true;
		boolean attackPlayed = false;
		boolean hitsPlayed = false;
		int spinCount = 0;
		int facing = this.actingUnit.facing;

		if (Skill.pending == null) {
			Skill.pending = new Hashtable();
		}
		int effectId;
		// Skill ids -35 and -50 use the effect sprite of the next id.
		if ((effectId = skill.id) == -35) {
			effectId++;
		} else if (effectId == -50) {
			effectId++;
		}

		String spriteKey = "eff" + effectId;
		// Effect type 1 loads the sprite set. A plain attack takes the variant for its facing, so
		// effect 12 facing 3 uses the key eff12-3.
		if (skill.effectType == 1) {
			Animation.loadSprite(spriteKey, Skill.pending, false);
			if (skill.kind == 0) {
				spriteKey = spriteKey + "-" + facing;//普攻的方向
			}
			skill.effect = (Animation) Skill.pending.get(spriteKey);
		}
		System.out.println("get sprite: " + spriteKey + (skill.effect != null ? " ok!" : " false!"));
		Skill.pending.clear();

		this.actingUnit.setShowLabel(false);
		// The loop plays in stages. The unit's attack animation finishes, the effect reaches its
		// hit frame and hit units react, and the effect plays out. Damage numbers then rise 3
		// pixels a frame up to 36 (12 frames), and finally defeated units spin for 8 frames and
		// are removed.
		while (running) {
			if (!attackPlayed && this.actingUnit.currentFrame.frame >= this.actingUnit.currentFrame.frameCount - 1) {
				attackPlayed = true;
			} else if (!hitsPlayed && skill.effect != null && skill.effect.frame >= skill.hitFrame) {
				hitsPlayed = true;
				//被击中的单位播放受击动作
				for (int j = 0; j < hitCount && skill.kind != 2; j++) {
					if (hits[j].actionState != 5) {
						GridUnit target = hits[j];
						int px = this.actingUnit.gridX;
						int py = this.actingUnit.gridY;
						int tx = hits[j].gridX;
						int ty = hits[j].gridY;
						// The reaction direction comes from the larger axis between the acting
						// unit and the target, for example 2 when the acting unit is to the left
						// on the x axis.
						target.playEffect(Math.abs(tx - px) > Math.abs(ty - py) ? px > tx ? 3 : 2 : py > ty ? 1 : 0);
					}
				}
			}

			GridUnit.updateAll();
			this.paint2(this.graphics);

			if (skill.effect != null && skill.effect.frame != skill.effect.frameCount && attackPlayed) {
				if (skill.kind == 2) {
					skill.drawEffects(hits, hitCount, this.cameraX, this.cameraY, this.graphics);
				} else {
					// The effect is anchored at the bottom centre of the target cell; a plain
					// attack shifts it 36 pixels up or down, or 24 sideways, to the cell in front.
					int x = targetX * 24 + 12 - this.cameraX;
					int y = targetY * 24 + 24 - this.cameraY;
					int dir = this.actingUnit.facing;
					if (skill.kind == 0) {
						if (dir == 0) {
							y -= 36;
						} else if (dir == 1) {
							y += 36;
						} else if (dir == 2) {
							x -= 24;
						} else {
							x += 24;
						}
					}
					skill.effect.paint(x, y, this.graphics);
				}
				skill.tick();
			} else if (this.actingUnit.actionState == GridUnit.ACTED && effectsDone(hits)) {
				if (this.actingUnit.actionState == GridUnit.ACTED && showDamage) {
					//伤害数字上浮
					if (hitCount != 0 && textOffset < 36) {
						textOffset += 3;
						this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						for (int k = 0; k < hitCount; k++) {
							int textX = hits[k].pixelX - this.cameraX + 12;
							int textY = hits[k].pixelY + 24 - this.cameraY;
							if (skill.kind != 2) {
								DisplayController.drawOutlinedString("-" + damages[k], textX, textY - textOffset, 16777215, 16711680, 33, this.graphics);
							} else {
								DisplayController.drawOutlinedString("+" + damages[k], textX, textY - textOffset, 16777215, 16711680, 33, this.graphics);
							}
						}
					} else {
						showDamage = false;
					}
				} else if (deadCount > 0 && spinCount < 8) {
					//阵亡单位转8次后移除
					spinCount++;
					for (int j = 0; j < deadCount; j++) {
						GridUnit dead = deads[j];
						if (dead.facing == 0) {
							dead.setFacing(2);
						} else if (dead.facing == 2) {
							dead.setFacing(1);
						} else if (dead.facing == 1) {
							dead.setFacing(3);
						} else if (dead.facing == 3) {
							dead.setFacing(0);
						}
						if (spinCount == 8) {
							// A fallen member is also marked -127 in battleMembers and is left
							// with 10 hp and 10 energy, while a fallen enemy's slot in npcs is
							// nulled. State 5 marks the unit as removed.
							if (deads[j] instanceof Shot) {
								this.activeCount--;
								for (int k = 0; k < this.unitCount; k++) {
									if (this.units[k] == deads[j]) {
										this.battleMembers[k] = -127;
										break;
									}
								}
								deads[j].hp = 10;
								deads[j].energy = 10;
							} else {
								for (int k = 0; k < this.npcs.length; k++) {
									if (this.npcs[k] == deads[j]) {
										System.out.println("remove enemy:" + this.npcs[k].name);
										this.npcs[k] = null;
										break;
									}
								}
								this.npcCount--;
							}
							deads[j].actionState = 5;
							GridUnit.removeUnit(deads[j]);
						}
					}
					this.pause(40L);
				} else {
					running = false;
				}
			}

			this.display.flushGraphics();
			this.pause(20L);
		}

		// endTurn clears actingUnit, so the acting unit is kept for the level-up message.
		GridUnit attacker = this.actingUnit;
		this.endTurn();
		skill.effect = null;
		if (learnedText != null) {
			this.showBox(learnedText, (byte) 0, (byte) -1, true, true, true);
		}
		if (attacker instanceof Shot && levelUp) {
			this.showBox(attacker.name + "的等级升到了" + attacker.stats[0] + "级!", (byte) 0, (byte) -1, true, true, true);
		}
	}

    /**
     * Returns false as soon as any non-null unit is in the EFFECT state. Null entries are skipped,
     * and an empty array gives true.
     */
    private static boolean effectsDone(GridUnit[] units) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].actionState == GridUnit.EFFECT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds 5 hp and 5 energy, each capped at its maximum. The rest command and computer units too
     * weak to attack both use it.
     */
    private static void restUnit(GridUnit unit) {
        unit.hp += 5;
        unit.energy += 5;
        if (unit.hp > unit.maxHp()) {
            unit.hp = unit.maxHp();
        }
        if (unit.energy > unit.maxEnergy()) {
            unit.energy = unit.maxEnergy();
        }
    }

    /**
     * Walks a unit cell by cell, painting every 20 ms frame until its action state returns to 0.
     * Without a path, finder finds one over reach. Entries equal to the current cell, such as a
     * path's start, are skipped. With animate false, moveForward is not called here.
     */
    private void moveUnitAlongPath(byte[][] reach, GridUnit unit, byte targetX, byte targetY, PathGrid finder, Vector path, boolean animate) {
        if (path == null && finder != null) {
            path = finder.findPath(reach, (byte) unit.gridX, (byte) unit.gridY, targetX, targetY);
        }

        int size = path.size();

        for (int index = 0; index < size; index++) {
            byte[] step;
            if ((step = (byte[]) path.elementAt(index))[0] != unit.gridX || step[1] != unit.gridY) {
                unit.beginMove(directionTo((byte) unit.gridX, (byte) unit.gridY, step[0], step[1]));

                while (unit.actionState != 0) {
                    pause(20L);
                    if (animate) {
                        unit.moveForward();
                    }

                    paint2(graphics);
                    display.flushGraphics();
                }
            }
        }

        unit.actionState = 0;
        unit.refreshFrame();
        pause(20L);
    }

    /**
     * Direction of one orthogonal step: 0 up, 1 down, 2 left, 3 right. A diagonal step or no move
     * returns 0.
     */
    private static int directionTo(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX) {
            if (fromY > toY) {
                return 0;
            }

            return 1;
        }

        if (fromY == toY) {
            if (fromX > toX) {
                return 2;
            }
            return 3;
        }

        return 0;
    }

    /**
     * Ends the current unit's turn: state 3 makes the turn picker pass it over. Also drops its
     * reach overlay. actingUnit must be non-null when this is called.
     */
    private void endTurn() {
        actingUnit.actionState = GridUnit.ACTED;
        actingUnit.setAccessMap(null);
        map.reachMap = null;
        actingUnit.setShowLabel(false);
        actingUnit.visible = true;
        actingUnit = null;
        display.drainScreens();
    }

    /**
     * Entry point for each key. In battle it runs the battle scripts, picks the next unit when
     * none is acting, and steers the player's move. Outside battle it passes the key to the
     * walking unit or opens the main menu, then runs the map scripts.
     */
    public final void handleKeys(int key) {
        if (inBattle) {
            Resources.execute((byte) 2);
            // The script may have ended the battle and entered the map; then no turn is picked.
            if (this.actingUnit == null && inBattle) {
                GridUnit next;
                if (activeCount != 0 && npcCount != 0) {
                    // Turn order: among units that have not acted, the one with the highest
                    // stats[3] goes. On a tie the first one found wins, with party members checked
                    // before enemies.
                    resetTurnFlags();
                    // the fastest unit that has not acted yet moves next
                    GridUnit fastest = null;
                    for (int index = 0; index < battleMembers.length; index++) {
                        if (battleMembers[index] == 1 && units[index].actionState != GridUnit.ACTED
                                && (fastest == null || fastest.stats[3] < units[index].stats[3])) {
                            fastest = units[index];
                        }
                    }
                    for (int index = 0; index < npcs.length; index++) {
                        if (npcs[index] != null && npcs[index].actionState != GridUnit.ACTED
                                && (fastest == null || fastest.stats[3] < npcs[index].stats[3])) {
                            fastest = npcs[index];
                        }
                    }
                    if (fastest == null) {
                        System.out.println("r=null");
                    }
                    next = fastest;
                } else {
                    next = null;
                }
                this.actingUnit = next;
                if (this.actingUnit != null) {
                    centerOn(this.actingUnit, 12);
                    this.actingUnit.visible = false;
                    turnCount++;
                    this.actingUnit.setShowLabel(true);
                    if (this.actingUnit instanceof Unit) {
                        // computer-controlled unit: pick a move and an action
                        paint2(graphics);
                        display.flushGraphics();
                        pause(20L);
                        int radius;
                        // Reach is totalSpeed/10, capped at 7; a totalSpeed of 85 gives 8,
                        // which is cut to 7.
                        if ((radius = actingUnit.totalSpeed() / 10) > 7) {
                            radius = 7;
                        }
                        byte[][] reach = new byte[map.rows][map.cols];
                        // Buffer for the reached cells: radius * radius * 4 rows, which is 196 for
                        // radius 7.
                        byte[][] tiles = new byte[radius * radius << 2][2];
                        pathFinder.applyOverlay(1);
                        int tileCount = pathFinder.fillRegion(reach, (byte) actingUnit.gridX, (byte) actingUnit.gridY, radius, 4, 0, tiles);
                        map.reachMap = reach;
                        actingUnit.setAccessMap(reach);
                        paint2(graphics);
                        display.flushGraphics();
                        // The reach overlay stays on screen for one second before the computer
                        // acts.
                        pause(1000L);
                        int acted = 0;
                        byte[] best = null;
                        byte maxCost = 0;
                        // skillIds is read up to its first zero slot. The highest spCost
                        // found is the energy a unit must have before it will attack.
                        for (int slot = 0; slot < actingUnit.skillIds.length && actingUnit.skillIds[slot] != 0; slot++) {
                            Skill skill;
                            if ((skill = Skill.get(actingUnit.skillIds[slot])).spCost > maxCost) {
                                maxCost = skill.spCost;
                            }
                        }
                        // A unit with at least 10 hp and energy for its dearest skill looks for an
                        // attack; otherwise it retreats and rests.
                        if (actingUnit.hp >= 10 && actingUnit.energy >= maxCost) {
                            int bestIndex = 0;
                            // Every empty reachable cell is scored: kind 0 skills by the targets
                            // hit in each facing, kind 1 skills by the targets around each cell in
                            // range. The best plan is {score, facing, skill slot, aim x, aim y},
                            // and a later cell replaces it only with a higher score.
                            for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                                byte tileX = tiles[tileIndex][0];
                                byte tileY = tiles[tileIndex][1];
                                byte[] plan;
                                if (GridUnit.unitGrid[tileY][tileX] == null) {
                                    int bestScore = 0;
                                    int bestDirection = -1;
                                    byte aimX = -1;
                                    byte aimY = -1;
                                    int skillSlot = 0;
                                    for (int slot = 0; slot < actingUnit.skillIds.length && actingUnit.skillIds[slot] != 0; slot++) {
                                        Skill skill;
                                        if ((skill = Skill.get(actingUnit.skillIds[slot])).kind == 0) {
                                            // scored once for each of the four facings
                                            int score;
                                            if ((score = skill.countTargets(tileX, tileY, (byte) 0)) > bestScore) {
                                                skillSlot = slot;
                                                bestScore = score;
                                                bestDirection = 0;
                                            }
                                            if ((score = skill.countTargets(tileX, tileY, (byte) 1)) > bestScore) {
                                                skillSlot = slot;
                                                bestScore = score;
                                                bestDirection = 1;
                                            }
                                            if ((score = skill.countTargets(tileX, tileY, (byte) 2)) > bestScore) {
                                                skillSlot = slot;
                                                bestScore = score;
                                                bestDirection = 2;
                                            }
                                            if ((score = skill.countTargets(tileX, tileY, (byte) 3)) > bestScore) {
                                                skillSlot = slot;
                                                bestScore = score;
                                                bestDirection = 3;
                                            }
                                        } else if (skill.kind == 1) {
                                            // scored for every cell within the skill's range
                                            byte range = skill.range;
                                            byte[][] area = new byte[map.rows][map.cols];
                                            int side = (range << 1) - 1;
                                            int cells = side * side;
                                            byte[][] spots = new byte[(cells >> 1) + 1 << 1][2];
                                            for (int spot = 0; spot < spots.length; spot++) {
                                                spots[spot][0] = -1;
                                            }
                                            pathFinder.applyOverlay(2);
                                            pathFinder.fillRegion(area, tileX, tileY, range, 4, 0, spots);
                                            int spotCount = spots.length;
                                            for (int spot = 0; spot < spotCount; spot++) {
                                                int score;
                                                if (spots[spot][0] != -1
                                                        && (score = skill.countTargets(spots[spot][0], spots[spot][1], (byte) 0)) > bestScore) {
                                                    skillSlot = slot;
                                                    bestScore = score;
                                                    bestDirection = -1;
                                                    aimX = spots[spot][0];
                                                    aimY = spots[spot][1];
                                                }
                                            }
                                        }
                                    }
                                    if (bestScore > 0) {
                                        plan = new byte[]{(byte) bestScore, (byte) bestDirection, (byte) skillSlot, aimX, aimY};
                                    } else {
                                        plan = null;
                                    }
                                } else {
                                    plan = null;
                                }
                                if (best == null || plan != null && best[0] < plan[0]) {
                                    best = plan;
                                    bestIndex = tileIndex;
                                }
                            }
                            if (best != null) {
                                moveUnitAlongPath(reach, actingUnit, tiles[bestIndex][0], tiles[bestIndex][1], pathFinder, null, true);
                                acted = 1;
                            }
                            // With no target in reach, a unit allowed to roam moves to the free
                            // cell closest to any fighting member, by a squared distance below 98.
                            // Example: a member 3 cells across and 4 down is at 25.
                            if (acted == 0 && actingUnit.autoMove) {
                                // no target in reach: close in on the nearest party member
                                int nearest = 98;
                                byte chosen = -1;
                                for (byte tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                                    if (GridUnit.unitAt(tiles[tileIndex][0], tiles[tileIndex][1]) == null) {
                                        for (int member = 0; member < unitCount; member++) {
                                            if (battleMembers[member] == 1) {
                                                byte memberX = (byte) units[member].gridX;
                                                byte memberY = (byte) units[member].gridY;
                                                int distance = (memberX - tiles[tileIndex][0]) * (memberX - tiles[tileIndex][0])
                                                        + (memberY - tiles[tileIndex][1]) * (memberY - tiles[tileIndex][1]);
                                                if (nearest > distance) {
                                                    nearest = distance;
                                                    chosen = tileIndex;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (chosen != -1) {
                                    moveUnitAlongPath(reach, actingUnit, tiles[chosen][0], tiles[chosen][1], pathFinder, null, true);
                                }
                            }
                            map.reachMap = null;
                            actingUnit.setAccessMap(null);
                            if (acted != 0) {
                                int direction;
                                // Facing -1 means a kind 1 skill, so the unit turns toward its aim
                                // cell.
                                if ((direction = best[1]) == -1) {
                                    direction = directionOf(actingUnit.gridX, actingUnit.gridY, best[3], best[4]);
                                }
                                actingUnit.setFacing(direction);
                                useSkill(actingUnit.skillIds[best[2]], best[3], best[4]);
                            }
                        } else {
                            // too weak to act: retreat as far as possible from the party and recover
                            int farthest = 2;
                            byte chosen = -1;
                            for (byte tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                                if (GridUnit.unitAt(tiles[tileIndex][0], tiles[tileIndex][1]) == null) {
                                    for (int member = 0; member < unitCount; member++) {
                                        if (battleMembers[member] == 1) {
                                            byte memberX = (byte) units[member].gridX;
                                            byte memberY = (byte) units[member].gridY;
                                            int distance = (memberX - tiles[tileIndex][0]) * (memberX - tiles[tileIndex][0])
                                                    + (memberY - tiles[tileIndex][1]) * (memberY - tiles[tileIndex][1]);
                                            if (farthest < distance) {
                                                farthest = distance;
                                                chosen = tileIndex;
                                            }
                                        }
                                    }
                                }
                            }
                            if (chosen != -1) {
                                moveUnitAlongPath(reach, actingUnit, tiles[chosen][0], tiles[chosen][1], pathFinder, null, true);
                            }
                            // This path leaves actingUnit set, and the next call ends its turn in
                            // the branch below.
                            restUnit(actingUnit);
                        }
                    } else {
                        openUnitMenu((Shot) this.actingUnit);
                    }
                }
            } else if (this.actingUnit != null) {
                // A computer unit still set here finished without useSkill, so its turn is closed
                // now.
                if (this.actingUnit instanceof Unit) {
                    this.actingUnit.actionState = GridUnit.ACTED;
                    this.actingUnit.setShowLabel(false);
                    this.actingUnit.visible = true;
                    this.actingUnit = null;
                } else if (key != 32 && key != 16) {
                    // Key 64 undoes the move, restoring the cell held in undoX and undoY and the
                    // saved facing. It then reopens the unit menu with its selection reset.
                    if (key == 64) {
                        // undo the move: put the unit back where it started
                        GridUnit.moveUnit(this.actingUnit, undoX, undoY);
                        actingUnit.resetPosition();
                        actingUnit.setFacing(undoFacing);
                        actingUnit.actionState = 0;
                        actingUnit.setAccessMap(null);
                        map.reachMap = null;
                        centerOn(actingUnit, 8);
                        unitMenu.shifted = false;
                        unitMenu.selected = 0;
                        display.pushScreen(unitMenu);
                    } else {
                        ((Shot) this.actingUnit).update(key);
                    }
                } else {
                    // Confirm after moving: if the unit on that cell has no targetUnit, state 2
                    // reopens the unit menu with row 1 selected.
                    if (GridUnit.unitGrid[this.actingUnit.gridY][this.actingUnit.gridX].targetUnit == null) {
                        this.actingUnit.actionState = 2;
                        openUnitMenu((Shot) this.actingUnit);
                    }
                }
            }
            paint2(graphics);
            return;
        }
        // While stagePending, the next key only resumes through enterStage(pendingStageId). The key itself is
        // not handled.
        if (stagePending) {
            enterStage(pendingStageId);
            stagePending = false;
            return;
        }
        // Key 32 opens the main menu; any other key goes to the walking unit.
        if (key == 32) {
            openMainMenu();
        } else {
            units[selectedIndex].update(key);
        }
        Resources.execute((byte) 2);
        // A step is seen by one scan only, so a trigger at a cell runs once per arrival.
        stepFinished = false;
        paint2(graphics);
    }

    /**
     * Draws the current frame into g. Flat tiles and reach markers come first, then the tall tiles
     * and units row by row so nearer rows cover farther ones, then the message log. While
     * sceneState is not 0, only a black fill and the log are drawn.
     */
    public final void paint2(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (sceneState == 0) {
            GridUnit.updateAll();
            int lastRow = map.tileY + map.viewRows;
            int endRow = lastRow > map.rows ? map.rows : lastRow;
            int lastCol = map.tileX + map.viewCols;
            int endCol = lastCol > map.cols ? map.cols : lastCol;
            int y = map.pixelOffsetY + 24;
            int row = map.tileY;
            GridUnit hidden = null;
            // floor tiles and reach markers
            while (row < endRow) {
                if (row >= 0) {
                    int col = map.tileX;
                    int x = map.pixelOffsetX;
                    while (col < endCol) {
                        if (col >= 0) {
                            int tile;
                            // The low 7 bits give the tile index, and 127 means no tile. Tiles
                            // exactly 24 high are drawn flat here; taller ones are drawn in the
                            // second pass.
                            if ((tile = map.tiles[row][col] & 0x7f) != 127 && map.tileHeights[tile] == 24) {
                                g.drawImage(map.tileImages[tile], x, y - 24, Graphics.LEFT | Graphics.TOP);
                            }
                            if (map.reachMap != null && map.reachMap[row][col] > 0) {
                                map.drawIcon(x + 1, y + 1 - 24, 0, g);
                            }
                        }
                        col++;
                        x += 24;
                    }
                }
                row++;
                y += 24;
            }
            // tall tiles and units, row by row, so nearer rows overlap farther ones
            int tallRow = map.tileY;
            // Tall tiles are drawn upward from their row's bottom edge, so two extra rows below
            // the view are included to let their tops reach into it.
            int tallEndRow = endRow + 2 > map.rows ? map.rows : endRow + 2;
            int tallY = map.pixelOffsetY + 24;
            while (tallRow < tallEndRow) {
                if (tallRow >= 0) {
                    int col = map.tileX;
                    int x = map.pixelOffsetX;
                    while (col < endCol) {
                        int tile;
                        if (col >= 0 && (tile = map.tiles[tallRow][col] & 0x7f) != 127 && map.tileHeights[tile] > 24) {
                            g.drawImage(map.tileImages[tile], x, tallY - map.tileHeights[tile], Graphics.LEFT | Graphics.TOP);
                        }
                        col++;
                        x += 24;
                    }
                    for (int unitCol = map.tileX; unitCol < endCol; unitCol++) {
                        GridUnit unit;
                        if (unitCol >= 0 && (unit = GridUnit.unitGrid[tallRow][unitCol]) != null) {
                            if (unit.visible) {
                                unit.draw(g);
                            } else {
                                // An invisible unit, such as the acting unit in battle, is drawn
                                // last in its row so it lies on top; only the last one per row is
                                // kept.
                                hidden = unit;
                            }
                        }
                    }
                    if (hidden != null) {
                        hidden.draw(g);
                        hidden = null;
                    }
                }
                tallRow++;
                tallY += 24;
            }
            map.updateAnimation();
            g.setColor(0);
        }

        if (chatPending) {
            g.setClip(0, 0, screenWidth, screenHeight);
            messageLog.paint(g);
            chatPending = messageLog.hasMessages();
        }
    }

    /**
     * Draws the loading screen: a wrapped tip above a bar filled to done / total. Example: done 3
     * of 12 on a 232-pixel bar fills 58 pixels, drawn 1 pixel inside the frame. total must be
     * nonzero.
     */
    final void drawProgressBar(int tip, int done, int total) {
        // a new tip is shown at most every five seconds
        if (tip != tipIndex) {
            if (nowMillis() - tipTime >= 5000L) {
                Vector lines;
                DisplayController.wrapText(lines = new Vector(),
                        new String[]{
                                "\u521a\u5f00\u59cb\u4fee\u70bc\u7684\u6b66\u529f\u5e76\u4e0d\u80fd\u7acb\u5373\u4f7f\u7528,\u9700\u8981\u4fee\u70bc\u540e\u624d\u80fd\u4f7f\u7528",
                                "\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177",
                                "\u6218\u6597\u4e2d\u9009\u62e9\u5f85\u673a,\u6bcf\u56de\u5408\u53ef\u6062\u590d\u5c11\u91cfHP\u548cSP",
                                "\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177"}[tip],
                        screenWidth - 4);
                // tipIndex and tipTime change only when a new tip is accepted.
                tipLines = new String[lines.size()];
                for (int index = 0; index < tipLines.length; index++) {
                    tipLines[index] = (String) lines.elementAt(index);
                }
                tipIndex = (byte) tip;
                tipTime = nowMillis();
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int barY = screenHeight - DisplayController.fontHeight;
        int barWidth = screenWidth - 8;
        graphics.setColor(16777215);
        int textY = barY - 4;
        // Lines are drawn bottom-up from just above the bar, anchored at their bottom left.
        for (int index = tipLines.length - 1; index >= 0; index--) {
            graphics.drawString(tipLines[index], 4, textY, Graphics.LEFT | Graphics.BOTTOM);
            textY -= DisplayController.fontHeight + 1;
        }
        graphics.setColor(298556);
        graphics.fillRect(4, barY, barWidth, 6);
        int filled = done * barWidth / total;
        graphics.setColor(13955732);
        graphics.fillRect(5, barY + 1, filled - 2, 4);
        display.flushGraphics();
    }

    /**
     * Draws digits, '+' and '-' from the second row of num.png, one glyph at a time through a clip
     * window, and '/' in black with the font; other characters are skipped. Returns the width
     * drawn, so "12" returns two glyph widths.
     */
    final int drawNumber(String text, int x, int y, int anchor) {
        if (digitsImage == null) {
            // glyph sheet: 12 glyphs per row (0-9, '+', '-'), 3 rows
            digitsImage = DisplayController.loadImage("/num.png");
            digitWidth = digitsImage.getWidth() / 12;
            digitHeight = digitsImage.getHeight() / 3;
        }
        int startX = x;
        int length = text.length();
        int rowOffset = 1 * digitHeight;
        for (int index = 0; index < length; index++) {
            char ch;
            int glyphOffset;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                glyphOffset = (ch - 48) * digitWidth;
            } else if (ch == '+') {
                glyphOffset = 10 * digitWidth;
            } else {
                if (ch != '-') {
                    if (ch == '/') {
                        graphics.setClip(x, y, 32, 32);
                        int color = graphics.getColor();
                        graphics.setColor(0);
                        graphics.drawChar(ch, x, y + (digitHeight - DisplayController.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
                        x += DisplayController.font.charWidth(ch);
                        graphics.setColor(color);
                    }
                    continue;
                }
                glyphOffset = 11 * digitWidth;
            }
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(digitsImage, x - glyphOffset, y - rowOffset, Graphics.LEFT | Graphics.TOP);
            x += digitWidth;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return x - startX;
    }

    /**
     * Plays the grid wipe that covers the screen in black, then clears it.
     *
     * @param g graphics context
     */
    private void wipeToBlack(Graphics g) {
        // Phase 1 grows the black cells over a repainting scene until drawWipe reports full cover,
        // and phase 3 then ends the loop. The shared wipeFrame and wipePhase are reset so the next
        // wipe starts from the beginning.
        while (wipePhase < 3) {
            paint2(g);
            switch (wipePhase) {
                case 0:
                    wipeFrame = 0;
                    wipePhase = 1;
                    break;
                case 1:
                    if (drawWipe(g, screenWidth, screenHeight, 9, 6, 0, 0x14, true)) {
                        wipePhase = 3;
                        wipeFrame = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                case 2:
                    wipePhase = 3;
                    break;
            }
            wipeFrame++;
            display.flushGraphics();
            pause(5L);
        }
        wipeFrame = 0;
        wipePhase = 0;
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
    private void revealScene(Graphics g, boolean withOverlay) {
        long startTime = 0L;
        int startOffset = 0;
        int bannerSpeed = 0;
        if (withOverlay) {
            // The banner's start offset is twice the frame inset plus one line plus 2, and it is
            // negative so the banner approaches 0 from above.
            startOffset = (ActionEvent.borderHeight() << 1) + DisplayController.fontHeight + 2;
            bannerSpeed = 10;
            startTime = nowMillis();
        }
        int currentY = -startOffset;
        while (true) {
            if (wipePhase >= 3) {
                if (!withOverlay) {
                    wipeFrame = 0;
                    wipePhase = 0;
                    return;
                }
                // With the banner, the reveal also waits until currentY has climbed to 48 and one
                // second has passed since the start. bannerSpeed falls 10, 8, 6, 4, 2 and then
                // stays at 2.
                if (currentY >= 48) {
                    if (nowMillis() - startTime >= 1000L) {
                        wipeFrame = 0;
                        wipePhase = 0;
                        return;
                    }
                }
            }
            switch (wipePhase) {
                case 0:
                    wipeFrame = 0;
                    wipePhase = 1;
                    break;
                // Phase 1 paints the scene once and blanks it; phase 2 repaints and shrinks the
                // black cells until drawWipe reports them gone.
                case 1:
                    paint2(g);
                    wipePhase = 2;
                    wipeFrame = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 2:
                    paint2(g);
                    if (drawWipe(g, screenWidth, screenHeight, 9, 6, 0, 0x14, false)) {
                        wipePhase = 3;
                    }
                    break;
            }
            if (withOverlay) {
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 2;
                g.setColor(0);
                g.fillRect(0, centerY - DisplayController.halfFontHeight - 2, screenWidth, DisplayController.fontHeight + 4);
                g.setColor(0xFFFFFF);
                g.drawString(map.mapName, centerX, centerY - DisplayController.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                currentY += bannerSpeed;
                if (bannerSpeed > 3) {
                    bannerSpeed -= 2;
                }
                wipeFrame++;
                display.flushGraphics();
                if (currentY == 0) {
                    pause(10L);
                }
                continue;
            }
            wipeFrame++;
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
        // Example on a 240 x 320 screen: cells are 40 x 35 and both steps are 1. Growing ends when
        // rectX and rectY have both reached 0 or below, at frame 20; shrinking ends when the width
        // and height have both reached 0 or below, also at frame 20.
        int cellWidth = width / 6;
        int cellHeight = height / 9;
        int stepX = cellWidth / 0x28;
        int stepY = cellHeight / 0x28;
        if (stepX < 1) {
            stepX = 1;
        }
        if (stepY < 1) {
            stepY = 1;
        }
        int rectX;
        int rectY;
        int rectWidth;
        int rectHeight;
        if (zoomIn) {
            rectX = (cellWidth / 2) - (wipeFrame * stepX);
            rectY = (cellHeight / 2) - (wipeFrame * stepY);
            rectWidth = 2 * wipeFrame * stepX;
            rectHeight = 2 * wipeFrame * stepY;
            if (rectX <= 0 && rectY <= 0) {
                return true;
            }
        } else {
            rectX = wipeFrame * stepX;
            rectY = wipeFrame * stepY;
            rectWidth = cellWidth - 2 * wipeFrame * stepX;
            rectHeight = cellHeight - 2 * wipeFrame * stepY;
            if (rectWidth <= 0 && rectHeight <= 0) {
                return true;
            }
        }
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                g.fillRect(rectX + (col * cellWidth), rectY + (row * cellHeight), rectWidth, rectHeight);
            }
        }
        return false;
    }

    /**
     * Opens the command bar (unitMenu) for a hero, laid out by the hero's action state.
     *
     * @param hero the unit being acted upon
     */
    private void openUnitMenu(Shot hero) {
        if (unitMenu == null) {
            unitMenu = new ItemSelector(this, display);
        }
        unitMenu.setListener(this);
        // A unit that has not acted starts at row 0 with no cancel key. After moving, row 1 is
        // selected, and the cancel key, handled in onExit, returns to moving.
        if (hero.actionState == 0) {
            unitMenu.setButtons((byte) 0, (byte) -1);
            unitMenu.shifted = false;
            unitMenu.selected = 0;
        } else {
            unitMenu.setButtons((byte) 0, (byte) 1);
            unitMenu.shifted = true;
            unitMenu.selected = 1;
        }
        // The menu is centred vertically: (screenHeight - height) >> 1.
        unitMenu.setLocation(0, screenHeight - unitMenu.getHeight() >> 1);
        display.pushScreen(unitMenu);
    }

    /**
     * Returns all unit display names.
     *
     * @return array of unit names
     */
    final String[] getUnitNames() {
        // Names and ids are built in party order, so the two arrays stay parallel for menus.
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
        Vector found = new Vector();
        // Scans ids 1 to 127, because index 0 of itemCounts is money rather than an item.
        for (int i = 1; i < 128; i++) {
            if (itemCounts[i] != 0 && Item.getById((byte) i).type == type) {
                found.addElement(new Byte((byte) i));
            }
        }
        byte[] ids = new byte[found.size()];
        for (int i = 0; i < found.size(); i++) {
            ids[i] = ((Byte) found.elementAt(i)).byteValue();
        }
        return ids;
    }

    /**
     * Opens the inventory browser. Outside battle a category menu is shown first.
     */
    private void showInventory() {
        byte category = 0;
        // In battle no category menu appears, and category 0, the consumables useItem applies, is
        // listed.
        if (!inBattle) {
            int[] types = new int[]{0, 1, 2, 3, 4};
            ChoiceMenu typeMenu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2),
                    types.length + 1, "查看物品", Item.categoryNames, null, types, display);
            typeMenu.setButtons((byte) 0, (byte) 1);
            // inventoryCategory remembers the chosen category between openings and is cleared on cancel.
            typeMenu.setSelected(inventoryCategory);
            category = ChoiceMenu.show(true, typeMenu, display);
            inventoryCategory = typeMenu.getSelectedIndex();
            if (category == -1) {
                inventoryCategory = 0;
                if (!inBattle) {
                    openMainMenu();
                }
                return;
            }
        }
        // The names here and the ids from getItemIdsOfType come from the same ascending scan, so
        // row i of both belongs to the same item.
        inventoryPanel = new ItemListPanel(category, this, display);
        Vector vector = new Vector();
        for (int i = 1; i < 128; i++) {
            Item item;
            if (itemCounts[i] != 0 && (item = Item.getById((byte) i)).type == category) {
                vector.addElement(item.name);
            }
        }
        String[] names = new String[vector.size()];
        vector.copyInto(names);
        byte[] ids = getItemIdsOfType(category);
        inventoryPanel.itemNames = names;
        inventoryPanel.itemIds = ids;
        // One price slot per row; the entries stay null in this view.
        inventoryPanel.prices = new String[inventoryPanel.itemIds.length];
        inventoryPanel.selected = 0;
        // showItem is called only when at least one item matches.
        if (names != null && inventoryPanel.itemNames.length > 0) {
            inventoryPanel.showItem(inventoryPanel.selected);
        }
        inventoryPanel.title = Item.categoryNames[category];
        inventoryPanel.setListener(this);
        display.pushScreen(inventoryPanel);
    }

    /**
     * Finds the index of a unit in the units array.
     *
     * @param unit the unit to find
     * @return the index, or -1 if not found
     */
    final int indexOfUnit(GridUnit unit) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] == unit) {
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
    private GridUnit findUnitById(int entityId) {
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
    private void showSkills() {
        String[] unitNames = new String[20];
        int[] unitIds = new int[20];
        String[] existingNames = getUnitNames();
        int[] existingIds = getUnitIds();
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
        charMenu.setButtons((byte) 0, (byte) 1);
        // trainMenuRow remembers the last chosen row between openings and is reset to 0 on
        // cancel.
        charMenu.setSelected(trainMenuRow);
        byte selectedId = ChoiceMenu.show(true, charMenu, display);
        trainMenuRow = charMenu.getSelectedIndex();
        if (selectedId != -1) {
            GridUnit selectedUnit = findUnitById(selectedId);
            skillListScreen = new SkillListScreen(this, display);
            skillListScreen.setButtons((byte) -1, (byte) 1);
            skillListScreen.setListener(this);
            skillListScreen.title = selectedUnit.name;
            preloadSkills(selectedUnit, Skill.openDataFile());
            Skill[] found = new Skill[selectedUnit.skillIds.length];
            int learnedCount = 0;
            // Learned skills end at the first zero in skillIds.
            for (int i = 0; i < selectedUnit.skillIds.length && selectedUnit.skillIds[i] != 0; i++) {
                found[i] = Skill.get(selectedUnit.skillIds[i]);
                learnedCount++;
            }
            String currentInfo;
            String prefix = "正在修炼：\n  ";
            // A trainingSkillId of 0 means nothing is being trained. Otherwise progress is shown as
            // trainingProgress out of 100.
            if (selectedUnit.trainingSkillId != 0) {
                Skill trained = Skill.get(selectedUnit.trainingSkillId);
                // The skill name and the progress are joined directly, as a name followed by
                // 40/100.
                currentInfo = new StringBuffer().append(prefix).append(trained.name).append(selectedUnit.trainingProgress)
                        .append("/100").toString();
            } else {
                currentInfo = new StringBuffer().append(prefix).append("无").toString();
            }
            Skill[] learnedSkills = new Skill[learnedCount];
            System.arraycopy(found, 0, learnedSkills, 0, learnedCount);
            skillListScreen.skills = learnedSkills;
            skillListScreen.selected = 0;
            Vector lines = new Vector();
            DisplayController.wrapText(lines, currentInfo, skillListScreen.width - 2 - 12);
            skillListScreen.lines = new String[lines.size()];
            lines.copyInto(skillListScreen.lines);
            skillListScreen.unit = selectedUnit;
            display.pushScreen(skillListScreen);
            return;
        }
        trainMenuRow = 0;
        openMainMenu();
    }

    /**
     * Dismisses a unit from the party after confirmation.
     * Takes back its items in slots 1 to 3 and keeps it in dismissedUnits.
     *
     * @param unitId entity ID of the unit to dismiss
     */
    private void dismissUnit(byte unitId) {
        // Id 0, the leader, cannot be dismissed.
        if (unitId == 0) {
            showBox("不是吧,连我你也想T?", (byte) 0, (byte) -1, true, true, true);
            return;
        }
        int i = 1;
        while (i < unitCount) {
            if (actorIds[i] != unitId) {
                i++;
                continue;
            }
            // Declining ends the search without changes.
            if (showBox("你确定要请\"" + units[i].name + "\"离开队伍吗?", (byte) 0, (byte) 1, true, false, true) == 0) {
                showSpeechBubble(0, units[i].name + ",你先回去吧,过一段时间我再回去找你!", (byte) 0);
                // The unit's items in slots 1 to 3 go back to stock before the unit is cached.
                for (byte slot = 1; slot <= 3; slot++) {
                    byte taken = takeItem(unitId, slot);
                    if (taken != 0) {
                        adjustCount(taken, 1);
                    }
                }
                if (dismissedUnits == null) {
                    dismissedUnits = new Hashtable();
                }
                dismissedUnits.put(new Byte(actorIds[i]), units[i]);
                System.out.println("fall out: " + actorIds[i] + " " + units[i].name);
                units[i] = null;
                actorIds[i] = -127;
                // Later members shift down one place together with their actor ids and equipment
                // bytes, and the freed entries are reset, so the party stays packed.
                int writeIdx = i;
                for (int j = i + 1; j < unitCount; j++) {
                    if (units[j] != null) {
                        units[writeIdx] = units[j];
                        actorIds[writeIdx] = actorIds[j];
                        // Each party index owns three bytes of equipSlots; they move with the unit.
                        System.arraycopy(equipSlots, j * 3, equipSlots, writeIdx * 3, 3);
                        equipSlots[j * 3] = equipSlots[j * 3 + 1] = equipSlots[j * 3 + 2] = 0;
                        units[j] = null;
                        actorIds[j] = -127;
                        writeIdx++;
                    }
                }
                unitCount--;
                return;
            }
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
        GridUnit hero = null;
        if (inBattle) {
            for (byte j = 0; j < unitCount; j++) {
                if (actingUnit == units[j]) {
                    unitIndex = j;
                    break;
                }
            }
            hero = actingUnit;
        } else {
            for (byte j = 0; j < unitCount; j++) {
                if (units[j].entityId == targetId) {
                    unitIndex = j;
                    hero = units[j];
                    break;
                }
            }
        }
        // selectedIndex and itemTargetIndex point at the target while the item applies; outside
        // battle, healActor and restoreSp read itemTargetIndex. selectedIndex is put back at the
        // end.
        byte savedIndex = selectedIndex;
        selectedIndex = unitIndex;

        Item item = Item.getById(itemId);
        itemTargetIndex = unitIndex;
        switch (item.type) {
            case 0: {                           // HP/SP consumable
                // The inventory screen is popped first. In battle the unit menu below it is popped
                // too before the effect shows.
                display.popScreen();
                itemCounts[itemId]--;
                if (itemCounts[itemId] < 0) {
                    itemCounts[itemId] = 0;
                }
                if (item.hp != 0) {
                    if (inBattle) {
                        display.popScreen();
                        unitMenu = null;
                    }
                    healActor(item.hp);
                }
                if (item.energy != 0) {
                    if (inBattle) {
                        if (unitMenu != null) {
                            display.popScreen();
                            unitMenu = null;
                        }
                        restoreSp(item.energy);
                    } else {
                        restoreSp(item.energy);
                    }
                }
                // Outside battle the inventory reopens; in battle, using a consumable takes the
                // turn.
                if (!inBattle) {
                    display.pushScreen(inventoryPanel);
                } else {
                    endTurn();
                }
                if (itemCounts[itemId] == 0) {
                    inventoryPanel.removeSelected();
                }
                break;
            }
            case 1:                             // Equipment
            case 2: {
                // isUsableBy and isTrainableBy decide. On success placeItem puts the item in, and
                // any item it replaces returns to stock.
                if (item.isUsableBy(hero)) {
                    placeItem(hero.entityId, itemId);
                    showBox(hero.name + "已经装备了" + item.name, (byte) 0, (byte) -1, true, true, true);
                } else {
                    showBox(hero.name + "没有达到装备" + item.name + "的条件！", (byte) 0, (byte) -1, false, false, true);
                }
                break;
            }
            case 3: {                           // Martial art
                if (item.isTrainableBy(hero)) {
                    placeItem(hero.entityId, itemId);
                    showBox("#r" + hero.name + "#开始修炼#r" + item.name + "#", (byte) 0, (byte) -1, true, true, true);
                } else {
                    showBox("#r" + hero.name + "#不能再修炼#r" + item.name + "#了！", (byte) 0, (byte) -1, false, false, true);
                }
                break;
            }
        }
        selectedIndex = savedIndex;
    }

    /**
     * Checks whether stepFinished is set and the selected unit stands at the given cell.
     */
    public final boolean isSelectedAt(int gridX, int gridY) {
        if (stepFinished && units[selectedIndex].gridX == gridX && units[selectedIndex].gridY == gridY) {
            return true;
        }
        return false;
    }

    public final boolean isTarget(byte entityId) {
        FacingUnit npc;
        // The cast requires the actor to be a FacingUnit or absent.
        if ((npc = (FacingUnit) GridUnit.findUnit(entityId)) != null) {
            if (units[selectedIndex].targetUnit == npc) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True when the player accepts the box.
     */
    public final boolean confirm(String message) {
        if (showBox(message, (byte) 0, (byte) 1, false, false, true) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a script variable has exactly the given value.
     *
     * @param index entry index
     * @param value  value to check
     * @return true if the entry equals the given value
     */
    public final boolean isVarEqual(int index, byte value) {
        if (scriptVars[index] == value) {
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
    public static boolean isHpAtMost(byte entityId, byte threshold) {
        GridUnit actor;
        if ((actor = GridUnit.findUnit(entityId)) == null) {
            return true;
        }
        if (actor.hp <= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the counter chosen by side is zero.
     *
     * @param side 0 = activeCount, other = npcCount
     * @return true if the chosen counter is 0
     */
    public final boolean isSideEmpty(byte side) {
        if (side == 0) {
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
    public static boolean isFacing(byte entityId, byte facing) {
        GridUnit actor;
        // Unlike isHpAtMost, there is no null check, so entityId must name an existing actor.
        if ((actor = GridUnit.findUnit(entityId)).facing == facing) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a script variable is less than the given value.
     *
     * @param index entry index
     * @param bound upper bound
     * @return true if the entry is less than bound
     */
    public final boolean isVarBelow(int index, byte bound) {
        if (scriptVars[index] < bound) {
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
        // The box counts only if it is the cell in front of units[0]; a front cell off the map
        // returns at once.
        int targetX = units[0].gridX;
        int targetY = units[0].gridY;
        int direction = units[0].facing;

        if (direction == GridUnit.DIR_N) {
            if (--targetY < 0) {
                return false;
            }
        } else if (direction == GridUnit.DIR_S) {
            if (++targetY >= map.rows) {
                return false;
            }
        } else if (direction == GridUnit.DIR_W) {
            if (--targetX < 0) {
                return false;
            }
        } else if (direction == GridUnit.DIR_E) {
            if (++targetX >= map.cols) {
                return false;
            }
        }

        if (gridX == targetX && gridY == targetY) {
            // Example: map 3, cell (7, 2) and mode 1 pack to 0x03070201.
            int id = currentMap << 24 | ByteUtil.toSignedByte(gridX) << 16
                    | ByteUtil.toSignedByte(gridY) << 8;
            if (boxIds == null) {
                boxIds = new int[1];
                boxIds[0] = id | mode;
            } else {
                // A box already recorded with mode 1 or 2 pays nothing. The very first box skips
                // this check because the array is new.
                int openedA = id | 1;
                int openedB = id | 2;
                for (int j = 0; j < boxIds.length; j++) {
                    if (boxIds[j] == openedA || boxIds[j] == openedB) {
                        return false;
                    }
                }
                int[] newArray = new int[boxIds.length + 1];
                System.arraycopy(boxIds, 0, newArray, 0, boxIds.length);
                newArray[newArray.length - 1] = id | mode;
                boxIds = newArray;
            }

            String prefix = "\u4f60\u83b7\u5f97";
            String message;
            if (itemId == 0) {
                // Index 0 of itemCounts holds money, so item id 0 pays money instead of an item.
                itemCounts[0] += count;
                message = prefix + count + "\u4e24";
            } else {
                Item item = Item.getById((byte) itemId);
                adjustCount(itemId, count);
                message = prefix + item.name + count + "\u4e2a";
            }

            if (mode == 1) {
                map.setTile(gridX, gridY, map.openedTile);
            }
            showBox(message, (byte) 0, (byte) -1, false, false, true);
        }
        return false;
    }

	/**
	 * Script test that is true when the actor with this id stands in the 3 x 3 block around the
	 * walking unit, the walker is idle, and no inventory, character or skill screen is open. It
	 * then stops the actor and records the fight: by id in mode 0, otherwise as a box entry typed
	 * 0x11 at the actor's home cell.
	 */
	public final boolean encounterNearby(byte id, byte mode) {
		GridUnit unit = GridUnit.findUnit(id);
		if(unit != null && units[selectedIndex].actionState == 0) {
			GridUnit hero = units[selectedIndex];
			if(unit.gridX >= hero.gridX - 1 && unit.gridX <= hero.gridX + 1 && unit.gridY >= hero.gridY - 1 && unit.gridY <= hero.gridY + 1) {
				// Refuses while any of these screens is open, leaving enemyBoxEntry untouched.
				if(inventoryPanel != null || characterScreen != null || skillListScreen != null) {
					return false;
				}

				enemyBoxEntry = 0;
				if(mode != 0) {
					enemyBoxEntry = currentMap << 24;
					enemyBoxEntry |= (ByteUtil.toSignedByte(unit.homeX)) << 16;
					enemyBoxEntry |= (ByteUtil.toSignedByte(unit.homeY)) << 8;
					enemyBoxEntry |= 0x11;
				} else {
					// With mode 0 the id is recorded instead, and spawnNpc will not spawn
					// that id again while it stays below foughtNpcCount.
					foughtNpcIds[foughtNpcCount++] = id;
				}

				unit.autoMove = false;
				unit.actionState = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * Same test as isCountAtLeast.
	 */
	public final boolean hasItemCount(byte itemId, byte count) {
		if(itemCounts[itemId] >= count) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the actor is the walker's current target. It then always records the fight as a
	 * 0x11 entry at the actor's home cell, for showVictory to add.
	 */
	public final boolean encounterTarget(byte npcId) {
		FacingUnit unit = (FacingUnit)GridUnit.findUnit(npcId);
		if(unit != null && units[selectedIndex].targetUnit == unit) {
			enemyBoxEntry = 0;
			enemyBoxEntry = currentMap << 24;
			enemyBoxEntry |= (ByteUtil.toSignedByte(unit.homeX)) << 16;
			enemyBoxEntry |= (ByteUtil.toSignedByte(unit.homeY)) << 8;
			enemyBoxEntry |= 0x11;
			return true;
		} else {
			return false;
		}
	}

	public final boolean isCountAtLeast(byte itemId, byte count) {
		if(itemCounts[itemId] >= count){
			return true;
		} else {
			return false;
		}
	}

	public final boolean hasPartyMembersAtLeast(byte count) {
		if(unitCount >= count){
			return true;
		} else {
			return false;
		}
	}

	static boolean actorHasSkill(byte actorId, byte skillId) {
		GridUnit unit = GridUnit.findUnit(actorId);
		if(unit == null) {
			return false;
		} else {
			// Any unit found must have a non-null skillIds array.
			byte[] skills = unit.skillIds;
			int length = skills.length;

			for(int index = 0; index < length; ++index) {
				if(skills[index] == skillId) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Sets a script variable and always returns true, so it can stand in a chain of script tests.
	 */
	final boolean setVarAndPass(byte index, byte value) {
		scriptVars[index] = value;
		return true;
	}

	/**
	 * False when no actor has that id.
	 */
	static boolean isAtPosition(byte actorId, byte gridX, byte gridY) {
		GridUnit unit = GridUnit.findUnit(actorId);
		if(unit != null) {
			if(unit.gridX == gridX && unit.gridY == gridY) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Queues text in the message log. paint2 keeps drawing it while chatPending is set and clears
	 * the flag once the log is empty.
	 */
	public final void showMessage(String message) {
		messageLog.addMessage(message, 0);
		chatPending = true;
	}

	/**
	 * Opens the destination list with mapIds as values and locked maps disabled. The choice
	 * arrives in onEnter, which enters the chosen map.
	 */
	private void showMapSelect() {
		boolean[] locked = new boolean[mapUnlocked.length];

		for(int i = 0; i < locked.length; ++i) {
			locked[i] = !mapUnlocked[i];
		}

		mapMenu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2), 8, "选择目的地", mapNames, 
				null, mapIds, display);
		
		mapMenu.setListener(this);
		mapMenu.setButtons((byte) 0, (byte) -1);
		mapMenu.setDisabled(locked);
		display.pushScreen(mapMenu);
	}

	/**
	 * Script entry for moving the party. Id 0 opens the destination list instead: its rows come
	 * from the mapName table, map 0's script then runs, where unlockMap can enable entries, and
	 * the menu is shown. Any other id leaves battle if needed, wipes, releases the old map and
	 * enters the new one with the walker at (gridX, gridY), facing facing.
	 */
	public final void enterMap(byte mapId, int gridX, int gridY, byte facing) {
		if(inBattle) {
			leaveBattle();
		}

		if(mapId == 0) {
			// Each map entry in the text table spans five fields: id, name, x, y, facing
			try {
				StringTable st = new StringTable("/text.s");
				String[] text = st.get("mapName");
				mapNames = new String[text.length / 5];
				mapIds = new int[text.length / 5];
				// mapUnlocked is rebuilt all false on every visit to map 0, so scripts unlock
				// entries each time.
				mapUnlocked = new boolean[text.length / 5];
				mapX = new byte[text.length / 5];
				mapY = new byte[text.length / 5];
				mapFacing = new byte[text.length / 5];

				for(int i = 0; i < text.length; i += 5) {
					mapIds[i / 5] = Byte.parseByte(text[i]);
					mapNames[i / 5] = text[i + 1];
					mapX[i / 5] = Byte.parseByte(text[i + 2]);
					mapY[i / 5] = Byte.parseByte(text[i + 3]);
					mapFacing[i / 5] = Byte.parseByte(text[i + 4]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Resources.reset();
			Resources.load(new StringBuffer().append("/map/s").append(mapId).append(".dat").toString(), this);
			Resources.execute((byte)0);
			showMapSelect();
		} else {
			entryFacing = facing;
			display.resetButtons();
			wipeToBlack(graphics);
			releaseMapResources();
			// Resources are released and collected twice with a pause before enterMap loads the
			// next map.
			System.gc();
			pause(250L);
			System.gc();
			// The hero's position and facing are set before enterMap.
			units[selectedIndex].gridX = gridX;
			units[selectedIndex].gridY = gridY;
			units[selectedIndex].setFacing(entryFacing);
			enterMap(mapId);
			resetInteraction();
		}
	}

	/**
	 * Adds an NPC without spawnNpc's checks and without counting it in npcCount.
	 */
	public static void addNpc(String name, int id, byte spriteId, byte gridX, byte gridY, byte facing, boolean autoMove) {
		GridUnit npc = new FacingUnit(name, id, spriteId, gridX, gridY, facing, autoMove, true);
		// A spriteId of -1 adds the NPC hidden.
		if(spriteId == -1) {
			npc.visible = false;
		}

		GridUnit.addUnit(npc);
		System.out.println(new StringBuffer().append("addNpc: ").append(npc.name).toString());
	}

	/**
	 * Adds an NPC unless a type 17 entry of this map sits at its cell or its id was already fought
	 * on this map; an added NPC counts in npcCount.
	 */
	public final void spawnNpc(String name, int id, byte spriteId, byte gridX, byte gridY, byte facing, boolean autoMove) {
		int index;
		if(boxIds != null && boxIds.length > 0) {
			for(index = 0; index < boxIds.length; ++index) {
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

		for(index = 0; index < foughtNpcCount; ++index) {
			if(id == foughtNpcIds[index]) {
				return;
			}
		}

		FacingUnit npcUnit = new FacingUnit(name, id, spriteId, gridX, gridY, facing, autoMove, true);
		GridUnit.addUnit(npcUnit);
		++npcCount;
	}

	/**
	 * Shows a dialogue box for the unit with that id and blocks, painting every 20 ms, until key
	 * 16 is pressed after the text has finished; other keys go to the box. The talk animation
	 * plays on the speaker meanwhile. When no unit has that id nothing is shown, but the pause and
	 * resetInteraction still run.
	 */
	final void showSpeechBubble(int unitId, String text, byte style) {
		GridUnit unit = GridUnit.findUnit(unitId);
		if(unit != null) {
			MessageBox box = new MessageBox(display);
			box.setListener(this);
			box.init(text, 2, style, null, unit.name);
			box.setLocation(0, screenHeight - box.getHeight());
			unit.startEffect(talkAnimation);
			display.pushScreen(box);
			boolean running = true;

			while(running) {
				paint2(graphics);
				int key = display.getKeyState();
				if(key == 16 && box.isFinished()) {
					display.popScreen();
					running = false;
				} else {
					box.handleKey(key);
				}

				display.flushGraphics();
				pause(20L);
			}

			unit.clearEffect();
			talkAnimation.setFrame((byte)0);
		}

		pause(200L);
		resetInteraction();
	}

	/**
	 * Turns the current target back and forgets it before closing the interaction.
	 */
	public final void clearTarget() {
		if(units[selectedIndex].targetUnit != null) {
			((FacingUnit)units[selectedIndex].targetUnit).turnBack();
			units[selectedIndex].targetUnit = null;
		}

		resetInteraction();
	}

	/**
	 * Scripts add shop stock one id at a time, and openShop consumes the list.
	 */
	final void addShopItem(byte itemId) {
		if(shopItemIds == null) {
			shopItemIds = new Vector();
		}

		shopItemIds.addElement(new Byte(itemId));
	}

	final void openShop() {
		// shopItemIds must be non-null here; it is emptied and set to null at the end.
		Item[] shopItems = new Item[shopItemIds.size()];

		int i;
		for(i = 0; i < shopItemIds.size(); ++i) {
			byte id = ((Byte)shopItemIds.elementAt(i)).byteValue();
			shopItems[i] = Item.getById(id);
		}

		Vector owned = new Vector();

		// Ids 0-127 with a non-zero count are offered as owned items, so itemCounts needs at
		// least 128 entries.
		for(i = 0; i < 128; ++i) {
			if(itemCounts[i] != 0) {
				Item item = Item.getById((byte)i);
				if(item != null) {
					owned.addElement(item);
				}
			}
		}

		// Empty lists are passed to the shop as null.
		Item[] items = new Item[owned.size()];
		owned.copyInto(items);
		if(shopItems.length == 0) {
			shopItems = null;
		}

		if(items.length == 0) {
			items = null;
		}

		shopMenu = new ShopMenu(this, display);
		shopMenu.itemLists[0] = shopItems;
		shopMenu.itemLists[1] = items;
		shopMenu.updateDescription();
		shopMenu.setButtons((byte)0, (byte)1);
		shopMenu.setListener(this);

		display.pushScreen(shopMenu);
		shopItemIds.removeAllElements();
		shopItemIds = null;
	}

	public final void setVar(int index, byte value) {
		scriptVars[index] = value;
	}

	/**
	 * Adds a member unless the party already holds 20. Ids above 2 must be paid for first under
	 * service id 11, with the same progress-saving flow as the paid commands. The member comes
	 * from dismissedUnits, then from its record in the current save slot, and otherwise is built
	 * fresh from role.dat, which also grants its starting items.
	 */
	public final void recruitMember(String memberName, byte memberId) {
		int sendCount;
		if(unitCount == 20) {
			showBox("你的队伍人数太多,不能再加入新成员了!", (byte)0, (byte)-1, false, false, true);
		} else {
			// Members with an id above 2 have to be paid for by SMS first
			if(memberId > 2) {
				int message = 2 / unitPrice;
				int timeDelta = SaveStore.computeTimeDelta(11, message);
				int delayTime = message - timeDelta;
				int total = timeDelta;
				if(showBoxRows(6, "要邀请#r" + memberName + "#加入队伍并成为战斗成员吗？你需要发送" + total + "条短信(" + unitPrice + "元/条，不含通信费)", (byte)0, (byte)1, false) != 0) {
					return;
				}

				sendCount = 0;

				while(true) {
					if(sendCount >= total) {
						break;
					}

					if((new LicenseCheck((GameMIDlet)display.getMIDlet())).checkLicense((byte)11, (byte)1) != 0) {
						int choice = showBox("发送失败，是否再试试？", (byte)0, (byte)1, true, true, false);
						if(choice != 0) {
							return;
						}
					} else {
						++sendCount;
						if(sendCount == total) {
							SaveStore.saveTime(11, 0);
							break;
						}

						SaveStore.saveTime(11, delayTime + sendCount);
						int choice = showBox("发送成功！还需发送" + (total - sendCount) + "条短信(" + unitPrice + "元/条，不含通信费)，是否继续？", (byte)0, (byte)1, true, true, false);
						if(choice != 0) {
							return;
						}
					}
				}
			}

			try {
				wipeToBlack(graphics);
				// Any world unit with the same id is removed first.
				GridUnit existing = GridUnit.findUnit(memberId);
				if(existing != null) {
					GridUnit.removeUnit(existing);
				}

				String[] roleData = null;
				if(dismissedUnits != null && dismissedUnits.containsKey(new Byte(memberId))) {
					units[unitCount] = (Shot)dismissedUnits.get(new Byte(memberId));
					dismissedUnits.remove(new Byte(memberId));
				} else {
					DataInputStream stream = null;
					if(saveSlot != -1) {
						RecordStorage.openStore(new StringBuffer().append("shuihu_001slot").append(saveSlot).toString(), 13, null);
						byte[] record = RecordStorage.readRecord(memberId + 2);
						RecordStorage.close();
						// A record is used only when it is longer than one byte and its first byte
						// is -14 or less; otherwise role.dat is read.
						if(record != null && record.length > 1 && record[0] <= -14) {
							stream = new DataInputStream(new ByteArrayInputStream(record));
						} else {
							stream = null;
						}
					}

					if(stream != null) {
						units[unitCount] = new Shot(stream, false);
						stream.close();
					} else {
						StringTable table = new StringTable("/role.dat");
						roleData = table.get(new StringBuffer().append("").append(memberId).toString());
						units[unitCount] = new Shot(memberId, roleData, false);
					}
				}

				actorIds[unitCount] = memberId;
				++unitCount;
				pause(300L);
				revealScene(graphics, false);
				showBox(new StringBuffer().append(units[unitCount - 1].name).append("已加入你的队伍!").toString(), (byte)0, (byte)-1, false, false, true);
				if(roleData != null) {
					String message = null;

					// Fields 21 to 24 are two (item id, count) pairs, and a zero id is skipped.
					// Example: "5", "2" adds two of item 5. Books (type 3) get a different counter
					// word in the message.
					for(int i = 21; i < 25; i += 2) {
						byte itemId;
						if((itemId = Byte.parseByte(roleData[i])) != 0) {
							byte count = Byte.parseByte(roleData[i + 1]);
							adjustCount(itemId, count);
							Item item = Item.getById(itemId);
							message = new StringBuffer().append("获得#r").append(item.name).append(count).toString();
							if(item.type == 3) {
								message = new StringBuffer().append(message).append("本#").toString();
							} else {
								message = new StringBuffer().append(message).append("个#").toString();
							}

							showBox(message, (byte)0, (byte)-1, false, false, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Adds hpDelta to the acting unit in battle, or to units[itemTargetIndex] outside it, capped
	 * at the maximum. It then floats the actual change upward 2 pixels a frame for 12 frames.
	 * Example: +50 on 80 of 100 hp shows +20.
	 */
	public final void healActor(int hpDelta) {
		System.out.println(new StringBuffer().append("addHp:").append(hpDelta).toString());
		GridUnit unit = null;
		if(inBattle) {
			unit = actingUnit;
		} else {
			unit = units[itemTargetIndex];
		}

		int hp = unit.hp + hpDelta;
		if(hp > unit.maxHp()) {
			hp = unit.maxHp();
		}

		hpDelta = hp - unit.hp;
		unit.hp += hpDelta;
		if(!inBattle) {
			// Outside battle the change goes to units[itemTargetIndex] but the floating text is drawn over
			// units[0].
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
				String text;
				if(hpDelta >= 0) {
					text = new StringBuffer().append("+").append(hpDelta).toString();
				} else {
					text = new StringBuffer().append("").append(hpDelta).toString();
				}

				DisplayController.drawOutlinedString(text, screenX, screenY - elapsed, 16777215, 16711680, Graphics.HCENTER | Graphics.BOTTOM, graphics);
			}

			display.flushGraphics();
			pause(20L);
		}

	}

	/**
	 * Same as healActor for energy, with the number drawn in green and always prefixed with '+'.
	 */
	private void restoreSp(int delta) {
		System.out.println(new StringBuffer().append("addSp:").append(delta).toString());
		GridUnit unit = null;
		if(inBattle) {
			unit = actingUnit;
		} else {
			unit = units[itemTargetIndex];
		}

		int energy = unit.energy + delta;
		if(energy > unit.maxEnergy()) {
			energy = unit.maxEnergy();
		}

		delta = energy - unit.energy;
		unit.energy += delta;
		if(!inBattle) {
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
				DisplayController.drawOutlinedString(new StringBuffer().append("+").append(delta).toString(), screenX, screenY - elapsed, 16777215, 52224, Graphics.HCENTER | Graphics.BOTTOM, graphics);
			}

			display.flushGraphics();
			pause(20L);
		}

	}

    /**
     * Plays the defeat screen: a curtain of black lines every 2 pixels grows 10 pixels a frame
     * while a four-line poem types one character per 80 ms. The first press of 16 or 32 shows
     * everything and the next one continues. A paid revive (service 17, two messages) is then
     * offered; accepting and succeeding restores the battle, and otherwise the game returns to
     * state 1.
     */
    public final void showDefeat() {
        showBox("战斗失败", (byte) 0, (byte) -1, true, true, true);
        playMusic((byte) 1, (byte) -1);
        display.setButtons((byte) 0, (byte) -1);
        String[] poem = {"心在山东身在吴，", "飘蓬江海谩嗟吁。", "他时若遂凌云志，", "敢笑黄巢不丈夫。"};
        int line = 0;
        int typed = 0;
        int top = (screenHeight - ((DisplayController.fontHeight << 2) + 90) >> 1) + DisplayController.halfFontHeight;
        display.clearKeys();
        int curtain = 0;
        while (true) {
            int y = top;
            graphics.setColor(0);
            for (int i = 0; i < curtain; i += 2) {
                graphics.drawLine(0, i, screenWidth, i);
            }
            if (curtain <= screenHeight + 10) {
                curtain += 10;
            }
            graphics.setColor(16777215);
            for (int i = 0; i <= line; i++) {
                if (i == line) {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, DisplayController.fontHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(poem[i].substring(0, typed), screenWidth - DisplayController.font.stringWidth(poem[i]) >> 1, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, DisplayController.fontHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(poem[i], screenWidth - DisplayController.font.stringWidth(poem[i]) >> 1, y, Graphics.LEFT | Graphics.TOP);
                }
                y += 30;
            }
            int key;
            if ((key = display.getKeyState()) != 32 && key != 16) {
                // 逐字显示诗句
                if (line < 3) {
                    typed++;
                    if (typed >= poem[line].length()) {
                        line++;
                        typed = 0;
                    }
                } else if (typed < poem[line].length()) {
                    typed++;
                }
                display.flushGraphics();
                pause(80L);
                continue;
            }
            if (line >= 3) {
                break;
            }
            // 按键跳过，直接显示全部诗句
            line = 3;
            typed = poem[3].length();
            curtain = screenHeight + 10;
            display.clearKeys();
        }
        setActive(false);
        if (showBoxRows(6, "还有希望，发送" + 2 + "条短信(" + 1 + "元/条，不含通信费)"
                + "，您将死亡复活，且获得5个大红和5个小红以应对下面的对挑战，同意付费吗？", (byte) 0, (byte) 1, false) == 0
                && new LicenseCheck((GameMIDlet) display.getMIDlet()).checkLicense((byte) 17, (byte) 2) == 0) {
            playMusic(musicId, musicLoops);
            restoreBattle();
            showBox("所有角色已复活！", (byte) 0, (byte) -1, true, true, true);
            setActive(true);
            return;
        }
        showBox("角色已死，请提进度", (byte) 0, (byte) -1, true, true, true);
        display.setState((byte) 1);
    }

    public final void showVictory() {
        actingUnit = null;
        showBox("战斗胜利", (byte) 0, (byte) -1, true, true, true);
        // Each fighting member gets expPool * (1 + activeCount) / (2 * activeCount), times
        // expMultiplier. Example: a pool of 300 and 3 members give 300 * 4 / 6 = 200 each.
        int expGain = expPool * (1 + activeCount) / (2 * activeCount) * expMultiplier;
        for (int i = 0; i < battleMembers.length; i++) {
            if (battleMembers[i] == 1) {
                units[i].exp += expGain;
                centerOn(units[i], 6);
                String message = units[i].name + "获得了经验:" + expGain + "点";
                if (applyLevelUps(units[i])) {
                    message = message + "\n等级提升到了" + units[i].stats[0] + "级";
                }
                showBox(message, (byte) 0, (byte) -1, true, true, true);
            }
        }
        System.out.println("win: " + enemyBoxEntry);
        if (enemyBoxEntry != 0) {
            // A nonzero enemyBoxEntry appends one entry to boxIds. It is then zeroed so it isn't
            // added again.
            if (boxIds == null) {
                boxIds = new int[1];
                boxIds[0] = enemyBoxEntry;
            } else {
                int[] grown = new int[boxIds.length + 1];
                System.arraycopy(boxIds, 0, grown, 0, boxIds.length);
                grown[grown.length - 1] = enemyBoxEntry;
                boxIds = grown;
            }
            enemyBoxEntry = 0;
        }
        leaveBattle();
    }

    public final void setActive(boolean active) {
        // State 0 means active and 2 means inactive. Only activation repaints the screen.
        sceneState = (byte) (active ? 0 : 2);
        if (sceneState == 0) {
            revealScene(graphics, true);
        }
    }

    /**
     * Paints and shows one frame, then sleeps, holding the scene on screen.
     */
    public final void pauseFrame(long millis) {
        try {
            paint2(graphics);
            display.flushGraphics();
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows sprite f<imageId> as the actor's speech bubble; the actor must exist.
     */
    public static void showActorBubble(byte actorId, byte imageId) {
        GridUnit.findUnit(actorId).startSpeech(Animation.getSprite("f" + imageId, false));
    }

    public static void setActorFacing(byte actorId, byte facing) {
        GridUnit.findUnit(actorId).setFacing(facing);
    }

    /**
     * Moves an actor steps cells in a straight line at no less than its own speed, restoring its
     * speed afterwards. Example: from (4, 4), three steps east give the path (5, 4), (6, 4), (7,
     * 4). wait decides whether moveUnitAlongPath advances the unit itself.
     */
    public final void moveActor(byte actorId, boolean wait, byte direction, byte steps, byte speed) {
        GridUnit unit = GridUnit.findUnit(actorId);
        if (speed < unit.moveSpeed) {
            speed = (byte) unit.moveSpeed;
        }
        Vector path = new Vector();
        byte x = (byte) unit.gridX;
        byte y = (byte) unit.gridY;
        switch (direction) {
            case GridUnit.DIR_N:
                for (int i = 0; i < steps; i++) {
                    y--;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case GridUnit.DIR_S:
                for (int i = 0; i < steps; i++) {
                    y++;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case GridUnit.DIR_W:
                for (int i = 0; i < steps; i++) {
                    x--;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case GridUnit.DIR_E:
                for (int i = 0; i < steps; i++) {
                    x++;
                    path.addElement(new byte[]{x, y});
                }
                break;
            default:
                break;
        }
        int oldSpeed = unit.moveSpeed;
        // The raised speed applies only for the duration of the moveUnitAlongPath call; the unit's own
        // value is put back afterwards.
        unit.moveSpeed = speed;
        moveUnitAlongPath(null, unit, x, y, null, path, wait);
        unit.moveSpeed = oldSpeed;
    }

    /**
     * Like moveActor, but the path to the target comes from map.findPath.
     */
    public final void moveActorTo(byte actorId, boolean wait, byte targetX, byte targetY, byte speed) {
        GridUnit unit = GridUnit.findUnit(actorId);
        if (speed < unit.moveSpeed) {
            speed = (byte) unit.moveSpeed;
        }
        Vector path = map.findPath(unit.gridX, unit.gridY, targetX, targetY);
        int oldSpeed = unit.moveSpeed;
        unit.moveSpeed = speed;
        moveUnitAlongPath(null, unit, targetX, targetY, null, path, wait);
        unit.moveSpeed = oldSpeed;
    }

    public static void removeActor(byte actorId) {
        GridUnit.removeUnitById(actorId);
    }

    // 每条记录：编号、27字节关卡头、NPC数量、每个NPC 5字节
    private static byte[] loadWarData(byte warId) {
        // The returned array drops the leading id: bytes 0 to 26 are the stage header, byte 27 is
        // the NPC count, and 5 bytes per NPC follow. Returns null when no record has this id.
        byte[] result = null;
        try {
            DataInputStream stream = new DataInputStream(openResource("".getClass(), "/war.dat"));
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte id = stream.readByte();
                if (id == warId) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int j = 0; j < 27; j++) {
                        out.write(stream.readByte());
                    }
                    byte npcTotal = stream.readByte();
                    out.write(npcTotal);
                    for (int j = 0; j < npcTotal * 5; j++) {
                        out.write(stream.readByte());
                    }
                    stream.close();
                    return out.toByteArray();
                }
                stream.skipBytes(27);
                stream.skipBytes(stream.readByte() * 5);
            }
            stream.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void enterStage(short stageId) {
        // The first call only stores the stage id in pendingStageId and sets stagePending. The load runs only
        // on a later call made while stagePending is already true.
        if (!stagePending) {
            stagePending = true;
            pendingStageId = stageId;
            return;
        }
        try {
            // From here the battle is built: party choice, map, members, enemies and scripts, with
            // inBattle and expMultiplier set first.
            inBattle = true;
            expMultiplier = 1;
            savedGridX = (byte) units[selectedIndex].gridX;
            savedGridY = (byte) units[selectedIndex].gridY;
            savedFacing = (byte) units[selectedIndex].facing;
            byte[] warData = loadWarData((byte) stageId);
            spawnPoints = new ObjectStack();
            // Header use: byte 0 is the battle map (0 keeps the current map), bytes 1 and 2 the
            // experience pool, and bytes 3 to 26 six four-byte groups.
            expPool = warData[1] << 8 & 0xff00 | warData[2] & 0xff;
            String[] names = new String[20];
            for (int i = 0; i < 20; i++) {
                if (units[i] != null) {
                    names[i] = units[i].name;
                } else {
                    names[i] = "-";
                }
            }
            String[] menuItems = new String[unitCount + 1];
            System.arraycopy(names, 0, menuItems, 0, unitCount);
            menuItems[unitCount] = "出战";
            int[] ids = new int[20];
            for (int i = 0; i < 20; i++) {
                if (units[i] != null) {
                    ids[i] = units[i].entityId;
                } else {
                    ids[i] = -127;
                }
            }
            int[] menuIds = new int[unitCount + 1];
            System.arraycopy(ids, 0, menuIds, 0, unitCount);
            menuIds[unitCount] = -127;
            byte[] selected = new byte[unitCount];
            byte[] required = new byte[unitCount];
            // 每组4字节：角色编号、x、y、朝向；编号小于20为必须出战的角色，否则为一个出生点
            for (int i = 3; i < 27; i += 4) {
                if (warData[i] < 20) {
                    for (int j = 0; j < menuIds.length; j++) {
                        if (warData[i] == menuIds[j]) {
                            menuItems[j] = menuItems[j] + "(必须)";
                            selected[j] = 1;
                            required[j] = 1;
                            GridUnit preset = findUnitById(warData[i]);
                            preset.presetX = warData[i + 1];
                            preset.presetY = warData[i + 2];
                            preset.presetFacing = warData[i + 3];
                            break;
                        }
                    }
                } else {
                    byte[] position = {warData[i + 1], warData[i + 2], warData[i + 3]};
                    spawnPoints.push(position);
                }
            }
            int rows = menuItems.length + 2;
            // The party menu lists the members plus a final confirm row with value -127, and shows
            // at most 8 rows.
            ChoiceMenu memberMenu = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2), rows > 8 ? 8 : rows, "选择出战角色",
                    menuItems, null, menuIds, display);
            memberMenu.setButtons((byte) 0, (byte) -1);
            memberMenu.setListener(this);
            int done = 0;
            activeCount = 0;
            // Required members are pre-selected with a star and counted; only the first six party
            // indexes are checked here.
            for (int i = 0; i < unitCount && i < 6; i++) {
                if (required[i] == 1) {
                    selected[i] = 1;
                    memberMenu.setItemText(memberMenu.getItemText(i) + " *", i);
                    activeCount++;
                }
            }
            display.pushScreen(memberMenu);
            while (true) {
                int key = display.getKeyState();
                memberMenu.handleKey(key);
                if (key == 32 || key == 16) {
                    int selectedId = memberMenu.getSelectedValue();
                    int index = memberMenu.getSelectedIndex();
                    if (selectedId != -127) {
                        // Toggling a member adds or removes the two-character " *" suffix and
                        // adjusts activeCount, capped at 6. Required members cannot be toggled.
                        if (required[index] != 1) {
                            String text = memberMenu.getSelectedText();
                            if (selected[index] == 1) {
                                selected[index] = 0;
                                memberMenu.setItemText(text.substring(0, text.length() - 2), index);
                                activeCount--;
                            } else if (activeCount < 6) {
                                selected[index] = 1;
                                memberMenu.setItemText(text + " *", index);
                                activeCount++;
                            } else if (activeCount >= 6) {
                                showBox("最多出战人数为6人", (byte) 0, (byte) -1, true, true, true);
                            }
                        }
                    } else {
                        done = 1;
                        display.popScreen();
                    }
                    display.clearKeys();
                }
                if (done != 0) {
                    break;
                }
                GridUnit.updateAll();
                paint2(graphics);
                display.flushGraphics();
                pause(20L);
            }
            // The selection array becomes battleMembers, indexed like units.
            battleMembers = selected;
            wipeToBlack(graphics);
            // A nonzero map id loads that map for the battle; 0 fights on the current map with a
            // cleared world and scripts.
            if (warData[0] != 0) {
                releaseMapResources();
                pause(50L);
                npcCount = 0;
                cameraX = 0;
                cameraY = 0;
                String mapName = warData[0] + "";
                this.map = new MapLoader(mapName, this);
                System.gc();
                pause(50L);
                this.map.setViewSize(screenWidth, screenHeight);
                GridUnit.setGame(this);
                GridUnit.initWorld(this.map);
            } else {
                GridUnit.clearWorld();
                Resources.reset();
                GridUnit.initWorld(this.map);
                GridUnit.setGame(this);
            }
            npcCount = warData[27];
            // loadDone counts loading steps against the total in loadTotal: four fixed steps plus
            // one per member and one per NPC. For example, 3 members and 5 NPCs give 12.
            loadTotal = npcCount + activeCount + 4;
            loadDone = 0;
            // This thread runs run() in loading mode and draws the progress bar while this method
            // keeps loading and raising loadDone.
            new Thread(this).start();
            System.gc();
            pause(200L);
            loadDone++;
            StringTable skillTable = Skill.openDataFile();
            loadDone++;
            System.out.println("goto war,step: 6 OK");
            savedBattleMembers = new byte[battleMembers.length];
            System.arraycopy(battleMembers, 0, savedBattleMembers, 0, battleMembers.length);
            savedActiveCount = activeCount;
            for (int i = 0; i < this.unitCount; i++) {
                if (battleMembers[i] == 1) {
                    units[i].reloadFrames();
                    preloadSkills(units[i], skillTable);
                    // Members with a required position use it; the others take spawn points from
                    // the stack, so there must be one per member without one.
                    if (units[i].presetX != -1) {
                        units[i].gridX = units[i].presetX;
                        units[i].gridY = units[i].presetY;
                        units[i].resetPosition();
                        GridUnit.addUnit(units[i]);
                        units[i].setFacing(units[i].presetFacing);
                        units[i].presetX = -1;
                        units[i].presetY = -1;
                        units[i].presetFacing = -1;
                    } else {
                        byte[] position = (byte[]) spawnPoints.pop();
                        units[i].gridX = position[0];
                        units[i].gridY = position[1];
                        units[i].resetPosition();
                        GridUnit.addUnit(units[i]);
                        units[i].setFacing(position[2]);
                    }
                    System.out.println("添加战斗人物:" + units[i].name + " " + units[i].gridX + " "
                            + units[i].gridY);
                    loadDone++;
                    units[i].presetX = -1;
                    units[i].presetY = -1;
                    units[i].presetFacing = -1;
                    // Start cells and facings are saved for restoreBattle.
                    units[i].savedX = (byte) units[i].gridX;
                    units[i].savedY = (byte) units[i].gridY;
                    units[i].savedFacing = (byte) units[i].facing;
                }
            }
            spawnPoints.clear();
            spawnPoints = null;
            npcs = new Unit[npcCount];
            StringTable npcTable = new StringTable("/npc.dat");
            for (int i = 0; i < npcCount; i++) {
                // Each enemy's five bytes go to Unit's constructor in order, with the second
                // converted to text as the npc.dat key.
                npcs[i] = new Unit(warData[28 + i * 5], npcTable.get(warData[29 + i * 5] + ""), warData[30 + i * 5],
                        warData[31 + i * 5], warData[32 + i * 5], false);
                npcs[i].reloadFrames();
                preloadSkills(npcs[i], skillTable);
                GridUnit.addUnit(npcs[i]);
                loadDone++;
                npcs[i].savedX = (byte) npcs[i].gridX;
                npcs[i].savedY = (byte) npcs[i].gridY;
                npcs[i].savedFacing = (byte) npcs[i].facing;
                System.out.println("添加战斗人物:" + npcs[i].name + " " + npcs[i].gridX + " "
                        + npcs[i].gridY);
            }
            System.gc();
            pause(200L);
            loadDone++;
            selectedIndex = 0;
            centerOn(units[selectedIndex], 0);
            initBattleState();
            turnCount = 0;
            // Must follow the map load, since it reads this.map's size and tiles.
            pathFinder = new PathGrid((byte) this.map.cols, (byte) this.map.rows, this.map.tiles, this);
            loadDone++;
            // Battle scripts come from /map/ws<stageId>.dat and run once with argument 0.
            Resources.load("/map/ws" + stageId + ".dat", this);
            System.gc();
            pause(100L);
            Animation.loadSprite("allgui", null, false);
            cursorAnimation = Animation.getSprite("cursor", false);
            Resources.execute((byte) 0);
            icons = DisplayController.loadImages("/road.png", 24, 24);
            Animation.loadSprite("eff-0", null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Battle-start state the war data does not carry. enterStage resets expMultiplier to 1; the
     * permanent double experience bought through option 55 (scriptVars[128]) raises it to 2.
     */
    private void initBattleState() {
        if (scriptVars[128] != 0) {
            expMultiplier = 2;
        }
    }

    /**
     * Used by the paid revive. The line-up saved at battle start returns to its start cells with
     * full hp and energy, the remaining enemies go back to their start cells, items 3 and 6 get
     * five more each, and a new round starts.
     */
    private void restoreBattle() {
        try {
            activeCount = savedActiveCount;
            System.arraycopy(savedBattleMembers, 0, battleMembers, 0, savedBattleMembers.length);
            for (int i = 0; i < unitCount; i++) {
                if (battleMembers[i] == 1) {
                    units[i].gridX = units[i].savedX;
                    units[i].gridY = units[i].savedY;
                    units[i].setFacing(units[i].savedFacing);
                    units[i].resetPosition();
                    units[i].hp = units[i].maxHp();
                    units[i].energy = units[i].maxEnergy();
                    GridUnit.addUnit(units[i]);
                }
            }
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i] != null && npcs[i].actionState != 5) {
                    GridUnit.moveUnit(npcs[i], npcs[i].savedX, npcs[i].savedY);
                    npcs[i].resetPosition();
                }
            }
            adjustCount(3, 5);
            adjustCount(6, 5);
            turnCount = 100;
            resetTurnFlags();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves two roles, chosen by randomState. Below 1 it is the splash loop: while the canvas is
     * shown it paints a frame, sleeps out frameDelay and adds frameDelay to baseTime until
     * frameLimit, then raises randomState and calls shutdown. Otherwise it is enterStage's loader
     * thread, drawing one of four random tips with the progress bar every 10 ms until loading
     * finishes.
     */
    public final void run() {
        if (randomState < 1) {
            while (baseTime < frameLimit) {
                if (isShown()) {
                    long start = System.currentTimeMillis();
                    this.splashTick();
                    this.repaint();
                    this.serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - start);
                    if (elapsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception e) {
                        }
                        // baseTime advances only while the canvas is shown, so it ends at exactly
                        // 2048 after 32 frames.
                        baseTime += frameDelay;
                    } else {
                        baseTime += frameDelay;
                    }
                }
            }
            this.incrementStage();
            try {
                this.shutdown();
                return;
            } catch (Exception e) {
                return;
            }
        }
    
        Random random = new Random();
        // Math.abs of a value from -3 to 3 picks tip 0 to 3.
        int type = Math.abs(random.nextInt() % 4);
        while (loadDone < loadTotal) {
            this.drawProgressBar(type, loadDone, loadTotal);
            pause(10L);
        }
    }

    public final void addItem(byte itemId, byte count) {
        grantItem(itemId, count);
    }

    /**
     * Script action 21: adds count items of id itemId to the inventory, the item counterpart of
     * addGold (action 22).
     */
    final void grantItem(byte itemId, byte count) {
        adjustCount(itemId, count);
    }

    /**
     * Money is itemCounts[0], and the sum is cast to short.
     */
    public final void addGold(int n) {
        itemCounts[0] = (short) (itemCounts[0] + n);
    }

    /**
     * Renames the map; the reveal replays to show the new name in its banner.
     */
    public final void setMapName(String name) {
        map.mapName = name;
        // The bar is redrawn at once only while sceneState is 0.
        if (sceneState == 0) {
            revealScene(graphics, true);
        }
    }

    public static void setUnitName(byte actorId, String name) {
        GridUnit actor = GridUnit.findUnit(actorId);
        if (actor != null) {
            actor.name = name;
        }
    }

    /**
     * Script removal of a member, never index 0. Equipment goes back to stock, the party is packed
     * down as in dismissUnit, and a message is shown. Unlike dismissUnit, the unit is not kept in
     * dismissedUnits.
     */
    public final void removeMember(byte id) {
        for (int i = 1; i < unitCount; i++) {
            if (actorIds[i] == id) {
                String leaving = units[i].name;
                wipeToBlack(graphics);
                for (byte slot = 1; slot <= 3; slot++) {
                    byte taken = takeItem(id, slot);
                    if (taken != 0) {
                        adjustCount(taken, 1);
                    }
                }
                units[i] = null;
                actorIds[i] = -127;
                unitCount--;
                int j = i;
                // unitCount was already lowered, so the loop runs to the old count.
                for (int k = i + 1; k < unitCount + 1; k++) {
                    if (units[k] != null) {
                        units[j] = units[k];
                        actorIds[j] = actorIds[k];
                        System.arraycopy(equipSlots, k * 3, equipSlots, j * 3, 3);
                        equipSlots[k * 3] = equipSlots[k * 3 + 1] = equipSlots[k * 3 + 2] = 0;
                        units[k] = null;
                        actorIds[k] = -127;
                        j++;
                    }
                }
                revealScene(graphics, true);
                String message = new StringBuffer().append(leaving).append("\u79bb\u5f00\u4e86\u961f\u4f0d!").toString();
                showBox(message, (byte) 0, (byte) -1, true, true, true);
            }
        }
    }

	/**
	 * Shows a choice built from '#'-separated options and stores the chosen value in
	 * scriptVars[index]. The options get values from base + 1 upward, so "Yes#No" with base 10
	 * stores 11 or 12. Every row shows prompt as its caption.
	 */
	final void showDialog(byte index, byte base, String prompt, String options) {
		int count = 1;
		Vector parts = new Vector();
		int offset = 0;
		// Options are separated by '#'
		for(int i = 0 ; i < options.length() ; i++) {
			if(options.charAt(i) == '#') {
				count++;
				parts.addElement(options.substring(offset, i));
				offset = i+1;
			}
		}
		if(count == 1) {
			parts.addElement(options);
		}else  {
			parts.addElement(options.substring(offset, options.length()));
		}
		String items[] = new String[count];
		int listIds[] = new int[count];
		for(int i = 0 ; i < count ; i++) {
			items[i] = (String)parts.elementAt(i);
			listIds[i] = base + 1 + i;
		}
		ChoiceMenu choice = new ChoiceMenu(this.screenWidth, count, null, items, null, listIds, display);
		choice.setButtons((byte)0, (byte)-1);
		choice.setLocation(0, 0);
		String names[] = new String[listIds.length];
		for (int i = 0; i < listIds.length; i++) {
			names[i] = prompt;
		}
		scriptVars[index] = ChoiceMenu.show(true, choice, names, display);
	}

	public final void compareGold(short minGold, byte index, byte base) {
	// When gold reaches minGold the slot gets base + 2, otherwise base + 1.
	if(itemCounts[0] >= minGold)
			scriptVars[index] = (byte)(base + 2);
		else
			scriptVars[index] = (byte)(base + 1);
	}

	/**
	 * Ends the battle with a notice and no rewards.
	 */
	public final void endBattle() {
		actingUnit = null;
		showBox("\u6218\u6597\u7ed3\u675f", (byte)0, (byte)-1, true, true, true);
		leaveBattle();
	}

	/**
	 * Adds the skill to the party member with that id only when state is 1; an unknown member is
	 * ignored.
	 */
	final void teachSkill(byte memberId, byte skillId, byte state) {
		GridUnit target = null;
		for(int i = 0 ; i < unitCount ; i++) {
			if(units[i].entityId == memberId) {
				target = units[i];
				break;
			}
		}
		if(target == null)
			return;
		if(state == 1)
			target.addSkill(skillId);
	}

	/**
	 * Stores a random value from 1 to max; max 3 gives 1, 2 or 3.
	 */
	final void randomizeVar(byte index, byte max) {
		Random random = new Random();
		int n = Math.abs(random.nextInt() % max) + 1;
		System.out.println("random: " + n);
		scriptVars[index] = (byte)n;
	}

	public final void showTypedText(String text) {
		display.typeText(text, 40L);
	}

	/**
	 * Hides the scene and switches the display to state 1.
	 */
	public final void returnToTitle() {
		setActive(false);
		display.setState((byte)1);
	}

	/**
	 * Queues a path for an actor as direction codes in its command queue instead of walking it
	 * here, so several actors can move at once. An unknown actor is ignored.
	 */
	final void queueMove(byte actorId, byte targetX, byte targetY, byte facing, byte speed) {
		GridUnit actor;
		if((actor = GridUnit.findUnit(actorId)) == null)
			return;
		Vector path;
		int count = (path = map.findPath(actor.gridX, actor.gridY, targetX, targetY)).size();
		int x = actor.gridX;
		int y = actor.gridY;
		// The current moveSpeed is saved in savedMoveSpeed and restored by waitForMovesEnd. Moving
		// the same actor again before that wait would overwrite the saved speed.
		actor.pendingMove = true;
		actor.savedMoveSpeed = actor.moveSpeed;
		actor.moveSpeed = speed;
		actor.restoreFacing = facing;
		// Queue one direction step per path cell
		for (int k = 0; k < count; k++) {
			byte cell[] = (byte[])path.elementAt(k);
			if (cell[0] == x && cell[1] == y)
				continue;
			int direction = directionTo((byte)x, (byte)y, cell[0], cell[1]);
			actor.commandQueue.push(new Byte((byte)direction));
			x = cell[0];
			y = cell[1];
		}
		if (movingActors == null) {
			movingActors = new Vector();
		}
		movingActors.addElement(actor);
	}

	final void waitForMovesEnd() {
		// The frame loop is blocked here, so this method paints and flushes itself every 20 ms. With
		// no queueMove since the last wait there is nothing to wait for.
		if (movingActors == null) return;
		waitingForMoves = true;
		boolean allStopped;
		do {
			allStopped = true;
			if(movingActors != null) {
				for(int i = 0 ; i < movingActors.size() ; i++) {
					GridUnit actor = (GridUnit)movingActors.elementAt(i);
					if(actor.pendingMove) {
						allStopped = false;
						break;
					}
				}

			}
			if(!allStopped) {
				pause(20L);
				paint2(graphics);
				display.flushGraphics();
			}
		}
		while(!allStopped);
		for(int i = 0 ; i < movingActors.size() ; i++) {
			GridUnit actor = (GridUnit)movingActors.elementAt(i);
			actor.moveSpeed = actor.savedMoveSpeed;
		}
		movingActors.removeAllElements();
		movingActors = null;
		waitingForMoves = false;
	}

	final void unlockMap(byte mapId) {
		// Index of the map id, 0 when not found
		int index = 0;
		for (int i = 0; i < mapIds.length; i++) {
			if (mapIds[i] == mapId) {
				index = i;
				break;
			}
		}
		mapUnlocked[index] = true;
	}

	/**
	 * Moves an actor to a cell at once, without walking; an unknown actor is ignored.
	 */
	static void placeActor(byte actorId, byte gridX, byte gridY) {
		GridUnit actor = GridUnit.findUnit(actorId);
		if(actor == null)
			return;
		GridUnit.moveUnit(actor, gridX, gridY);
		actor.resetPosition();
	}

	/**
	 * Records that the canvas is hidden; a call while already hidden does nothing.
	 */
	public final void onHidden() {
		if (!shown)
			return;
		shown = false;
	}

	public final void onShown() {
		if (shown)
			return;
		shown = true;
	}

	// RC4 key schedule
	private void initKey(byte[] key) {
		int j;
		for (int i = 0; i < 256; i++) {
			keyState[i] = (byte) i;
		}
		j = 0;
		for (int i = 0; i < 256; i++) {
			// keyState holds signed bytes, but the & 0xff keeps j in 0 to 255 whatever the sign,
			// since addition modulo 256 is unchanged. The key must not be empty.
			j = (((j + keyState[i]) + key[i % key.length]) & 0xff);
			byte temp = keyState[i];
			keyState[i] = keyState[j];
			keyState[j] = temp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Folds the bytes from last to first: result = result * 147 XOR byte, starting at 147.
	 * Example: for a single byte 65 it is 21609 XOR 65 = 21544. Bytes come from the platform's
	 * default encoding.
	 */
	private static final int hashString(String str) {
		byte[] buf = str.getBytes();
		int result = 147;
		try {
			for (int i = buf.length; i > 0; ) {
				result = result * 147 ^ buf[--i];
			}
		} catch (Exception e) {
		}
		return result;
	}

    /**
     * Real time only after the splash; before it the result is 0, so time checks see no time
     * passing.
     */
    public static long nowMillis() {
        if (randomState >= 1) {
            return System.currentTimeMillis();
        } else {
            return 0L;
        }
    }

    /**
     * Opens a resource only after the splash and returns null before it. With no class given, the
     * name is made absolute with a leading slash.
     */
    public static InputStream openResource(Class type, String name) {
        if (randomState >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            } else {
                return (!name.startsWith("/")) ? "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())
                        : "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    // Undoes the per-character shift and XOR applied to stored strings
    private String decodeString(String s) {
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        char x = 0;
        for (int i = 0; i < c.length; i++) {
            // Each char becomes (char - 1) XOR its index; for example, code 100 at index 2 gives
            // 99 XOR 2 = 97.
            c[i] = (char) (c[i] - 1 ^ x++);
        }
        return new String(c);
    }

    // RC4 stream: XORs l bytes of b1 from o1 into b2 at o2
    private void crypt(byte[] b1, int o1, byte[] b2, int o2, int l) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < l; k++) {
            i = i + 1 & 0xff;
            // Signed bytes from keyState are masked to 0 to 255, as in initKey.
            j = j + keyState[i] & 0xff;
            byte tmp = keyState[i];
            keyState[i] = keyState[j];
            keyState[j] = tmp;
            int t = keyState[i] + keyState[j] & 0xff;
            b2[o2 + k] = (byte) (b1[o1 + k] ^ keyState[t]);
        }

        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void resetDigest() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        animFrame = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;

        // byteCount counts bits. The buffer and the schedule array are allocated fresh for each
        // digest and dropped by finishDigest.
        byteCount = 0l;
        bufferLength = 0;
        h4 = 0xc3d2e1f0;

        buffer = new byte[64];
        sceneIds = new int[80];
    }

    /**
     * Stores one int into four bytes, big-endian.
     */
    private static void writeIntBE(byte[] bs, int off, int v) {
        bs[off] = (byte) (v >>> 24);
        bs[off + 1] = (byte) (v >>> 16);
        bs[off + 2] = (byte) (v >>> 8);
        bs[off + 3] = (byte) v;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] bs, int off) {
        int[] iw = sceneIds;
        // Words are read big-endian, and the shift pushes the first byte's sign bits out of the
        // word.
        for (int t = 0; t < 16; t++, off += 4) {
            iw[t] = (bs[off] << 24) | ((bs[off + 1] & 0xff) << 16) | ((bs[off + 2] & 0xff) << 8) | (bs[off + 3] & 0xff);
        }

        // Schedule words 16 to 79 are the XOR of four earlier words rotated left by one.
        for (int t = 16; t < 80; t++) {
            int n = iw[t - 3] ^ iw[t - 8] ^ iw[t - 14] ^ iw[t - 16];
            iw[t] = (n << 1) | (n >>> 31);
        }

        int j;
        int k;
        int a = h0, b = h1, c = animFrame, d = h3, e = h4;
        int t;

        // Four rounds of 20 steps, each with its own function and constant, as SHA-1 defines.
        for (t = 0; t < 20; t++) {
            j = ((b & c) | (~b & d));
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }
        for (; t < 40; t++) {
            j = (b ^ c ^ d);
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }
        for (; t < 60; t++) {
            j = ((b & c) | (b & d) | (c & d));
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }
        for (; t < 80; t++) {
            j = (b ^ c ^ d);
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }

        h0 += a;
        h1 += b;
        animFrame += c;
        h3 += d;
        h4 += e;
        byteCount += 512l;
    }

    /**
     * Pads once: a 0x80 byte, zeros up to byte 56 (with an extra block when the 0x80 byte leaves
     * more than 56 bytes used), then the bit length. Example: 20 buffered bytes become 20 + 1 + 35
     * zero bytes + 8 length bytes. Later calls only rewrite the final words.
     */
    private final void finishDigest(byte[] out, int off) {
        if (buffer != null) {
            int sz = bufferLength;
            long len = byteCount + (sz << 3);
            buffer[sz++] = (byte) 0x80;

            if (sz > 56) {
                while (sz < 64) {
                    buffer[sz++] = 0;
                }

                processBlock(buffer, 0);
                sz = 0;
            }

            while (sz < 56) {
                buffer[sz++] = 0;
            }

            writeIntBE(buffer, 56, (int) (len >> 32));
            writeIntBE(buffer, 60, (int) len);
            processBlock(buffer, 0);
            buffer = null;
            sceneIds = null;
        }

        writeIntBE(out, off, h0);
        writeIntBE(out, off + 4, h1);
        writeIntBE(out, off + 8, animFrame);
        writeIntBE(out, off + 12, h3);
        writeIntBE(out, off + 16, h4);
    }

    /**
     * Finishes the digest and returns its 20 bytes.
     */
    private final byte[] getDigest() {
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    /**
     * Fills a partly filled buffer first, then compresses whole 64-byte blocks straight from b and
     * keeps the remainder.
     */
    private final void updateDigest(byte[] b, int off, int l) {
        if (bufferLength > 0) {
            int r = 64 - bufferLength;

            if (l >= r) {
                System.arraycopy(b, off, buffer, bufferLength, r);
                processBlock(buffer, 0);
                bufferLength = 0;
                off += r;
                l -= r;
            }
        }

        while (l >= 64) {
            processBlock(b, off);
            off += 64;
            l -= 64;
        }

        System.arraycopy(b, off, buffer, bufferLength, l);
        bufferLength += l;
    }

    /**
     * Marks the end of the splash, after which nowMillis, openResource and run take their normal
     * paths.
     */
    private void incrementStage() {
        randomState++;
    }

    private static int readIntBE(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    // Decrypts the payload and checks its version byte, digest and tag
    private byte[] unwrapPayload(byte[] b, byte[] l) {
        int lv = l.length;
        // Layout of l: byte 0 must equal difficulty and l must be at least 36 bytes long. The RC4
        // key is SHA-1 of bytes 1 to 7 followed by b. Bytes 8 onward decrypt to an int size, an
        // int tag that must be -1, the data, and a 20-byte SHA-1 of l's first 8 bytes plus
        // everything decrypted before it. Example: 599 bytes give 591 decrypted, 571 hashed and
        // 563 data bytes.
        if (lv >= 36 && l[0] == difficulty) {
            resetDigest();
            updateDigest(l, 1, 7);
            updateDigest(b, 0, b.length);
            initKey(getDigest());
            byte[] bs = new byte[lv - 8];
            crypt(l, 8, bs, 0, lv - 8);
            resetDigest();
            updateDigest(l, 0, 8);
            updateDigest(bs, 0, lv - 28);
            byte[] ld = getDigest();
            for (int i = 0; i < 20; i++) {
                if (ld[i] != bs[(lv - 28) + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int sz = readIntBE(bs, 0);
            int tag = readIntBE(bs, 4);
            // dst is sized by the stored size, and lv - 36 bytes are copied into it.
            byte[] dst = new byte[sz];

            if (tag == -1) {
                System.arraycopy(bs, 8, dst, 0, lv - 36);
                return dst;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Makes a 16-byte key from two decoded 8-character strings and unwraps bbBuffer with it. Any
     * failure returns null.
     */
    private byte[] buildKey() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("4fhg22f2").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("c17a7>d6").getBytes(), 0, key, 8, 8);
            return unwrapPayload(key, bbBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    // The payload holds packed ints for hintTexts, then an image from byte 80
    private void loadResources() {
        // The first 80 bytes are 20 big-endian ints, stored as decimal text in hintTexts; paint
        // later passes each through decodeString. The rest is an image. Any failure, including a
        // null payload, ends the MIDlet.
        try {
            bbBuffer = buildKey();
            byte[] b = bbBuffer;
            int i = 0;
            for (int j = 0; j < hintTexts.length; j++) {
                StringBuffer str = new StringBuffer("");
                str.append((b[i] & 0xff) << 24 | (b[(i + 1)] & 0xff) << 16 | (b[(i + 2)] & 0xff) << 8
                        | b[(i + 3)] & 0xff);
                hintTexts[j] = str.toString();
                i += 4;
            }
            cachedImage = Image.createImage(bbBuffer, 80, bbBuffer.length - 80);
            bbBuffer = null;
            if (cachedImage == null) {
                midlet.notifyDestroyed();
            }

        } catch (Exception e) {
            bbBuffer = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Called once the splash loop ends; it suspends and then resumes the GameMIDlet.
     */
    public void shutdown() {
        ((GameMIDlet) midlet).suspend();
        ((GameMIDlet) midlet).resume();
    }

    private void splashTick() {
    }

    /**
     * Builds the splash instance: 32 frames of 64 ms, the payload unwrapped at once, full-screen
     * mode, and this canvas made current. It has no display controller, which paint uses to tell
     * the two roles apart.
     */
    public GameCanvas(MIDlet midlet) {
        this.frameDelay = 64;
        this.frameLimit = 2048l;
        baseTime = 0l;
        GameCanvas.midlet = midlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Starts run on a new thread, which plays the splash loop while randomState is below 1.
     */
    public void start2() {
        (new Thread(this)).start();
    }

    public void paint(Graphics g) {
        // The scene instance paints the scene. Only the splash instance, built by
        // GameCanvas(MIDlet), has no display.
        if (display != null) {
            paint2(g);
            return;
        }
        if (randomState < 1) {
            if (decodedCount < 20) {
                hintTexts[decodedCount] = decodeString(hintTexts[decodedCount]);
                decodedCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xffffff);
            if (cachedImage != null) {
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                g.drawImage(cachedImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }

        }
    }

    // True when the stored hint does not match its expected hash
    public static boolean checkIntegrityA() {
        return keySeedC != hashString(hintTexts[19]) - baseTime;
    }

    /**
     * Same check on hintTexts[4] against keySeedB. After the splash baseTime is 2048, and it is
     * subtracted from the hash.
     */
    public static boolean checkIntegrityB() {
        return keySeedB != hashString(hintTexts[4]) - baseTime;
    }
}
