package unnamed;

import app.core.ActionListener;
import app.core.CommandListener;
import app.core.DisplayController;
import app.core.menu.ChoiceMenu;
import app.store.ByteUtil;
import app.store.RecordStorage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game screen. It turns numbered commands from menus into actions, and it owns the party, the
 * map state and save and load. Several menus pass a chosen entry's id straight back into
 * handleCommand, so the case numbers are also the ids stored in menu entries.
 */
public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable{
    static byte saveSlot;
    static String[] menuLabels;
    static byte[] byteTable;
    private String[] menuLabels2;
    DisplayController display;
    private MapLoader map;
    private byte selectedIndex;
    int screenWidth;
    int screenHeight;
    private MapCell targetFinder;
    private ChoiceMenu imageBank;
    private ItemSelector itemList;
    private CharacterScreen dialogScreen;
    private MessageLog chatBox;
    private Graphics graphics;
    Shot[] units;
    private byte[] actorIds;
    byte unitCount;
    private byte[] actionQueue;
    private int[] boxIds;
    short[] attributes;
    private byte[] equipSlots;
    private int elapsedTime;
    private int frameCount;
    private byte pendingDirection;
    private byte currentMap;
    private byte unitPrice;
    private static byte keyDown;
    private static byte keyUp;
    GridUnit player;
    private byte phase;
    private byte subPhase;
    private Hashtable cache;
    boolean inBattle2;
    private PathGrid pathFinder;
    private byte lastCol;
    private byte cursorMode;
    private byte facing;
    private byte heroX;
    private byte heroY;
    private byte stepSize = 2;

	/**
	 * Runs one numbered command. Ids that match no case, and the listed empty cases, do nothing.
	 * That lets a cancelled or unmatched menu result be fed back in without a check.
	 */
	private void handleCommand(byte command) {
        switch (command) {
            case 0:
            case 43:
                this.dialogScreen = new CharacterScreen(this, this.display);
                this.dialogScreen.onMenuOpen(this);
                this.display.push(this.dialogScreen);
                return;
            case 1:
            case 42:
                showInventory();
                return;
            case 2:
                openTrainMenu();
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
                return;
            case 4:
                // Answer 0 confirms quitting. It stops everything and returns to screen 1. Any
                // other answer resets the interaction and stays in the game.
                if (resolveOption("你确定要退出游戏吗?", (byte) 0, (byte) 1, true, true, true) == 0) {
                    this.display.stopAll();
                    playIntro(this.graphics);
                    setActive(false);
                    this.display.showScreen((byte) 1);
                    return;
                }
                resetInteraction();
                return;
            case 10:
                // The list always has 20 rows. Rows past the party's size show "-" with id -1.
                String[] attrTitlesMenu2 = new String[20];
                int[] indices = new int[20];
                String[] names1 = getUnitNames();
                int[] ids = getUnitIds();
                for (int i = 0; i < 20; ++i) {
                    if (i < names1.length) {
                        attrTitlesMenu2[i] = names1[i];
                        indices[i] = ids[i];
                    } else {
                        attrTitlesMenu2[i] = "-";
                        indices[i] = -1;
                    }
                }
                // The menu's x is three quarters of the screen width. For example, 240 gives 120 +
                // 60 = 180.
                ChoiceMenu menu2 = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        7, "请离队员", attrTitlesMenu2, null, indices, this.display);
                menu2.configure((byte) 0, (byte) 1);
                byte dismiss = ChoiceMenu.show(true, menu2, this.display);
                // -1 means the list was cancelled, so control goes back to openMenu2 and nobody is
                // dismissed.
                if (dismiss == -1) {
                    openMenu2();
                    return;
                }
                dismissUnit(dismiss);
                return;
            case 21:
                String[] buyEquip = new String[] { this.menuLabels[0], this.menuLabels[1],
                        this.menuLabels[2] };
                // Entries here carry the save commands 23 to 25. The book menu below carries the
                // load commands 26 to 28, and the choice is run through handleCommand.
                int[] buyEquipCallbacks = new int[] { 23, 24, 25 };
                ChoiceMenu equipMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        buyEquip.length + 1, this.menuLabels2[21], buyEquip, null, buyEquipCallbacks, this.display);
                equipMenu.configure((byte) 0, (byte) 1);
                handleCommand(ChoiceMenu.show(true, equipMenu, this.display));
                return;
            case 22:
                String[] buyBooks = new String[] { this.menuLabels[0], this.menuLabels[1],
                        this.menuLabels[2] };
                int[] buyBookCallbacks = new int[] { 26, 27, 28 };
                ChoiceMenu bookMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        buyBooks.length + 1, this.menuLabels2[22], buyBooks, null, buyBookCallbacks, this.display);
                bookMenu.configure((byte) 0, (byte) 1);
                handleCommand(ChoiceMenu.show(true, bookMenu, this.display));
                return;
            case 23:
            case 24:
            case 25:
                // This local shadows the static field, so the current slot is always written as
                // GameCanvas.saveSlot. Commands 23, 24 and 25 map to slots 0, 1 and 2, whose flags
                // are byteTable[1] to byteTable[3].
                int saveSlot = command - 23;
                // An empty slot is written at once. A filled slot is written only when the
                // overwrite prompt returns something other than 1.
                if (byteTable[saveSlot + 1] != 1
                        || resolveOption("要覆盖原来的记录吗?", (byte) 0, (byte) 1, true, false, true) != 1) {
                    try {
                        // -1 means no slot is in use yet, so a new store is created. A different
                        // current slot is migrated into the target. The same slot is just
                        // reopened.
                        if (GameCanvas.saveSlot == -1) {
                            RecordStorage.initStore("shuihu_001slot" + saveSlot, 13);
                        } else if (GameCanvas.saveSlot != saveSlot) {
                            RecordStorage.migrateStore("shuihu_001slot" + GameCanvas.saveSlot,
                                    "shuihu_001slot" + saveSlot);
                        } else {
                            RecordStorage.openStore("shuihu_001slot" + saveSlot, 13,
                                    null);
                        }
                        // record 1: global progress
                        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
                        DataOutputStream dataOut = new DataOutputStream(byteArrayStream);
                        // The order of these writes is the layout of record 1. Changing it changes
                        // the format of every existing save. It must hold exactly 128 shorts, so
                        // attributes needs at least 128 entries.
                        dataOut.writeByte(1);
                        dataOut.writeByte(this.currentMap);
                        for (int i = 0; i < this.actionQueue.length; ++i) {
                            dataOut.writeByte(this.actionQueue[i]);
                        }
                        for (int i = 0; i < 128; ++i) {
                            dataOut.writeShort(this.attributes[i]);
                        }
                        for (int i = 0; i < this.equipSlots.length; ++i) {
                            dataOut.writeByte(this.equipSlots[i]);
                        }
                        dataOut.writeByte(this.unitCount);
                        for (int i = 0; i < this.unitCount; ++i) {
                            dataOut.writeByte(this.actorIds[i]);
                        }
                        // A null boxIds is written as a count of 0, so it reads back as an empty
                        // list.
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
                                    2 + this.units[i].recordLength);
                        }
                        if (this.cache != null) {
                            Enumeration enumeration = this.cache.elements();
                            while (enumeration.hasMoreElements()) {
                                Shot unit = (Shot) enumeration.nextElement();
                                byteArrayStream = new ByteArrayOutputStream();
                                dataOut = new DataOutputStream(byteArrayStream);
                                unit.writeState(dataOut);
                                RecordStorage.writeRecord(byteArrayStream.toByteArray(),
                                        2 + unit.recordLength);
                            }

                        }
                        // The slot store is closed before the shared "shuihu_001" store is opened.
                        // The slot is marked used only after every record is written.
                        RecordStorage.close();
                        byteTable[saveSlot + 1] = 1;
                        RecordStorage.openStore("shuihu_001", 1, null);
                        Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
                        String year = String.valueOf(currentTime.get(Calendar.YEAR));
                        String month = String.valueOf(currentTime.get(Calendar.MONTH) + 1);
                        String day = String.valueOf(currentTime.get(Calendar.DATE));
                        String hour = String.valueOf(currentTime.get(Calendar.HOUR_OF_DAY));
                        String minute = String.valueOf(currentTime.get(Calendar.MINUTE));
                        String second = String.valueOf(currentTime.get(Calendar.SECOND));
                        // Fields are not zero-padded. A time of hour 9, minute 5, second 3 gives
                        // "9:5:3 " and then year-month-day. All four branches build the same
                        // string.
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
                        menuLabels[saveSlot] = timestamp;
                        saveGlobalData();
                        RecordStorage.close();
                        this.resolveOption("记录已经保存!", (byte) 0, (byte) -1, true, true, true);
                        // The current slot changes only after a save succeeds. Any exception
                        // prints its trace and leaves the slot flag, the label and the current
                        // slot unchanged.
                        GameCanvas.saveSlot = (byte) saveSlot;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The cache is dropped whether the save ran, was declined or failed.
                if (this.cache != null) {
                    this.cache.clear();
                    this.cache = null;
                }
                return;
            case 26:
            case 27:
            case 28:
                byte loadSlot = (byte) (command - 26);
                // Loading an empty slot does nothing and leaves the current screen in place.
                if (byteTable[loadSlot + 1] != 1) {
                    return;
                }
                this.display.pop();
                playIntro(this.graphics);
                this.units = null;
                this.boxIds = null;
                releaseResources2();
                // Attributes are zeroed before loading, so a value the save does not set is left
                // at 0.
                for (int i = 0; i < 128; i++) {
                    this.attributes[i] = 0;
                }
                // The current slot is set before loading, so a later save to the same slot reopens
                // its store instead of migrating it.
                GameCanvas.saveSlot = loadSlot;
                loadSlot((int) loadSlot);
                enterMap(this.pendingDirection);
                this.display.navigate((byte) 3, (byte) -1);
                if (this.cache != null) {
                    this.cache.clear();
                    this.cache = null;
                }
                return;
            case 38:
                // mark the cells the player can reach from its current position
                int movePoints = this.player.stats[3] / 10;
                byte[][] movementCost = new byte[this.map.rows][this.map.cols];
                // With 3 move points this is (2*3-1)^2 = 25. Shift binds looser than +, so the
                // buffer has ((25>>1)+1)<<1 = 26 rows. With 0 move points it is 1 and 2 rows.
                int diameter = ((movePoints << 1) - 1) * ((movePoints << 1) - 1);
                byte[][] outBuf = new byte[(diameter >> 1) + 1 << 1][2];
                this.pathFinder.applyOverlay(0);
                this.pathFinder.fillRegion(movementCost, (byte) this.player.gridX,
                        (byte) this.player.gridY, movePoints, 4, 0, outBuf);
                // The same cost grid is given to the player and set as the map's flags, so both
                // see one array.
                this.player.setAccessMap(movementCost);
                this.map.flags = movementCost;
                // lastCol, cursorMode and facing take the player's grid x, grid y and facing
                // before the move screen opens.
                this.lastCol = (byte) this.player.gridX;
                this.cursorMode = (byte) this.player.gridY;
                this.facing = (byte) this.player.facing;
                this.display.pop();
                this.display.navigate((byte) 0, (byte) 1);
                return;
            case 39:
                buildMenu();
                return;
            case 44:
                advanceUnit(this.player);
                clearSelection();
                return;
            case 48:
                int itemResolveMode;
                // byteTable[4] of 0 or 1 offers modes 52 or 53. Any other value offers 54.
                if (byteTable[4] == 0) {
                    itemResolveMode = 52;
                } else if (byteTable[4] == 1) {
                    itemResolveMode = 53;
                } else {
                    itemResolveMode = 54;
                }
                int[] itemMenuEntries;
                // In battle the menu offers only the flag toggle and the exit command 4, without
                // save, load or mode.
                if (this.inBattle2) {
                    itemMenuEntries = new int[] { hasGlobalFlag() ? 50 : 51, 4 };
                } else {
                    itemMenuEntries = new int[] { 21, 22, hasGlobalFlag() ? 50 : 51,
                            itemResolveMode, 4 };
                }
                String[] itemMenuEntries2 = labelsFor(itemMenuEntries);
                ChoiceMenu itemSelectMenu = new ChoiceMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
                        itemMenuEntries2.length + 1, this.menuLabels2[48],
                        itemMenuEntries2, null, itemMenuEntries, this.display);
                itemSelectMenu.configure((byte) 0, (byte) 1);
                byte itemSelection = ChoiceMenu.show(true, itemSelectMenu, this.display);
                handleCommand(itemSelection);
                if (this.inBattle2) {
                    paint2(this.graphics);
                    return;
                } else if (itemSelection == 52 || itemSelection == 53 || itemSelection == 54) {
                    centerOn(this.units[0], 2);
                }
                return;
            case 49:
                showOptionMenu();
                return;
            case 50:
                setGlobalFlags((byte) 0);
                return;
            case 51:
                setGlobalFlags((byte) 1);
                return;
            case 52:
                setGlobalMode((byte) 1);
                return;
            case 53:
                setGlobalMode((byte) 2);
                return;
            case 54:
                setGlobalMode((byte) 0);
                return;
            case 55:
                // SMS purchase of double experience; the sent count is stored so it can be resumed
                int totalSMS2x = 2 / this.unitPrice;
                // Slot 10 of SaveStore keeps this purchase's progress between sessions. The same
                // pattern uses slots 12, 13, 14 and 16 for the other purchases.
                int tempCount = SaveStore.computeTimeDelta(10, totalSMS2x);
                totalSMS2x -= tempCount;
                if (validateInput(6, "是否觉得升级慢呢？连续发送" + tempCount
                        + "条短信(" + this.unitPrice + "元/条，不含通信费)" + "开通双倍经验后，将满足" +
                        "您的快速冲级欲望，是否付费？", (byte) 0, (byte) 1, false) != 0) {
                    showOptionMenu();
                    return;
                }
                int sent2x = 0;
                while (sent2x < tempCount) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMidlet())
                            .checkLicense((byte) 10, (byte) 1);
                    // A failed send does not count. Answering 0 retries the same message. Any
                    // other answer leaves the loop, and progress stays at its last saved value.
                    if (result != 0) {
                        String askRetry1 = "发送失败，是否再试试？";
                        boolean inputResult = resolveOption(askRetry1, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    // Only the last successful message grants the reward. Progress is then reset
                    // to 0, and continue ends the loop because the count has been reached.
                    if (++sent2x == tempCount) {
                        // actionQueue needs more than 128 entries. Entry 128 is saved with the
                        // rest of actionQueue in record 1.
                        this.actionQueue[128]++;
                        String endMsg1 = "付费成功，所有角色双倍经验功能已经开通！注意保存进度！！！";
                        resolveOption(endMsg1, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(10, 0);
                        continue;
                    }
                    // With a total of 2 and 2 still to send, the first success stores 0 + 1 = 1.
                    SaveStore.saveTime(10, totalSMS2x + sent2x);
                    String hintMsg1 = "发送成功！还需发送" + (tempCount - sent2x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = resolveOption(hintMsg1, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            case 57:
                int totalSMS4x = 2 / this.unitPrice;
                int tempCount2 = SaveStore.computeTimeDelta(12, totalSMS4x);
                totalSMS4x -= tempCount2;
                if (validateInput(6, "连续发送" + tempCount2 + "条短信(" +
                        this.unitPrice + "元/条，不含通信费)" + "您将获得100个七星石！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showOptionMenu();
                    return;
                }
                int sent4x = 0;
                while (sent4x < tempCount2) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMidlet())
                            .checkLicense((byte) 12, (byte) 1);
                    if (result != 0) {
                        String askRetry2 = "发送失败，是否再试试？";
                        boolean inputResult = resolveOption(askRetry2, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent4x == tempCount2) {
                        adjustCount(100, 100);
                        String endMsg2 = "付费成功，你获得100个七星石！注意保存进度！！！";
                        resolveOption(endMsg2, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(12, 0);
                        continue;
                    }
                    SaveStore.saveTime(12, totalSMS4x + sent4x);
                    String hintMsg2 = "发送成功！还需发送" + (tempCount2 - sent4x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";
                    boolean inputResult = resolveOption(hintMsg2, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            case 58:
                int totalSMS5x = 2 / this.unitPrice;
                int tempCount5x = SaveStore.computeTimeDelta(13, totalSMS5x);
                totalSMS5x -= tempCount5x;
                if (validateInput(6, "想获得超高级的武林秘籍吗？连续发送" + tempCount5x + "条短信(" +
                        this.unitPrice + "元/条，不含通信费)" + "您将获得万佛朝宗秘籍一本！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showOptionMenu();
                    return;
                }
                int sent5x = 0;
                while (sent5x < tempCount5x) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMidlet())
                            .checkLicense((byte) 13, (byte) 1);
                    if (result != 0) {
                        String askRetry5 = "发送失败，是否再试试？";
                        boolean inputResult = resolveOption(askRetry5, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent5x == tempCount5x) {
                        adjustCount(43, 1);
                        String endMsg5 = "付费成功，你获得万佛朝宗秘籍一本！注意保存进度！！！";
                        resolveOption(endMsg5, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(13, 0);
                        continue;
                    }
                    SaveStore.saveTime(13, totalSMS5x + sent5x);
                    String hintMsg5 = "发送成功！还需发送" + (tempCount5x - sent5x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = resolveOption(hintMsg5, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            case 60:
                int totalSMS6x = 2 / this.unitPrice;
                int tempCount6x = SaveStore.computeTimeDelta(14, totalSMS6x);
                totalSMS6x -= tempCount6x;
                if (validateInput(6, "想获得超高级医疗术吗？连续发送" + tempCount6x +
                        "条短信(" + this.unitPrice + "元/条，不含通信费)" + "您将获得高级医疗术一本！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showOptionMenu();
                    return;
                }
                int sent6x = 0;
                while (sent6x < tempCount6x) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMidlet())
                            .checkLicense((byte) 14, (byte) 1);
                    if (result != 0) {
                        String askRetry6 = "发送失败，是否再试试？";
                        boolean inputResult = resolveOption(askRetry6, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent6x == tempCount6x) {
                        adjustCount(44, 1);
                        String endMsg6 = "付费成功，你获得高级医疗术一本！注意保存进度！！！";
                        resolveOption(endMsg6, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(14, 0);
                        continue;
                    }
                    SaveStore.saveTime(14, totalSMS6x + sent6x);
                    String hintMsg6 = "发送成功！还需发送" + (tempCount6x - sent6x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = resolveOption(hintMsg6, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            case 61:
                int totalSMS7x = 2 / this.unitPrice;
                int tempCount7x = SaveStore.computeTimeDelta(16, totalSMS7x);
                totalSMS7x -= tempCount7x;
                if (validateInput(6, "连续发送" + tempCount7x + "条短信(" +
                        this.unitPrice + "元/条，不含通信费)" + "您将获得10000两游戏币！",
                        (byte) 0, (byte) 1, false) != 0) {
                    showOptionMenu();
                    return;
                }
                int sent7x = 0;
                while (sent7x < tempCount7x) {
                    byte result = new LicenseCheck((GameMIDlet) this.display.getMidlet())
                            .checkLicense((byte) 16, (byte) 1);
                    if (result != 0) {
                        String askRetry7 = "发送失败，是否再试试？";
                        boolean inputResult = resolveOption(askRetry7, (byte) 0, (byte) 1, true, true,
                                false) == 0;
                        if (inputResult)
                            continue;
                        break;
                    }

                    if (++sent7x == tempCount7x) {
                        // attributes is a short array. The added amount is kept only in memory
                        // until the player saves.
                        attributes[0] += 10000;
                        String endMsg7 = "付费成功，你获得10000两游戏币！注意保存进度！！！";
                        resolveOption(endMsg7, (byte) 0, (byte) 1, true, true, false);
                        SaveStore.saveTime(16, 0);
                        continue;
                    }
                    SaveStore.saveTime(16, totalSMS7x + sent7x);
                    String hintMsg7 = "发送成功！还需发送" + (tempCount7x - sent7x) + "条短信("
                            + this.unitPrice
                            + "元/条，不含通信费)，是否继续？";

                    boolean inputResult = resolveOption(hintMsg7, (byte) 0, (byte) 1, true, true, false) == 0;
                    if (inputResult)
                        continue;
                    break;
                }
                return;
            default:
                return;
        }
    }
}
