/*
 * Loads a resource that maps string keys to string arrays into a Hashtable at construction, and
 * get then looks keys up.
 */
package app.store;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.GameCanvas;

public final class StringTable {

    private Hashtable entries;

    public StringTable(String path)
        throws IOException{
        entries = new Hashtable();
        load(new DataInputStream(GameCanvas.openResource(getClass(), path)));
    }

    private void load(DataInputStream in)
        throws IOException{
        // Both counts are signed bytes, so a table holds at most 127 keys, each with at most 127
        // strings.
        byte count = in.readByte();
        for(int i = 0; i < count; i++){
            String key = in.readUTF();
            String values[] = new String[in.readByte()];
            for(int j = 0; j < values.length; j++)
                values[j] = in.readUTF();

            entries.put(key, values);
        }

        in.close();
    }

    public final String[] get(String key){
        // Returns null for an unknown key; a repeated key keeps the last array read.
        return(String[])entries.get(key);
    }
}
