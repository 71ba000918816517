package com.maverick.sshd.platform;

/**
 * Stand-in for the SSH daemon's refusal of a file operation.
 */
public class PermissionDeniedException extends Exception {
	public PermissionDeniedException(String message) {
		super(message);
	}
}
