/*
 * Signs and verifies raw bytes with RSA over SHA-2 by parsing the key strings held in the base
 * class and handing them to RSASigner. Keys are parsed again on every sign or verify call and
 * nothing is cached, so a malformed key only shows up when it is first used.
 */
package org.jalrenor.security.crypto.signing.dsse.strategy;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.NonNull;
import lombok.experimental.SuperBuilder;

import org.jalrenor.security.crypto.signing.rsa.RSAKeyParser;
import org.jalrenor.security.crypto.signing.rsa.RSASigner;

/**
 * RSA-based signing strategy implementation.
 * Uses RSA private keys for signing and public keys for verification.
 */
@SuperBuilder
public class RsaSigningStrategy extends BaseSigningStrategy {

  @Override
  public byte[] sign(byte[] rawPayload) {
    PrivateKey privateKey = parsePrivateKey();
    return RSASigner.signDataWithSha2(rawPayload, privateKey);
  }

  @Override
  public boolean verify(byte[] rawPayload, byte[] rawSignature) {
    PublicKey publicKey = parsePublicKey();
    return RSASigner.verifySha2Signature(rawSignature, rawPayload, publicKey);
  }

  @NonNull
  private PrivateKey parsePrivateKey() {
    try {
      // The passphrase is passed along with the private key text, and an IOException while reading
      // the key becomes an IllegalArgumentException.
      return RSAKeyParser.parsePrivateKey(getPrivateKey(), getPassphrase());
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to parse RSA private key", e);
    }
  }

  @NonNull
  private PublicKey parsePublicKey() {
    try {
      // Only a NoSuchAlgorithmException is converted here, and it is rethrown as an
      // IllegalArgumentException.
      return RSAKeyParser.parsePublicKey(getPublicKey());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("Failed to parse RSA public key", e);
    }
  }
}
