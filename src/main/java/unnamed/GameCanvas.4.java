package unnamed;

import engine.ui.ActionEvent;
import engine.ui.ActionListener;
import engine.ui.Animation;
import engine.ui.CommandListener;
import engine.ui.DisplayController;
import engine.ui.widget.ChoiceMenu;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that receives the events of every sub-screen it opens and routes them by identity to the
 * matching screen or handler.
 */
public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {
    static byte[] byteTable;
    DisplayController display;
    private GameMap map;
    int screenWidth;
    int cameraX;
    private ChoiceMenu imageBank;
    private ItemList itemList;
    private DialogScreen dialogScreen;
    private BattleView battleView;
    private CharacterPool characterPool;
    private BattleMenu battleMenu;
    private Graphics graphics;
    Hero[] units;
    byte unitCount;
    private Image backImage;
    private int elapsedTime;
    private byte unitPrice;
    static short[][] expTable;
    private static byte expColumn;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte currentMode;
    private static byte keyDown;
    Actor player;
    private byte phase;
    private ChoiceMenu confirmDialog;
    private byte[] mapX;
    private byte[] mapY;
    private byte[] mapLevel;
    private Hashtable cache;
    boolean inBattle2;
    private byte flag;
    private Animation grayAnim;
    Image[] icons;
    private byte difficulty = 2;

    /**
     * Any exception from sleeping, including interruption, is printed and ignored, so the pause
     * may end early.
     */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return;
        }
    }

    public final void handleAction(ActionEvent event) {
        if (event == dialogScreen) {
            dialogScreen.confirm();
            return;
        }
        if (event == battleView) {
            battleView.confirm();
            return;
        }
        if (event == characterPool) {
            characterPool.confirm();
            return;
        }
        if (event == this.itemList) {
            ItemList list;
            handleCommand((list = this.itemList).itemIds[list.selected]);
            return;
        }
        if (event == imageBank) {
            // Entries with id 0 are shown as "-" by buildMenu, and -1 means no selection; neither
            // starts a move.
            if (imageBank.getSelectedValue() != 0 && imageBank.getSelectedValue() != -1) {
                moveHero((byte) imageBank.getSelectedValue(), (byte) 0, (byte) 0);
                return;
            }
        } else {
            if (event == battleMenu) {
                battleMenu.activate();
                return;
            }
            int index;
            if (event == confirmDialog && (index = confirmDialog.getSelectedIndex()) != -1) {
                if (confirmDialog.getSelectedValue() == 101) {
                    // Integer division: a unitPrice of 1 gives 2 messages, 2 gives 1, anything
                    // above 2 gives 0 and skips charging, and 0 throws ArithmeticException.
                    int perUnit = 2 / unitPrice;
                    int sendable = Charge.computeCost(18, perUnit);
                    // Messages already counted as sent for this scene; adding the number sent in
                    // this session gives the progress value stored after each success.
                    int freeCount = perUnit - sendable;
                    int total = sendable;
                    if (sendable > 0) {
                        // A nonzero answer means the player declined, so the scene is repainted
                        // and the choice is not applied.
                        if (validateInput(6, new StringBuffer()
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
                            if ((result = new SmsSender((GameMIDlet) display.getMIDlet()).send((byte) 18, (byte) 1)) == 0) {
                                // On the last message the stored count is set to 2 rather than
                                // freeCount + sent.
                                if (++sent == total) {
                                    Charge.saveCount(18, 2);
                                    break;
                                }
                                Charge.saveCount(18, freeCount + sent);
                                if (resolveOption(new StringBuffer()
                                        .append("\u53d1\u9001\u6210\u529f\uff01\u8fd8\u9700\u53d1\u9001")
                                        .append(total - sent).append("\u6761\u77ed\u4fe1(").append(unitPrice)
                                        .append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                                        .toString(), (byte) 0, (byte) 1, true, true, false) != 0) {
                                    paint2(graphics);
                                    return;
                                }
                            } else if (resolveOption("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                                    (byte) 1, true, true, false) != 0) {
                                paint2(graphics);
                                return;
                            }
                        }
                    }
                } else if (confirmDialog.getSelectedValue() == 102) {
                    // Same flow as the 101 branch, but with charge id 19.
                    int perUnit = 2 / unitPrice;
                    int sendable = Charge.computeCost(19, perUnit);
                    int freeCount = perUnit - sendable;
                    int total = sendable;
                    if (sendable > 0) {
                        if (validateInput(6, new StringBuffer()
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
                            if ((result = new SmsSender((GameMIDlet) display.getMIDlet()).send((byte) 19, (byte) 1)) == 0) {
                                if (++sent == total) {
                                    Charge.saveCount(19, 2);
                                    break;
                                }
                                Charge.saveCount(19, freeCount + sent);
                                if (resolveOption(new StringBuffer()
                                        .append("\u53d1\u9001\u6210\u529f\uff01\u8fd8\u9700\u53d1\u9001")
                                        .append(total - sent).append("\u6761\u77ed\u4fe1(").append(unitPrice)
                                        .append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                                        .toString(), (byte) 0, (byte) 1, true, true, false) != 0) {
                                    paint2(graphics);
                                    return;
                                }
                            } else if (resolveOption("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                                    (byte) 1, true, true, false) != 0) {
                                paint2(graphics);
                                return;
                            }
                        }
                    }
                }
                // Reached when nothing is owed or every message has been sent; every cancel path
                // returns before this point.
                display.closeScreen();
                // mapX, mapY and mapLevel must be parallel to the confirm dialog entries, since
                // the selected index is used directly on all three.
                applyChoice((byte) confirmDialog.getSelectedValue(), mapX[index], mapY[index], mapLevel[index]);
            }
        }
    }

    public final void onFinished(ActionEvent event) {
        // Each finished screen is closed and its field cleared so the next request builds a fresh
        // instance; inBattle2 decides whether to return to the battle view or to the menu.
        if (event == dialogScreen) {
            display.closeScreen();
            dialogScreen = null;
            if (inBattle2) {
                paint2(graphics);
                return;
            }
            openMenu2();
            return;
        }
        if (event == battleView) {
            display.closeScreen();
            battleView = null;
            if (inBattle2) {
                paint2(graphics);
                return;
            }
            showInventory();
            return;
        }
        if (event == characterPool) {
            display.closeScreen();
            characterPool = null;
            openTrainMenu();
            return;
        }
        if (event == itemList) {
            // The item list only closes when the player has an action pending; that state is reset
            // first so it does not carry over.
            if (player.actionState != 0) {
                player.actionState = 0;
                display.closeScreen();
                display.switchTo((byte) 0, (byte) 1);
                return;
            }
        } else {
            if (event == imageBank) {
                display.closeScreen();
                imageBank = null;
                paint2(graphics);
                return;
            }
            if (event == battleMenu) {
                battleMenu = null;
                display.closeScreen();
            }
        }
    }

    public final void forwardAction(ActionEvent event) {
        handleAction(event);
    }

    public final void release() {
        releaseResources2();
        // The cache is cleared last, after the other resources are released.
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

    private void releaseResources2() {
        grayAnim = null;
        backImage = null;
        // The units != null check sits in the loop condition, so a null array with a nonzero
        // unitCount is skipped.
        for (int i = 0; i < unitCount && units != null; i++) {
            if (units[i] != null) {
                units[i].frames = null;
                units[i].currentFrame = null;
                units[i].effectFrame = null;
                units[i].speechBubble = null;
                units[i].effectAnim = null;
            }
        }
        Animation.clearAll();
        Actor.clearWorld();
        Resources.clear();
        if (Item.cache != null) {
            Item.cache.clear();
            Item.cache = null;
        }
        // The map's large arrays are dropped before collecting so they can be freed even if the
        // map object is still referenced.
        if (map != null) {
            map.tileImages = null;
            map.tiles = null;
            map.animFrames = null;
            map.animState = null;
            System.gc();
            map = null;
        }
        icons = null;
        itemList = null;
        System.gc();
    }

    private void buildMenu() {
        // Works on a copy so reordering does not change player.statusEffects.
        int[] ids = new int[player.statusEffects.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = player.statusEffects[i];
        }
        // Moves the player's last chosen entry to the front of the list
        if (player.lastEffect != 0) {
            for (int i = 0; i < player.statusEffects.length; i++) {
                if (player.statusEffects[i] == player.lastEffect) {
                    // Shifts the earlier entries down one slot; for [a, b, c, d] with c last
                    // chosen the result is [c, a, b, d]. Only the first match moves.
                    for (int shift = i; shift > 0; shift--) {
                        ids[shift] = ids[shift - 1];
                    }
                    ids[0] = player.lastEffect;
                    break;
                }
            }
        }
        int[] sourceIds = ids;
        String[] labels = new String[ids.length];
        for (int i = 0; i < labels.length; i++) {
            // Id 0 marks an empty slot.
            if (sourceIds[i] != 0) {
                labels[i] = Item.nameOf((byte) sourceIds[i]);
            } else {
                labels[i] = "-";
            }
        }
        imageBank = new ChoiceMenu(screenWidth >> 1, 4, null, labels, null, ids, display);
        ChoiceMenu imageBank = this.imageBank;
        Actor actor = player;
        int[] selectIds = ids;
        Actor actor1 = actor;
        // Marks the entries whose cost exceeds the player's current energy
        boolean[] enabled = new boolean[selectIds.length];
        for (int i = 0; i < enabled.length; i++) {
            Item item;
            // Ids with no Item found stay false.
            if ((item = Item.find((byte) selectIds[i])) != null && item.cost > actor1.energy) {
                enabled[i] = true;
            }
        }
        imageBank.setEnabledItems(enabled);
        this.imageBank.setSelection((byte) 0, (byte) 1);
        this.imageBank.setListener(this);
        display.showScreen(this.imageBank);
    }

    private static int directionOf(int fromX, int fromY, int toX, int toY) {
        // Horizontal wins only when strictly larger, so ties go vertical. From (5,5) to (2,4)
        // gives 2; from (5,5) to (5,9) gives 1.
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
    private static boolean parseEnemyStats(Actor actor) {
        boolean gained = false;
        System.out.println(new StringBuffer().append(actor.name).append(" exp:").append(actor.serial).append(" , ")
                .append(expTable[actor.stats[0]][0]).toString());
        // Several levels can be gained in one call. Example: level 3 with threshold 100, level 4
        // with threshold 120 and 250 points gives level 5 with 30 points left.
        while (actor.stats[0] < 60 && actor.serial >= expTable[actor.stats[0]][0]) {
            actor.baseMaxHp += expTable[actor.stats[0]][expColumn];
            actor.baseMaxEnergy += expTable[actor.stats[0]][keyLeft];
            // HP and energy are refilled to the new maxima on every level gained.
            actor.hp = actor.maxHp();
            actor.energy = actor.maxEnergy();
            actor.stats[1] += expTable[actor.stats[0]][keyRight];
            actor.stats[2] += expTable[actor.stats[0]][currentMode];
            actor.stats[3] += expTable[actor.stats[0]][keyDown];
            gained = true;
            actor.serial -= expTable[actor.stats[0]][0];
            actor.stats[0]++;
            if (actor.serial < 0) {
                actor.serial = 0;
            }
        }
        return gained;
    }
}
