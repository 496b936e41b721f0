/*
 * Tests ApplicationHelper and OTPGenerator under Robolectric. The TOTP output is checked against
 * RFC 6238 vectors, and readData is checked for its shaHash integrity rule. The tests also cover
 * the Luhn and mod-11 check digits and string splitting. On the crypto side they check AES-GCM
 * decryption with an all-zero IV. Android-bound helpers are checked as well: a database name that
 * stays the same for one installation, and the error dialogs for a given message and a blank
 * field. Dialogs are read back through ShadowAlertDialog, which returns the one shown last.
 */
package com.fenribex.plugins.token.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import com.fenribex.plugins.token.api.TokenData;
import com.fenribex.plugins.token.api.exception.DataFormatException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHelperTest {

    @Test
    public void generatesTheRfc6238Values() {
        // The 16 hex digits encode counter 1, the RFC 6238 step for time 59 s with a 30 s step.
        assertEquals("94287082", OTPGenerator.generateTOTP(TokenData.RFC_KEY, "0000000000000001", "8", "HmacSHA1"));
        // HmacSHA512 uses a 64-byte seed: the 20-byte seed three times plus 4 more bytes. That is
        // 40*3 + 8 = 128 hex digits.
        String seed64 = TokenData.RFC_KEY + TokenData.RFC_KEY + TokenData.RFC_KEY + "31323334";
        assertEquals("90693936", OTPGenerator.generateTOTP(seed64, "0000000000000001", "8", "HmacSHA512"));
    }

    @Test
    public void readDataRejectsAChangedField() throws Exception {
        // Changing length after the shaHash was computed leaves the hash stale, so readData throws
        // DataFormatException.
        String changed = new JSONObject(TokenData.json("Security")).put("length", "6").toString();
        assertThrows(DataFormatException.class, () -> ApplicationHelper.readData(changed));
    }

    @Test
    public void checkDigits() {
        // Luhn from the last digit: 8 + 3 + 4 + 1 = 16, 10 - 6 = 4; 1 + 1 = 2, 10 - 2 = 8
        assertEquals("12344", ApplicationHelper.getDVToken("1234"));
        assertEquals("158", ApplicationHelper.getDVToken("15"));
        // 1*4 + 2*3 + 3*2 = 16; 16 % 11 = 5; 11 - 5 = 6
        assertEquals(6, ApplicationHelper.getDVMod11("123"));
        // 0 -> 11 - 0 = 11 gives 1; 5*2 = 10 -> 11 - 10 = 1; 6*2 = 12 % 11 = 1 -> 10 gives 0
        assertEquals(1, ApplicationHelper.getDVMod11("0"));
        assertEquals(0, ApplicationHelper.getDVMod11("6"));
    }

    @Test
    public void patternHasTheRequestedLength() {
        // The pattern is 12 nines, one per requested position.
        assertEquals("999999999999", ApplicationHelper.getPattern(12));
    }

    @Test
    public void splitsWithDelimitersAtBothEnds() {
        // Delimiters at either end add no empty elements, but the double delimiter inside keeps
        // one empty element between b and c.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, ApplicationHelper.split("|a|b||c|", "|"));
        // Both a null input and an empty delimiter are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ApplicationHelper.split(null, "|"));
        assertThrows(IllegalArgumentException.class, () -> ApplicationHelper.split("a", ""));
    }

    @Test
    public void decryptSdkOpensAesGcmWithTheZeroIv() throws Exception {
        byte[] key = ApplicationHelper.getAESKey("1234");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The message is sealed with a 64-byte zero IV and a 128-bit tag, and decryptSdk has to
        // open it with those same parameters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[64]));
        byte[] sealed = cipher.doFinal("token".getBytes());
        assertEquals("token", new String(ApplicationHelper.decryptSdk(key, sealed)));
    }

    @Test
    public void databaseNameIsTheSameForOneInstallation() {
        String name = ApplicationHelper.getDatabaseName("Security", RuntimeEnvironment.getApplication());
        assertTrue(name.startsWith("Security"));
        // A second call with the same prefix and context gives the identical name.
        assertEquals(name, ApplicationHelper.getDatabaseName("Security", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void emptyFieldShowsTheErrorDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is shown at once, so it is the latest one ShadowAlertDialog holds.
        ApplicationHelper.getErrorDialog(activity, "Bad data");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bad data", shadowOf(dialog).getMessage().toString());

        EditText field = new EditText(activity);
        field.setText("  ");
        // A field holding only spaces fails validation and shows a new dialog, so the latest
        // dialog is no longer the first one.
        assertFalse(ApplicationHelper.isValidField(activity, field, android.R.string.cancel));
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
