package org.jalrenor.security.crypto.signing.dsse.strategy.test;

/**
 * An armored Ed25519 OpenPGP key pair for tests; the private key has no passphrase.
 */
public final class TestGpgKeys {

    public static final String PGP_ED25519_PRIVATE_KEY = """
            -----BEGIN PGP PRIVATE KEY BLOCK-----

            lFgEayRKfBYJKwYBBAHaRw8BAQdA1exk774gZcqarnysljXvqojRdabqM7bwzBbD
            hMN+1nIAAP9+pBH2BSUOQVf39sWEN2fFt4eZmNFhqLzWPAMJKK0N0RBntDFEU1NF
            IEVkMjU1MTkgVGVzdCA8ZHNzZS1lZDI1NTE5LXRlc3RAZXhhbXBsZS5jb20+iJAE
            ExYIADgWIQQ8K7VRu0LG48l4fkl3bYQpkt3g5AUCayRKfAIbAwULCQgHAgYVCgkI
            CwIEFgIDAQIeAQIXgAAKCRB3bYQpkt3g5HSDAP45ZuSzCEQ2dMocxP6giHBTypRO
            2051VI3cPhd/dTkCWwD8CwR+6EBIvBJqYAxovzTlygza1Dj8toheTAp8xDYWWw0=
            =dCLu
            -----END PGP PRIVATE KEY BLOCK-----
            """;

    public static final String PGP_ED25519_PUBLIC_KEY = """
            -----BEGIN PGP PUBLIC KEY BLOCK-----

            mDMEayRKfBYJKwYBBAHaRw8BAQdA1exk774gZcqarnysljXvqojRdabqM7bwzBbD
            hMN+1nK0MURTU0UgRWQyNTUxOSBUZXN0IDxkc3NlLWVkMjU1MTktdGVzdEBleGFt
            cGxlLmNvbT6IkAQTFggAOBYhBDwrtVG7QsbjyXh+SXdthCmS3eDkBQJrJEp8AhsD
            BQsJCAcCBhUKCQgLAgQWAgMBAh4BAheAAAoJEHdthCmS3eDkdIMA/jlm5LMIRDZ0
            yhzE/qCIcFPKlE7bTnVUjdw+F391OQJbAPwLBH7oQEi8EmpgDGi/NOXKDNrUOPy2
            iF5MCnzENhZbDQ==
            =M/Us
            -----END PGP PUBLIC KEY BLOCK-----
            """;

    private TestGpgKeys() {
    }
}
