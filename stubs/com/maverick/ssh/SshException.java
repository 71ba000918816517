package com.maverick.ssh;

/**
 * Stand-in for the SSH client library's failure of the connection or of a request on it.
 */
public class SshException extends Exception {
	public SshException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
