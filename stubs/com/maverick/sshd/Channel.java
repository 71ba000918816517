package com.maverick.sshd;

/**
 * Stand-in for the SSH daemon's channel type, which channel factories return.
 */
public abstract class Channel {
}
