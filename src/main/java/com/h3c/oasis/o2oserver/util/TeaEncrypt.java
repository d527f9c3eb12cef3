/*
 * Encrypts and decrypts byte arrays in 8-byte blocks with a TEA-style Feistel cipher run for 16
 * rounds, using one of four fixed 128-bit keys picked by the method's prefix. Each encrypt method
 * zero-pads a copy of the input to a multiple of 8 bytes and runs cipherBlock over every block.
 * Each decrypt method rejects input that is empty or not block-aligned. cipherBlock reads each
 * block as two little-endian ints through readWord, mixes them, and writes them back with toBytes.
 * Decryption does not strip the padding, so the output keeps any trailing zero bytes added on
 * encryption.
 */
package com.h3c.oasis.o2oserver.util;

public class TeaEncrypt {
	/**
	 * Each key is four 32-bit words, and cipherBlock chooses one word per half-round through an
	 * index masked to 0..3.
	 */
	private final int[] defaultKey = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };// 加密密钥
	private final int[] damKey = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

    private final int[] trmKey = new int[]{0x00000000,0x00000000,0x00000000,0x00000000};
    
    private final int[] emoKey = new int[]{0x00000000,0x00000000,0x00000000,0x00000000};
	private final int blockLength = 8;// 加密块长字节

	/**
	 * Added to sum once per round; decryption starts from delta times rounds, the value sum
	 * reaches after encryption.
	 */
	private final int delta = 0x9e3779b9;
	private final int wordSize = 4;// 字节
	private final int rounds = 16;// 加密轮数

	public static TeaEncrypt getInstance() {
		return new TeaEncrypt();
	}

	public  byte[] encrypt(byte[] srcData) {
		if (srcData == null || srcData.length == 0) {
			return null;
		}
		int bufLen = srcData.length;
		// Rounds up to the next block boundary, for example 10 bytes gives 10 + 8 - 2 = 16, and
		// the 6 extra bytes stay zero from the new array.
		if (srcData.length % blockLength != 0) {
			bufLen = srcData.length + blockLength
					- (srcData.length % blockLength);
		}
		byte[] byteBuf = new byte[bufLen];
		System.arraycopy(srcData, 0, byteBuf, 0, srcData.length);
		for (int i = 0; i < bufLen / blockLength; i++) {
			cipherBlock(byteBuf, i * blockLength,defaultKey,rounds,true);
		}
		return byteBuf;
	}

	/**
	 * Decrypts the caller's buffer in place; a null, empty or non-multiple-of-8 buffer is left
	 * untouched with no signal to the caller.
	 */
	public  void dencrypt(byte[] byteBuf) {
		if (byteBuf == null || byteBuf.length == 0) {
			return;
		}
		if (byteBuf.length % blockLength != 0) {
			return;
		}

		int counter = byteBuf.length / blockLength;
		for (int i = 0; i < counter; i++) {
			cipherBlock(byteBuf, i * blockLength,defaultKey,rounds,false);
		}

	}
	
	public  byte[] damEncrypt(byte[] srcData) {
		if (srcData == null || srcData.length == 0) {
			return null;
		}
		int bufLen = srcData.length;
		if (srcData.length % blockLength != 0) {
			bufLen = srcData.length + blockLength
					- (srcData.length % blockLength);
		}
		byte[] byteBuf = new byte[bufLen];
		System.arraycopy(srcData, 0, byteBuf, 0, srcData.length);
		for (int i = 0; i < bufLen / blockLength; i++) {
			cipherBlock(byteBuf, i * blockLength,damKey,rounds,true);
		}
		return byteBuf;
	}

	public  byte[] damDencrypt(byte[] byteBuf) {
		if (byteBuf == null || byteBuf.length == 0) {
			return null;
		}
		if (byteBuf.length % blockLength != 0) {
			return null;
		}
		int counter = byteBuf.length / blockLength;
		// Works on a copy, so the caller's ciphertext is kept intact, unlike dencrypt.
		byte[] destByte = new byte[byteBuf.length];
		System.arraycopy(byteBuf, 0, destByte, 0, byteBuf.length);
		for (int i = 0; i < counter; i++) {
			cipherBlock(destByte, i * blockLength,damKey,rounds,false);
		}
		return destByte;
	}

	public  byte[] trmEncrypt(byte[] srcData) {
		if (srcData == null || srcData.length == 0) {
			return null;
		}
		int bufLen = srcData.length;
		if (srcData.length % blockLength != 0) {
			bufLen = srcData.length + blockLength
					- (srcData.length % blockLength);
		}
		byte[] byteBuf = new byte[bufLen];
		System.arraycopy(srcData, 0, byteBuf, 0, srcData.length);
		for (int i = 0; i < bufLen / blockLength; i++) {
			cipherBlock(byteBuf, i * blockLength,trmKey,rounds,true);
		}
		return byteBuf;
	}

	public  byte[] trmDencrypt(byte[] byteBuf) {
		if (byteBuf == null || byteBuf.length == 0) {
			return null;
		}
		if (byteBuf.length % blockLength != 0) {
			return null;
		}

		int counter = byteBuf.length / blockLength;
		byte[] destByte = new byte[byteBuf.length];
		System.arraycopy(byteBuf, 0, destByte, 0, byteBuf.length);
		for (int i = 0; i < counter; i++) {
			cipherBlock(destByte, i * blockLength,trmKey,rounds,false);
		}
		return destByte;
	}

	
	public  byte[] emoEncrypt(byte[] srcData) {
		if (srcData == null || srcData.length == 0) {
			return null;
		}
		int bufLen = srcData.length;
		if (srcData.length % blockLength != 0) {
			bufLen = srcData.length + blockLength
					- (srcData.length % blockLength);
		}
		byte[] byteBuf = new byte[bufLen];
		System.arraycopy(srcData, 0, byteBuf, 0, srcData.length);
		for (int i = 0; i < bufLen / blockLength; i++) {
			cipherBlock(byteBuf, i * blockLength,emoKey,rounds,true);
		}
		return byteBuf;
	}

	public  byte[] emoDencrypt(byte[] byteBuf) {
		if (byteBuf == null || byteBuf.length == 0) {
			return null;
		}
		if (byteBuf.length % blockLength != 0) {
			return null;
		}

		int counter = byteBuf.length / blockLength;
		byte[] destByte = new byte[byteBuf.length];
		System.arraycopy(byteBuf, 0, destByte, 0, byteBuf.length);
		for (int i = 0; i < counter; i++) {
			cipherBlock(destByte, i * blockLength,emoKey,rounds,false);
		}
		return destByte;
	}

	
	/**
	 * Builds an int from up to four bytes, last byte first, so bytes 01 02 03 04 give 0x04030201;
	 * a words value above wordSize is capped at four.
	 */
	private int readWord(byte[] byteBuf,int offset,int words) {
		int data = 0;
		int temp = 0;
		if(words>wordSize)
		{
			temp = wordSize;
		}
		else
		{
			temp = words;
		}
		for (int i = offset + temp - 1; i >= offset; i--) {
			data = (data << 8) + ((byteBuf[i] & 0xFF));
		}
		return data;
	}

	
	/**
	 * Inverse of readWord: it writes the low byte first, so the 0x04030201 example turns back into
	 * 01 02 03 04.
	 */
	private byte[] toBytes(int value) {
		byte[] buf = new byte[4];
		buf[3] = (byte) ((value >> 24) & 0xff);
		buf[2] = (byte) ((value >> 16) & 0xff);
		buf[1] = (byte) ((value >> 8) & 0xff);
		buf[0] = (byte) (value & 0xff);
		return buf;
	}

	private void cipherBlock(byte[] byteBuf,int offset,int[] key,int rounds,boolean isEncrypt) {
		int sum = 0;
		int y = 0;
		int z = 0;
		y = readWord(byteBuf, offset, wordSize);
		z = readWord(byteBuf, offset+wordSize, wordSize);
		if (isEncrypt) {
			sum = 0;
			for (int i = 0; i < rounds; i++) {
				// The shift >> keeps the sign bit, and decryption uses the same shifts, so each
				// step still undoes its match; both key indexes are masked into 0..3.
				y += ((z << 4) ^ (z >> 5)) + (z ^ sum) + key[sum & 3];
				sum += delta;
				z += ((y << 4) ^ (y >> 5)) + (y ^ sum) + key[(sum >> 11) & 3];
			}
		} else {
			// delta * rounds overflows int and wraps to the same value sum holds after 16 encrypt
			// rounds, so the steps run in reverse, z before y.
			sum = delta * rounds;
			for (int i = 0; i < rounds; i++) {
				z -= ((y << 4) ^ (y >> 5)) + (y ^ sum)
						+ key[(sum >> 11) & 3];
				sum -= delta;
				y -= ((z << 4) ^ (z >> 5)) + (z ^ sum) + key[sum & 3];
			}
		}
		// Writes the mixed halves back over the block they were read from.
		System.arraycopy(toBytes(y), 0, byteBuf, offset, wordSize);
		System.arraycopy(toBytes(z), 0, byteBuf, offset+wordSize, wordSize);
	}
}
