package app.store;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * 操作Rms(RecordStore)的类
 */
public final class RecordStorage {

    /**
     * RMS 文件操作类
     * @see RecordStore
     */
    private static RecordStore store;

    /**
     * 打开RMS
     *
     * @param name RMS的名称
     * @param recordCount 新建时添加的记录数
     *
     */
    public static void openStore(String name, int recordCount, byte[][] record){
        try{
            // Only one store is held at a time; a store already open under the same name is reused
            // and not seeded again, and one under another name is closed first.
            if(store == null || !store.getName().equals(name)){
                close();
                store = RecordStore.openRecordStore(name, true);

                // A new store gets recordCount one-byte zero records with IDs 1 to recordCount, so
                // later reads and writes of those IDs find a record.
                if(store.getNumRecords() == 0){
                    byte empty[] = { 0 };
                    for(int i = 0; i < recordCount; i++){
                        store.addRecord(empty, 0, empty.length);
                    }

                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * 初始化rms, 将前13条记录重置为单字节0.
     *
     */
    public static void initStore(String name, int size){
        try{
            // The open store is closed first, so the named store is always reopened and reset.
            close();
            if(store == null || !store.getName().equals(name)){
                store = RecordStore.openRecordStore(name, true);

                byte empty[] = { 0 };
                if(store.getNumRecords() == 0){
                    for(int i = 0; i < 13; i++){
                        store.addRecord(empty, 0, empty.length);
                    }

                }else{
                    // Record IDs start at 1. An existing store with fewer than 13 records gets the
                    // missing ones added.
                    for(int i = 0; i < 13; i++){
                        if(i < store.getNumRecords()) store.setRecord(i + 1, empty, 0, empty.length);
                        else store.addRecord(empty, 0, empty.length);
                    }

                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * 迁移RMS数据
     *
     * @param sourceName 源记录存储的名称
     * @param destName 目标记录存储的名称
     */
    public static void migrateStore(String sourceName, String destName){
        try{
            // The open store is closed first, so the source is always read afresh.
            close();
            if(store == null || !store.getName().equals(sourceName)){
                store = RecordStore.openRecordStore(sourceName, true);

                // Reads IDs 1 to n, so the source must have contiguous IDs.
                byte records[][] = new byte[store.getNumRecords()][];
                for(int i = 0; i < records.length; i++)
                    records[i] = store.getRecord(i + 1);

                // Afterwards store refers to the destination, which stays open.
                store.closeRecordStore();
                store = RecordStore.openRecordStore(destName,

                true);
                // A non-empty destination is overwritten by ID, and records it lacks are appended.
                // An empty one is appended to, which gives IDs 1 to n.
                if(store.getNumRecords() != 0){
                    for(int j = 0; j < records.length; j++){
                        if(j < store.getNumRecords()) store.setRecord(j + 1, records[j], 0,
                            records[j].length);
                        else store.addRecord(records[j], 0, records[j].length);
                    }

                }else{
                    for(int k = 0; k < records.length; k++){
                        store.addRecord(records[k], 0, records[k].length);
                    }

                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * 关闭RMS
     */
    public static void close(){
        if(store != null){
            try{
                store.closeRecordStore();
                // Cleared so the next open call really reopens.
                store = null;
                System.gc();
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * 写入RMS的指定位置
     *
     * @param data    要存储的数据字节数组
     * @param index   要存储记录的 ID
     */
    public static void writeRecord(byte[] data, int index){
        try{
            if(store == null) return;
            // In an empty store the index is ignored and the data becomes the next record.
            if(store.getNumRecords() > 0){
                store.setRecord(index, data, 0, data.length);
            }else{
                store.addRecord(data, 0, data.length);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    public static byte[] readRecord(int index){
        try{
            if(store == null) return null;
            // Null when no store is open, the store is empty, or the read fails.
            if(store.getNumRecords() > 0){
                return store.getRecord(index);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * @param index 要读取的记录 ID
     * @return 返回可读的IO流
     */
    public static DataInputStream readStream(int index){
        try{
            byte[] data = readRecord(index);
            // If data is null the stream constructor throws; that is caught and null is returned.
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            return new DataInputStream(in);
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return null;
    }
}
