/*
 * Encrypts and decrypts strings in two formats. encryptData and decryptData pass the string's
 * bytes to the shared Crypto obtained from CryptoFactory. The WithOld pair uses DES in ECB mode
 * with PKCS5 padding, plus this package's Base64 for the text form. A static initializer prepares
 * all three once, and each method returns null when its encryption or decryption call fails.
 */
package com.h3c.oasis.o2oserver.util;

import com.h3c.imc.common.e.Crypto;
import com.h3c.imc.common.e.CryptoFactory;
import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加密/解码工具类
 */
public class EncryptUtils {

    private static Log log = LogFactory.getLog(EncryptUtils.class);

    /**
     * Key material shared by both DES ciphers; DESKeySpec uses exactly its first 8 bytes.
     */
    private static final byte[] KEY_BYTES = {
        'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e'
    };

    /**
     * Both ciphers are built once and shared by all callers; if setup fails they stay null, and
     * the WithOld methods then return null.
     */
    private static Cipher encryptCipher;

    private static Cipher decryptCipher;

    public static Crypto crypto = null;

    static {
     // 设置imc.root系统属性
		System.setProperty("imc.root", ServerContext.getO2OHome()
				+ "/../");

        // The imc.root property, set just above to the directory above the O2O home, is already in
        // place when CryptoFactory.getInstance runs.
        if (crypto == null) {

            crypto = CryptoFactory.getInstance().getCrypto();
        }

        // Setup errors, including any Throwable, are only logged, so class loading still succeeds.
        try {
            DESKeySpec keySpec = new DESKeySpec(KEY_BYTES);
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(
                keySpec);
            encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Throwable e) {
            log.warn(null, e);
        }

        try {
            DESKeySpec keySpec = new DESKeySpec(KEY_BYTES);
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(
                keySpec);
            decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Throwable e) {
            log.warn(null, e);
        }
    }

    /**
     * 加密并编码
     *
     * @param data
     * @return
     */
    public static String encryptData(String data) {
        if (null == data) {
            return null;
        }

        try {
            // The string is turned into bytes with the platform default charset, and decryptData
            // rebuilds text with the same default, so both sides need matching charsets.
            return crypto.encryptAndEncode(data.getBytes());
        } catch (Throwable e) {
            log.error("encryptAndEncode fail", e);
        }

        return null;
    }

    /**
     * Unlike encryptData, a null argument fails inside the try and so also yields null;
     * Base64.encode turns the cipher output into printable text.
     */
    public static String encryptDataWithOld(String data) {
        byte[] encryptData = null;
        try {
            encryptData = encryptCipher.doFinal(data.getBytes());
        } catch (Exception ie) {
            return null;
        }

        if (encryptData != null) {
            // 加密结果进行base64编码
            return new String(Base64.encode(encryptData));
        }

        return null;
    }

    /**
     * 解密
     *
     * @param data
     * @return
     */
    public static String decryptData(String data) {
        if (null == data) {
            return null;
        }

        try {
            byte[] decryptData = crypto.decodeAndDecrypt(data);
            String result = null;
            if (null != decryptData) {
                // A null result from decodeAndDecrypt is passed through as null.
                result = new String(decryptData);
            }

            return result;
        } catch (Throwable e) {
            log.error("decodeAndDecrypt fail", e);
        }

        return null;
    }

    public static String decryptDataWithOld(String data) {
        // data must be non-null, well-formed Base64, because decoding runs outside the try and its
        // exceptions reach the caller.
        byte[] encryptData = Base64.decode(data.getBytes());
        if (encryptData == null) {
            return null;
        }

        byte[] decryptData = null;
        try {
            // A wrong key or damaged padding makes doFinal throw, which becomes a null result.
            decryptData = decryptCipher.doFinal(encryptData);
        } catch (Exception ie) {
            return null;
        }

        if (decryptData != null) {
            return new String(decryptData);
        }
        return null;
    }

}
