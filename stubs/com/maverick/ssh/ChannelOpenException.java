package com.maverick.ssh;

/**
 * Stand-in for the SSH client library's refusal of a channel by the remote.
 */
public class ChannelOpenException extends Exception {
	public ChannelOpenException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
