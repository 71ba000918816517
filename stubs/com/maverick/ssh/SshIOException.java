package com.maverick.ssh;

import java.io.IOException;

/**
 * Stand-in for the SSH client library's SshException carried as an IOException.
 */
public class SshIOException extends IOException {
	public SshIOException(SshException e) {
		super(e.getMessage(), e);
	}
}
