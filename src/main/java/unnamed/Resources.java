/*
 * Loads a binary script of condition–action rules into a static table of scopes and runs them
 * against a GameCanvas. load passes the stream to readEntries, which builds each rule by calling
 * readCondition and then readAction; these decode the arguments into Vectors following the static
 * layout tables. execute picks one scope and has each rule test its condition list with
 * checkConditions and, if the list passes, run its action list with runActions. Both methods
 * dispatch on numeric codes to GameCanvas calls. The table in entries is shared by every instance:
 * load replaces it, reset clears it and addEntries extends it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each instance is one rule: a condition list and an action list, bound to the canvas they act on.
 * The static members hold the rule table and the layouts used to decode it.
 */
public final class Resources {

    /**
     * Builds a rule from prepared arrays without reading a stream. The three condition arrays must
     * have the same length, and so must the two action arrays, because checkConditions and
     * runActions index them in step. Each Vector must hold boxed values in the order its case
     * casts them. The arrays are stored as given, not copied.
     */
    Resources(final byte[] conditionCodes, final byte[] conditionModes, final Vector[] conditionArgs, final byte[] actionCodes, final Vector[] actionArgs, final GameCanvas game) {
        this.game = game;
        this.conditionCodes = conditionCodes;
        this.conditionModes = conditionModes;
        this.conditionArgs = conditionArgs;
        this.actionCodes = actionCodes;
        this.actionArgs = actionArgs;
    }
    
    /**
     * Creates an empty rule for readEntries. Its arrays stay null until readCondition and then
     * readAction fill them, in that order, because the stream holds each rule's condition block
     * before its action block.
     */
    private Resources(final GameCanvas game) {
        this.game = game;
    }
    
    /**
     * Reads the whole script from a resource into entries. Any failure, including a missing
     * resource or a malformed stream, is printed and swallowed. The caller gets no signal, and
     * entries keeps whatever readEntries had built before the failure.
     */
    static void load(final String scriptFile, final GameCanvas game) {
        try {
            // getResourceAsStream is called on String's class, so the name is resolved as
            // Class.getResourceAsStream resolves it for String. A name starting with a slash is
            // taken from the root of the resource path.
            final DataInputStream input = new DataInputStream(scriptFile.getClass().getResourceAsStream(scriptFile));
            readEntries(input, game);
            input.close();
            return;
        }
        catch (Exception error) {
            error.printStackTrace();
            return;
        }
    }
    
    /**
     * Stream layout: one signed byte with the scope count, then for each scope a byte with its
     * rule count followed by that many rules. Each rule is a condition block and then an action
     * block. Counts are signed bytes, so a value above 127 reads as negative and the array
     * allocation throws. Example: the bytes 2, 1, a rule, 0 give two scopes, the first with one
     * rule and the second empty.
     */
    private static void readEntries(final DataInputStream input, final GameCanvas game)
            throws IOException {
        final byte scopeCount = input.readByte();
        // The old table is replaced before any rule is read, so a failure midway leaves the scope
        // slots not yet reached as null.
        entries = new Resources[scopeCount][];
        for (int i = 0; i < scopeCount; ++i) {
            final byte listCount = input.readByte();
            entries[i] = new Resources[listCount];
            for (int j = 0; j < listCount; ++j) {
                (entries[i][j] = new Resources(game)).readCondition(input);
                entries[i][j].readAction(input);
            }
        }
    }
    
    /**
     * After this, execute returns at once for every scope until load or addEntries builds a new
     * table.
     */
    static void reset() {
        entries = null;
    }
    
    /**
     * Runs the rules of one scope in order. scopeIndex must be below the number of scopes,
     * otherwise the array access throws. A missing table or an empty scope does nothing.
     */
    public static void execute(final byte scopeIndex) {
        if (entries == null || entries[scopeIndex] == null) {
            return;
        }
        final int listCount = entries[scopeIndex].length;
        // Scope 0 gives every rule a turn, so several rules can fire in one call; any other scope
        // stops at the first rule that fires. Example: rule A fails its conditions while B and C
        // pass. Scope 0 runs the actions of B and C, while scope 1 runs only B and never tests C.
        if (scopeIndex == 0) {
            for (int i = 0; i < listCount; ++i) {
                entries[scopeIndex][i].evaluate();
            }
            return;
        }
        for (int i = 0; i < listCount; ++i) {
            if (entries[scopeIndex][i].evaluate()) {
                return;
            }
        }
    }
    
    /**
     * A rule fires when its whole condition list passes. The boolean that runActions returns is
     * not used, so the rule counts as fired even if an action throws partway.
     */
    private boolean evaluate() {
        if (checkConditions(conditionCodes, conditionModes, conditionArgs, game)) {
            runActions(actionCodes, actionArgs, game);
            return true;
        }
        return false;
    }
    
    /**
     * Appends rules to scope 2 only. With no table yet, a three-slot table is created whose slots
     * 0 and 1 stay null, so execute ignores them. An empty slot 2 takes the given array itself,
     * not a copy. A table with fewer than three scopes makes entries[2] throw.
     */
    static void addEntries(final Resources[] extraEntries, final byte scopeIndex) {
        if (entries == null) {
            (entries = new Resources[3][])[2] = extraEntries;
            return;
        }
        if (entries[2] == null) {
            entries[2] = extraEntries;
            return;
        }
        // Otherwise a new array is built with the existing rules first. Example: 4 existing rules
        // plus 2 extra give 6, with the extras at indices 4 and 5, so they are tried after the
        // loaded ones.
        final int extraCount = extraEntries.length;
        final int baseCount = entries[2].length;
        final Resources[] merged = new Resources[baseCount + extraCount];
        System.arraycopy(entries[2], 0, merged, 0, baseCount);
        System.arraycopy(extraEntries, 0, merged, baseCount, extraCount);
        entries[2] = merged;
    }
    
    /**
     * Walks the conditions in order and combines them by mode. Mode 0 requires the result to be
     * true and mode 1 requires it to be false. Mode 2 adds the result to an OR group, which the
     * next mode 0 or 1 condition or the end of the list settles. An empty list passes. An early
     * return means later conditions are never called, so any effects they have do not happen.
     */
    private static boolean checkConditions(final byte[] codes, final byte[] modes, final Vector[] params, final GameCanvas game) {
        // index copies the loop position so the catch block, which is outside the loop's scope,
        // can report which code failed.
        int index = 0;
        boolean result = false;
        // inGroup marks an open OR group; group becomes true once any member of that group has
        // been true.
        boolean inGroup = false;
        boolean group = false;
        try {
            for (int count = codes.length, i = index; i < count; ++i) {
                index = i;
                // Each case casts its Vector elements in the order the layout for that code
                // decoded them. A mismatch throws ClassCastException, and the list fails through
                // the catch block.
                switch (codes[i]) {
                case 0: {
                    result = game.isSelectedAt(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                case 1: {
                    result = game.isTarget((Byte)params[i].elementAt(0));
                    break;
                }
                case 2: {
                    result = game.confirm((String)params[i].elementAt(0));
                    break;
                }
                case 3: {
                    result = game.isVarEqual(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                case 4: {
                    result = game.containsUnit((Byte)params[i].elementAt(0));
                    break;
                }
                case 5: {
                    result = GameCanvas.isHpAtMost((Byte)params[i].elementAt(0), (Byte)params[i].elementAt(1));
                    break;
                }
                case 6: {
                    result = game.isSideEmpty(((Byte)params[i].elementAt(0)).byteValue());
                    break;
                }
                case 7: {
                    result = GameCanvas.isFacing((Byte)params[i].elementAt(0), (Byte)params[i].elementAt(1));
                    break;
                }
                case 8: {
                    result = game.isVarBelow(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                case 9: {
                    result = game.collectReward(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue(), ((Byte)params[i].elementAt(2)).byteValue(), ((Byte)params[i].elementAt(3)).byteValue(), ((Short)params[i].elementAt(4)).shortValue());
                    break;
                }
                case 10: {
                    result = game.encounterNearby(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                case 11: {
                    result = game.hasItemCount(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                case 12: {
                    result = game.encounterTarget(((Byte)params[i].elementAt(0)).byteValue());
                    break;
                }
                case 13: {
                    result = game.isCountAtLeast(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                case 15: {
                    result = game.hasPartyMembersAtLeast(((Byte)params[i].elementAt(0)).byteValue());
                    break;
                }
                case 20: {
                    result = GameCanvas.isAtPosition(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue(), ((Byte)params[i].elementAt(2)).byteValue());
                    break;
                }
                case 17: {
                    result = GameCanvas.actorHasSkill(((Byte)params[i].elementAt(0)).byteValue(), ((Byte)params[i].elementAt(1)).byteValue());
                    break;
                }
                // Codes 16 and 18 always pass and code 14 always fails, whatever their arguments.
                case 18: {
                    result = true;
                    break;
                }
                case 14: {
                    result = false;
                    break;
                }
                case 16: {
                    result = true;
                    break;
                }
                case 19: {
                    final byte first = ((Byte)params[i].elementAt(0)).byteValue();
                    final byte second = ((Byte)params[i].elementAt(1)).byteValue();
                    result = game.setVarAndPass(first, second);
                    break;
                }
                }
                // A mode other than 0, 1 or 2 leaves the result out of the outcome entirely.
                switch (modes[i]) {
                // The condition's own result is checked before the pending group, so a failing
                // condition ends the list even when the group was satisfied.
                case 0: {
                    if (!result) {
                        return false;
                    }
                    // A mode 0 or 1 condition closes an open group. The group must have had a true
                    // member, and then both flags reset so a later group starts fresh. Example:
                    // modes 2, 2, 0 with results false, true, true pass. With results false,
                    // false, true, the third condition finds group false and the list fails.
                    if (inGroup) {
                        if (!group) {
                            return false;
                        }
                        inGroup = false;
                        group = false;
                        break;
                    }
                    break;
                }
                // Mode 1 negates the condition, so a true result fails the list.
                case 1: {
                    if (result) {
                        return false;
                    }
                    if (inGroup) {
                        if (!group) {
                            return false;
                        }
                        inGroup = false;
                        group = false;
                        break;
                    }
                    break;
                }
                // Group members never fail on their own; only the closing condition or the end of
                // the list judges the group.
                case 2: {
                    if (!inGroup) {
                        inGroup = true;
                    }
                    group = (group || result);
                    break;
                }
                }
            }
        }
        catch (Exception error) {
            // After an exception the remaining conditions are skipped and the list fails.
            System.out.println("error on conditionType:" + codes[index]);
            error.printStackTrace();
            return false;
        }
        // A group still open at the end decides the outcome. Example: modes 0, 2, 2 with results
        // true, false, false fail. A list that ends in a closed group or in mode 0 or 1 conditions
        // passes.
        if (inGroup) {
            return group;
        }
        return true;
    }
    
    /**
     * Runs every action in order, each one a call into GameCanvas or its static methods. Codes
     * without a case are skipped. An exception stops the remaining actions and is printed, yet the
     * method still returns true.
     */
    private static boolean runActions(final byte[] codes, final Vector[] params, final GameCanvas game) {
        int i = 0;
        try {
            // i is kept outside the loop for the same reason as in checkConditions: the catch
            // block prints the failing code.
            for (int count = codes.length, k = i; k < count; ++k) {
                i = k;
                switch (codes[k]) {
                case 0: {
                    game.showMessage((String)params[k].elementAt(0));
                    break;
                }
                case 1: {
                    final byte mapId = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte startX = ((Byte)params[k].elementAt(1)).byteValue();
                    final byte startY = ((Byte)params[k].elementAt(2)).byteValue();
                    final byte startAngle = ((Byte)params[k].elementAt(3)).byteValue();
                    game.enterMap(mapId, startX, startY, startAngle);
                    break;
                }
                // Reads seven elements in layout order: a String, a Short, four Bytes and a
                // Boolean. Element 6 is unboxed by the cast to boolean.
                case 2: {
                    final String name = (String)params[k].elementAt(0);
                    final short unitId = ((Short)params[k].elementAt(1)).shortValue();
                    final byte spriteId = ((Byte)params[k].elementAt(2)).byteValue();
                    final byte gridX = ((Byte)params[k].elementAt(3)).byteValue();
                    final byte gridY = ((Byte)params[k].elementAt(4)).byteValue();
                    final byte facing = ((Byte)params[k].elementAt(5)).byteValue();
                    final boolean autoMove = (boolean)params[k].elementAt(6);
                    GameCanvas.addNpc(name, unitId, spriteId, gridX, gridY, facing, autoMove);
                    break;
                }
                case 3: {
                    game.showSpeechBubble(((Byte)params[k].elementAt(0)).byteValue(), (String)params[k].elementAt(1), ((Byte)params[k].elementAt(2)).byteValue());
                    break;
                }
                case 4: {
                    game.clearTarget();
                    break;
                }
                case 5: {
                    final byte itemId = ((Byte)params[k].elementAt(0)).byteValue();
                    game.addShopItem(itemId);
                    break;
                }
                case 6: {
                    game.openShop();
                    break;
                }
                case 7: {
                    final byte index = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte value = ((Byte)params[k].elementAt(1)).byteValue();
                    game.setVar(index, value);
                    break;
                }
                case 8: {
                    final String memberName = (String)params[k].elementAt(0);
                    final byte memberId = ((Byte)params[k].elementAt(1)).byteValue();
                    game.recruitMember(memberName, memberId);
                    break;
                }
                case 9: {
                    game.healActor(((Byte)params[k].elementAt(0)).byteValue());
                    break;
                }
                case 11: {
                    game.showDefeat();
                    break;
                }
                case 12: {
                    game.showVictory();
                    break;
                }
                case 13: {
                    game.setActive(((Boolean)params[k].elementAt(0)).booleanValue());
                    break;
                }
                case 14: {
                    final long delay = ((Long)params[k].elementAt(0)).longValue();
                    game.pauseFrame(delay);
                    break;
                }
                case 15: {
                    GameCanvas.showActorBubble((Byte)params[k].elementAt(0), (Byte)params[k].elementAt(1));
                    break;
                }
                case 16: {
                    GameCanvas.setActorFacing((Byte)params[k].elementAt(0), (Byte)params[k].elementAt(1));
                    break;
                }
                case 17: {
                    final byte actor = ((Byte)params[k].elementAt(0)).byteValue();
                    final boolean wait = (boolean)params[k].elementAt(1);
                    final byte direction = ((Byte)params[k].elementAt(2)).byteValue();
                    final byte steps = ((Byte)params[k].elementAt(3)).byteValue();
                    final byte speed = ((Byte)params[k].elementAt(4)).byteValue();
                    game.moveActor(actor, wait, direction, steps, speed);
                    break;
                }
                case 18: {
                    GameCanvas.removeActor((Byte)params[k].elementAt(0));
                    break;
                }
                // GridUnit.findUnit turns the byte id into a unit, and that result, not the id,
                // goes to centerOn.
                case 19: {
                    final byte unitId = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte fade = ((Byte)params[k].elementAt(1)).byteValue();
                    game.centerOn(GridUnit.findUnit(unitId), fade);
                    break;
                }
                case 20: {
                    final short stage = ((Short)params[k].elementAt(0)).shortValue();
                    game.enterStage(stage);
                    break;
                }
                case 21: {
                    game.addItem((Byte)params[k].elementAt(0), (Byte)params[k].elementAt(1));
                    break;
                }
                case 22: {
                    game.addGold(((Integer)params[k].elementAt(0)).intValue());
                    break;
                }
                case 23: {
                    final byte actor = ((Byte)params[k].elementAt(0)).byteValue();
                    final boolean wait = (boolean)params[k].elementAt(1);
                    final byte targetX = ((Byte)params[k].elementAt(2)).byteValue();
                    final byte targetY = ((Byte)params[k].elementAt(3)).byteValue();
                    final byte speed = ((Byte)params[k].elementAt(4)).byteValue();
                    game.moveActorTo(actor, wait, targetX, targetY, speed);
                    break;
                }
                case 24: {
                    game.setMapName((String)params[k].elementAt(0));
                    break;
                }
                // Same argument shape as code 2, except that the unit id is a Byte, matching its
                // layout. The call goes through the game instance rather than the static addNpc.
                case 25: {
                    final String name = (String)params[k].elementAt(0);
                    final byte unitId = ((Byte)params[k].elementAt(1)).byteValue();
                    final byte spriteId = ((Byte)params[k].elementAt(2)).byteValue();
                    final byte gridX = ((Byte)params[k].elementAt(3)).byteValue();
                    final byte gridY = ((Byte)params[k].elementAt(4)).byteValue();
                    final byte facing = ((Byte)params[k].elementAt(5)).byteValue();
                    final boolean autoMove = (boolean)params[k].elementAt(6);
                    game.spawnNpc(name, unitId, spriteId, gridX, gridY, facing, autoMove);
                    break;
                }
                case 26: {
                    GameCanvas.setUnitName(((Byte)params[k].elementAt(0)).byteValue(), (String)params[k].elementAt(1));
                    break;
                }
                case 27: {
                    final byte musicId = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte loops = ((Byte)params[k].elementAt(1)).byteValue();
                    GameCanvas.playMusic(musicId, loops);
                    break;
                }
                case 28: {
                    GameCanvas.stopMusic();
                    break;
                }
                case 29: {
                    game.removeMember((Byte)params[k].elementAt(0));
                    break;
                }
                case 30: {
                    final byte index = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte base = ((Byte)params[k].elementAt(1)).byteValue();
                    final String prompt = (String)params[k].elementAt(2);
                    final String options = (String)params[k].elementAt(3);
                    game.showDialog(index, base, prompt, options);
                    break;
                }
                case 31: {
                    final short minGold = ((Short)params[k].elementAt(0)).shortValue();
                    final byte index = ((Byte)params[k].elementAt(1)).byteValue();
                    final byte base = ((Byte)params[k].elementAt(2)).byteValue();
                    game.compareGold(minGold, index, base);
                    break;
                }
                case 32: {
                    game.endBattle();
                    break;
                }
                case 33: {
                    final byte memberId = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte skillId = ((Byte)params[k].elementAt(1)).byteValue();
                    final byte state = ((Byte)params[k].elementAt(2)).byteValue();
                    game.teachSkill(memberId, skillId, state);
                    break;
                }
                case 34: {
                    final byte index = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte max = ((Byte)params[k].elementAt(1)).byteValue();
                    game.randomizeVar(index, max);
                    break;
                }
                // Codes 35 and 39 are accepted and do nothing; their arguments were still consumed
                // when the script was read.
                case 35: {
                    break;
                }
                case 37: {
                    game.showTypedText((String)params[k].elementAt(0));
                    break;
                }
                case 38: {
                    game.returnToTitle();
                    break;
                }
                case 39: {
                    break;
                }
                case 40: {
                    final byte actorId = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte targetX = ((Byte)params[k].elementAt(1)).byteValue();
                    final byte targetY = ((Byte)params[k].elementAt(2)).byteValue();
                    final byte facing = ((Byte)params[k].elementAt(3)).byteValue();
                    final byte speed = ((Byte)params[k].elementAt(4)).byteValue();
                    game.queueMove(actorId, targetX, targetY, facing, speed);
                    break;
                }
                case 41: {
                    game.waitForMovesEnd();
                    break;
                }
                case 42: {
                    final byte mapId = ((Byte)params[k].elementAt(0)).byteValue();
                    game.unlockMap(mapId);
                    break;
                }
                case 43: {
                    final byte actorId = ((Byte)params[k].elementAt(0)).byteValue();
                    final byte gridX = ((Byte)params[k].elementAt(1)).byteValue();
                    final byte gridY = ((Byte)params[k].elementAt(2)).byteValue();
                    GameCanvas.placeActor(actorId, gridX, gridY);
                    break;
                }
                // Codes with no case, such as 10 and 36, skip to the next action. Any arguments
                // they had were read at load time and are ignored.
                default: {
                    continue;
                }
                }
            }
        }
        catch (Exception error) {
            // Prints the code at the failing position. Actions before it have already taken effect
            // and are not undone.
            System.out.println("error on funType:" + codes[i]);
            error.printStackTrace();
        }
        return true;
    }
    
    /**
     * Condition block layout: a size byte, then for each condition a code byte, a mode byte and
     * the arguments that conditionLayouts lists for that code. The code indexes that table
     * directly, so it must be 0 to 20; any other value throws and aborts the load. Example: code 9
     * has layout 0, 0, 0, 0, 4, so four bytes and a big-endian short are read. This gives a Vector
     * of four Bytes and a Short, which is how checkConditions case 9 casts them.
     */
    private void readCondition(final DataInputStream input) throws IOException {
        final byte size = input.readByte();
        this.conditionCodes = new byte[size];
        this.conditionModes = new byte[size];
        this.conditionArgs = new Vector[size];
        for (int j = 0; j < size; ++j) {
            this.conditionArgs[j] = new Vector();
            this.conditionCodes[j] = input.readByte();
            this.conditionModes[j] = input.readByte();
            final byte[] schema = Resources.conditionLayouts[this.conditionCodes[j]];
            for (int i = 0; i < schema.length; ++i) {
                // Value type codes: 0 byte, 1 int, 2 boolean, 3 char, 4 short, 5 long, and 6 a UTF
                // string as written by DataOutputStream.writeUTF. A type with no case reads
                // nothing, so the stream stays aligned only if the writer also wrote nothing for
                // it.
                switch (schema[i]) {
                case 0: {
                    this.conditionArgs[j].addElement(new Byte(input.readByte()));
                    break;
                }
                case 3: {
                    this.conditionArgs[j].addElement(new Character(input.readChar()));
                    break;
                }
                case 4: {
                    this.conditionArgs[j].addElement(new Short(input.readShort()));
                    break;
                }
                case 1: {
                    this.conditionArgs[j].addElement(new Integer(input.readInt()));
                    break;
                }
                case 5: {
                    this.conditionArgs[j].addElement(new Long(input.readLong()));
                    break;
                }
                case 6: {
                    this.conditionArgs[j].addElement(input.readUTF());
                    break;
                }
                case 2: {
                    this.conditionArgs[j].addElement(new Boolean(input.readBoolean()));
                    break;
                }
                }
            }
        }
    }
    
    /**
     * Action block layout matches the condition block without the mode byte. Codes index
     * actionLayouts, so they must be 0 to 43. Example: code 1 reads four bytes, the map id, x, y
     * and angle that go to enterMap.
     */
    private void readAction(final DataInputStream input) throws IOException {
        final byte size = input.readByte();
        this.actionCodes = new byte[size];
        this.actionArgs = new Vector[size];
        for (int j = 0; j < size; ++j) {
            this.actionArgs[j] = new Vector();
            this.actionCodes[j] = input.readByte();
            final byte[] schema = Resources.actionLayouts[this.actionCodes[j]];
            for (int i = 0; i < schema.length; ++i) {
                switch (schema[i]) {
                case 0: {
                    this.actionArgs[j].addElement(new Byte(input.readByte()));
                    break;
                }
                case 3: {
                    this.actionArgs[j].addElement(new Character(input.readChar()));
                    break;
                }
                case 4: {
                    this.actionArgs[j].addElement(new Short(input.readShort()));
                    break;
                }
                case 1: {
                    this.actionArgs[j].addElement(new Integer(input.readInt()));
                    break;
                }
                case 5: {
                    this.actionArgs[j].addElement(new Long(input.readLong()));
                    break;
                }
                case 6: {
                    this.actionArgs[j].addElement(input.readUTF());
                    break;
                }
                case 2: {
                    this.actionArgs[j].addElement(new Boolean(input.readBoolean()));
                    break;
                }
                }
            }
        }
    }
    
    /**
     * The canvas that every condition and action of this rule calls.
     */
    private GameCanvas game;
    /**
     * Parallel with conditionModes and conditionArgs: one code per condition position.
     */
    private byte[] conditionCodes;
    /**
     * One Vector per condition, holding its boxed arguments in layout order.
     */
    private Vector[] conditionArgs;
    /**
     * The combining mode of each condition, read right after its code.
     */
    private byte[] conditionModes;
    /**
     * Parallel with actionArgs: one code per action position.
     */
    private byte[] actionCodes;
    private Vector[] actionArgs;
    /**
     * Indexed by condition code; each row lists the value types readCondition reads for that code.
     */
    private static byte[][] conditionLayouts;
    /**
     * Indexed by action code; each row lists the value types readAction reads for that code.
     */
    private static byte[][] actionLayouts;
    /**
     * Rule lists per scope, shared by all instances. Scope 0 runs every passing rule, while other
     * scopes stop at the first rule that fires.
     */
    private static Resources[][] entries;

    static {
        // Row position is the condition code. For example, row 2 holds a single string and row 18
        // is empty, so code 18 takes no arguments.
        Resources.conditionLayouts = new byte[][] { { 0, 0 }, { 0 }, { 6 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0, 0 }, { 0, 0, 0, 0, 4 }, { 0, 0 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0, 0 }, { 0 }, { 6, 0 }, { 0, 0 }, new byte[0], { 0, 0 }, { 0, 0, 0 } };
        // Row position is the action code. For example, row 22 holds one int, read for addGold,
        // and row 14 holds one long, read for pauseFrame.
        Resources.actionLayouts = new byte[][] { { 6 }, { 0, 0, 0, 0 }, { 6, 4, 0, 0, 0, 0, 2, 0 }, { 0, 6, 0 }, new byte[0], { 0, 0 }, new byte[0], { 0, 0 }, { 6, 0 }, { 0 }, { 0 }, new byte[0], new byte[0], { 2 }, { 5 }, { 0, 0 }, { 0, 0 }, { 0, 2, 0, 0, 0 }, { 0 }, { 0, 0 }, { 4 }, { 0, 0 }, { 1 }, { 0, 2, 0, 0, 0 }, { 6 }, { 6, 0, 0, 0, 0, 0, 2, 0 }, { 0, 6 }, { 0, 0 }, { 0 }, { 0 }, { 0, 0, 6, 6 }, { 4, 0, 0 }, new byte[0], { 0, 0, 0 }, { 0, 0 }, { 0, 0 }, new byte[0], { 6 }, { 38 }, { 0, 0 }, { 0, 0, 0, 0, 0 }, new byte[0], { 0 }, { 0, 0, 0 } };
    }
}
