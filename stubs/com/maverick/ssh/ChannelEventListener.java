package com.maverick.ssh;

/**
 * Stand-in for the SSH client library's listener to what the remote does on a channel.
 */
public interface ChannelEventListener {
	void channelOpened(SshChannel channel);

	void dataReceived(SshChannel channel, byte[] buf, int off, int len);

	void extendedDataReceived(SshChannel channel, byte[] buf, int off, int len, int type);

	void channelEOF(SshChannel channel);

	void channelClosing(SshChannel channel);

	void channelClosed(SshChannel channel);
}
