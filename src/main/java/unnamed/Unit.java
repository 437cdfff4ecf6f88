/*
 * Builds a GridUnit from one row of text fields at a given grid cell and facing, passing the
 * constant 3 to GridUnit and using a yellow label.
 */
package unnamed;

import java.io.DataInputStream;

public final class Unit extends GridUnit {

    /**
     * 从数据表第14~17项读取的参数.
     */
    private byte[][] params;

    /**
     * fields needs at least 18 entries, and indexes 9, 11 and 13 are unused; each value parsed
     * with parseByte must lie within -128 to 127, or NumberFormatException is thrown.
     */
    public Unit(byte id, String fields[], byte gridX, byte gridY, byte facing, boolean unused){
        super(id, fields[0], Byte.parseByte(fields[1]), gridX, gridY, facing, (byte)3, false);
        params = new byte[2][2];
        stats[1] = Short.parseShort(fields[2]);
        stats[2] = Short.parseShort(fields[3]);
        stats[3] = Short.parseShort(fields[4]);
        hp = Short.parseShort(fields[5]);
        energy = Short.parseShort(fields[6]);
        baseMaxHp = hp;
        baseMaxEnergy = energy;
        exp = Short.parseShort(fields[7]);
        skillIds[0] = Byte.parseByte(fields[8]);
        skillIds[1] = Byte.parseByte(fields[10]);
        skillIds[2] = Byte.parseByte(fields[12]);
        params[0][0] = Byte.parseByte(fields[14]);
        params[0][1] = Byte.parseByte(fields[15]);
        params[1][0] = Byte.parseByte(fields[16]);
        params[1][1] = Byte.parseByte(fields[17]);
        labelColor = 0xffff00;
    }

    public final void readState(DataInputStream stream){
    }
}
