/*
 * One-method contract that returns decrypted bytes, throwing on any failure.
 */
package com.callalin.core.util.NXCrypto.interfaces;

public interface NXToyDecrypt {
    byte[] decrypt(byte[] plain) throws Exception;
}
