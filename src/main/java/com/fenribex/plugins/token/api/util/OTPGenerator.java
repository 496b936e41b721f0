package com.fenribex.plugins.token.api.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OTPGenerator {

	/**
	 * RFC 6238 TOTP value.
	 *
	 * @param key the shared secret as hex
	 * @param time the time-step counter as 16 hex digits
	 * @param returnDigits the number of digits to return
	 * @param crypto the JCE Mac name (HmacSHA1, HmacSHA256, HmacSHA512)
	 * @return the value, left-padded with zeros to returnDigits digits
	 */
	public static String generateTOTP(String key, String time, String returnDigits, String crypto) {
		int codeDigits = Integer.parseInt(returnDigits);
		byte[] hash;
		try {
			Mac hmac = Mac.getInstance(crypto);
			hmac.init(new SecretKeySpec(ApplicationHelper.hexStr2Bytes(key), "RAW"));
			hash = hmac.doFinal(ApplicationHelper.hexStr2Bytes(time));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
		// This is dynamic truncation. The low 4 bits of the last byte pick an offset from 0 to 15,
		// so offset + 3 stays inside any hash of 19 bytes or more.
		int offset = hash[hash.length - 1] & 0xf;
		// Masking the top byte with 0x7f clears the sign bit, so binary is never negative.
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		// The long modulus keeps 10^codeDigits valid past 9 digits; for example, 8 digits gives
		// binary % 100000000.
		StringBuilder result = new StringBuilder(Long.toString(binary % (long) Math.pow(10, codeDigits)));
		while (result.length() < codeDigits) {
			result.insert(0, '0');
		}
		return result.toString();
	}
}
