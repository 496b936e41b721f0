package com.fenribex.plugins.token.api.util;

import com.fenribex.plugins.token.api.domain.Token;
import com.fenribex.plugins.token.api.exception.DataFormatException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

/**
 * Encodes a Token's configuration for the caller to save, and reads it back.
 * The key comes from a constant passphrase, so that saved data opens on every start.
 */
public final class AESUtils {

	private static final String PASSPHRASE = "com.fenribex.plugins.token.configuration";

	/**
	 * Built lazily on first use; the synchronized getter keeps to one instance per class loader.
	 */
	private static AESUtils instance;

	private final byte[] key;

	private AESUtils() throws NoSuchAlgorithmException {
		key = ApplicationHelper.getAESKey(PASSPHRASE);
	}

	public static synchronized AESUtils getInstance() throws NoSuchAlgorithmException {
		if (instance == null) {
			instance = new AESUtils();
		}
		return instance;
	}

	public String getTokenData(Token token) throws GeneralSecurityException {
		// The token's JSON is encrypted with the passphrase key, then Base64-encoded so the result
		// can be stored as plain text.
		return Base64.encodeBytes(ApplicationHelper.encrypt(key, token.toJSON().getBytes()));
	}

	public Token decodeTokenData(String savedData) throws IOException {
		byte[] data = ApplicationHelper.decrypt(key, Base64.decode(savedData));
		// A null from decrypt or from readData both end in DataFormatException, so callers never
		// get a null token.
		Token token = data == null ? null : ApplicationHelper.readData(new String(data));
		if (token == null) {
			throw new DataFormatException("ERROR: Configuración no válida.");
		}
		return token;
	}
}
