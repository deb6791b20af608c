package org.jalrenor.security.crypto.signing.dsse.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Utility functions for DSSE payload handling.
 * 
 * Provides functionality for Base64 encoding/decoding
 * and DSSE Pre-Authentication Encoding (PAE) construction.
 */
@UtilityClass
public class DsseUtils {

	/**
	 * DSSE version identifier used in Pre-Authentication Encoding.
	 */
	private static final String DSSE_VERSION = "DSSEv1";

	/**
	 * Encodes a byte array to Base64 string.
	 * 
	 * @param bytes The bytes to encode
	 * @return The Base64 encoded string
	 */
	@NonNull
	public static String encodeBase64(byte[] bytes) {
		// Uses the standard Base64 alphabet with padding, not the URL-safe one. decodeBase64 uses
		// the matching decoder.
		return new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8);
	}

	/**
	 * Decodes a Base64 string to byte array.
	 * 
	 * @param value The Base64 string to decode
	 * @return The decoded bytes
	 */
	public static byte[] decodeBase64(@NonNull String value) {
		// Malformed input makes the JDK decoder throw IllegalArgumentException.
		return Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a DSSE Pre-Authentication Encoding (PAE) for the given payload type
	 * and data.
	 * 
	 * The PAE format is:
	 * DSSEv1 {payloadType length} {payloadType} {payload length} {payload}
	 * 
	 * @param payloadType The type of the payload
	 * @param rawPayload  The payload data
	 * @return The PAE encoded data
	 */
	public static byte[] preAuthenticationEncode(@NonNull String payloadType, byte[] rawPayload) {
		String pae = preAuthenticationEncodeFormat(payloadType, rawPayload);
		return pae.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Builds the DSSE Pre-Authentication Encoding (PAE) string for the given
	 * payload type and data.
	 * 
	 * The PAE format is:
	 * DSSEv1 {payloadType length} {payloadType} {payload length} {payload}
	 * 
	 * @param payloadType The type of the payload
	 * @param rawPayload  The payload data
	 * @return The PAE string
	 */
	private static String preAuthenticationEncodeFormat(@NonNull String payloadType, byte[] rawPayload) {
		// Example: type "application/json" (16 bytes) with payload "{}" gives "DSSEv1 16
		// application/json 2 {}". Both lengths count UTF-8 bytes, not characters.
		String payload = new String(rawPayload, StandardCharsets.UTF_8);
		int payloadTypeLength = payloadType.getBytes(StandardCharsets.UTF_8).length;

		// The payload length is taken from the raw byte array, not from the decoded string.
		return String.format("%s %d %s %d %s", DSSE_VERSION, payloadTypeLength, payloadType, rawPayload.length, payload);
	}
}
