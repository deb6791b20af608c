/*
 * Declares signing a JSON payload into a JWS and verifying it.
 */
package org.jalrenor.security.crypto.signing.jws;

public interface Jws {
    String createJwsSignature(byte[] jsonPayload, byte[] privateKey, String keyPassword);
    boolean verifyJwsSignature(byte[] publicKey, String jwsAsBase64);
}
