package com.raltevan.sdk.miura.errorHandling;

/**
 * Thrown when the TLVs of an answer cannot be searched for a tag.
 */
public class NoTlvsFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoTlvsFoundException() {
		super("No TLVs found");
	}
}
