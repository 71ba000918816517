package com.maverick.sshd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the SSH daemon's session channel. The daemon's client is two streams: what the channel sends goes to
 * out, its extended data to err, and its EOF closes out. Whoever drives the channel calls the request hooks and can
 * wait for the channel to close.
 */
public abstract class SessionChannel extends Channel {
	private OutputStream out = System.out;
	private OutputStream err = System.err;
	private final CountDownLatch closed = new CountDownLatch(1);

	public void setOutputStreams(OutputStream out, OutputStream err) {
		this.out = out;
		this.err = err;
	}

	public boolean waitForClose(long millis) throws InterruptedException {
		return closed.await(millis, TimeUnit.MILLISECONDS);
	}

	protected void sendChannelData(byte[] buf, int off, int len) {
		write(out, buf, off, len);
	}

	protected void sendExtendedData(byte[] buf, int off, int len, int type) {
		write(err, buf, off, len);
	}

	private void write(OutputStream stream, byte[] buf, int off, int len) {
		try {
			stream.write(buf, off, len);
			stream.flush();
		} catch(IOException e) {
			close();
		}
	}

	protected void sendEOF() {
		try {
			out.close();
			onLocalEOF();
		} catch(IOException e) {
			close();
		}
	}

	public void close() {
		synchronized(closed) {
			if(closed.getCount() == 0)
				return;
			closed.countDown();
		}
		onChannelClosed();
	}

	protected int getLocalWindow() {
		return Integer.MAX_VALUE;
	}

	protected void evaluateWindowSpace(int remaining) {
	}

	protected abstract boolean allocatePseudoTerminal(String term, int cols, int rows, int width, int height, byte[] modes);

	protected abstract void changeWindowDimensions(int cols, int rows, int width, int height);

	protected abstract boolean executeCommand(String command);

	protected abstract boolean startShell();

	protected abstract boolean startSubsystem(String name);

	protected abstract boolean setEnvironmentVariable(String name, String value);

	protected abstract void processSignal(String signal);

	protected abstract void processStdinData(byte[] data);

	protected abstract void onSessionOpen();

	protected abstract void onRemoteEOF();

	protected abstract void onLocalEOF();

	protected abstract void onChannelClosed();
}
