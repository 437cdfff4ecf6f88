package unnamed;

import app.ActionListener;
import app.Animation;
import app.CommandListener;
import app.DisplayController;
import app.store.ObjectStack;
import app.store.StringTable;
import app.ui.ChoiceMenu;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏Canvas - RPG战棋游戏核心
 */
public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {

    static byte keyDown;
    static String[] menuLabels;
    static byte[] byteTable;
    /** 显示控制器，管理Canvas和屏幕切换 */
    DisplayController display;
    /** 地图加载器 */
    private MapLoader map;
    private byte selectedIndex;
    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    private SkillListScreen characterPool;
    private MessageLog chatBox;
    private Graphics graphics;
    /** 角色组 */
    Shot[] units;
    private byte[] actorIds;
    /** 单位总数 */
    byte unitCount;
    private byte[] flagBytes;
    private int[] boxIds;
    private int frameCounter;
    private static byte mode;
    private static byte reviveMapY;
    private int elapsedTime;
    private int waitTime;
    private byte lastCursorMode;
    private byte cursorMode;
    static byte currentMode;
    private static byte hintCode;
    private static byte saveSlot;
    GridUnit player;
    private byte previousMode;
    private static int frameCounter2;
    private int tickIndex;
    private byte pendingDirection;
    private int battleReward;
    private int[] mapIds;
    private byte dayPhase;
    private int expPool;
    Unit[] npcs;
    private int npcCount;
    /** 标识是否在战斗中 */
    boolean inBattle2;
    byte[] battleMembers;
    private int activeCount;
    private int cursorTile;
    private PathGrid pathFinder;
    private byte currentMap;
    private byte expMultiplier;
    private byte heroClass;
    private byte heroX;
    private byte flag;
    private short lastKey;
    private boolean paused;
    private int bgOffsetX;
    private int bgOffsetY;
    private Animation animator;
    private ObjectStack fontRes;
    /** 路径图标数组（24x24） */
    Image[] icons;
    private byte[] itemTypes;
    private int savedActiveCount;
    private int tickCount;

    public final void showDefeat() {
        resolveOption("战斗失败", (byte) 0, (byte) -1, true, true, true);
        setLinkParams((byte) 1, (byte) -1);
        display.setColors((byte) 0, (byte) -1);
        String[] poem = {"心在山东身在吴，", "飘蓬江海谩嗟吁。", "他时若遂凌云志，", "敢笑黄巢不丈夫。"};
        int line = 0;
        int typed = 0;
        // Centers a block four lines plus 90 pixels tall, then offsets it by the top margin. Lines
        // are drawn 30 pixels apart.
        int top = (screenHeight - ((DisplayController.lineHeight << 2) + 90) >> 1) + DisplayController.topMargin;
        display.clearScreen();
        int curtain = 0;
        while (true) {
            int y = top;
            graphics.setColor(0);
            // The curtain paints every second scanline. It grows 10 pixels per frame until it
            // passes screenHeight + 10.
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
                    graphics.fillRect(0, y, screenWidth, DisplayController.lineHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(poem[i].substring(0, typed), screenWidth - DisplayController.font.stringWidth(poem[i]) >> 1, y, 20);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, DisplayController.lineHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(poem[i], screenWidth - DisplayController.font.stringWidth(poem[i]) >> 1, y, 20);
                }
                y += 30;
            }
            int key;
            // Any key other than 32 or 16 advances the typing by one character every 80 ms. The
            // last line stops growing once it is complete.
            if ((key = display.pollKey()) != 32 && key != 16) {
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
            // The first 32/16 press shows the whole poem at once; a press after that leaves the
            // loop.
            if (line >= 3) {
                break;
            }
            // 按键跳过，直接显示全部诗句
            line = 3;
            typed = poem[3].length();
            curtain = screenHeight + 10;
            display.clearScreen();
        }
        setActive(false);
        // Revival happens only when the prompt returns 0 and the license check also returns 0.
        // Otherwise the defeat message is shown and the background is switched.
        if (validateInput(6, "还有希望，发送" + 2 + "条短信(" + 1 + "元/条，不含通信费)"
                + "，您将死亡复活，且获得5个大红和5个小红以应对下面的对挑战，同意付费吗？", (byte) 0, (byte) 1, false) == 0
                && new LicenseCheck((GameMIDlet) display.getMidlet()).checkLicense((byte) 17, (byte) 2) == 0) {
            setLinkParams(mode, reviveMapY);
            restoreBattle();
            resolveOption("所有角色已复活！", (byte) 0, (byte) -1, true, true, true);
            setActive(true);
            return;
        }
        resolveOption("角色已死，请提进度", (byte) 0, (byte) -1, true, true, true);
        display.setBackground((byte) 1);
    }

    public final void showVictory() {
        player = null;
        resolveOption("战斗胜利", (byte) 0, (byte) -1, true, true, true);
        // Per-member experience is expPool × (1 + activeCount) / (2 × activeCount), divided before
        // applying the multiplier. For example, a pool of 300 gives 200 each with 3 members and
        // 300 with 1.
        int expGain = expPool * (1 + activeCount) / (2 * activeCount) * expMultiplier;
        for (int i = 0; i < battleMembers.length; i++) {
            if (battleMembers[i] == 1) {
                units[i].exp += expGain;
                centerOn(units[i], 6);
                String message = units[i].name + "获得了经验:" + expGain + "点";
                if (applyExperience((GridUnit) units[i])) {
                    message = message + "\n等级提升到了" + units[i].stats[0] + "级";
                }
                resolveOption(message, (byte) 0, (byte) -1, true, true, true);
            }
        }
        System.out.println("win: " + battleReward);
        if (battleReward != 0) {
            // Each nonzero reward appends one entry to boxIds. The reward is then zeroed so it
            // isn't added again.
            if (boxIds == null) {
                boxIds = new int[1];
                boxIds[0] = battleReward;
            } else {
                int[] grown = new int[boxIds.length + 1];
                System.arraycopy(boxIds, 0, grown, 0, boxIds.length);
                grown[grown.length - 1] = battleReward;
                boxIds = grown;
            }
            battleReward = 0;
        }
        restoreAndEnter();
    }

    public final void setActive(boolean active) {
        // Phase 0 means active and 2 means inactive. Only activation repaints the screen.
        dayPhase = (byte) (active ? 0 : 2);
        if (dayPhase == 0) {
            flushScreen(graphics, true);
        }
    }

    public final void pauseFrame(long millis) {
        // Paints one frame and shows it before sleeping. Any exception is printed, not rethrown.
        try {
            paint2(graphics);
            display.flushGraphics();
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setActorImage(byte actorId, byte imageId) {
        GridUnit.getUnit(actorId).startSpeech(Animation.load("f" + imageId, false));
    }

    public static void setActorValue(byte actorId, byte facing) {
        GridUnit.getUnit(actorId).setFacing(facing);
    }

    public final void moveActor(byte actorId, boolean wait, byte direction, byte steps, byte speed) {
        GridUnit unit = GridUnit.getUnit(actorId);
        // The requested speed is never allowed below the unit's own moveSpeed.
        if (speed < unit.moveSpeed) {
            speed = (byte) unit.moveSpeed;
        }
        Vector path = new Vector();
        byte x = (byte) unit.gridX;
        byte y = (byte) unit.gridY;
        // Directions 0–3 step up, down, left and right one tile at a time. Any other value gives
        // an empty path and leaves the target at the current cell.
        switch (direction) {
            case 0:
                for (int i = 0; i < steps; i++) {
                    y--;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case 1:
                for (int i = 0; i < steps; i++) {
                    y++;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case 2:
                for (int i = 0; i < steps; i++) {
                    x--;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case 3:
                for (int i = 0; i < steps; i++) {
                    x++;
                    path.addElement(new byte[]{x, y});
                }
                break;
            default:
                break;
        }
        int oldSpeed = unit.moveSpeed;
        // The raised speed applies only for the duration of the startTween call; the unit's own
        // value is put back afterwards.
        unit.moveSpeed = speed;
        startTween(null, unit, x, y, null, path, wait);
        unit.moveSpeed = oldSpeed;
    }

    public final void moveActorTo(byte actorId, boolean wait, byte targetX, byte targetY, byte speed) {
        GridUnit unit = GridUnit.getUnit(actorId);
        if (speed < unit.moveSpeed) {
            speed = (byte) unit.moveSpeed;
        }
        // The path comes from the map's path search, starting at the unit's current cell.
        Vector path = map.findPath(unit.gridX, unit.gridY, targetX, targetY);
        int oldSpeed = unit.moveSpeed;
        unit.moveSpeed = speed;
        startTween(null, unit, targetX, targetY, null, path, wait);
        unit.moveSpeed = oldSpeed;
    }

    public static void activateActor(byte actorId) {
        GridUnit.removeUnitById(actorId);
    }

    // 每条记录：编号、27字节关卡头、NPC数量、每个NPC 5字节
    private static byte[] loadWarData(byte warId) {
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
                    return out.toByteArray();
                }
                // Non-matching records are skipped whole: the 27 header bytes, then the count
                // byte, then count × 5 NPC bytes.
                stream.skipBytes(27);
                stream.skipBytes(stream.readByte() * 5);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void enterStage(short stageId) {
        // The first call only stores the stage id in lastKey and sets paused. The load runs only
        // on a later call made while paused is already true.
        if (!paused) {
            paused = true;
            lastKey = stageId;
            return;
        }
        try {
            inBattle2 = true;
            expMultiplier = 1;
            heroClass = (byte) ((GridUnit) units[selectedIndex]).gridX;
            heroX = (byte) units[selectedIndex].gridY;
            flag = (byte) units[selectedIndex].facing;
            byte[] warData = loadWarData((byte) stageId);
            fontRes = new ObjectStack();
            // Header bytes 1 and 2 form an unsigned big-endian 16-bit experience pool, e.g. 0x01,
            // 0x2C gives 300.
            expPool = warData[1] << 8 & 0xff00 | warData[2] & 0xff;
            String[] names = new String[20];
            for (int i = 0; i < 20; i++) {
                if (units[i] != null) {
                    names[i] = units[i].name;
                } else {
                    names[i] = "-";
                }
            }
            // The menu shows the first unitCount roster slots plus a final "出战" entry whose id is
            // -127. Choosing any -127 entry ends the selection, and that includes an empty slot.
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
                    fontRes.push(position);
                }
            }
            int rows = menuItems.length + 2;
            // The menu is three quarters of the screen wide, with at most 8 rows.
            ChoiceMenu chwar = new ChoiceMenu((screenWidth >> 1) + (screenWidth >> 2), rows > 8 ? 8 : rows, "选择出战角色",
                    menuItems, null, menuIds, display);
            chwar.setStyle((byte) 0, (byte) -1);
            chwar.attach(this);
            int done = 0;
            activeCount = 0;
            // Pre-marks required members so they count toward the limit of 6. Only the first six
            // slots are checked here.
            for (int i = 0; i < unitCount && i < 6; i++) {
                if (required[i] == 1) {
                    selected[i] = 1;
                    chwar.setItemText(chwar.getItemText(i) + " *", i);
                    activeCount++;
                }
            }
            display.setScreen(chwar);
            while (true) {
                int key = display.pollKey();
                chwar.handleKey(key);
                if (key == 32 || key == 16) {
                    int selectedId = chwar.getSelectedId();
                    int index = chwar.getSelectedIndex();
                    if (selectedId != -127) {
                        // Required members can never be deselected. Deselecting strips the
                        // two-character " *" suffix that selecting appended.
                        if (required[index] != 1) {
                            String text = chwar.getSelectedText();
                            if (selected[index] == 1) {
                                selected[index] = 0;
                                chwar.setItemText(text.substring(0, text.length() - 2), index);
                                activeCount--;
                            } else if (activeCount < 6) {
                                selected[index] = 1;
                                chwar.setItemText(text + " *", index);
                                activeCount++;
                            } else if (activeCount >= 6) {
                                resolveOption("最多出战人数为6人", (byte) 0, (byte) -1, true, true, true);
                            }
                        }
                    } else {
                        done = 1;
                        display.goBack();
                    }
                    display.clearScreen();
                }
                if (done != 0) {
                    break;
                }
                GridUnit.updateAll();
                paint2(graphics);
                display.flushGraphics();
                pause(20L);
            }
            battleMembers = selected;
            playIntro(graphics);
            // A nonzero map byte loads that map by its decimal name and resets the camera. Zero
            // keeps the current map and only resets world and resources.
            if (warData[0] != 0) {
                releaseResources2();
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
            // bgOffsetY counts loading steps against the total in bgOffsetX: four fixed steps plus
            // one per member and one per NPC. For example, 3 members and 5 NPCs give 12.
            bgOffsetX = npcCount + activeCount + 4;
            bgOffsetY = 0;
            new Thread(this).start();
            System.gc();
            pause(200L);
            bgOffsetY++;
            StringTable skillTable = Skill.openDataFile();
            bgOffsetY++;
            System.out.println("goto war,step: 6 OK");
            // Snapshots the roster and count so restoreBattle can reinstate them after a revive.
            itemTypes = new byte[battleMembers.length];
            System.arraycopy(battleMembers, 0, itemTypes, 0, battleMembers.length);
            savedActiveCount = activeCount;
            for (int i = 0; i < this.unitCount; i++) {
                if (battleMembers[i] == 1) {
                    units[i].reloadFrames();
                    applyAttributes(units[i], skillTable);
                    // A member with a preset takes that position. Any other member pops a spawn
                    // point, so points are used in reverse of the order they were pushed.
                    if (units[i].presetX != -1) {
                        ((GridUnit) units[i]).gridX = units[i].presetX;
                        units[i].gridY = units[i].presetY;
                        units[i].resetPosition();
                        GridUnit.addUnit(units[i]);
                        units[i].setFacing(units[i].presetFacing);
                        units[i].presetX = -1;
                        units[i].presetY = -1;
                        units[i].presetFacing = -1;
                    } else {
                        byte[] position = (byte[]) fontRes.pop();
                        ((GridUnit) units[i]).gridX = position[0];
                        units[i].gridY = position[1];
                        units[i].resetPosition();
                        GridUnit.addUnit(units[i]);
                        units[i].setFacing(position[2]);
                    }
                    System.out.println("添加战斗人物:" + units[i].name + " " + ((GridUnit) units[i]).gridX + " "
                            + units[i].gridY);
                    bgOffsetY++;
                    // Presets are cleared so a later stage that doesn't require this member falls
                    // back to a spawn point.
                    units[i].presetX = -1;
                    units[i].presetY = -1;
                    units[i].presetFacing = -1;
                    units[i].savedX = (byte) ((GridUnit) units[i]).gridX;
                    units[i].savedY = (byte) units[i].gridY;
                    units[i].savedFacing = units[i].savedFacing;
                }
            }
            fontRes.clear();
            fontRes = null;
            npcs = new Unit[npcCount];
            StringTable npcTable = new StringTable("/npc.dat");
            for (int i = 0; i < npcCount; i++) {
                // Each NPC takes 5 bytes. The second byte, as a decimal string, is the key into
                // npc.dat.
                npcs[i] = new Unit(warData[28 + i * 5], npcTable.get(warData[29 + i * 5] + ""), warData[30 + i * 5],
                        warData[31 + i * 5], warData[32 + i * 5], false);
                npcs[i].reloadFrames();
                applyAttributes(npcs[i], skillTable);
                GridUnit.addUnit(npcs[i]);
                bgOffsetY++;
                npcs[i].savedX = (byte) ((GridUnit) npcs[i]).gridX;
                npcs[i].savedY = (byte) npcs[i].gridY;
                npcs[i].savedFacing = (byte) npcs[i].direction;
                System.out.println("添加战斗人物:" + npcs[i].name + " " + ((GridUnit) npcs[i]).gridX + " "
                        + npcs[i].gridY);
            }
            System.gc();
            pause(200L);
            bgOffsetY++;
            selectedIndex = 0;
            centerOn(units[selectedIndex], 0);
            initBattleState();
            cursorTile = 0;
            pathFinder = new PathGrid((byte) this.map.cols, (byte) this.map.rows, this.map.tiles, this);
            bgOffsetY++;
            Resources.loadMap("/map/ws" + stageId + ".dat", this);
            System.gc();
            pause(100L);
            Animation.load("allgui", null, false);
            animator = Animation.load("cursor", false);
            Resources.loadSprites((byte) 0);
            icons = DisplayController.loadImages("/road.png", 24, 24);
            Animation.load("eff-0", null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreBattle() {
        try {
            // Restores the roster chosen in enterStage, since members may have been removed during
            // battle.
            activeCount = savedActiveCount;
            System.arraycopy(itemTypes, 0, battleMembers, 0, itemTypes.length);
            for (int i = 0; i < unitCount; i++) {
                if (battleMembers[i] == 1) {
                    ((GridUnit) units[i]).gridX = units[i].savedX;
                    units[i].gridY = units[i].savedY;
                    units[i].setFacing(units[i].savedFacing);
                    units[i].resetPosition();
                    // Revived members return to their saved positions and facing with full HP and
                    // energy.
                    units[i].hp = units[i].maxHp();
                    units[i].energy = units[i].maxEnergy();
                    GridUnit.addUnit(units[i]);
                }
            }
            for (int i = 0; i < npcs.length; i++) {
                // NPCs in action state 5 are left where they are. All others move back to their
                // saved cells.
                if (npcs[i] != null && npcs[i].actionState != 5) {
                    GridUnit.moveUnit(npcs[i], npcs[i].savedX, npcs[i].savedY);
                    npcs[i].resetPosition();
                }
            }
            adjustCount(3, 5);
            adjustCount(6, 5);
            cursorTile = 100;
            resetTurnFlags();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
