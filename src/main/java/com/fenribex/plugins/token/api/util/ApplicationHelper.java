/*
 * Static helpers for an Android token app: decrypting and parsing stored token data, check digits,
 * error dialogs, hex and string conversions, and a per-installation database name. readData
 * decodes Base64, decrypts with AES under a key cut from a SHA-1 of the password, parses the JSON
 * into a Token and compares a recomputed Base64 SHA-1 of Token.toString() with the stored shaHash.
 * getDatabaseName builds on getTokenId, which creates a file holding a random UUID on first use
 * and reads it back afterwards. Synchronized methods share the class lock.
 */
package com.fenribex.plugins.token.api.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.fenribex.plugins.token.api.domain.Token;
import com.fenribex.plugins.token.api.exception.DataFormatException;
import com.fenribex.plugins.token.api.exception.PasswordIncorrectException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationHelper {
	
	public static final String TAG = "IDCELL";
	/**
	 * Maps digit d to the digit sum of 2*d, e.g. 7 -> 14 -> 1+4 = 5, for Luhn doubling.
	 */
	private static final int[] doubleDigits = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

	/**
	 * Luhn check digit over the lowest `digits` decimal digits of num, doubling from the
	 * rightmost. Example num=12, digits=2: 2 doubled gives 4, then 1 gives a total of 5, so the
	 * result is 10-5 = 5 and "125" passes Luhn.
	 */
	private static synchronized int calcChecksum(long num, int digits) {
		boolean doubleDigit = true;
		int total = 0;
		while (0 < digits--) {
			int digit = (int) (num % 10);
			num /= 10;
			if (doubleDigit)
				digit = doubleDigits[digit];
			total += digit;
			doubleDigit = !doubleDigit;
		}
		// A total ending in 0 keeps 0 rather than becoming 10.
		int result = total % 10;
		if (result > 0)
			result = 10 - result;
		return result;
	}

	/**
	 * Passes a null text so the three-argument form uses message as a string resource id.
	 */
	public static void getErrorDialog(Activity activity, int message) {
		getErrorDialog(activity, message, null);
	}

	public static void getErrorDialog(Activity activity, String message) {
		getErrorDialog(activity, 0, message);
	}

	/**
	 * Only a non-null field whose text is blank after trimming fails; it is cleared, focused and
	 * reported. A null field or null text counts as valid.
	 */
	public static boolean isValidField(Activity activity, EditText field,int errorCode) {
		boolean validate = true;
		if (null != field && field.getText() != null&& field.getText().toString().trim().length() == 0) {
			field.setText("");
			field.requestFocus();
			validate = false;
			getErrorDialog(activity, errorCode);
		}
		return validate;
	}
	
	/**
	 * Failed decryption (null from decrypt) becomes PasswordIncorrectException and missing JSON
	 * keys become DataFormatException. Other exceptions, such as a Base64 decode error, are only
	 * logged, and tokenInfo is returned, null when the failure comes before parsing.
	 */
	public static Token readData(String newPass,String crypted) throws DataFormatException, PasswordIncorrectException  {
		 Token tokenInfo = null;
		try {
			byte [] bPass = getAESKey(newPass);
			byte [] bData = decrypt(bPass,Base64.decode(crypted));
			if(bData == null){
				throw new PasswordIncorrectException();
			}
			String output = new String(bData);
			JSONObject reader = new JSONObject(output);
		    tokenInfo = new Token();
			tokenInfo.setNombre(reader.getString("nombre"));
			tokenInfo.setKey(reader.getString("key"));
			tokenInfo.setCrypto(reader.getString("crypto"));
			tokenInfo.setLength(reader.getString("length"));
			tokenInfo.setShaHash(reader.getString("shaHash"));
			tokenInfo.setT0(reader.getString("t0"));
			tokenInfo.setStepLength(reader.getString("stepLength"));
			// Token.toString() leaves out shaHash, so the hash covers the other six fields in that
			// order; changing that method's format makes stored data fail this check.
			String shaHash = new String(getShaKey(tokenInfo.toString()));
			if(!shaHash.equals(tokenInfo.getShaHash())){
				throw new DataFormatException("ERROR: valores modificados.");
			}
		} catch (NoSuchAlgorithmException e) {
			throw new DataFormatException("ERROR: Error en el cQR");
		} catch (JSONException e) {
			throw new DataFormatException("ERROR: Error en el cQR");
		} catch (DataFormatException | PasswordIncorrectException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG,e.getMessage()+ " - El experimento no funciono");
		}
		return tokenInfo;
}
	
	/**
	 * Same parsing and hash check as the two-argument form, but the input is plain JSON; null
	 * input is reported as PasswordIncorrectException.
	 */
	public static Token readData(String crypted) throws DataFormatException, PasswordIncorrectException  {
		 Token tokenInfo = null;
		try {
			if(crypted == null){
				throw new PasswordIncorrectException();
			}
			JSONObject reader = new JSONObject(crypted);
		    tokenInfo = new Token();
			tokenInfo.setNombre(reader.getString("nombre"));
			tokenInfo.setKey(reader.getString("key"));
			tokenInfo.setCrypto(reader.getString("crypto"));
			tokenInfo.setLength(reader.getString("length"));
			tokenInfo.setShaHash(reader.getString("shaHash"));
			tokenInfo.setT0(reader.getString("t0"));
			tokenInfo.setStepLength(reader.getString("stepLength"));
			String shaHash = new String(getShaKey(tokenInfo.toString()));
			if(!shaHash.equals(tokenInfo.getShaHash())){
				throw new DataFormatException("ERROR: valores modificados.");
			}
		} catch (NoSuchAlgorithmException e) {
			throw new DataFormatException("ERROR: Configuración no válida.");
		} catch (JSONException e) {
			throw new DataFormatException("ERROR: Configuración no válida.");
		} catch (DataFormatException | PasswordIncorrectException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG,e.getMessage()+ " - ERROR: Configuración no válida.");
		}
		return tokenInfo;
}
	
	/**
	 * messageCode is read as a string resource id only when message is null; the single button
	 * just cancels the dialog.
	 */
	public static void getErrorDialog(Activity activity, int messageCode, String message) {
		final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(activity,android.R.style.Theme_Material_Light_Dialog_Alert);
		if(null==message){
			builder.setMessage(messageCode);
		}else{
			builder.setMessage(message);
		}
		builder.setTitle("Error");
		builder.setPositiveButton("ACEPTAR",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Example: "00ff" becomes 0x1000ff, giving bytes [0x10,0x00,0xff], and the result is
	 * [0x00,0xff]; an empty string yields an empty array.
	 */
	public static byte[] hexStr2Bytes(String out) {
        // Pad the data with 1's so that the string will always
        // get converted to a positive BigInteger.  We remove the
        // padding below by ignoring the first byte of the converted
        // array.

        byte[] bytes = new BigInteger("10" + out, 16).toByteArray();
        byte[] ret = new byte[bytes.length - 1];
        for (int i = 0; i < ret.length; i++)
            ret[i] = bytes[i + 1];
        return ret;
	}
	
	/**
	 * Masking with 0xFF turns a negative byte such as -1 into "ff", and single digits get a
	 * leading zero, e.g. 0x0a gives "0a".
	 */
	private static String byte2hex(byte[] b) { // 二进制转字符串
	    String hs = "";
	    String stmp = "";
	    for (int n = 0; n < b.length; n++) {
    	   stmp = Integer.toHexString(b[n] & 0XFF);
	       if (stmp.length() == 1) hs = hs + "0" + stmp;
	       else hs = hs + stmp;
	     }
	     return hs;
	}

	/**
	 * Returns the hex text encoded as bytes in the default charset, two bytes per input byte.
	 */
	public static byte[] byteArrayToHexString(byte b[]) {
		return byte2hex(b).getBytes();
	}
	
	/**
	 * Drops one leading delimiter and ensures one trailing delimiter, so "a,,b" with "," gives
	 * ["a","","b"] and an empty input gives [""]. Empty pieces between delimiters are kept.
	 */
	public static String[] split(String strString,String strDelimiter){
	   int iOccurrences = 0;
	   int iIndexOfInnerString = 0;
	   int iIndexOfDelimiter = 0;
	   int iCounter = 0;
	   String strArray[];

	   if (strString == null)
	      throw new IllegalArgumentException("Input string cannot be null.");
	   if (strDelimiter == null || strDelimiter.length() <= 0)
	     throw new IllegalArgumentException("Delimeter cannot be null or empty.");

	   if (strString.startsWith(strDelimiter)) // strDelimiter at start of string
	     strString = strString.substring(strDelimiter.length());

	   if (!strString.endsWith(strDelimiter))
	      strString += strDelimiter; // strDelimiter at end of str, easy for count

	   // First pass only counts pieces so the array can be sized exactly; the second pass repeats
	   // the same scan to fill it.
	   while((iIndexOfDelimiter = strString.indexOf(strDelimiter,
	                                    iIndexOfInnerString)) != -1) {
	      iOccurrences += 1;
	      iIndexOfInnerString = iIndexOfDelimiter +  strDelimiter.length();
	   }

	   strArray = new String[iOccurrences];
	   iIndexOfInnerString = 0;
	   while((iIndexOfDelimiter = strString.indexOf(strDelimiter,
	                                   iIndexOfInnerString)) != -1)
	   {
	     strArray[iCounter] = strString.substring(iIndexOfInnerString, iIndexOfDelimiter);
	     iIndexOfInnerString = iIndexOfDelimiter +  strDelimiter.length();
	     iCounter += 1;
	   }

	   return strArray;
	}
	
	/**
	 * Weights 2 to 7 repeat from the rightmost character, and each character is taken as a digit
	 * ('0' is 48). Example "123": 3*2+2*3+1*4 = 16, 16 % 11 = 5, so dv = 6.
	 */
	public static int getDVMod11(String cuenta){
	    int suma = 0; //Almacenara el resultado
	    int toma  = 2; //Almacenara el multiplicador
	    int init = cuenta.length()-1; //Recorremos la cadena desde el final
	    for (int i=init; i >= 0; i--) {
	        //Extraemos el caracter como numero, multiplicamos por el siguiente
	        //multiplicador y sumamos el resultado
	        suma += (cuenta.charAt(i) - 48) * toma;
	         //Rotamos el multiplicador sin excedernos de 7
	        if (++toma == 8) {
	            toma = 2;
	        }
	     }
	     suma %= 11;
	     int dv = 11 - suma;

	     // Results 10 and 11 (sum divisible by 11) fold to single digits.
	     if (dv == 10) {
	         dv = 0;
	     }
	     if (dv == 11) {
	         dv = 1;
	     }
	     return dv;
	}
	
	/**
	 * Appends the Luhn digit, e.g. "12" gives "125"; null gives null, and text that Long.parseLong
	 * rejects throws NumberFormatException.
	 */
	public static String getDVToken(String token){
		String valor=null;
		if(token!=null){
			int dv=calcChecksum(Long.parseLong(token), token.length());
			StringBuilder buffer=new StringBuilder(token); 
			buffer.append(dv);
			valor=buffer.toString();
		}
		
		return valor;
	}

	/**
	 * Returns the Base64 text bytes of the 20-byte SHA-1 digest, 28 characters long, which
	 * readData compares with the stored shaHash.
	 */
	private static byte [] getShaKey(String password) throws NoSuchAlgorithmException{
		byte [] input = password.getBytes();
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.reset();
		sha.update(input);
		byte [] digest = sha.digest();
		byte [] sPass = Base64.encodeBytesToBytes(digest);
		return sPass;
		
	}
	
	/**
	 * Keeps the first 16 of the 20 digest bytes, giving an AES-128 key; the same password always
	 * yields the same key.
	 */
	public static byte [] getAESKey(String password) throws NoSuchAlgorithmException{
		byte [] input = password.getBytes();
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.reset();
		sha.update(input);
		byte [] digest = sha.digest();
		byte [] key = new byte [16];
		for (int i = 0; i < 16; i++) {
			key[i] = digest[i];
		}
		return key;
		
	}
	
	/**
	 * The bare "AES" transformation lets the provider pick its default mode and padding; decrypt
	 * uses the same string so the two match.
	 */
	public static byte [] encrypt(byte[] pass, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		SecretKeySpec skeySpec = new SecretKeySpec(pass,"AES");
		Cipher cipher;
		
		cipher  = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte [] encrypted = cipher.doFinal(data);
		return encrypted;
	}
	
	/**
	 * Any failure, including a wrong key or bad padding, collapses to null, which readData relies
	 * on to signal a wrong password.
	 */
	public static byte [] decrypt(byte[] pass, byte[] data){
		try{
		SecretKeySpec skeySpec = new SecretKeySpec(pass,"AES");
		Cipher cipher;
		
		cipher  = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte [] decrypted = cipher.doFinal(data);
		return decrypted;	
		}catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * GCM with a 128-bit tag and a fixed 64-byte IV, so only data sealed with that IV and key
	 * opens; the input must end with the tag, and a mismatch throws.
	 */
	public static byte [] decryptSdk(byte[] pass, byte[] data) throws Exception {
		byte[] iv=new byte[64];
		SecretKeySpec skeySpec = new SecretKeySpec(pass,"AES");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(128,iv));
	    byte [] decrypted = cipher.doFinal(data);
	    return decrypted;
	}
	/**
	 * Reverses the installation id, Base64-encodes it and then hex-encodes that. A 36-character
	 * UUID gives 48 Base64 characters and 96 hex characters, cut to 14 here, so the name is
	 * applicationName plus 14 hex characters and stays stable per installation.
	 */
	public synchronized static String getDatabaseName(String applicationName, Context context) {
		String serial=getTokenId(applicationName, context);
		
		StringBuilder buffer=new StringBuilder();
		for(int i=serial.length()-1;i>=0;i--){
			buffer.append(serial.charAt(i));
		}
	
		serial=Base64.encodeBytes(buffer.toString().getBytes());
		serial=byte2hex(serial.getBytes());
		// Text longer than 15 characters is cut to 14; exactly 15 is kept whole.
		if(serial.length()>15){
			serial=serial.substring(0, 14);
		}
		
		buffer=new StringBuilder(serial);
		buffer.insert(0, applicationName);
		return buffer.toString();
	}
	/**
	 * The file name is a name-based UUID of a fixed prefix plus applicationName, so each
	 * application name maps to its own stable file. I/O errors are rethrown unchecked, and the
	 * class lock keeps the exists-check and write from interleaving within the process.
	 */
	private synchronized static String getTokenId(String applicationName, Context context) {
		String sID=null;
		StringBuilder builder=new StringBuilder("1D3ll %y573m #2013");
		builder.append(applicationName);
		File installation=new File(context.getFilesDir(),UUID.nameUUIDFromBytes(builder.toString().getBytes()).toString());
		try{
			if(!installation.exists()){
				writeInstallationFile(installation);
			}
			sID=readInstallationFile(installation);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		return sID;
	}
	/**
	 * Reads the whole file, its length cast to int, and decodes it with the default charset.
	 */
	private static String readInstallationFile(File installation) throws IOException{
		RandomAccessFile f=new RandomAccessFile(installation, "r");
		byte[] bytes=new byte[(int)f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
	/**
	 * Creates or overwrites the file with the 36-character text of a random UUID.
	 */
	private static void writeInstallationFile(File installation) throws IOException{
		FileOutputStream out=new FileOutputStream(installation);
		String id=UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
	
	/**
	 * Returns `length` copies of "9", e.g. 3 gives "999"; zero or a negative length gives "".
	 */
	public static String getPattern(int length){
		StringBuilder buffer =new StringBuilder();
		for(int i=0;i<length;i++){
			buffer.append(9);
		}
		return buffer.toString();
	}
}
