package com.pritano.android.client;

/**
 * The server's answer could not be used (e.g. it did not parse).
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 6183554371652207947L;

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
