/*
 * Enumerates the cipher algorithms a wrapper can report, each with a display name and a
 * random-seeding flag set only for AES128.
 */
package org.jalrenor.security.crypto;

public enum CipherAlg {
    DESede("DESede"),  //Triple DES
    AES128("AES128", true),  //AES 128
    RSA("RSA"),
    DUMMY("Dummy");

    public final String name;
    public final boolean isRandomlySeeded;

    CipherAlg(String name, boolean randomSeed) {
        this.name = name;
        this.isRandomlySeeded = randomSeed;
    }
    CipherAlg(String name) {
        this(name, false);
    }
}
