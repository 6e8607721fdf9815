/*
 * Wraps standard JCA primitives: AES-128 in ECB mode with PKCS5 padding, RSA PKCS#1 public-key
 * encryption from hex exponent and modulus, HMAC-SHA256, and SHA-512 hex hashing. The instance
 * methods encrypt and decrypt pick a key from NXToyCryptoType (no cipher, a fixed hex key, a key
 * derived from an npsn number, or for decrypt only a fixed string key). They then call the static
 * AES wrappers, which all end in the byte-key cipherWithAES128. The instance methods log failures
 * and return null, while the static helpers let exceptions propagate. No mutable state is shared;
 * each call builds its own Cipher or Mac.
 */
package com.callalin.core.util.NXCrypto;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.interfaces.NXToyDecrypt;
import com.callalin.core.util.NXCrypto.interfaces.NXToyEncrypt;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class NXCrypto {
    /**
     * AES에 사용되는 고정 키 (hex 문자열)
     */
    private static final String COMMON_AES_KEY = "8d6594c99c38ec38fe56813c360e93dd";

    /**
     * NXCOMSIGNUP 복호화에 사용하는 AES 키
     */
    private static final String NXCOM_SIGNUP_AES_KEY = "ky4Cs92RSYjgqlbZ";

    /**
     * These mirror the Cipher constants so cipherWithAES128 can accept exactly these two modes and
     * return null for any other value.
     */
    public static final int CIPHER_ENCRYPT_MODE = Cipher.ENCRYPT_MODE;
    public static final int CIPHER_DECRYPT_MODE = Cipher.DECRYPT_MODE;

    private static final String ALGORITHM_HMAC_SHA_256 = "HmacSHA256";
    private static final String ALGORITHM_RSA = "RSA";
    private static final String ALGORITHM_AES = "AES";

    private static final String CIPHER_TRANSFORMATION_RSA = "RSA/ECB/PKCS1Padding";
    private static final String CIPHER_TRANSFORMATION_AES = "AES/ECB/PKCS5Padding";

    /**
     * RSA 인코딩 시 사용할 modulus 의 진법 단위
     */
    private static final int RSA_MODULUS_RADIX = 16;
    /**
     * RSA 인코딩 시 사용할 exponent 의 진법 단위
     */
    private static final int RSA_EXPONENT_RADIX = 16;

    /**
     * Sixteen bytes selects AES-128; cipherWithAES128 pads or truncates every key to this length.
     */
    private static final int AES_KEY_SIZE = 16;

    private static final String CHARSET_UTF_8 = "UTF-8";

    /**
     * NXToyCryptoType 값에 따라 byte array data 를 aes128 암호화 한다.
     */
    public byte[] encrypt(byte[] plain, NXToyCryptoType encryptType, final long npsn) {
        // Builds a one-shot strategy object for the chosen type, runs it once, and on any
        // exception logs the message and returns null instead of throwing.
        NXToyEncrypt encrypt = null;
        // A null encryptType makes this switch throw NullPointerException before the try block, so
        // that case reaches the caller.
        switch (encryptType) {
            case NONE:
                encrypt = new NXToyEncrypt() {
                    public byte[] encrypt(byte[] plain) throws Exception{
                        return plain;
                    }
                };
                break;
            case NPSN:
                // The key is derived once, outside the anonymous class, so it can be captured as a
                // final local; if derivation failed it is null, cipherWithAES128 returns null for
                // a null key, and encrypt yields null without logging.
                final byte[] key = makeNPSNAES128Key(npsn);
                encrypt = new NXToyEncrypt() {
                    @Override
                    public byte[] encrypt(byte[] plain) throws Exception {
                        return encryptWithAES128(key, plain);
                    }
                };
                break;
            case COMMON:
                encrypt = new NXToyEncrypt() {
                    @Override
                    public byte[] encrypt(byte[] plain) throws Exception {
                        byte[] key = NXByteUtil.HexStringToBytes(COMMON_AES_KEY);
                        return encryptWithAES128(key, plain);
                    }
                };
                break;
        }

        byte[] encodedData = null;

        try {
            // This check covers enum values with no case above, such as NXCOMSIGNUP, which only
            // decrypt handles; the exception thrown is caught below, so the caller just gets null.
            if (encrypt != null) {
                encodedData = encrypt.encrypt(plain);
            } else {
                throw new UnsupportedOperationException("encrypt instance is null, please check encryptType");
            }
        } catch (Exception e) {
            ToyLog.e("Catch exception. message is : "+ e.getMessage());
        }
        return encodedData;
    }

    /**
     * NXToyCryptoType 값에 따라 byte array data 를 aes128 복호화 한다.
     */
    public byte[] decrypt(byte[] plain, NXToyCryptoType decryptType, final long npsn) {
        // Mirrors encrypt, with one extra NXCOMSIGNUP branch that uses a fixed string key.
        NXToyDecrypt decrypt = null;
        switch (decryptType) {
            case NONE:
                decrypt = new NXToyDecrypt() {
                    public byte[] decrypt(byte[] plain) throws Exception{
                        return plain;
                    }
                };
                break;
            case NPSN:
                final byte[] key = makeNPSNAES128Key(npsn);
                decrypt = new NXToyDecrypt() {
                    @Override
                    public byte[] decrypt(byte[] plain) throws Exception {
                        return decryptWithAES128(key, plain);
                    }
                };
                break;
            case COMMON:
                decrypt = new NXToyDecrypt() {
                    @Override
                    public byte[] decrypt(byte[] plain) throws Exception {
                        byte[] key = NXByteUtil.HexStringToBytes(COMMON_AES_KEY);
                        return decryptWithAES128(key, plain);
                    }
                };
                break;
            case NXCOMSIGNUP:
                decrypt = new NXToyDecrypt() {
                    @Override
                    public byte[] decrypt(byte[] plain) throws Exception {
                        // The string key goes through the String overload, so its UTF-8 bytes are
                        // fitted to 16 bytes before use.
                        return decryptWithAES128(NXCOM_SIGNUP_AES_KEY, plain);
                    }
                };
                break;
        }

        byte[] encodedData = null;

        try {
            // There is no null check here, so a type with no case above makes this call throw
            // NullPointerException, which the catch logs, returning null.
            encodedData = decrypt.decrypt(plain);
        } catch (Exception e) {
            ToyLog.e("Catch exception. message is : "+ e.getMessage());
        }
        return encodedData;
    }

    public static String encodeHmacSha256ToHexString(String key, String destStr) throws Exception {
        return NXByteUtil.bytesToHexString(encodeHmacSha256(key, destStr));
    }

    public static String encodeHmacSha256ToHexString(String key, byte[] destBytes) throws Exception {
        return NXByteUtil.bytesToHexString(encodeHmacSha256(key, destBytes));
    }

    public static byte[] encodeHmacSha256(String key, String destStr) throws Exception {
        return encodeHmacSha256(key, destStr.getBytes(CHARSET_UTF_8));
    }

    public static byte[] encodeHmacSha256(String key, byte[] destBytes) throws Exception {
        // Null key or data is rejected up front; an empty key string still reaches SecretKeySpec,
        // which throws IllegalArgumentException for an empty key array.
        if (key == null || destBytes == null) {
            throw new IllegalArgumentException();
        }

        byte[] encodedBytes = null;
        try {
            // The key is the raw UTF-8 bytes of the string, not a hex-decoded value.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(CHARSET_UTF_8), ALGORITHM_HMAC_SHA_256);
            Mac mac = Mac.getInstance(ALGORITHM_HMAC_SHA_256);
            mac.init(skeySpec);

            encodedBytes = mac.doFinal(destBytes);

        } catch (NoSuchAlgorithmException e1) {
            throw e1;
        } catch (UnsupportedEncodingException e2) {
            throw e2;
        } catch (InvalidKeyException e3) {
            throw e3;
        } catch (Exception e4) {
            throw e4;
        }

        return encodedBytes;
    }

    /**
     * The hex string encodes the ciphertext, whose byte length equals the modulus length, for
     * example 256 bytes (512 hex characters) for a 2048-bit key.
     */
    public static String encryptWithRSAToHexString(String exponentHex, String modulusHex, String destStr) throws Exception {
        return NXByteUtil.bytesToHexString(encryptWithRSA(exponentHex, modulusHex, destStr));
    }

    private static byte[] encryptWithRSA(String exponentHex, String modulusHex, String destStr) throws Exception {
        if (exponentHex == null || modulusHex == null || destStr == null) {
            throw new IllegalArgumentException();
        }

        byte[] cipherBytes = null;
        try {
            // Both values are read as base-16 text; for example exponent "10001" becomes 65537,
            // and a non-hex character throws NumberFormatException, which the final catch
            // rethrows.
            BigInteger modulus = new BigInteger(modulusHex, RSA_MODULUS_RADIX);
            BigInteger pubExp = new BigInteger(exponentHex, RSA_EXPONENT_RADIX);

            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);

            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION_RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // The text is encoded with the platform default charset, not UTF-8 as elsewhere here.
            // PKCS#1 v1.5 limits input to modulus bytes minus 11, so 245 bytes for a 2048-bit key;
            // longer input throws IllegalBlockSizeException.
            cipherBytes = cipher.doFinal(destStr.getBytes());

        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (InvalidKeySpecException e1) {
            throw e1;
        } catch (NoSuchPaddingException e2) {
            throw e2;
        } catch (InvalidKeyException e3) {
            throw e3;
        } catch (IllegalBlockSizeException e4) {
            throw e4;
        } catch (BadPaddingException e5) {
            throw e5;
        } catch (Exception e) {
            throw e;
        }
        return cipherBytes;
    }

    private static byte[] cipherWithAES128(byte[] key, byte[] destBytes, int cipherMode)
            throws Exception {

        // Bad arguments return null instead of throwing, so every AES wrapper can return null.
        if (key == null || destBytes == null || (cipherMode != CIPHER_ENCRYPT_MODE
                && cipherMode != CIPHER_DECRYPT_MODE)) {
            return null;
        }

        byte[] cipherBytes = null;
        try {
            byte[] decidedKeyBytes = new byte[AES_KEY_SIZE];
            // Fits the key to exactly 16 bytes: a 10-byte key keeps bytes 10 to 15 as zero, while
            // a 32-byte key uses only its first 16 bytes.
            System.arraycopy(key, 0, decidedKeyBytes, 0, Math.min(key.length, decidedKeyBytes.length));

            SecretKeySpec skeySpec = new SecretKeySpec(decidedKeyBytes, ALGORITHM_AES);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION_AES);
            cipher.init(cipherMode, skeySpec);

            // With PKCS5 padding, encryption rounds output up to the next multiple of 16 (20 bytes
            // become 32, and 16 bytes also become 32). Decryption needs a multiple of 16 or throws
            // IllegalBlockSizeException, and a wrong key usually surfaces as BadPaddingException.
            cipherBytes = cipher.doFinal(destBytes);

        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (NoSuchPaddingException e1) {
            throw e1;
        } catch (InvalidKeyException e2) {
            throw e2;
        } catch (IllegalBlockSizeException e3) {
            throw e3;
        } catch (BadPaddingException e4) {
            throw e4;
        }

        return cipherBytes;
    }

    private static byte[] cipherWithAES128(String key, byte[] destBytes, int cipherMode)
            throws Exception {
        // A null String key throws NullPointerException here, before the byte overload's null
        // check can return null.
        return cipherWithAES128(key.getBytes(CHARSET_UTF_8), destBytes, cipherMode);
    }

    /**
     * 대상 데이터를 AES128로 암호화하여 리턴, 문자열 키
     */
    public static byte[] encryptWithAES128(String key, byte[] destBytes) throws Exception {
        return cipherWithAES128(key, destBytes, CIPHER_ENCRYPT_MODE);
    }

    /**
     * 대상 데이터를 AES128로 암호화하여 리턴, 바이트 배열 키
     */
    public static byte[] encryptWithAES128(byte[] key, byte[] destBytes) throws Exception {
        return cipherWithAES128(key, destBytes, CIPHER_ENCRYPT_MODE);
    }

    /**
     * 대상 데이터를 AES128로 암호화하여 Hex 문자열로 리턴, 문자열 키
     */
    public static String encryptWithAES128ToHex(String key, byte[] destBytes) throws Exception {
        return NXByteUtil.bytesToHexString(cipherWithAES128(key, destBytes, CIPHER_ENCRYPT_MODE));
    }

    /**
     * 대상 데이터를 AES128로 암호화하여 Hex 문자열로 리턴, 바이트 배열 키
     */
    public static String encryptWithAES128ToHex(byte[] key, byte[] destBytes) throws Exception {
        return NXByteUtil.bytesToHexString(cipherWithAES128(key, destBytes, CIPHER_ENCRYPT_MODE));
    }

    /**
     * 대상 데이터를 AES128로 복호화하여 리턴, 문자열 키
     */
    public static byte[] decryptWithAES128(String key, byte[] destBytes) throws Exception {
        return cipherWithAES128(key, destBytes, CIPHER_DECRYPT_MODE);
    }

    /**
     * 대상 데이터를 AES128로 복호화하여 리턴, 바이트 배열 키
     */
    public static byte[] decryptWithAES128(byte[] key, byte[] destBytes) throws Exception {
        return cipherWithAES128(key, destBytes, CIPHER_DECRYPT_MODE);
    }

    /**
     * 대상 데이터를 AES128로 복호화하여 Hex 문자열로 리턴, 문자열 키
     */
    public static String decryptWithAES128ToHex(String key, byte[] destBytes) throws Exception {
        return NXByteUtil.bytesToHexString(cipherWithAES128(key, destBytes, CIPHER_DECRYPT_MODE));
    }

    /**
     * 대상 데이터를 AES128로 복호화하여 Hex 문자열로 리턴, 바이트 배열 키
     */
    public static String decryptWithAES128ToHex(byte[] key, byte[] destBytes) throws Exception {
        return NXByteUtil.bytesToHexString(cipherWithAES128(key, destBytes, CIPHER_DECRYPT_MODE));
    }

    /**
     * AES 128 을 이용한 NPSN의 키를 만들어 리턴한다.
     */
    private byte[] makeNPSNAES128Key(final long npsn) {
        // The number is zero-padded to 19 digits and the first four dropped. For npsn 123 the
        // padded text is sixteen zeros plus "123", so tempkey is the 15 characters
        // "000000000000123".
        String tempkey = String.format(Locale.ENGLISH, "%019d", npsn).substring(4);
        byte[] result = null;

        try {
            // Dropping three digits gives a 16-character key string, which is exactly 16 UTF-8
            // bytes and needs no padding. The 15-byte tempkey encrypts to one 16-byte block, and
            // that block becomes the NPSN key. On an exception the stack trace is printed and null
            // is returned.
            result = NXCrypto.encryptWithAES128(String.format(Locale.ENGLISH, "%019d", npsn).substring(3), tempkey.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @brief sha512 로 해쉬
     * @param inputBytes 원본 bytes
     * @return hash string or empty string
     */
    public static String sha512(byte[] inputBytes) {

        String hashedString = "";
        try {
            // SHA-512 always yields 64 bytes, so a successful result is 128 lowercase hex
            // characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(inputBytes);

            StringBuilder hashedStringBuilder = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                // Setting bit 0x100 forces three hex digits, so substring keeps a leading zero:
                // byte 0x0A becomes "10a", then "0a".
                hashedStringBuilder.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1, 3));
            }

            hashedString = hashedStringBuilder.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ToyLog.e("Can't find SHA-512 algorithm.");
        }
        // If SHA-512 is unavailable, the empty string set above is returned, so callers cannot
        // tell this from a hash only by its type.
        return hashedString;
    }
}
