/*
 * Tests OTPMaster's static API directly. Each test first loads the TokenData QR sealed under PIN
 * 1234, then checks PIN validation, the TOTP, and a save-and-load round trip of the configuration.
 * Each test validates the PIN before reading the password or the saved configuration.
 */
package com.fenribex.plugins.token.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenribex.plugins.token.api.domain.Token;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OTPMasterTest {

    @Before
    public void setCodeData() throws Exception {
        // Loading the QR again before every test gives each one the same starting token.
        OTPMaster.SetCodeData(TokenData.qr(TokenData.json("Security"), "1234"));
    }

    @Test
    public void validatesOnlyTheRightPin() {
        assertFalse(OTPMaster.ValidatePin("9999"));
        assertTrue(OTPMaster.ValidatePin("1234"));
        assertEquals(30, OTPMaster.GetStepValue());
    }

    @Test
    public void calculatesTheTotpAfterAValidPin() {
        assertTrue(OTPMaster.ValidatePin("1234"));
        assertEquals("94287082", OTPMaster.CalculatePassword());
    }

    @Test
    public void savedConfigurationLoadsBackAndTamperedDataGivesAnEmptyToken() {
        assertTrue(OTPMaster.ValidatePin("1234"));
        String saved = OTPMaster.GetConfigurationFromToken();
        assertNotEquals("", saved);
        OTPMaster.SetValidName(null);
        Token token = OTPMaster.LoadSavedConfiguration(saved);
        assertEquals("Security", token.getNombre());
        assertEquals(TokenData.RFC_KEY, token.getKey());
        assertEquals(OTPMaster.token.getT0(), token.getT0());
        assertEquals("30", token.getStepLength());
        assertEquals("Security", OTPMaster._validName);

        // Swapping the first Base64 character between 'A' and 'B' always changes the data. The
        // tampered result comes back as a token with a null T0, not as an exception.
        String tampered = (saved.charAt(0) == 'A' ? 'B' : 'A') + saved.substring(1);
        assertNull(OTPMaster.LoadSavedConfiguration(tampered).getT0());
    }
}
