/*
 * Hashes a password by appending "{salt}", digesting the UTF-8 bytes with the configured
 * MessageDigest algorithm and hex-encoding the result. A check re-encodes the raw password and
 * compares the strings. For example, with salt "s", the password "pw" is digested as "pw{s}".
 */
package kd.occ.ocbase.common.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Salted password digests: hex of the algorithm's digest of "password{salt}".
 */
public class PasswordEncryptor {

	private final String salt;
	private final String algorithm;

	public PasswordEncryptor(String salt, String algorithm) {
		this.salt = salt;
		this.algorithm = algorithm;
	}

	public String encode(String rawPassword) throws NoSuchAlgorithmException {
		// An unknown algorithm name shows up here as NoSuchAlgorithmException on each call, not in
		// the constructor.
		byte[] digest = MessageDigest.getInstance(algorithm)
				.digest((rawPassword + "{" + salt + "}").getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(digest);
	}

	public boolean isPasswordValid(String encPassword, String rawPassword) throws NoSuchAlgorithmException {
		return encode(rawPassword).equals(encPassword);
	}
}
