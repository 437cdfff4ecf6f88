package unnamed;

import framework.ui.ActionListener;
import framework.ui.Animation;
import framework.ui.CommandListener;
import framework.ui.DisplayController;
import framework.ui.menu.ChoiceMenu;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {
    static String[] menuLabels;
    static byte[] byteTable;
    DisplayController display;
    private MapLoader map;
    private byte cursorTile;
    int screenWidth;
    int screenHeight;
    int cameraX;
    private MessageLog chatBox;
    private ChoiceMenu imageBank;
    private ItemSelector itemList;
    private CharacterScreen dialogScreen;
    private SkillListScreen characterPool;
    private ShopMenu battleMenu;
    private Graphics graphics;
    Shot[] units;
    private byte[] actorIds;
    byte unitCount;
    private Image digitsImage;
    private int digitWidth;
    private int digitHeight;
    private Animation animation;
    private boolean chatPending;
    private static byte currentMode;
    GridUnit player;
    private String[] infoLabels;
    private byte tipIndex;
    private long lastMessageTime;
    private byte subState;
    private byte drawMode;
    Unit[] npcs;
    private int npcCount;
    boolean inBattle2;
    byte[] battleMembers;
    private int activeCount;
    private int turnCount;
    private PathGrid pathFinder;
    private byte heroX;
    private byte heroY;
    private byte facing;
    private byte moveState;
    private short lastKey;
    private boolean paused;
    boolean busy;

    /**
     * Returns false as soon as any non-null unit is in state 6. Null entries are skipped, and an
     * empty array gives true.
     */
    private static boolean allUnitsIdle(GridUnit[] units) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].actionState == 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds 5 hp and 5 energy, each capped at its maximum; 48 of 50 hp becomes 50.
     */
    private static void advanceUnit(GridUnit unit) {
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
     * When no path is passed in, one is computed with finder. At least one of path and finder must
     * be non-null, or size() fails.
     */
    private void moveUnitAlongPath(byte[][] reach, GridUnit unit, byte targetX, byte targetY, PathGrid finder, Vector path, boolean animate) {
        if (path == null && finder != null) {
            path = finder.findPath(reach, (byte) unit.gridX, (byte) unit.gridY, targetX, targetY);
        }

        int size = path.size();

        for (int index = 0; index < size; index++) {
            byte[] step;
            // Steps equal to the unit's current cell are skipped, so a path that starts on the
            // unit's own cell does not start a move.
            if ((step = (byte[]) path.elementAt(index))[0] != unit.gridX || step[1] != unit.gridY) {
                unit.beginMove(directionTo((byte) unit.gridX, (byte) unit.gridY, step[0], step[1]));

                // Redraws every 20 ms until the unit's actionState returns to 0. The unit is
                // advanced here only when animate is true.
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

        // After the path the unit is forced back to state 0 with a refreshed frame, even when the
        // path was empty.
        unit.actionState = 0;
        unit.refreshFrame();
        pause(20L);
    }

    /**
     * Returns 0 when the target has a smaller y and 1 when it has a larger y or is the same cell.
     * Returns 2 for a smaller x and 3 for a larger x. Any diagonal gives 0.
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
     * reach overlay. player must be non-null when this is called.
     */
    private void clearSelection() {
        player.actionState = 3;
        player.setAccessMap((byte[][]) null);
        map.flags = null;
        player.setShowLabel(false);
        player.visible = true;
        player = null;
        display.releaseScreen();
    }

    public final void handleKey(int key) {
        if (inBattle2) {
            Resources.trigger((byte) 2);
            if (this.player == null) {
                GridUnit next;
                // A next unit is picked only while both activeCount and npcCount are non-zero.
                // Otherwise no unit takes the turn.
                if (activeCount != 0 && npcCount != 0) {
                    prepareTurn();
                    // the fastest unit that has not acted yet moves next
                    GridUnit fastest = null;
                    // Comparisons are strict, so on equal stats[3] the earlier index wins. Party
                    // members are scanned before npcs, so the party also wins ties between the two
                    // lists. Units whose actionState is 3 have already acted and are passed over.
                    for (int index = 0; index < battleMembers.length; index++) {
                        if (battleMembers[index] == 1 && units[index].actionState != 3
                                && (fastest == null || fastest.stats[3] < units[index].stats[3])) {
                            fastest = units[index];
                        }
                    }
                    for (int index = 0; index < npcs.length; index++) {
                        if (npcs[index] != null && npcs[index].actionState != 3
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
                this.player = next;
                if (this.player != null) {
                    centerOn(this.player, 12);
                    this.player.visible = false;
                    turnCount++;
                    this.player.setShowLabel(true);
                    if (this.player instanceof Unit) {
                        // computer-controlled unit: pick a move and an action
                        paint2(graphics);
                        display.flushGraphics();
                        pause(20L);
                        int radius;
                        // Reach is attackValue/10, capped at 7; an attackValue of 85 gives 8,
                        // which is cut to 7.
                        if ((radius = player.attackValue() / 10) > 7) {
                            radius = 7;
                        }
                        byte[][] reach = new byte[map.rows][map.cols];
                        // The buffer holds 4*radius*radius tiles; radius 3 gives 36 rows.
                        // fillRegion's return value tells how many rows are filled.
                        byte[][] tiles = new byte[radius * radius << 2][2];
                        pathFinder.applyOverlay(1);
                        int tileCount = pathFinder.fillRegion(reach, (byte) player.gridX, (byte) player.gridY, radius, 4, 0, tiles);
                        map.flags = reach;
                        player.setAccessMap(reach);
                        paint2(graphics);
                        display.flushGraphics();
                        pause(1000L);
                        int acted = 0;
                        byte[] best = null;
                        byte maxCost = 0;
                        // statusEffects is read up to its first zero slot. The highest spCost
                        // found is the energy a unit must have before it will attack.
                        for (int slot = 0; slot < player.statusEffects.length && player.statusEffects[slot] != 0; slot++) {
                            Skill skill;
                            if ((skill = Skill.get(player.statusEffects[slot])).spCost > maxCost) {
                                maxCost = skill.spCost;
                            }
                        }
                        // A unit attacks only with at least 10 hp and enough energy for its
                        // costliest skill. Otherwise it retreats and recovers.
                        if (player.hp >= 10 && player.energy >= maxCost) {
                            int bestIndex = 0;
                            for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                                Unit unit = (Unit) player;
                                byte tileX = tiles[tileIndex][0];
                                byte tileY = tiles[tileIndex][1];
                                byte[] plan;
                                // Only empty tiles are scored as places to stand. Occupied tiles
                                // get a null plan.
                                if (GridUnit.unitGrid[tileY][tileX] == null) {
                                    int bestScore = 0;
                                    int bestDirection = -1;
                                    byte aimX = -1;
                                    byte aimY = -1;
                                    int skillSlot = 0;
                                    for (int slot = 0; slot < unit.statusEffects.length && unit.statusEffects[slot] != 0; slot++) {
                                        Skill skill;
                                        if ((skill = Skill.get(unit.statusEffects[slot])).kind == 0) {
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
                                            // Area-skill candidates come from a square of side
                                            // 2*range-1, and the spot buffer holds ((cells >> 1) +
                                            // 1) * 2 rows; for range 3 that is side 5, 25 cells
                                            // and 26 rows.
                                            int side = (range << 1) - 1;
                                            int cells = side * side;
                                            byte[][] spots = new byte[(cells >> 1) + 1 << 1][2];
                                            // Rows that fillRegion leaves unwritten keep x = -1
                                            // and are skipped when the spots are scored.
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
                                                    aimX = spots[spot][0];
                                                    aimY = spots[spot][1];
                                                }
                                            }
                                        }
                                    }
                                    if (bestScore > 0) {
                                        // Plan layout is score, facing, skill slot, aim x, aim y.
                                        // Facing skills leave the aim at -1 and area skills leave
                                        // the facing at -1. The score is narrowed to a byte.
                                        plan = new byte[]{(byte) bestScore, (byte) bestDirection, (byte) skillSlot, aimX, aimY};
                                    } else {
                                        plan = null;
                                    }
                                } else {
                                    plan = null;
                                }
                                // While best is still null, every tile replaces it, even with a
                                // null plan. After that only a strictly higher score wins, so on
                                // ties the earlier tile in the list is kept.
                                if (best == null || plan != null && best[0] < plan[0]) {
                                    best = plan;
                                    bestIndex = tileIndex;
                                }
                            }
                            if (best != null) {
                                moveUnitAlongPath(reach, player, tiles[bestIndex][0], tiles[bestIndex][1], pathFinder, null, true);
                                acted = 1;
                            }
                            if (acted == 0 && player.autoMove) {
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
                                    moveUnitAlongPath(reach, player, tiles[chosen][0], tiles[chosen][1], pathFinder, null, true);
                                }
                            }
                            // The reach overlay is cleared before the chosen skill is used, so it
                            // is not drawn during the skill.
                            map.flags = null;
                            player.setAccessMap((byte[][]) null);
                            if (acted != 0) {
                                int direction;
                                // A facing of -1 marks an area skill, so the unit turns toward the
                                // aim point instead.
                                if ((direction = best[1]) == -1) {
                                    direction = facingTowards(player.gridX, player.gridY, best[3], best[4]);
                                }
                                player.setFacing(direction);
                                moveHero(player.statusEffects[best[2]], best[3], best[4]);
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
                                moveUnitAlongPath(reach, player, tiles[chosen][0], tiles[chosen][1], pathFinder, null, true);
                            }
                            advanceUnit(player);
                        }
                    } else {
                        openUnitMenu((Shot) this.player);
                    }
                }
            } else if (this.player != null) {
                if (this.player instanceof Unit) {
                    // Any key during a computer unit's turn ends that turn.
                    this.player.actionState = 3;
                    this.player.setShowLabel(false);
                    this.player.visible = true;
                    this.player = null;
                } else if (key != 32 && key != 16) {
                    // Key 64 undoes the move, restoring the cell held in heroX and heroY and the
                    // saved facing. It then reopens the item list with its selection reset.
                    if (key == 64) {
                        // undo the move: put the unit back where it started
                        GridUnit.moveUnit(this.player, heroX, heroY);
                        player.resetPosition();
                        player.setFacing(facing);
                        player.actionState = 0;
                        player.setAccessMap((byte[][]) null);
                        map.flags = null;
                        centerOn(player, 8);
                        itemList.shifted = false;
                        itemList.selected = 0;
                        display.showScreen(itemList);
                    } else {
                        ((Shot) this.player).update(key);
                    }
                } else {
                    // Keys 32 and 16 open the unit menu only when the occupant of the unit's cell
                    // has no target.
                    if (GridUnit.unitGrid[this.player.gridY][this.player.gridX].target == null) {
                        this.player.actionState = 2;
                        openUnitMenu((Shot) this.player);
                    }
                }
            }
            paint2(graphics);
            return;
        }
        // While paused, the next key only resumes through enterStage(lastKey). The key itself is
        // not handled.
        if (paused) {
            enterStage(lastKey);
            paused = false;
            return;
        }
        if (key == 32) {
            openMenu2();
        } else {
            units[cursorTile].update(key);
        }
        Resources.trigger((byte) 2);
        paint2(graphics);
    }

    public final void paint2(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (drawMode == 0) {
            GridUnit.updateAll();
            // The visible window is clamped to the map size. Negative start rows and columns are
            // skipped cell by cell below.
            int lastRow = map.startRow + map.visibleRows;
            int endRow = lastRow > map.rows ? map.rows : lastRow;
            int lastCol = map.startCol + map.visibleCols;
            int endCol = lastCol > map.cols ? map.cols : lastCol;
            int y = map.originY + 24;
            int row = map.startRow;
            GridUnit hidden = null;
            // floor tiles and reach markers
            while (row < endRow) {
                if (row >= 0) {
                    int col = map.startCol;
                    int x = map.originX;
                    while (col < endCol) {
                        if (col >= 0) {
                            int tile;
                            // The low 7 bits give the tile index, and 127 means no tile. Tiles
                            // exactly 24 high are drawn flat here; taller ones are drawn in the
                            // second pass. Anchor 20 is TOP|LEFT.
                            if ((tile = map.tiles[row][col] & 0x7f) != 127 && map.tileHeights[tile] == 24) {
                                g.drawImage(map.tileImages[tile], x, y - 24, 20);
                            }
                            if (map.flags != null && map.flags[row][col] > 0) {
                                map.drawMarker(x + 1, y + 1 - 24, 0, g);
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
            int tallRow = map.startRow;
            // The tall pass runs two rows past the floor pass, clamped to the map. Tall tiles are
            // drawn upward from their base, so cells below the view can still reach into it.
            int tallEndRow = endRow + 2 > map.rows ? map.rows : endRow + 2;
            int tallY = map.originY + 24;
            while (tallRow < tallEndRow) {
                if (tallRow >= 0) {
                    int col = map.startCol;
                    int x = map.originX;
                    while (col < endCol) {
                        int tile;
                        if (col >= 0 && (tile = map.tiles[tallRow][col] & 0x7f) != 127 && map.tileHeights[tile] > 24) {
                            g.drawImage(map.tileImages[tile], x, tallY - map.tileHeights[tile], 20);
                        }
                        col++;
                        x += 24;
                    }
                    for (int unitCol = map.startCol; unitCol < endCol; unitCol++) {
                        GridUnit unit;
                        if (unitCol >= 0 && (unit = GridUnit.unitGrid[tallRow][unitCol]) != null) {
                            if (unit.visible) {
                                unit.draw(g);
                            } else {
                                // The active unit is set invisible when its turn starts. Within
                                // its row it is held back and drawn after every other unit, so it
                                // ends up on top.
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

        // The chat box is drawn last over the whole screen with the clip reset. It stays pending
        // while it still has messages.
        if (chatPending) {
            g.setClip(0, 0, screenWidth, screenHeight);
            chatBox.draw(g);
            chatPending = chatBox.hasMessages();
        }
    }

    /**
     * tip selects one of four texts. A different tip replaces the shown lines only when five
     * seconds have passed since the last change; otherwise the old lines stay.
     */
    final void drawProgressBar(int tip, int done, int total) {
        // a new tip is shown at most every five seconds
        if (tip != tipIndex) {
            if (nowMillis() - lastMessageTime >= 5000L) {
                Vector lines;
                DisplayController.wrapText(lines = new Vector(),
                        new String[]{
                                "\u521a\u5f00\u59cb\u4fee\u70bc\u7684\u6b66\u529f\u5e76\u4e0d\u80fd\u7acb\u5373\u4f7f\u7528,\u9700\u8981\u4fee\u70bc\u540e\u624d\u80fd\u4f7f\u7528",
                                "\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177",
                                "\u6218\u6597\u4e2d\u9009\u62e9\u5f85\u673a,\u6bcf\u56de\u5408\u53ef\u6062\u590d\u5c11\u91cfHP\u548cSP",
                                "\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177"}[tip],
                        screenWidth - 4);
                infoLabels = new String[lines.size()];
                for (int index = 0; index < infoLabels.length; index++) {
                    infoLabels[index] = (String) lines.elementAt(index);
                }
                tipIndex = (byte) tip;
                lastMessageTime = nowMillis();
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int barY = screenHeight - DisplayController.fontHeight;
        int barWidth = screenWidth - 8;
        graphics.setColor(16777215);
        int textY = barY - 4;
        // Lines are drawn bottom-up from just above the bar, with anchor 36 (BOTTOM|LEFT).
        for (int index = infoLabels.length - 1; index >= 0; index--) {
            graphics.drawString(infoLabels[index], 4, textY, 36);
            textY -= DisplayController.fontHeight + 1;
        }
        graphics.setColor(298556);
        graphics.fillRect(4, barY, barWidth, 6);
        // total must be non-zero. For done 3, total 4 and barWidth 232, filled is 174, and the
        // inner fill is inset by 1 pixel on each side.
        int filled = done * barWidth / total;
        graphics.setColor(13955732);
        graphics.fillRect(5, barY + 1, filled - 2, 4);
        display.flushGraphics();
    }

    /**
     * Draws from row 1 of the glyph sheet and returns the width drawn. Characters other than
     * digits, '+', '-' and '/' are skipped without moving x.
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
                // ch - 48 is the digit value, so '7' starts 7 glyph widths into the sheet.
                glyphOffset = (ch - 48) * digitWidth;
            } else if (ch == '+') {
                glyphOffset = 10 * digitWidth;
            } else {
                if (ch != '-') {
                    // '/' has no glyph, so it is drawn with the font in black and the previous
                    // colour is restored afterwards.
                    if (ch == '/') {
                        graphics.setClip(x, y, 32, 32);
                        int color = graphics.getColor();
                        graphics.setColor(0);
                        graphics.drawChar(ch, x, y + (digitHeight - DisplayController.fontHeight >> 1), 20);
                        x += DisplayController.font.charWidth(ch);
                        graphics.setColor(color);
                    }
                    continue;
                }
                glyphOffset = 11 * digitWidth;
            }
            graphics.setClip(x, y, digitWidth, digitHeight);
            // The whole sheet is drawn shifted left and up so that only the wanted glyph falls
            // inside the clip.
            graphics.drawImage(digitsImage, x - glyphOffset, y - rowOffset, 20);
            x += digitWidth;
        }
        // The clip is reset to the full screen so that later drawing is not cut to the last glyph.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return x - startX;
    }
}
