package org.jalrenor.security.crypto.signing.dsse.strategy.test;

/**
 * A 2048-bit RSA key pair in PEM for tests: the private key unencrypted PKCS#8, the public key
 * X.509 SubjectPublicKeyInfo.
 */
public final class TestRsaKeys {

    public static final String RSA2048_PRIVATE_KEY = """
            -----BEGIN PRIVATE KEY-----
            MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDciv67I23qn5Vi
            hduUF8nUAuaZGHGmE+AYGewPkwN/BZh3MAQx0x/IlizgcuHNnN7uYPGkgGC17Ja3
            Ru7vW/hWIOx01/qgDvTg+PBy28W3n/3I2wDp1DfJuUzn79ME9TC+1J97qPZp8lg0
            xeWYJYVJWpoj+aQyWC4JeL5RlMjdiBtvxH7Lmh+GZ/JqJA7TWbOLypnDIWa9BuoX
            jyZyE0jSmBDV+SORnSZ6GocZnia3GSJROrj3vptusIokb0JdRWi37JNb/DOL6CmT
            NT6Z7cJA66szmWzNQPz4BD4B9dNz8v+L4eGeVlYxiC5GoeiE64YObovxWD5JRbax
            m/nkQgmbAgMBAAECggEAOcxloPbSjiw/ksABAWlQmDMgaxwIYN2Rm89jWduODYKS
            aB4Z41Lw3/lXjoUdH21O0YtvmMyaS+NSxnqdEPb5+NyNC7w0rzDsRW+IWJm3Uf3o
            nXSj4yQecMwS1zA3jfOSUFjZ6ScpWS/NpRr+Jmci7MwFXItG2Hjaq9nMiwXitIfD
            5M6hlPfhwqno2dj57ddqHXO9i54dfvKsZ84jDMZRi2x7c+e6lpgu6VvKaHvRuNhP
            NoPXYG3Z1qD/gRPkqzvW7WTCW5x/wTE2WxfLzKK01JtLEWpVGBjDLOwJzBotU5NQ
            vWG6SuduWCxJQV6ZfO3sPyToDqfUPnGvNuyREzqIXQKBgQD7q7g5MpOiQ32ahbMp
            yPuNfN8wNLXqRfkKgHESowXCSf+jo476j/aPqqvZoARjJpEubIkHLZDWDBhQwYaS
            mrUVlEeJHq8rU6o5awoiUql5x6RNrMxh3rGuVZ9mRj0d56fkcKpZRcLBagdAyr6z
            kuFMoPJZ49Jge0iwkKOWN0K8BwKBgQDgVjK0uFspMmA2IuFivJavDTritLVS2XgU
            sIPQM4WJEj4D0/tOAM/gL84DYCeNOeNbQRyI6K2qm9MarG/ENxVGR73gFxY0zCyQ
            0BXXu0WaSjEy9l2x80tUPkoAyXEhE3bay8Q9fcpzNjkd3tvLMcRznZiWIZYwWB0W
            7rizVLTIzQKBgHRPWESW60QCjPns8HBPQnKRU1SkB67Nx9rioV9LmE3ChTLLVDjY
            b8rVxbY+DckE+fPKlUmL9XP3AwXParI2bZobfTQRykLr16/RmE1kho6RhY2gXpSc
            puE7EP/jVjuL5DvfFdtMMkXRCqkXCitTpmwTte11LLUKRP3U2sWBpIXhAoGBALf6
            mT0S0FhZ4wOi2XqzNVS8oeVY1Dfs94joNkHibwo59rgG+ls/WTv/mJG2Itm0dtvY
            60DwqbR4dMm0Tzj4/66SmYqVBHYqWAYvUSqKgAuH+w9TcwXEhKvDJce9bNT2dIv9
            fqP7bLPN7UutAE6FMxqqTYAabWSabsjm4HzZ5CWlAoGAdldkFlKWSPKRpvtOWJ3D
            yroy8qugxt7zWJ+0eXk2LBekZJBh4Xp4WEFQKe+oT642zOmjRUHUpsOSVvUaO+3H
            eUyEwuQZfggUALnEkVAwn+VVFJWwILZykUJwm8tQngzYvE/kc/pbBBNt1liCOYhP
            WX8lOLvu5WfiBBhW0EWPV+g=
            -----END PRIVATE KEY-----
            """;

    public static final String RSA2048_PUBLIC_KEY = """
            -----BEGIN PUBLIC KEY-----
            MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3Ir+uyNt6p+VYoXblBfJ
            1ALmmRhxphPgGBnsD5MDfwWYdzAEMdMfyJYs4HLhzZze7mDxpIBgteyWt0bu71v4
            ViDsdNf6oA704PjwctvFt5/9yNsA6dQ3yblM5+/TBPUwvtSfe6j2afJYNMXlmCWF
            SVqaI/mkMlguCXi+UZTI3Ygbb8R+y5ofhmfyaiQO01mzi8qZwyFmvQbqF48mchNI
            0pgQ1fkjkZ0mehqHGZ4mtxkiUTq4976bbrCKJG9CXUVot+yTW/wzi+gpkzU+me3C
            QOurM5lszUD8+AQ+AfXTc/L/i+HhnlZWMYguRqHohOuGDm6L8Vg+SUW2sZv55EIJ
            mwIDAQAB
            -----END PUBLIC KEY-----
            """;

    private TestRsaKeys() {
    }
}
