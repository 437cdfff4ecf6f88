/*
 * Loads skill definitions from a string table and caches them in the static skills table, keyed by
 * id. The constructor parses one record per skill, including the parallel dx/dy offset arrays.
 * computeTargets turns those offsets into map cells around a caster, and countTargets counts
 * side-0 units on them. tick and drawEffects run and paint the effect animation, and describe
 * builds the detail text. The table is created by the first load call, so load must run before get
 * or nameOf.
 */
package unnamed;

import app.store.StringTable;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.game.Animation;

// Definition for one skill loaded from the shared skill table.
// Targeting is stored as parallel dx/dy arrays; offsets are reinterpreted relative
// to the caster position and the given direction when computing targets.
public final class Skill {
    byte id;
    String name;
    private String description;

    byte kind;
    byte effectType;

    byte range;
    byte spCost;
    byte cooldown;
    byte hitFrame;
    /**
     * Defaults to 2, because the constructor never assigns it.
     */
    byte progressPerHit = 2;
    short upgradeCost;
    short power;
    /**
     * dxs and dys always have the same length, the offset count from the record, and index i of
     * each forms one offset.
     */
    private byte[] dxs;
    private byte[] dys;

    Animation effect;

    /**
     * Zero means the animation has not started, so the first tick only records the time.
     */
    private long lastTick;

    /**
     * Record layout: name, description, kind, effectType, offset count, comma-separated dx
     * list, dy list, range, spCost, power, cooldown, hitFrame, two ignored bytes, upgradeCost.
     */
    private Skill(byte id, StringTable db) {
        this.id = id;
        // The record key is "sk" followed by the decimal id, so id 5 reads record "sk5".
        String[] fields = db.get(new StringBuffer().append("sk").append(id).toString());

        System.out.println(new StringBuffer().append("sk").append(id).toString());
        int pos = 0;
        this.name = fields[pos++];
        this.description = fields[pos++];
        this.kind = Byte.parseByte(fields[pos++]);
        this.effectType = Byte.parseByte(fields[pos++]);
        byte count = Byte.parseByte(fields[pos++]);
        String dxLine = fields[pos++];
        String dyLine = fields[pos++];

        this.dxs = new byte[count];
        this.dys = new byte[count];
        // With one offset, each line holds a single number and has no comma.
        if (count == 1) {
            this.dxs[0] = Byte.parseByte(dxLine);
            this.dys[0] = Byte.parseByte(dyLine);
        } else {
            int idx = 0;
            // Splits off the first count-1 values at each comma, and the remaining text is the
            // last value; for count 3 and "1,0,-1" this gives 1, then 0, then "-1".
            for (; idx < count - 1; idx++) {
                int dxSep = dxLine.indexOf(',');
                int dySep = dyLine.indexOf(',');
                this.dxs[idx] = Byte.parseByte(dxLine.substring(0, dxSep));
                this.dys[idx] = Byte.parseByte(dyLine.substring(0, dySep));
                dxLine = dxLine.substring(dxSep + 1);
                dyLine = dyLine.substring(dySep + 1);
            }
            this.dxs[idx] = Byte.parseByte(dxLine);
            this.dys[idx] = Byte.parseByte(dyLine);
        }

        this.range = Byte.parseByte(fields[pos++]);
        this.spCost = Byte.parseByte(fields[pos++]);
        this.power = Short.parseShort(fields[pos++]);
        this.cooldown = Byte.parseByte(fields[pos++]);
        this.hitFrame = Byte.parseByte(fields[pos++]);
        // These two fields are parsed and dropped, but pos still moves past them so upgradeCost
        // comes from the right field.
        Byte.parseByte(fields[pos++]);
        Byte.parseByte(fields[pos++]);
        this.upgradeCost = Short.parseShort(fields[pos++]);
    }

    // ========================= TARGET CALCULATION =========================

    // Counts the side-0 units standing on the cells the skill covers.
    final int countTargets(byte casterX, byte casterY, byte direction) {
        byte[][] cells = computeTargets(casterX, casterY, direction);
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            // Off-map cells are marked -1 by computeTargets and hold no unit.
            if (cells[i][0] == -1 || cells[i][1] == -1) {
                continue;
            }
            GridUnit unit;
            if ((unit = GridUnit.unitAt(cells[i][0], cells[i][1])) == null) {
                continue;
            }
            if (unit.side == 0) {
                count++;
            }
        }
        return count;
    }

    final byte[][] computeTargets(byte casterX, byte casterY, byte direction) {
        int count = dxs.length;
        byte[] dx;
        byte[] dy;
        // For kind 0 the authored offsets are turned to the given direction.
        dx = this.dxs;
        dy = this.dys;
        int mulX = 1;
        int mulY = 1;
        byte[][] targets = new byte[count][2];

        // For kind 0, direction 0 maps offset (2,0) to (x, y-2), direction 1 maps it to (x, y+2),
        // direction 2 to (x-2, y), and any other direction keeps (x+2, y); other kinds use the
        // offsets unchanged.
        if (kind == 0) {
            if (direction == 0) {
                // Swap axes and negate y
                mulY = -1;
                dx = this.dys;
                dy = this.dxs;
            } else if (direction == 1) {
                // Swap axes only
                dx = this.dys;
                dy = this.dxs;
            } else if (direction == 2) {
                // Negate x
                mulX = -1;
            }
        }

        for (int i = 0; i < count; i++) {
            // The byte cast wraps sums past 127, for example 128 becomes -128, which then fails
            // the negative bound check.
            byte targetX = (byte) (casterX + dx[i] * mulX);
            byte targetY = (byte) (casterY + dy[i] * mulY);

            // Off-map cells become (-1,-1) instead of being dropped, so index i of the result
            // still matches offset i.
            if (targetX < 0 || targetX >= GridUnit.mapWidth
                    || targetY < 0 || targetY >= GridUnit.mapHeight) {
                targets[i][0] = -1;
                targets[i][1] = -1;
            } else {
                targets[i][0] = targetX;
                targets[i][1] = targetY;
            }
        }
        return targets;
    }

    // ========================= ANIMATION =========================

    // Advances the effect animation every 150 ms, without wrapping: the attack loop ends when the
    // frame reaches frameCount.
    final void tick() {
        long now = GameCanvas.nowMillis();
        if (lastTick == 0L) {
            lastTick = now;
        }
        // Frames advance at most once per 150 ms, however often tick is called.
        if (now - lastTick >= 150L) {
            lastTick = now;
            effect.advanceFrame();
        }
    }

    // Builds the skill's detail text.
    final String describe() {
        String body = null;
        String text = null;
        // Kind 2 skills use the healing labels and every other kind uses the attack labels, and
        // both end with the SP cost.
        if (kind == 2) {
            body = new StringBuffer()
                    .append(description)
                    .append("\n医疗能力:").append(power)
                    .append("\n远程医疗移动半径:").append(range)
                    .toString();
            text = new StringBuffer()
                    .append(body)
                    .append("\nSP消耗:").append(spCost)
                    .toString();
        } else {
            body = new StringBuffer()
                    .append(description)
                    .append("\n攻击加成:").append(power)
                    .append("\n远程攻击移动半径:").append(range)
                    .toString();
            text = new StringBuffer()
                    .append(body)
                    .append("\nSP消耗:").append(spCost)
                    .toString();
        }
        return text;
    }

    final void drawEffects(GridUnit[] targets, int count, int cameraX, int cameraY, Graphics gc) {
        for (int i = 0; i < count; i++) {
            // The effect is drawn at the unit's pixel position, moved into screen space by the
            // camera and shifted by 12 and 24.
            int x = targets[i].pixelX - cameraX + 12;
            int y = targets[i].pixelY - cameraY + 24;
            this.effect.paint(x, y, gc);
        }
    }

    // ========================= FACTORY =========================

    static StringTable openDataFile() {
        try {
            // On any failure the stack trace is printed and null is returned, so callers get null
            // instead of an exception.
            return new StringTable("/skills.dat");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void load(byte skillId, StringTable db) {
        try {
            // Duplicate ids are skipped with a message. If parsing throws, the trace is printed
            // and nothing is stored for that id.
            if (skills == null) {
                skills = new Hashtable();
            }
            Byte key = new Byte(skillId);
            if (skills.containsKey(key)) {
                System.out.println(new StringBuffer()
                        .append("skill ")
                        .append(skillId)
                        .append(" is in memory,not to load!")
                        .toString());
            } else {
                Skill skill = new Skill(skillId, db);
                skills.put(key, skill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Skill get(byte skillId) {
        // Id 0 returns null without a table lookup.
        if (skillId == 0) {
            return null;
        }
        return (Skill) skills.get(new Byte(skillId));
    }

    static String nameOf(byte skillId) {
        Skill s = (Skill) skills.get(new Byte(skillId));
        return s.name;
    }

    /**
     * Maps Byte ids to loaded Skill objects, filled only by load.
     */
    static Hashtable skills;
    static Hashtable pending;
}
