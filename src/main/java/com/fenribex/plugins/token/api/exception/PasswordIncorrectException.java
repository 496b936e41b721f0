/*
 * Unchecked exception that holds no message, cause or state.
 */
package com.fenribex.plugins.token.api.exception;

public class PasswordIncorrectException extends RuntimeException{
	public PasswordIncorrectException() {
	}
}
