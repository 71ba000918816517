package com.maverick.sshd;

/**
 * Stand-in for the SSH daemon's refusal of a channel type.
 */
public class UnsupportedChannelException extends Exception {
}
