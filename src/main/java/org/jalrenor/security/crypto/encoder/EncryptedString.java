package org.jalrenor.security.crypto.encoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.security.crypto.JFrogMasterKeyEncrypter;

/**
 * Represent a standard encrypted format string in JFrog platform
 */
public class EncryptedString {
    private final String keyId;
    private final String alg;
    private final byte[] cipherText;

    /**
     * Construct an EncryptedString
     * @param keyId the key id used for encoding the string
     * @param alg The algorithm used for encoding the string
     * @param cipherText the cipher text
     */
    public EncryptedString(String keyId, String alg, byte[] cipherText) {
        assertNonEmpty(keyId, alg, cipherText);
        // Stored lowercased so encode() output is canonical whatever case the caller or parsed
        // string used.
        this.keyId = keyId.toLowerCase();
        this.alg = alg.toLowerCase();
        this.cipherText = cipherText;
    }

    public static EncryptedString parse(String encryptedString) {
        if(!isEncodedByMe(encryptedString)){
            throw new IllegalArgumentException("Input string is not encoded correctly");
        }
        // \Q.\E quotes the dot, so the split is on a literal '.'. The URL-safe Base64 written by
        // encode() has no dots, so the cipher text never adds a part.
        String [] parts = encryptedString.split("\\Q.\\E");
        // Commons-codec decodeBase64 reads both the URL-safe form written by encode() and the
        // standard alphabet.
        return new EncryptedString(parts[0], parts[1], Base64.decodeBase64(parts[2]));
    }

    /**
     * Encode data according to keyId.alg.cipherText standard
     * @return the encode encrypted string
     */
    public String encode(){
        // Format is keyId.alg.base64, with URL-safe Base64 and no padding.
        return keyId + "." + alg + "." + Base64.encodeBase64URLSafeString(cipherText);
    }
    
    /**
     * Checks if the string is in the format handled by the current implementation
     */
    public static boolean isEncodedByMe(String encryptedString){
        if(StringUtils.isBlank(encryptedString)){
            return false;
        }
        String [] parts = encryptedString.split("\\Q.\\E");
        // Exactly three parts are required. String.split drops trailing empty strings, so "a.b."
        // yields two parts and is rejected.
        if(parts.length!=3){
            return false;
        }
        return verifyKeyId(parts[0]) && 
                verifyAlg(parts[1]) &&
                verifyCipherText(parts[2]);
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlg() {
        return alg;
    }

    public byte[] getCipherText(){
        return cipherText;
    }

    private void assertNonEmpty(String keyId, String alg, byte[] payload) {
        if(StringUtils.isBlank(keyId)){
            throw new IllegalArgumentException("key id cannot be empty");
        }
        if(StringUtils.isBlank(alg)){
            throw new IllegalArgumentException("alg cannot be empty");
        }
        if(payload==null || payload.length==0){
            throw new IllegalArgumentException("payload cannot be empty");
        }
    }

    /**
     * Verify key id has the expected length
     *
     * @param keyId - The key id to be checked
     * @return true if key id is valid
     */
    private static boolean verifyKeyId(String keyId){
        // Only the length is checked; 6 matches the key ids JFrogMasterKeyEncrypter derives.
        return keyId.length()==6 ;
    }
    
    private static boolean verifyAlg(String alg){
        return JFrogMasterKeyEncrypter.ALG_AES_GCM_128.equalsIgnoreCase(alg) ||
        JFrogMasterKeyEncrypter.ALG_AES_GCM_256.equalsIgnoreCase(alg);
    }
    
    private static boolean verifyCipherText(String cipherText){
        return !StringUtils.isBlank(cipherText) && Base64.isBase64(cipherText);
    }
}
