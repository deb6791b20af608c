package org.jalrenor.security.crypto;

import javax.crypto.SecretKey;

/**
 * Gives the symmetric key an encrypter or wrapper uses.
 */
public interface SecretProvider {
    SecretKey getSecret();
}
