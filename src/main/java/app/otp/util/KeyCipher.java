/*
 * Encrypts and decrypts strings with Triple DES in CBC mode without padding, and carries the
 * ciphertext as MIME-style Base64 text through Base64Codec. The constructor builds the key, a
 * fixed IV and one cipher per direction once. Each doFinal call returns its cipher to that initial
 * state, so every message starts from the same IV.
 */
package app.otp.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyCipher {
	/** Source string of the DESede key */
	private String keySource;
	/** The DESede Secret Key*/
	private SecretKey key;
	/** The DESede initialization vector */
	private IvParameterSpec iv;
	/** The Cipher for decryption */
	private Cipher decryptCipher;
	/** The Cipher for encryption */
	private Cipher encryptCipher;

	// cipher algorithm and transformation
	private  String ALGORITHM = "DESede";       
	private  String TRANSFORMATION = "DESede/CBC/NoPadding";

	public KeyCipher(String key) {
		try {
			this.keySource = key;

			// derive the DESede key from the key string bytes
			DESedeKeySpec kspec = new DESedeKeySpec(keySource.getBytes());
			// The key spec above takes the first 24 bytes of the key string in the platform
			// default charset; a shorter key fails with InvalidKeyException, which is rethrown as
			// IllegalArgumentException.
			SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
			this.key = skf.generateSecret(kspec);

			iv = new IvParameterSpec(new byte[8]);

			this.encryptCipher = Cipher.getInstance(TRANSFORMATION);
			this.decryptCipher = Cipher.getInstance(TRANSFORMATION);

			encryptCipher.init(Cipher.ENCRYPT_MODE, this.key, iv);
			decryptCipher.init(Cipher.DECRYPT_MODE, this.key, iv);   


		} catch (InvalidKeySpecException  | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e);
		}

	}



	/**
	 * 
	 * @param str
	 *            the text to decrypt
	 * @return the decrypted text
	 */
	public String decrypt(String str) {
		String ret = null;

		try {
			// Cipher failures leave ret null, but invalid Base64 text throws
			// IllegalArgumentException from decodeString.
			byte[] result = decryptCipher.doFinal(Base64Codec.decodeString(str));
			// No padding is removed, so the result holds every decrypted byte, including any
			// filler the sender appended to reach a multiple of 8.
			ret = new String(result, "UTF8");
		} catch (BadPaddingException | IOException | IllegalBlockSizeException ex) {
		}
		return ret;
	}

	/**
	 * 
	 * @param str
	 *            the text to encrypt
	 * @return the encrypted text
	 */
	public String encrypt(String str) {
		String ret = null;
		try {
			byte[] stringBytes = str.getBytes("UTF8");
			// With NoPadding the UTF-8 byte length must be a multiple of 8; a 10-byte string, for
			// example, throws IllegalBlockSizeException, which surfaces as
			// IllegalArgumentException.
			byte[] raw = encryptCipher.doFinal(stringBytes);
			ret = Base64Codec.encodeMime(raw);

		} catch (BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException ex) {
			throw new IllegalArgumentException(ex);
		}

		return ret;
	}
}
