/*
 * Converts between raw bytes and the standard Base64 alphabet (A–Z, a–z, 0–9, '+', '/', with '='
 * padding) and never inserts line breaks. A static initializer fills two shared lookup tables
 * once: encodeTbl maps a 6-bit value to its character, and decodeTbl maps a character back to its
 * value or to -1. encode and decode both work in blocks of 3 bytes to 4 characters and read only
 * these tables. The isBase64 checks test characters against decodeTbl.
 */
package com.h3c.oasis.o2oserver.util;

/**
 * 编解码接口，兼容Base64编解码
 * 
 */
public final class Base64 {

    /**
     * - Used for distilling bit sequences out of bytes
     */
    private static final int bitsPerBlock = 24;

    /**
     * 字节长度
     */
    private static final int byteBits = 8;

    /**
     * 半字长度
     */
    private static final int shortBits = 16;

    /**
     * - Used for distilling character sequences out of bytes
     */
    private static final int groupSize = 4;

    // 符号位掩码，即 ~0x7F（低8位为 1000 0000）
    private static final int signBit = -128;

    // - Special character used when padding encoded sequences
    private static final byte PADCHAR = '=';

    // - Decode table size
    private static final int DECODE_TABLE_SIZE = 255;

    // - Encode alphabet size
    private static final int ENCODE_ALPHABET_SIZE = 64;

    // - Decode Table
    private static byte[] decodeTbl = new byte[DECODE_TABLE_SIZE];

    // - Encode Table
    private static byte[] encodeTbl = new byte[ENCODE_ALPHABET_SIZE];

    static {

        // Every slot starts as -1, so any byte not filled in below reads as outside the alphabet,
        // which isBase64 relies on.
        for (int i = 0; i < DECODE_TABLE_SIZE; i++) {
            decodeTbl[i] = -1;
        }

        // Alphabet order gives A–Z the values 0–25, a–z 26–51, digits 52–61, then '+' 62 and '/'
        // 63; e.g. 'c' becomes 99 - 97 + 26 = 28.
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTbl[i] = (byte) (i - 'A');
        }

        for (int i = 'z'; i >= 'a'; i--) {
            decodeTbl[i] = (byte) (i - 'a' + 26);
        }

        for (int i = '9'; i >= '0'; i--) {
            decodeTbl[i] = (byte) (i - '0' + 52);
        }

        decodeTbl['+'] = 62;
        decodeTbl['/'] = 63;

        // encodeTbl is the exact inverse of decodeTbl for these 64 characters, so
        // encodeTbl[decodeTbl[c]] == c.
        for (int i = 0; i <= 25; i++) {
            encodeTbl[i] = (byte) ('A' + i);
        }

        for (int i = 0, j = 26; i <= 25; i++, j++) {
            encodeTbl[j] = (byte) ('a' + i);
        }

        for (int i = 0, j = 52; i <= 9; i++, j++) {
            encodeTbl[j] = (byte) ('0' + i);
        }

        encodeTbl[62] = '+';
        encodeTbl[63] = '/';
    }

    /**
     * Converts with the platform default charset, so any character outside the alphabet, including
     * spaces and line breaks, makes the result false.
     */
    public static boolean isBase64(String str) {

        byte[] arrayOctect = str.getBytes();

        return isArrayByteBase64(arrayOctect);
    }

    /**
     * Returns if the byte is specified character
     * 
     * @param octect
     * @return true -- possible to Base64
     */
    public static boolean isBase64(byte octect) {

        // '=' is accepted wherever it appears, because padding position is not checked here; a
        // negative byte is rejected before it is used as an index, and 0–127 always fits the
        // 255-slot table.
        if (octect == PADCHAR) {
            return true;
        } else if (octect < 0 || decodeTbl[octect] == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validate whether or not the base64 array is Base64.
     * 
     * @param arrayOctect
     *            Base64 array
     * @return true -- possible to Base64
     */
    public static boolean isArrayByteBase64(byte[] arrayOctect) {

        int length = arrayOctect.length;

        // An empty array counts as valid, matching decode's empty result for empty input.
        if (length == 0) {
            return true;
        }

        for (int i = 0; i < length; i++) {
            if (!isBase64(arrayOctect[i])) {
                return false;
            }
        }

        return true;
    }

    public static byte[] encode(byte[] binaryData) {

        // Works in bits: mark1 is the leftover 0, 8 or 16 bits and mark2 the number of complete
        // 3-byte groups; e.g. 5 bytes = 40 bits gives mark2 = 1 and mark1 = 16, so 8 output bytes
        // ending in one '='.
        int bitsRemaining = binaryData.length * byteBits;

        int mark1 = bitsRemaining % bitsPerBlock; // 不足3字节的剩余位数
        int mark2 = bitsRemaining / bitsPerBlock; // 完整的3字节组数

        byte[] encodeData = null;

        // Any leftover bytes take a whole extra 4-character group; empty input yields an empty
        // array.
        if (mark1 != 0) {
            encodeData = new byte[(mark2 + 1) * groupSize];
        } else {
            encodeData = new byte[mark2 * groupSize];
        }

        byte k = 0;
        byte l = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;

        int encodeIndex = 0;
        int dataIndex = 0;

        int i = 0;

        // Each 3 input bytes (24 bits) become four 6-bit indexes; e.g. 0x4D 0x61 0x6E gives 19,
        // 22, 5 and 46, which is "TWFu".
        for (i = 0; i < mark2; i++) {
            dataIndex = i * 3;
            b1 = binaryData[dataIndex];
            b2 = binaryData[dataIndex + 1];
            b3 = binaryData[dataIndex + 2];

            // l keeps b2's low nibble and k keeps b1's low two bits; they become the high bits of
            // the third and second indexes.
            l = (byte) (b2 & 0x0F);
            k = (byte) (b1 & 0x03);

            encodeIndex = i * 4;

            // A negative byte shifts with sign extension, so the XOR clears the copied sign bits
            // and leaves 0–63 (0–15 and 0–3 for the next two); e.g. b1 = 0x80 gives -32, and -32 ^
            // 0xC0 cast to byte is 32, which is 128 / 4.
            byte val1 = (b1 & signBit) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xC0);
            byte val2 = (b2 & signBit) == 0 ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xF0);
            byte val3 = (b3 & signBit) == 0 ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ 0xFC);

            encodeData[encodeIndex] = encodeTbl[val1];
            encodeData[encodeIndex + 1] = encodeTbl[val2 | k << 4];
            encodeData[encodeIndex + 2] = encodeTbl[l << 2 | val3];
            encodeData[encodeIndex + 3] = encodeTbl[b3 & 0x3F];
        }

        // 不足3字节的结尾部分，4个字符为一组，用=补齐
        i = mark2 * 3;
        encodeIndex = mark2 * 4;

        // One leftover byte fills two characters, the second holding only its low 2 bits shifted
        // left 4, followed by "=="; e.g. "M" encodes to "TQ==".
        if (mark1 == byteBits) {

            b1 = binaryData[i];
            k = (byte) (b1 & 0x03);

            byte val1 = (b1 & signBit) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xC0);

            encodeData[encodeIndex] = encodeTbl[val1];
            encodeData[encodeIndex + 1] = encodeTbl[k << 4];
            encodeData[encodeIndex + 2] = PADCHAR;
            encodeData[encodeIndex + 3] = PADCHAR;
        } else if (mark1 == shortBits) {

            // Two leftover bytes fill three characters, the third holding b2's low nibble shifted
            // left 2, followed by one '='; e.g. "Ma" encodes to "TWE=".
            b1 = binaryData[i];
            b2 = binaryData[i + 1];

            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            byte val1 = (b1 & signBit) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xC0);
            byte val2 = (b2 & signBit) == 0 ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xF0);

            encodeData[encodeIndex] = encodeTbl[val1];
            encodeData[encodeIndex + 1] = encodeTbl[val2 | k << 4];
            encodeData[encodeIndex + 2] = encodeTbl[l << 2];
            encodeData[encodeIndex + 3] = PADCHAR;
        }

        return encodeData;
    }

    /**
     * Decodes base64 content into byte array.
     * 
     * @param pEncoded
     * @return the byte array.
     */
    public static byte[] decode(byte[] pEncoded) {

        // Empty input returns before the padding scan, which reads the last character.
        if (pEncoded.length == 0) {
            return new byte[0];
        }

        // Input is expected as whole 4-character groups of alphabet characters; trailing
        // characters beyond a multiple of 4 fall outside the block loop.
        int dataBlocks = pEncoded.length / groupSize;
        int marker0 = 0;
        int marker1 = 0;
        int marker2 = 0;

        // 去掉结尾的PADCHAR，得到有效字符长度
        int tail = pEncoded.length;
        // Steps back over trailing '=' so tail counts data characters; input made only of '='
        // returns an empty array.
        while (pEncoded[tail - 1] == PADCHAR) {
            if (--tail == 0) {
                // 异常情况
                return new byte[0];
            }
        }

        // A full group turns 4 characters into 3 bytes and a padded group turns 2 or 3 into 1 or
        // 2, so bytes = tail - dataBlocks; e.g. "TWFuTQ==" has tail 6 and 2 blocks, giving 4
        // bytes.
        byte[] decodeData = new byte[tail - dataBlocks];

        byte b0 = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;

        int encodeIndex = 0;
        int dataIndex = 0;

        for (int i = 0; i < dataBlocks; i++) {

            encodeIndex = i * 4;
            // marker2 and marker1 hold the raw third and fourth characters so padding can be
            // tested before any table lookup.
            marker2 = pEncoded[encodeIndex + 2];
            marker1 = pEncoded[encodeIndex + 3];

            b0 = decodeTbl[pEncoded[encodeIndex]];
            b1 = decodeTbl[pEncoded[encodeIndex + 1]];

            dataIndex = i * 3;

            if (marker2 != PADCHAR && marker1 != PADCHAR) {
                b2 = decodeTbl[marker2];
                b3 = decodeTbl[marker1];

                // b0 supplies 6 high bits and b1's top 2 bits complete the first byte; e.g. "TWFu"
                // gives 19 << 2 | 22 >> 4 = 77 (0x4D).
                decodeData[dataIndex] = (byte) (b0 << 2 | b1 >> 4);

                // The second byte joins b1's low 4 bits with b2's top 4, and & 0xf keeps just
                // those four.
                decodeData[dataIndex + 1] =
                    (byte) ((b1 & 0xf) << 4 | ((b2 >> 2) & 0xf));

                // The byte cast drops the bits of b2 shifted past bit 7, leaving b2's low 2 bits
                // above b3's 6.
                decodeData[dataIndex + 2] = (byte) (b2 << 6 | b3);
            } else if (marker2 == PADCHAR) {

                // The form "xx==" carries 12 bits, of which the first 8 make the single byte.
                decodeData[dataIndex] = (byte) (b0 << 2 | b1 >> 4);
            } else if (marker1 == PADCHAR) {

                // The form "xxx=" carries 18 bits, of which the first 16 make two bytes.
                b2 = decodeTbl[marker2];

                decodeData[dataIndex] = (byte) (b0 << 2 | b1 >> 4);

                decodeData[dataIndex + 1] =
                    (byte) ((b1 & 0xf) << 4 | (b2 >> 2 & 0xf));
            }
        }

        return decodeData;
    }
}
