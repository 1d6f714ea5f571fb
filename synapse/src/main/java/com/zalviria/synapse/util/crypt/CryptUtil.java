package com.zalviria.synapse.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the CI-server password reversible in storage: AES (CBC, PKCS5 padding) under the plug-in's
 * fixed key, a random IV before the cipher text, all Base64 encoded. This only keeps the
 * password from being stored as plain text.
 */
public class CryptUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Arrays.copyOf("synapse-automation-app-password".getBytes(StandardCharsets.UTF_8), 16), "AES");

	/**
	 * Returns null for null.
	 */
	public static String crypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] stored = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(stored);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses crypt; returns null for null.
	 */
	public static String decrypt(String cryptText) {
		if (cryptText == null) {
			return null;
		}
		try {
			byte[] stored = Base64.getDecoder().decode(cryptText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(stored, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
