/*
 * Runs a mixed text through the codec helpers and back. Covered are EncryptUtils' current and old
 * forms, TeaEncrypt working in place plus its dam pair, Base64, and ZipCompress's raw and zip-file
 * forms. ByteDataConvertor's hex dump is checked against an exact layout. TEXT mixes ASCII,
 * multi-byte UTF-8 characters and repeated words, so both byte counts and compression handle more
 * than plain ASCII.
 */
package com.h3c.oasis.o2oserver.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class CodecsTest {
    private static final String TEXT = "O2O 服务器 secret, repeated secret, repeated secret";

    @Test
    public void encryptUtilsRoundTrips() {
        String encrypted = EncryptUtils.encryptData(TEXT);
        // The ciphertext differs from the text, and decryptData restores it exactly.
        assertNotEquals(TEXT, encrypted);
        assertEquals(TEXT, EncryptUtils.decryptData(encrypted));

        String old = EncryptUtils.encryptDataWithOld("password");
        assertTrue(Base64.isBase64(old));
        assertEquals("password", EncryptUtils.decryptDataWithOld(old));

        // null maps to null in both directions instead of throwing.
        assertNull(EncryptUtils.encryptData(null));
        assertNull(EncryptUtils.decryptData(null));
    }

    @Test
    public void teaBase64AndZipRoundTrip() throws Exception {
        byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
        TeaEncrypt tea = TeaEncrypt.getInstance();
        byte[] buf = tea.encrypt(data);
        // Only the first data.length bytes are compared, so any padding after them is ignored.
        assertFalse(Arrays.equals(data, Arrays.copyOf(buf, data.length)));
        // dencrypt changes buf in place, and afterwards its prefix matches the original bytes
        // again.
        tea.dencrypt(buf);
        assertArrayEquals(data, Arrays.copyOf(buf, data.length));
        assertArrayEquals(data, Arrays.copyOf(tea.damDencrypt(tea.damEncrypt(data)), data.length));

        byte[] encoded = Base64.encode(data);
        assertTrue(Base64.isBase64(new String(encoded, StandardCharsets.US_ASCII)));
        // "!" and the space fall outside the Base64 alphabet, so isBase64 rejects the string.
        assertFalse(Base64.isBase64("not base64!"));
        assertArrayEquals(data, Base64.decode(encoded));

        assertArrayEquals(data, ZipCompress.decompress(ZipCompress.compress(data)));
        // zipCompress takes a String, and zipDecompress gives back its UTF-8 bytes.
        byte[] zipped = ZipCompress.zipCompress(TEXT);
        assertArrayEquals(data, ZipCompress.zipDecompress(zipped));
    }

    @Test
    public void bigDataRoundTripsAndZipIsReadByStandardReaders() throws Exception {
        byte[] random = new byte[100000];
        // Seed 1 makes the bytes the same on every run, and 100000 hard-to-compress bytes test a
        // round trip far larger than TEXT.
        new Random(1).nextBytes(random);
        assertArrayEquals(random, ZipCompress.decompress(ZipCompress.compress(random)));

        File file = File.createTempFile("zipCompress", ".zip");
        try {
            Files.write(file.toPath(), ZipCompress.zipCompress(TEXT));
            try (ZipFile zip = new ZipFile(file)) {
                // Reads the first entry with java.util.zip, so the zip form must be readable
                // outside ZipCompress.
                assertEquals(TEXT, IOUtils.toString(zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8));
            }
        } finally {
            file.delete();
        }
    }

    @Test
    public void hexDumpShowsOffsetsHexAndPrintableColumn() {
        // ISO-8859-1 turns each char into one byte, giving 20 bytes: 16 letters fill the first
        // row, and the second row holds 00 01 7F 20.
        byte[] data = "ABCDEFGHIJKLMNOP\0\1\u007f ".getBytes(StandardCharsets.ISO_8859_1);
        String nl = System.getProperty("line.separator");
        // Each row has the offset in four hex digits, then 8 bytes, three spaces, 8 bytes, two
        // spaces and the printable column. Before that column the first row uses 24 + 2 + 23 + 2 =
        // 51 chars, and the short row pads "00 01 7F 20 " (12 chars) with 39 spaces to the same
        // 51. Bytes 00, 01 and 7F print as '.', the space stays a space, and the dump starts with
        // a line separator but does not end with one.
        assertEquals(nl + "0000: 41 42 43 44 45 46 47 48   49 4A 4B 4C 4D 4E 4F 50  ABCDEFGHIJKLMNOP" + nl
                // the printable column stays under the first line's
                + "0010: 00 01 7F 20 " + StringUtils.repeat(" ", 39) + "... ",
                ByteDataConvertor.byteDataToHexString(data));
    }
}
