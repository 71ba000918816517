/*
 * Starts one SshServer per test class on a free localhost port. The server runs processes for exec
 * and shell, a Recorder for "record" and SFTP over the temporary folder. Before each test, a new
 * SshClient logs in and is stored on con under PROXIED_CLIENT_CONNECTION. After each test, it is
 * disconnected. await lets tests wait for things the server does on its own threads.
 */
package com.sshtools.proxy;

import static org.junit.Assert.assertTrue;

import com.maverick.ssh.SshClient;
import com.maverick.sshd.Connection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * An in-process remote SSH server with exec, shell and SFTP over a temporary folder, and one connection to it that
 * the daemon has put on a Connection. The command "record" records the signals that it is sent, and its close.
 */
public abstract class RemoteServerTestBase {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static SshServer server;
	/**
	 * Server threads add to the list while a test reads it. It outlives each test, so a test that
	 * uses it clears it first.
	 */
	static final List<String> recorded = new CopyOnWriteArrayList<>();

	Connection con = new Connection();
	SshClient ssh;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		// Port 0 lets the OS pick a free port; connect reads the chosen port back with getPort.
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Any login whose password equals its user name is accepted, as "user"/"user" is in
		// connect.
		server.setPasswordAuthenticator((user, password, session) -> user.equals(password));
		// Only the exact command "record" gets a Recorder; all other commands are run as
		// processes.
		server.setCommandFactory((channel, command) -> command.equals("record") ? new Recorder()
				: ProcessShellCommandFactory.INSTANCE.createCommand(channel, command));
		server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// SFTP paths resolve under the temporary folder, with "/" at its root.
		server.setFileSystemFactory(new VirtualFileSystemFactory(folder.getRoot().toPath()));
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		ssh = new SshClient("localhost", server.getPort(), "user", "user");
		con.setProperty(ProxyChannelFactory.PROXIED_CLIENT_CONNECTION, ssh);
	}

	@After
	public void disconnect() {
		ssh.disconnect();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so about ten seconds. The final check makes the
		// test fail if the condition never held.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Ignores its streams and never calls the exit callback, so it runs until the channel closes.
	 * It only adds the name of each signal it gets and "closed" when destroyed.
	 */
	static class Recorder implements Command {
		public void setInputStream(InputStream in) {
		}

		public void setOutputStream(OutputStream out) {
		}

		public void setErrorStream(OutputStream err) {
		}

		public void setExitCallback(ExitCallback callback) {
		}

		public void start(ChannelSession channel, Environment env) {
			env.addSignalListener((ch, signal) -> recorded.add(signal.name()));
		}

		public void destroy(ChannelSession channel) {
			recorded.add("closed");
		}
	}
}
