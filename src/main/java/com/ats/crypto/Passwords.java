package com.ats.crypto;

import com.ats.tools.LiveEnvironment;
import com.ats.tools.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password vault of a project: one file per password, <code>src/assets/secret/&lt;name&gt;.atsc</code>,
 * holding a random salt, a random nonce and the value encrypted with AES-GCM (the name is authenticated
 * with it). The AES key is derived with PBKDF2 from the key text: the variable <code>ATS_KEY</code> of
 * the machine when it is a valid key, else the default key of the vault.
 */
public class Passwords {

	private static final String FOLDER = "secret";
	private static final String EXTENSION = ".atsc";
	private static final String VARIABLE = "ATS_KEY";
	private static final String DEFAULT_KEY = "ats-vault-key-01";

	/**
	 * File layout: 16 bytes of salt, then 12 of nonce, then the ciphertext with its 16-byte tag
	 * appended. A 5-byte value makes a 49-byte file.
	 */
	private static final int SALT = 16;
	private static final int NONCE = 12;
	private static final int TAG_BITS = 128;
	/**
	 * A file must be read with the same count it was written with; changing it makes every
	 * existing file unreadable.
	 */
	private static final int ITERATIONS = 65_536;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Path folder;
	private final String key;
	private final Map<String, String> passwords = new LinkedHashMap<>();
	/**
	 * Starts true, so a vault with no files counts as readable.
	 */
	private boolean readable = true;

	/**
	 * Reads every password of the vault with the current key of this machine.
	 *
	 * @param assetsFolder the assets folder of the project
	 */
	public Passwords(Path assetsFolder) {
		this.folder = assetsFolder.resolve(FOLDER);
		this.key = currentKey();
		for (final Path file : Utils.listFilesWithExtension(folder, EXTENSION.substring(1))) {
			final String name = nameOf(file);
			try {
				// A file that cannot be read or decrypted is left out of the map, so getPassword
				// answers null for it. The other files are still read.
				passwords.put(name, decrypt(Files.readAllBytes(file), name, key));
			} catch (IOException | GeneralSecurityException e) {
				readable = false;
			}
		}
	}

	/** @return true when ATS_KEY is not set to a valid key */
	public static boolean usesDefaultKey() {
		return !isValidKey(LiveEnvironment.get(VARIABLE));
	}

	/** @return true for exactly 16 printable ASCII characters */
	public static boolean isValidKey(String key) {
		return key != null && key.length() == 16 && key.chars().allMatch(c -> c >= 0x20 && c <= 0x7E);
	}

	/** @return the key of this machine: ATS_KEY when it is valid, else the default key */
	public static String currentKey() {
		return usesDefaultKey() ? DEFAULT_KEY : LiveEnvironment.get(VARIABLE);
	}

	/** @return the key when it is valid, else the default key */
	public static String keyOrDefault(String key) {
		return isValidKey(key) ? key : DEFAULT_KEY;
	}

	/**
	 * Writes every password of the vault again with another key. All are read first: when one cannot
	 * be read with the old key, nothing is written.
	 *
	 * @return the number of passwords written
	 * @throws IOException when a password cannot be read with the old key or written
	 */
	public static int rekey(Path assetsFolder, String fromKey, String toKey) throws IOException {
		final Path folder = assetsFolder.resolve(FOLDER);
		final Map<Path, String> values = new LinkedHashMap<>();
		for (final Path file : Utils.listFilesWithExtension(folder, EXTENSION.substring(1))) {
			try {
				// Every file is decrypted before the first write, so a wrong fromKey leaves all
				// files as they were. Read errors propagate unchanged.
				values.put(file, decrypt(Files.readAllBytes(file), nameOf(file), fromKey));
			} catch (GeneralSecurityException e) {
				throw new IOException(nameOf(file) + " cannot be read with the current key: nothing was written");
			}
		}
		for (final Map.Entry<Path, String> entry : values.entrySet()) {
			// encrypt draws a fresh salt and nonce, so each file is rewritten whole.
			Files.write(entry.getKey(), encrypt(entry.getValue(), nameOf(entry.getKey()), toKey));
		}
		return values.size();
	}

	/** @return true when every password was read with the current key */
	public boolean isReadable() {
		return readable;
	}

	/** @return the clear values of the passwords that were read */
	public Collection<String> values() {
		return passwords.values();
	}

	/** @return the clear value of a password, null when the vault has none of this name */
	public String getPassword(String name) {
		return passwords.get(name);
	}

	/** Encrypts a value with the current key into the file of the password. */
	public void savePassword(String name, String value) {
		try {
			Files.createDirectories(folder);
			Files.write(folder.resolve(name + EXTENSION), encrypt(value, name, key));
			// The map changes only after the file has been written.
			passwords.put(name, value);
		} catch (IOException e) {
			throw new IllegalStateException("the password could not be written: " + e.getMessage(), e);
		}
	}

	private static String nameOf(Path file) {
		final String fileName = file.getFileName().toString();
		// Strips the five characters of the extension: "db.atsc" gives "db".
		return fileName.substring(0, fileName.length() - EXTENSION.length());
	}

	static byte[] encrypt(String value, String name, String key) {
		try {
			final byte[] salt = new byte[SALT];
			final byte[] nonce = new byte[NONCE];
			RANDOM.nextBytes(salt);
			RANDOM.nextBytes(nonce);
			final byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, salt, nonce, name).doFinal(value.getBytes(StandardCharsets.UTF_8));
			return ByteBuffer.allocate(SALT + NONCE + sealed.length).put(salt).put(nonce).put(sealed).array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @throws GeneralSecurityException when the key, the name or the content does not match */
	static String decrypt(byte[] content, String name, String key) throws GeneralSecurityException {
		// Fewer than 28 bytes cannot hold the salt and nonce. A longer file without a full tag is
		// rejected by doFinal.
		if (content.length < SALT + NONCE) {
			throw new GeneralSecurityException("not a vault file");
		}
		final ByteBuffer buffer = ByteBuffer.wrap(content);
		final byte[] salt = new byte[SALT];
		final byte[] nonce = new byte[NONCE];
		buffer.get(salt).get(nonce);
		final byte[] sealed = new byte[buffer.remaining()];
		buffer.get(sealed);
		return new String(cipher(Cipher.DECRYPT_MODE, key, salt, nonce, name).doFinal(sealed), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] salt, byte[] nonce, String name) throws GeneralSecurityException {
		// Each file has its own salt, so every read or write runs PBKDF2 in full. The 256 bits
		// give an AES-256 key.
		final byte[] aes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(aes, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		// The name is authenticated data, and decrypt passes the name taken from the file name. A
		// file renamed on disk therefore fails the tag check.
		cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
