/*
 * Keeps an enrolled time-based one-time-password configuration in app-private shared preferences
 * and computes codes and countdowns from it. enrollOTP decodes QR data with a PIN through
 * ApplicationHelper and writes the key, algorithm, length, start time and step length. The other
 * methods read those same keys back, so they only give meaningful results after a successful
 * enrollment. Enrollment is marked by the non-empty "qrData" entry that isSynchronized tests.
 */
package com.fenribex.plugins.token.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenribex.plugins.token.api.domain.Token;
import com.fenribex.plugins.token.api.domain.User;
import com.fenribex.plugins.token.api.util.ApplicationHelper;
import com.fenribex.plugins.token.api.util.OTPGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FenribexToken {

    private final Context context;
    /**
     * Name of the shared preferences file holding all enrolled values; each storage method opens
     * it in private mode.
     */
    public static final String MyPREFERENCES = "com.fenribex.plugins.token.data" ;

    public FenribexToken(Context context) {
        this.context = context;
    }

    public Context getAppContext() {
        return this.context;
    }

    public String echo( String value) {
        return value;
    }

    /**
     * Returns true only when the decoded token has a start time and, if appName is given, its name
     * matches. Any exception, including a wrong PIN, a parse error or a name mismatch, is logged
     * and yields false.
     */
    public boolean enrollOTP(String qrData, String pin, String appName, List<User> users) {

        try {
            Token token = ApplicationHelper.readData(pin, qrData);
            if (token.getT0() != null ) {

                if(appName != null && ! appName.equals(token.getNombre()) ) {
                    throw new IllegalArgumentException( "Valores no corresponden a los datos esperados.");
                }
                // Parsed before anything is written, so a non-numeric step length aborts
                // enrollment with nothing saved.
                int _stepValue = Integer.parseInt(token.getStepLength());

                // We need an Editor object to make preference changes.
                SharedPreferences sharedPref = getAppContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The stored text is a fixed marker; isSynchronized only checks that it is
                // non-empty.
                editor.putString("qrData", "Shared QR Data");
                editor.putString("key", token.getKey());
                editor.putString("crypto", token.getCrypto());
                editor.putString("length", token.getLength());
                editor.putString("t0", token.getT0());
                editor.putString("stepLength", token.getStepLength());
                editor.putInt("stepValue", _stepValue);
                editor.apply();
                return true;
            }

        } catch (Exception e) {
            Log.e("IDCELLOTP", "ERROR: " + e.getMessage());
        }

        return false;
    }

    public String generateOTP(List<User> users) {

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
        // Round-trips through the second-resolution string, giving whole UTC seconds, and falls
        // back to the system clock if parsing fails.
        try {
            Date date = df.parse(utcTime);
            unixTime = date.getTime()/1000;
        } catch (ParseException e) {
            unixTime = System.currentTimeMillis()/1000;
        }

        // step 3
        SharedPreferences sharedPref = getAppContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        String key = sharedPref.getString("key", "");
        String crypto = sharedPref.getString("crypto","");
        String length = sharedPref.getString("length","");
        String t0 = sharedPref.getString("t0","");
        String stepLength = sharedPref.getString("stepLength","");

        // step 4
        long X = Long.parseLong(stepLength);
        long T0 = Long.parseLong(t0);
        // Counts whole steps since the start time. For example, now 1000, start 0 and step 30 give
        // 33, which is hex "21", padded to "0000000000000021".
        long T = (unixTime - T0) / X ;
        String step = Long.toHexString(T).toUpperCase();
        while(step.length()<16) {
            step = "0"+step;
        }
        // step 5
        return OTPGenerator.generateTOTP(key, step, length, crypto);

    }


    public int getStepValue() {
        SharedPreferences sharedPref = getAppContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        return sharedPref.getInt("stepValue", 0);
    }

    public boolean isSynchronized() {
        SharedPreferences sharedPref = getAppContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String qrData = sharedPref.getString("qrData","");
        return ! "".equals(qrData);
    }

    public Map<String, Object> timeRemaining() {
        SharedPreferences sharedPref = getAppContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Uses the stored step length string; with nothing enrolled it is 0, and the modulo below
        // throws ArithmeticException.
        int stepValue = Integer.parseInt(sharedPref.getString("stepLength","0"));

        int epoch = (int)Math.round(new Date().getTime() / 1000.0);
        int c = (epoch % stepValue);
        // Seconds left in the current step: epoch 1000 with step 30 gives a remainder of 10 and 20
        // seconds left.
        int timer = stepValue - c;

        String value = calculateCountdown(timer);
        Map<String, Object> countdown =  new HashMap<>();
        countdown.put("value", value);
        countdown.put("epoch", epoch);
        return countdown;
    }


    /**
     * Formats seconds as two-digit minutes and seconds, so 75 becomes "01:15"; minute counts of
     * 100 or more keep all their digits.
     */
    private String calculateCountdown(int timer) {
        int minutes = timer / 60 ;
        int seconds = timer % 60;

        double dm = minutes;
        dm = (minutes < 0) ? Math.ceil(dm) : Math.floor(dm);
        minutes = (int)dm;

        String sMinutes = (minutes < 10) ? "0"+minutes : String.valueOf(minutes) ;
        String sSeconds = (seconds < 10) ? "0"+seconds : String.valueOf(seconds) ;
        return sMinutes + ":" + sSeconds;
    }
}
