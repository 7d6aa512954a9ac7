package com.raltevan.sdk.miura.errorHandling;

/**
 * Thrown when the PED does not answer in time.
 */
public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;
}
