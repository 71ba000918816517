package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Session;

import java.io.IOException;
import java.time.Duration;

import org.apache.sshd.client.session.ClientSession;

/**
 * Stand-in for the SSH client library's client: one connection to a remote SSH server, authenticated by password,
 * through Apache MINA SSHD's client.
 */
public class SshClient {
	public static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
	private final ClientSession session;

	public SshClient(String host, int port, String username, String password) throws SshException {
		client.start();
		try {
			session = client.connect(username, host, port).verify(TIMEOUT).getSession();
			session.addPasswordIdentity(password);
			session.auth().verify(TIMEOUT);
		} catch(IOException e) {
			client.stop();
			throw new SshException(e);
		}
	}

	public ClientSession getSession() {
		return session;
	}

	public SshSession openSessionChannel(ChannelEventListener listener) throws SshException {
		return new Ssh2Session(session, listener);
	}

	public void disconnect() {
		client.stop();
	}
}
