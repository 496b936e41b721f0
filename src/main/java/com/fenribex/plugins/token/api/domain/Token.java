package com.fenribex.plugins.token.api.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a token's settings, all as strings. toString and shaHash together form the integrity check
 * that ApplicationHelper.readData applies.
 */
public class Token {
	private String nombre;
	private String key;
	private String t0;
	private String stepLength;
	private String crypto;
	private String length;
	private String shaHash;
	
	public Token() {
		super();
	}

	/**
	 * @return the nombre
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * @param nombre the nombre to set
	 */
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the t0
	 */
	public String getT0() {
		return t0;
	}

	/**
	 * @param t0 the t0 to set
	 */
	public void setT0(String t0) {
		this.t0 = t0;
	}

	/**
	 * @return the stepLength
	 */
	public String getStepLength() {
		return stepLength;
	}

	/**
	 * @param stepLength the stepLength to set
	 */
	public void setStepLength(String stepLength) {
		this.stepLength = stepLength;
	}

	/**
	 * @return the crypto
	 */
	public String getCrypto() {
		return crypto;
	}

	/**
	 * @param crypto the crypto to set
	 */
	public void setCrypto(String crypto) {
		this.crypto = crypto;
	}

	/**
	 * @return the length
	 */
	public String getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(String length) {
		this.length = length;
	}

	/**
	 * @return the shaHash
	 */
	public String getShaHash() {
		return shaHash;
	}

	/**
	 * @param shaHash the shaHash to set
	 */
	public void setShaHash(String shaHash) {
		this.shaHash = shaHash;
	}

	/**
	 * readData hashes exactly this text and compares it with shaHash. Field order, separators and
	 * leaving out shaHash must stay as they are, or every stored token fails the check.
	 */
	public String toString() {
		StringBuilder builder=new StringBuilder();
		builder.append("key=").append(key).append(",")
		       .append("t0=").append(t0).append(",")
		       .append("stepLength=").append(stepLength).append(",")
		       .append("crypto=").append(crypto).append(",")
		       .append("nombre=").append(nombre).append(",")
		       .append("length=").append(length);
		return builder.toString();
	}
	
	/**
	 * Writes all seven fields, including shaHash, under the keys readData requires. Returns an
	 * empty string if JSONException is thrown.
	 */
	public String toJSON() {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject
			.put("key", key)
			.put("t0", t0)
			.put("stepLength", stepLength)
			.put("crypto", crypto)
			.put("length", length)
			.put("shaHash", shaHash)
			.put("nombre", nombre);
			
			return jsonObject.toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
