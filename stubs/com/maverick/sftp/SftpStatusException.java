package com.maverick.sftp;

/**
 * Stand-in for the SSH client library's status error from the SFTP server.
 */
public class SftpStatusException extends Exception {
	public SftpStatusException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
