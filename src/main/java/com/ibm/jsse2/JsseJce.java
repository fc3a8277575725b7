/*
 * Factory helpers: getCipher narrows Cipher.getInstance failures to NoSuchAlgorithmException,
 * keeping a padding error as the cause. getSecureRandom returns a new default SecureRandom on each
 * call.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

final class JsseJce {

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
