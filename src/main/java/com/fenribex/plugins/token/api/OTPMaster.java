package com.fenribex.plugins.token.api;

import android.util.Log;

import com.fenribex.plugins.token.api.domain.Token;
import com.fenribex.plugins.token.api.exception.DataFormatException;
import com.fenribex.plugins.token.api.exception.PasswordIncorrectException;
import com.fenribex.plugins.token.api.util.AESUtils;
import com.fenribex.plugins.token.api.util.ApplicationHelper;
import com.fenribex.plugins.token.api.util.OTPGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * All state is static, so every caller shares one token, pin and step value.
 */
public class OTPMaster {


    static Token token;

    static String _codeData ;

    static String _validName ;

    static String _pin ;

    static String _numberToken ;

    static int _stepValue;

    public static void HelloWorld(){
        Log.d("OTPMaster","Hello world!");
    }

    /**
     * This method sets the string for codeData used locally only.
     */
    public static void SetCodeData(String cd){
        _codeData = cd;
    }

    /**
     * This method sets the string for valid user name used locally only.
     * It will be initialized with the return of LoadSavedConfiguration
     */
    public static void SetValidName(String vn){
        _validName = vn;
    }


    /**
     * This method validates a pin and if it is correct returns true, false otherwise.
     */
    public static boolean ValidatePin(String p){
        boolean result = false;
        // Stored before validation, so it holds the last pin tried even when that pin was wrong.
        _pin = p;
        try {
            // If readData throws, token keeps its previous value.
            token = ApplicationHelper.readData(p,_codeData);
            if(token.getT0() != null) {
                // A non-numeric step length throws NumberFormatException past these catches. Only
                // DataFormatException and PasswordIncorrectException turn into false.
                _stepValue = Integer.parseInt(token.getStepLength());
                result = true;
            }
        } catch (DataFormatException e) {
            // invalid data: result stays false
        } catch (PasswordIncorrectException e) {
            // wrong pin: result stays false
        }

        return result;
    }
    /**
     * This method return the value, in seconds, for each calculated step.
     *
     */
    public static int GetStepValue(){
        // Stays 0 until ValidatePin or LoadSavedConfiguration has parsed a step length.
        return _stepValue;
    }

    /**
     * This method generates the password from the token read with the provided pin code.
     */
    public static String CalculatePassword(){

        // Needs the token set by ValidatePin. While token is null, this throws
        // NullPointerException.
        _numberToken = generateOTP(token.getKey(), token.getCrypto(), token.getLength(),
                token.getT0(), token.getStepLength());

        return _numberToken;
    }

    /**
     * This method is used to generate a TOTP value
     *
     * @return A numeric String representing the TOTP value
     */
    private static String generateOTP(String key,
                                      String crypto,
                                      String length,
                                      String t0,
                                      String stepLength) {

        // step 1
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(tz);
        df.setTimeZone(tz);
        //Current localtime now in UTC
        String utcTime = df.format(new Date(cal.getTimeInMillis()));

        // step 2
        long unixTime;
        try {
            Date date = df.parse(utcTime);
            unixTime = date.getTime()/1000;
        } catch (ParseException e) {
            unixTime = System.currentTimeMillis()/1000;
        }

        // step 3
        long X = Long.parseLong(stepLength);
        long T0 = Long.parseLong(t0);
        // Same step arithmetic as FenribexToken: unixTime 1000000090, T0 0 and X 30 give T
        // 33333336, sent as "0000000001FCA058".
        long T = (unixTime - T0) / X ;
        String step = Long.toHexString(T).toUpperCase();
        while(step.length()<16) {
            step = "0"+step;
        }
        // step 4
        return OTPGenerator.generateTOTP(key, step, length, crypto);
    }

    /**
     * This method returns the current token's configuration encoded, or an empty string in case of error
     *
     */
    public static String GetConfigurationFromToken(){
        String res = "";
        // Returns "" when no token is loaded or when encoding throws.
        if(token != null) {
            try {
                AESUtils aesUtils = AESUtils.getInstance();
                res = aesUtils.getTokenData(token);
            } catch (Exception e) {
                Log.d("IDCELLOTP", "ERROR: " + e);
                res = "";
            }

        }
        return res;
    }

    /**
     * This method decodes locally saved configuration data and returns it as a Token, or an empty Token if decoding fails
     *
     */
    public static Token LoadSavedConfiguration(String savedData){

        // This local token hides the static one, which is left unchanged.
        Token token = new Token();
        try {
            AESUtils aesUtils = AESUtils.getInstance();
            token = aesUtils.decodeTokenData(savedData);
            // _stepValue and _validName change only when the decoded token has a T0. On failure
            // the empty Token is returned.
            if(token.getT0() != null) {
                Log.d ("_stepValue =",""+token.getStepLength());
                _stepValue = Integer.parseInt(token.getStepLength());
                _validName = token.getNombre();
            }
        } catch (Exception e) {
            Log.d("IDCELLOTP", "ERROR: " + e.getMessage());
            e.printStackTrace() ;
        }

        return token;
    }


}
