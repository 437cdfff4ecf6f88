/*
 * Holds item records read from "/item.dat" in a static table keyed by id; loadAll must run before
 * getById or count return anything. The file starts with a one-byte count, and the private
 * constructor reads each record's fields in a fixed order, skipping unused bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Item {
    static String[] categoryNames = new String[]{"药品", "武器", "防具", "武功", "道具"};
    byte id;
    String name;
    private String description;
    short price;
    private byte requiredLevel;
    byte type;
    private short attack;
    private short defense;
    private short speed;
    short hp;
    short energy;
    byte slot;
    private static Hashtable itemsById = new Hashtable();

    /**
     * Field order must match the file. One byte after type and eight bytes at the end are read and
     * dropped, which keeps the stream aligned on the next record.
     */
    private Item(DataInputStream dataInputStream) throws IOException {
        this.id = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.type = dataInputStream.readByte();
        dataInputStream.readByte();
        this.price = dataInputStream.readShort();
        this.requiredLevel = dataInputStream.readByte();
        this.description = dataInputStream.readUTF();
        this.hp = dataInputStream.readShort();
        this.energy = dataInputStream.readShort();
        this.attack = dataInputStream.readShort();
        this.defense = dataInputStream.readShort();
        this.speed = dataInputStream.readShort();
        this.slot = dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
    }

    /**
     * Allowed when the unit's stats[0] is at least requiredLevel: with requiredLevel 3, a unit at
     * 2 is refused.
     */
    final boolean isUsableBy(GridUnit unit) {
        return unit.stats[0] >= this.requiredLevel;
    }

    final boolean isTrainableBy(GridUnit unit) {
        // True when the unit lacks the skill whose id equals this item's id.
        return !unit.hasSkill(this.id);
    }

    final String getFullDescription() {
        String text = this.description;
        // Types 3 and 4 never get the level line, and neither does any item with a required level
        // of 1 or below.
        if (this.type != 3 && this.type != 4 && this.requiredLevel > 1) {
            text = new StringBuffer().append(text).append("\n\u8981\u6c42\u7b49\u7ea7").append(this.requiredLevel).append("\u7ea7").toString();
        }
        return text;
    }

    final short getHp() {
        return this.hp;
    }

    final short getEnergy() {
        return this.energy;
    }

    final short getAttack() {
        return this.attack;
    }

    final short getDefense() {
        return this.defense;
    }

    final short getSpeed() {
        return this.speed;
    }

    public static void loadAll() {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/item.dat"));
        try {
            // The count is a signed byte, so at most 127 records can be read this way.
            int count = dataInputStream.readByte();
            System.out.println(new StringBuffer().append("ItemNum:").append(count).toString());
            int loaded = 0;
            while (loaded < count) {
                Item item = new Item(dataInputStream);
                System.out.println(new StringBuffer().append(item.name).append(":").append(item.description).append(" id:").append(item.id).append(" type:").append(item.type).toString());
                // Items are keyed by a Byte wrapper, so a later record with the same id replaces
                // the earlier one.
                itemsById.put(new Byte(item.id), item);
                ++loaded;
            }
            dataInputStream.close();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static Item getById(byte id) {
        return (Item)itemsById.get(new Byte(id));
    }

    public static int count() {
        return itemsById.size();
    }
}
