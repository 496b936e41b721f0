/*
 * Unchecked exception for malformed or altered input; it carries a message, a cause, or an integer
 * code that stays 0 unless the int constructor sets it.
 */
package com.fenribex.plugins.token.api.exception;

public class DataFormatException extends RuntimeException {
	private static final long serialVersionUID = 7761061084872914521L;
	
	private int errorCode;

	public DataFormatException() {
	}
	
	public DataFormatException(int errorCode) {
		this.errorCode=errorCode;
	}
	
	public DataFormatException(String detailMessage) {
		super(detailMessage);
	}

	public DataFormatException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DataFormatException(Throwable throwable) {
		super(throwable);
	}
	
	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	
}
