package com.maverick.ssh2;

import com.maverick.ssh.ChannelEventListener;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.sshd.client.channel.ChannelSession;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.util.buffer.Buffer;

/**
 * Stand-in for the SSH client library's SSH2 session channel, over a plain MINA client ChannelSession. Each request
 * goes out as its SSH channel request, and one that wants a reply returns the remote's answer. The remote's data,
 * extended data, EOF and close are handed to the ChannelEventListener, which always takes the data as it comes.
 */
public class Ssh2Session implements SshSession {
	private final ChannelEventListener listener;
	private final BlockingQueue<Boolean> replies = new LinkedBlockingQueue<>();
	private final ChannelSession channel = new ChannelSession() {
		public void handleSuccess() {
			replies.add(true);
		}

		public void handleFailure() {
			replies.add(false);
		}

		public void handleEof() throws IOException {
			super.handleEof();
			listener.channelEOF(Ssh2Session.this);
		}
	};
	private OutputStream out;

	public Ssh2Session(ClientSession session, ChannelEventListener listener) throws SshException {
		this.listener = listener;
		channel.setOut(new Relay(0));
		channel.setErr(new Relay(1));
		channel.addChannelListener(new ChannelListener() {
			public void channelClosed(Channel c, Throwable reason) {
				replies.add(false);
				listener.channelClosing(Ssh2Session.this);
				listener.channelClosed(Ssh2Session.this);
			}
		});
		try {
			session.getService(ConnectionService.class).registerChannel(channel);
			channel.open().verify(SshClient.TIMEOUT);
		} catch(IOException e) {
			throw new SshException(e);
		}
		// Writes reach the remote at once rather than when the channel's packet is full.
		out = new FilterOutputStream(channel.getInvertedIn()) {
			public void write(byte[] buf, int off, int len) throws IOException {
				out.write(buf, off, len);
				out.flush();
			}
		};
		listener.channelOpened(this);
	}

	private synchronized boolean request(String type, boolean wantReply, Consumer<Buffer> fields) throws SshException {
		Buffer buffer = channel.getSession().createBuffer(SshConstants.SSH_MSG_CHANNEL_REQUEST);
		buffer.putUInt(channel.getRecipient());
		buffer.putString(type);
		buffer.putBoolean(wantReply);
		fields.accept(buffer);
		try {
			channel.writePacket(buffer).verify(SshClient.TIMEOUT);
			return !wantReply || Boolean.TRUE.equals(replies.poll(SshClient.TIMEOUT.toMillis(), TimeUnit.MILLISECONDS));
		} catch(IOException | InterruptedException e) {
			throw new SshException(e);
		}
	}

	public void setAutoConsumeInput(boolean autoConsumeInput) {
	}

	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, byte[] modes) throws SshException {
		return request("pty-req", true, b -> {
			b.putString(term);
			b.putUInt(cols);
			b.putUInt(rows);
			b.putUInt(width);
			b.putUInt(height);
			b.putBytes(modes);
		});
	}

	public void changeTerminalDimensions(int cols, int rows, int width, int height) throws SshException {
		request("window-change", false, b -> {
			b.putUInt(cols);
			b.putUInt(rows);
			b.putUInt(width);
			b.putUInt(height);
		});
	}

	public boolean executeCommand(String command) throws SshException {
		return request("exec", true, b -> b.putString(command));
	}

	public boolean startShell() throws SshException {
		return request("shell", true, b -> { });
	}

	public boolean startSubsystem(String name) throws SshException {
		return request("subsystem", true, b -> b.putString(name));
	}

	public boolean setEnvironmentVariable(String name, String value) throws SshException {
		return request("env", true, b -> {
			b.putString(name);
			b.putString(value);
		});
	}

	public void signal(String signal) throws SshException {
		request("signal", false, b -> b.putString(signal));
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		channel.close(false);
	}

	private class Relay extends OutputStream {
		private final int type;

		Relay(int type) {
			this.type = type;
		}

		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] buf, int off, int len) {
			if(type == 0)
				listener.dataReceived(Ssh2Session.this, buf, off, len);
			else
				listener.extendedDataReceived(Ssh2Session.this, buf, off, len, type);
		}
	}
}
