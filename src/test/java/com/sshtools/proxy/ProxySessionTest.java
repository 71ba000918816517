/*
 * Tests the ProxySession that ProxyChannelFactory builds on the proxied client. Each test captures
 * the session's output and extended data in two Sinks, drives the daemon hooks, and then waits for
 * the close or polls with await. The signal test reads what the server's "record" command saw
 * through the shared recorded list.
 */
package com.sshtools.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.maverick.sshd.Connection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProxySessionTest extends RemoteServerTestBase {
	Sink out = new Sink();
	Sink err = new Sink();

	/**
	 * close only sets eof, so the captured bytes stay readable after the session closes its
	 * output, and the test can check that EOF arrived.
	 */
	static class Sink extends ByteArrayOutputStream {
		volatile boolean eof;

		public void close() {
			eof = true;
		}
	}

	ProxySession open() throws Exception {
		ProxySession session = (ProxySession) new ProxyChannelFactory().createSessionChannel(con);
		session.setOutputStreams(out, err);
		return session;
	}

	@Test
	public void sessionChannelNeedsTheProxiedClient() throws Exception {
		assertTrue(open() instanceof ProxySession);
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> new ProxyChannelFactory().createSessionChannel(new Connection()));
		assertEquals("Proxy client is missing from connection!", e.getMessage());
	}

	@Test
	public void execRelaysOutputErrorEofAndClose() throws Exception {
		ProxySession session = open();
		assertTrue(session.executeCommand("echo hello; echo oops >&2"));
		// Waits up to ten seconds for the remote command to exit and the channel to close.
		assertTrue(session.waitForClose(10000));
		assertEquals("hello\n", out.toString());
		assertEquals("oops\n", err.toString());
		assertTrue(out.eof);
		// An empty command is expected to be refused.
		assertFalse(open().executeCommand(""));
	}

	@Test
	public void shellWithPtyTakesInputUntilEof() throws Exception {
		ProxySession session = open();
		// The 132 columns are expected to reach the remote shell, where $COLUMNS reports them.
		assertTrue(session.allocatePseudoTerminal("vt100", 132, 40, 0, 0, new byte[0]));
		assertTrue(session.startShell());
		session.processStdinData("echo hi $TERM $COLUMNS\n".getBytes());
		// EOF on stdin lets the shell end, so the channel closes and waitForClose returns.
		session.onRemoteEOF();
		assertTrue(session.waitForClose(10000));
		assertTrue(out.toString(), out.toString().contains("hi vt100 132"));
	}

	@Test
	public void environmentReachesTheCommand() throws Exception {
		ProxySession session = open();
		assertTrue(session.setEnvironmentVariable("PROXY_TEST", "42"));
		assertTrue(session.executeCommand("echo $PROXY_TEST"));
		assertTrue(session.waitForClose(10000));
		assertEquals("42\n", out.toString());
	}

	@Test
	public void signalsWindowChangesAndCloseReachTheRemote() throws Exception {
		// recorded is static and shared by all tests, so it is emptied first.
		recorded.clear();
		ProxySession session = open();
		assertTrue(session.executeCommand("record"));
		session.processSignal("INT");
		session.changeWindowDimensions(100, 30, 0, 0);
		session.close();
		// The close reaches the remote asynchronously, so the test polls rather than asserting at
		// once.
		await(() -> recorded.contains("closed"));
		// The window change arrives at the Recorder as the WINCH signal, after INT and before the
		// close.
		assertEquals(List.of("INT", "WINCH", "closed"), recorded);
	}

	@Test
	public void subsystemRelaysTheRemoteProtocol() throws Exception {
		ProxySession session = open();
		assertTrue(session.startSubsystem("sftp"));
		// SSH_FXP_INIT at version 3 gets SSH_FXP_VERSION 3 back.
		session.processStdinData(new byte[] { 0, 0, 0, 5, 1, 0, 0, 0, 3 });
		// The reply needs nine bytes: a four-byte length and then five bytes of payload.
		await(() -> out.size() >= 9);
		// Skips the length and compares the type byte 2 and version 3.
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 3 }, Arrays.copyOfRange(out.toByteArray(), 4, 9));
		assertFalse(open().startSubsystem("nosuch"));
	}

	@Test
	public void requestsFailWhenTheRemoteSessionCannotOpen() throws Exception {
		// The client is stopped before the session opens, so every request should give false. The
		// window change and stdin data should be dropped without throwing.
		ssh.disconnect();
		ProxySession session = open();
		assertFalse(session.allocatePseudoTerminal("vt100", 80, 24, 0, 0, new byte[0]));
		assertFalse(session.executeCommand("echo hello"));
		assertFalse(session.startShell());
		assertFalse(session.startSubsystem("sftp"));
		session.changeWindowDimensions(100, 30, 0, 0);
		session.processStdinData("lost\n".getBytes());
	}
}
