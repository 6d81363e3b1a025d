package com.ralralio.api;

/**
 * Unchecked: a part of the api was used before it was set up.
 */
public class NotInitializedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotInitializedException(String message) {
		super(message);
	}
}
