/*
 * Stand-in for the module vendor's login handshake (com.brinovia.encrypted.controler), which is
 * not served and whose algorithm is not in this tree.
 */
package com.brinovia.encrypted.controler;

public interface FscEncryptApi {
    /** A fresh key for a connection without a PIN, the first packet the app writes. */
    byte[] createKey();

    /** A fresh key for a connection to address that logs in with pin. */
    byte[] createKey(String address, String pin);

    /** True only for the module's answer to the last key made. */
    boolean verifyResponse(byte[] response);
}
