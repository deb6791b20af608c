/*
 * Signs a JSON payload as a compact JWS and verifies such strings, using keys from PGPKeyParser
 * and the Nimbus JOSE library. Signing parses the private key with its passphrase, takes the key
 * ID and algorithm name from the wrapped key, builds a matching header and signer, then signs and
 * serializes. Verification parses the public key, splits the JWS into its three Base64URL parts
 * and lets a verifier factory choose a verifier from the header. Both public methods log the
 * message and rethrow any exception as CryptoRuntimeException.
 */
package org.jalrenor.security.crypto.signing.jws;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.util.Base64URL;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;
import java.util.List;

import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.signing.gpg.PGPKeyParser;
import org.jalrenor.security.crypto.signing.gpg.WrappedPrivateKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWS implementation, needs to Sign resource and create Signature, and verify resources from there
 *
 */
public class JwsImpl implements Jws {
  private static final Logger log = LoggerFactory.getLogger(JwsImpl.class);

  /**
   * @param resource Resource JSON as byte array[]  to Sign within a jws
   * @param privateKeyAsASC PrivateKey as byte array[]
   * @param keyPhrase for above private key
   * @return serialized jws(signature)
   */
  @Override
  public String createJwsSignature(byte[] resource, byte[] privateKeyAsASC, String keyPhrase) {
    try {
      Payload payload = new Payload(resource);

      WrappedPrivateKey wrappedPrivateKey = PGPKeyParser.privateKeyParse(privateKeyAsASC, keyPhrase);
      PrivateKey privateKey = wrappedPrivateKey.getPrivateKey();
      String kid = wrappedPrivateKey.getKid();

      // The kid goes into the header so a verifier can tell which key signed.
      JWSObject jwsObject = initAndSignJwsObject(payload, wrappedPrivateKey, privateKey, kid);

      // Compact serialization gives header.payload.signature, each part Base64URL, which
      // getSigParts splits back apart.
      return jwsObject.serialize();
    } catch (Exception e) {
      log.error("Error Creating JWS " + e.getMessage());
      throw new CryptoRuntimeException(e);
    }
  }

  /**
   * Picks RS256 when the wrapped key reports "RSA"; any other name is parsed as a JWS algorithm
   * (for example ES256) and the key is cast to ECPrivateKey, so a non-EC key on that path fails
   * with ClassCastException.
   */
  private JWSObject initAndSignJwsObject(Payload payload, WrappedPrivateKey wrappedPrivateKey, PrivateKey privateKey, String kid) throws JOSEException {
    JWSHeader headers = null;
    JWSSigner signer = null;

    String jwsAlgorithmName = wrappedPrivateKey.getAlgorithmName();
    if ("RSA".equals(jwsAlgorithmName)) {
      headers = new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(kid).build();
      signer = new RSASSASigner(privateKey);
    } else {
      headers = new JWSHeader.Builder(JWSAlgorithm.parse(jwsAlgorithmName)).keyID(kid).build();
      signer = new ECDSASigner((ECPrivateKey) privateKey);
    }

    JWSObject jwsObject = new JWSObject(headers, payload);
    jwsObject.sign(signer);
    return jwsObject;
  }

  /**
   * @param publicKey as byte array[], used to verify the signature
   * @param jwsAsBase64  serialized jws signature to verify
   * @return whether the signature verifies against the given Public Key
   */
  @Override
  public boolean verifyJwsSignature(byte[] publicKey, String jwsAsBase64) {
    try {
      DefaultJWSVerifierFactory factory = new DefaultJWSVerifierFactory();

      PublicKey publicPGPKey = PGPKeyParser.publicKeyParse(publicKey);
      List<Base64URL> sigParts = getSigParts(jwsAsBase64);
      JWSObject jwsObject = new JWSObject(sigParts.get(0), sigParts.get(1), sigParts.get(2));
      // The factory picks the verifier from the header's alg and the key type; a mismatch throws
      // and surfaces as CryptoRuntimeException, not false.
      final JWSVerifier verifier = factory.createJWSVerifier(jwsObject.getHeader(), publicPGPKey);

      // A well-formed JWS whose signature does not match returns false instead of throwing.
      return jwsObject.verify(verifier);
    } catch (Exception e) {
      log.error("Error Verifying JWS " + e.getMessage());
      throw new CryptoRuntimeException(e);
    }
  }

  private static List<Base64URL> getSigParts(String signature) {
    // With fewer than three dot-separated parts, for example "a.b", indexing throws and the caller
    // wraps it; parts after the third are ignored.
    final String[] sigParts = signature.split("\\.");
    return Arrays.asList(new Base64URL[]{new Base64URL(sigParts[0]),
        new Base64URL(sigParts[1]),
        new Base64URL(sigParts[2])});
  }

}
