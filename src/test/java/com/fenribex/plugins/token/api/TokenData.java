package com.fenribex.plugins.token.api;

import com.fenribex.plugins.token.api.domain.Token;
import com.fenribex.plugins.token.api.util.ApplicationHelper;
import java.security.MessageDigest;
import net.iharder.Base64;

/** Token data as the issuer makes it: JSON with its shaHash, and the QR form under a PIN. */
public final class TokenData {

    /** The RFC 6238 test seed "12345678901234567890" as hex. */
    public static final String RFC_KEY = "3132333435363738393031323334353637383930";

    private TokenData() {
    }

    /** An HmacSHA1, 8-digit, 30-second token whose counter is 1 now: its TOTP is 94287082. */
    public static String json(String nombre) throws Exception {
        Token token = new Token();
        token.setNombre(nombre);
        token.setKey(RFC_KEY);
        token.setCrypto("HmacSHA1");
        token.setLength("8");
        // 45 seconds back with a 30-second step gives counter 45 / 30 = 1. It stays 1 for about
        // the next 15 seconds.
        token.setT0(String.valueOf(System.currentTimeMillis() / 1000 - 45));
        token.setStepLength("30");
        // Hashed before shaHash is set, so the hash covers only the other fields' toString() form.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(token.toString().getBytes());
        token.setShaHash(Base64.encodeBytes(sha));
        return token.toJSON();
    }

    public static String qr(String json, String pin) throws Exception {
        // Same encrypt-and-Base64 form as saved configuration, but keyed from the PIN, so opening
        // it needs that PIN.
        return Base64.encodeBytes(ApplicationHelper.encrypt(ApplicationHelper.getAESKey(pin), json.getBytes()));
    }
}
