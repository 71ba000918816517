package com.maverick.sshd;

import com.maverick.sshd.platform.PermissionDeniedException;

/**
 * Stand-in for the SSH daemon's channel factory. The daemon calls createSessionChannel for each session channel
 * that a client opens; the daemon's own sessions are not part of this stand-in.
 */
public abstract class DefaultChannelFactory {
	protected abstract Channel createSessionChannel(Connection con) throws UnsupportedChannelException, PermissionDeniedException;
}
