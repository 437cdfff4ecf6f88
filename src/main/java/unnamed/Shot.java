package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Shot extends GridUnit {
    public Shot(DataInputStream in,
                boolean loadFrames) throws IOException{
        super(in, loadFrames);
        // moveSpeed is 4 plus twice globalData[4]; 3 gives 10. The second constructor uses the same
        // formula, so change both together.
        moveSpeed = 4 + (GameCanvas.globalData[4] << 1);
        labelColor = 0xffffff;
    }

    /**
     * fields needs at least 20 entries; index 18 is not read. Stats 0 to 12 and both skill ids are
     * parsed as bytes, so each must lie within -128 to 127.
     */
    public Shot(byte id, String fields[], boolean unused){
        super(id, fields[0], Byte.parseByte(fields[1]), (byte)0, (byte)0, (byte)0,
            (byte)0, false);
        moveSpeed = 4 + (GameCanvas.globalData[4] << 1);
        stats[0] = Byte.parseByte(fields[2]);
        hp = Short.parseShort(fields[3]);
        energy = Short.parseShort(fields[4]);
        baseMaxHp = hp;
        baseMaxEnergy = energy;
        stats[1] = Byte.parseByte(fields[5]);
        stats[2] = Byte.parseByte(fields[6]);
        stats[3] = Byte.parseByte(fields[7]);
        stats[4] = Byte.parseByte(fields[8]);
        stats[5] = Byte.parseByte(fields[9]);
        stats[6] = Byte.parseByte(fields[10]);
        stats[7] = Byte.parseByte(fields[11]);
        stats[8] = Byte.parseByte(fields[12]);
        stats[9] = Byte.parseByte(fields[13]);
        stats[10] = Byte.parseByte(fields[14]);
        stats[11] = Byte.parseByte(fields[15]);
        stats[12] = Byte.parseByte(fields[16]);
        skillIds[0] = Byte.parseByte(fields[17]);
        skillIds[1] = Byte.parseByte(fields[19]);
        labelColor = 0xffffff;
    }

    /**
     * In actionState 1 the shot only moves forward and ignores keys; in any other state keys goes
     * to onKeyPress.
     */
    public final void update(int keys){
        if(actionState == MOBILE){
            moveForward();
        }else{
            onKeyPress(keys);
        }
    }

    public final void writeState(DataOutputStream out)
        throws IOException{
        super.writeState(out);
    }

    public final void readState(DataInputStream in)
        throws IOException{
        super.readFields(in);
        // The home position becomes the grid position just loaded.
        homeX = gridX;
        homeY = gridY;
    }
}
