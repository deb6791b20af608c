package org.jalrenor.security.crypto.signing.dsse.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
		byte[] header = preAuthenticationEncodeFormat(payloadType, rawPayload).getBytes(StandardCharsets.UTF_8);
		byte[] pae = Arrays.copyOf(header, header.length + rawPayload.length);
		System.arraycopy(rawPayload, 0, pae, header.length, rawPayload.length);
		return pae;
	}

	/**
	 * Builds the DSSE Pre-Authentication Encoding (PAE) string for the given
	 * payload type and data, up to the payload, whose raw bytes the caller appends.
	 * 
	 * The PAE format is:
	 * DSSEv1 {payloadType length} {payloadType} {payload length} {payload}
	 * 
	 * @param payloadType The type of the payload
	 * @param rawPayload  The payload data
	 * @return The PAE string without the payload
	 */
	private static String preAuthenticationEncodeFormat(@NonNull String payloadType, byte[] rawPayload) {
		// Example: type "application/json" (16 bytes) with payload "{}" gives "DSSEv1 16
		// application/json 2 ", to which the caller appends "{}". Both lengths count bytes, not characters.
		int payloadTypeLength = payloadType.getBytes(StandardCharsets.UTF_8).length;

		// The payload length is taken from the raw byte array.
		return String.format("%s %d %s %d ", DSSE_VERSION, payloadTypeLength, payloadType, rawPayload.length);
	}
}
