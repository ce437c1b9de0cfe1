/*
 * Static helpers that read big- and little-endian integers from byte arrays, write a short as two
 * bytes and format an int as a dotted IPv4 string. Each reader masks bytes to 0..255 before
 * shifting, so 0xFF adds 255 instead of sign-extending to -1. The byteBuf* readers return 0 on a
 * too-short buffer, while the convert_* readers index without a length check.
 */
package com.obnebex.novovueapp.network;

public class ByteConversion {

    /**
     * Reads four bytes high byte first as an unsigned value; the first byte is widened to long
     * before its shift so the result stays positive, e.g. 01 02 03 04 gives 16909060.
     */
    public static long byteBufToLong(byte[] buf, int offset) {
        if(buf.length < offset + 4) return 0;
        long value = ((long)convertToSignedValue(buf[offset]) << 24 | convertToSignedValue(buf[offset+1]) << 16 |
                convertToSignedValue(buf[offset+2]) << 8 | convertToSignedValue(buf[offset+3]));
        return value;
    }

    /**
     * Lowest byte first: 04 03 02 01 at offset gives 0x01020304.
     */
    public static long byteBufToLongLE(byte[] buf, int offset) {
        if(buf.length < offset + 4) return 0;
        long value = ((long)convertToSignedValue(buf[offset+3]) << 24 ) | (convertToSignedValue(buf[offset+2]) << 16 | convertToSignedValue(buf[offset+1]) << 8 | convertToSignedValue(buf[offset]));
        return value;
    }

    /**
     * Two bytes high byte first into 0..65535, e.g. 12 34 gives 4660.
     */
    public static int byteBufToInt(byte[] buf, int offset) {
        if(buf.length < offset + 2) return 0;
        int value = (convertToSignedValue(buf[offset]) << 8 | convertToSignedValue(buf[offset+1]));
        return value;
    }

    /**
     * Result is a signed int, so a first byte of 0x80 or more gives a negative value, e.g. FF FF
     * FF FE gives -2.
     */
    public static int convert_bytes_into_int(byte[] temp){
        int value = 0;
        loop2:{
            int[] alpha = new int[4];

            alpha[0] = ((temp[0]) & 0xFF);
            alpha[1] = ((temp[1]) & 0xFF);
            alpha[2] = ((temp[2]) & 0xFF);
            alpha[3] = ((temp[3]) & 0xFF);

            value = (alpha[0] << 24) | (alpha[1] << 16) | (alpha[2] << 8) | alpha[3];
            value = value & 0xFFFFFFFF;

            break loop2;

        }

        return value;
    }

    /**
     * Every call to convert_short_into_bytes_big_endian returns this same array, so a result must
     * be used or copied before the next call.
     */
    static byte[] _2bytes_i = new byte[2];
    /**
     * E.g. FF FE becomes 0xFFFE, which as a short is -2.
     */
    public static short convert_bytes_into_short_int(byte[] temp, int off){
        short value = 0;
        int[] alpha = new int[2];

        loop2:{
            alpha[0] = ((int)(temp[0+off])) & 0xFF;
            alpha[1] = ((int)(temp[1+off])) & 0xFF;


            value = (short)(((short)(alpha[0] << 8)) | (short)alpha[1]);
            value = (short)(value & 0xFFFF);

            break loop2;

        }
        return value;

    }

    /**
     * E.g. 0x1234 fills the shared array as {0x12, 0x34}.
     */
    public static byte[] convert_short_into_bytes_big_endian(short input){
        byte[] src = _2bytes_i;
        src[1] = (byte)(input & 0xFF);
        src[0] = (byte)((input >> 8) & 0xFF);
        return src;
    }

    public static int convert_bytes_into_int(byte[] temp, int off){
        int value = 0;
        loop2:{
            int[] alpha = new int[4];

            alpha[0] = ((temp[0+off]) & 0xFF);
            alpha[1] = ((temp[1+off]) & 0xFF);
            alpha[2] = ((temp[2+off]) & 0xFF);
            alpha[3] = ((temp[3+off]) & 0xFF);

            value = (alpha[0] << 24) | (alpha[1] << 16) | (alpha[2] << 8) | alpha[3];
            value = value & 0xFFFFFFFF;

            break loop2;

        }


        return value;

    }

    /**
     * The lowest byte becomes the first octet, e.g. 0x0100A8C0 gives 192.168.0.1.
     */
    public static String getIpAddressinString(int value){
        String result;

        result = ((value) & 0xFF)+
                "."+((value >> 8) & 0xFF)+
                "."+((value >> 16) & 0xFF)+
                "."+((value >> 24) & 0xFF);

        return result;

    }

    /**
     * Adds 256 to negatives, so -1 becomes 255 and 127 stays 127.
     */
    public static int convertToSignedValue(byte b) {
        if( (int)b < 0 ) return (int)(b) + 256;
        return (int)b;
    }

}
