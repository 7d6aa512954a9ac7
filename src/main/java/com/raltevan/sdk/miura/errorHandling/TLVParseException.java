package com.raltevan.sdk.miura.errorHandling;

/**
 * Thrown when bytes are not well-formed BER-TLV.
 */
public class TLVParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public TLVParseException(String message) {
		super(message);
	}
}
