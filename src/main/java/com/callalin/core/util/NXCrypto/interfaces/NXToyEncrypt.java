/*
 * One-method contract that returns encrypted bytes, throwing on any failure.
 */
package com.callalin.core.util.NXCrypto.interfaces;

public interface NXToyEncrypt {
    byte[] encrypt(byte[] plain) throws Exception;
}
