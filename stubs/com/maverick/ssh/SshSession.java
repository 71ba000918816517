package com.maverick.ssh;

import java.io.OutputStream;

/**
 * Stand-in for the SSH client library's session channel.
 */
public interface SshSession extends SshChannel {
	void setAutoConsumeInput(boolean autoConsumeInput);

	boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, byte[] modes) throws SshException;

	void changeTerminalDimensions(int cols, int rows, int width, int height) throws SshException;

	boolean executeCommand(String command) throws SshException;

	boolean startShell() throws SshException;

	OutputStream getOutputStream();

	void close();
}
