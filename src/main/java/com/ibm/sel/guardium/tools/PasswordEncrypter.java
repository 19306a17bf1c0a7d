/*
 * Both encrypt and decrypt get their Cipher from cipher(), which turns the key text into an AES
 * key and sets up GCM with the given IV. So decrypt only recovers text made by encrypt under the
 * same key text, and it reads the first 12 decoded bytes as that IV.
 */
package com.ibm.sel.guardium.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved token with AES-GCM under a key derived from the given key text. The result is
 * Base64 text holding the random IV followed by the cipher text.
 */
public class PasswordEncrypter {

	/**
	 * Both methods use this length: encrypt to place the cipher text after the IV, and decrypt to
	 * split the two apart again.
	 */
	private static final int IV_LENGTH = 12;

	private PasswordEncrypter() {}

	public static String encrypt(String text, String key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// Each call draws a fresh random IV, so the same text and key give different Base64 output
		// every time.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The GCM output carries a 16-byte tag after the cipher text. For example, a 10-byte token
		// encrypts to 26 bytes, so result is 38 bytes: the IV, then zeros until arraycopy fills
		// them.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}

	public static String decrypt(String text, String key) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(text);
		// A different key text or altered data fails the GCM tag check, so doFinal throws instead
		// of returning text.
		return new String(cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
				.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, an AES-256 key, whatever the length of the key text.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the GCM tag length in bits.
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
