package com.maverick.ssh;

/**
 * Stand-in for the SSH client library's channel, as ChannelEventListener sees it.
 */
public interface SshChannel {
}
