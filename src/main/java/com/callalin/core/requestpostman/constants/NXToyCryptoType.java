package com.callalin.core.requestpostman.constants;

/**
 * How NXCrypto encrypts a request body or decrypts a response: not at all, with the key made from
 * the npsn, with the common key, or with the NX.com sign-up key (decrypt only).
 */
public enum NXToyCryptoType {
    NONE,
    NPSN,
    COMMON,
    NXCOMSIGNUP
}
