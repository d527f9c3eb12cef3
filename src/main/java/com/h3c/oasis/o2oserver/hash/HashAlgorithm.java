/*
 * A single hash algorithm that folds each UTF-8 byte of the key into a 32-bit FNV-1a value.
 */
package com.h3c.oasis.o2oserver.hash;

import java.nio.charset.Charset;

/**
 * 一致性hash使用的hash算法
 */
public enum HashAlgorithm {
	/**
	 * 32位 FNV-1a，按 UTF-8 字节计算，结果为非负的 long
	 */
	FNV1A_32_HASH;

	private static final long FNV_32_INIT = 0x811C9DC5L;
	private static final long FNV_32_PRIME = 16777619L;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public long hash(String key) {
		long hash = FNV_32_INIT;
		for (byte b : key.getBytes(UTF8)) {
			// & 0xff stops bytes above 127 from sign-extending, and the mask after multiplying
			// keeps the value within 32 bits, so it stays non-negative.
			hash ^= (b & 0xff);
			hash = (hash * FNV_32_PRIME) & 0xFFFFFFFFL;
		}
		return hash;
	}
}
