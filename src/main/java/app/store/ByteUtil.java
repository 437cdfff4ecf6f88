/*
 * Converts between int values 0 to 255 and signed Java bytes: 200 becomes -56, and -56 becomes
 * 200.
 */
package app.store;

public final class ByteUtil {

    /**
     * 将int形式的无符号数大于127的转为负数字节,小于128的任为原值.
     */
    public static byte toSignedByte(int i){
        return(byte)(i <= 127 ? i : -(256 - i));
    }

    /**
     * 将有符号的字节转为无符号字节..
     */
    public static int toUnsignedByte(int i){
        return i >= 0 ? i : i + 256;
    }
}
