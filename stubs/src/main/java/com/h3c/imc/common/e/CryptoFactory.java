/*
 * Stand-in for CryptoFactory of an outside crypto library that no package registry serves.
 * Only the members EncryptUtils calls; see Crypto.java.
 */
package com.h3c.imc.common.e;

public class CryptoFactory {
    private static final CryptoFactory instance = new CryptoFactory();

    private final Crypto crypto = new Crypto();

    public static CryptoFactory getInstance() {
        return instance;
    }

    public Crypto getCrypto() {
        return crypto;
    }
}
