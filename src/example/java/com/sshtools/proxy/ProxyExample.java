/*
 * Runs one proxied request from the command line, doing what the daemon would do for it. main
 * connects an SshClient and stores it on a new Connection under
 * ProxyChannelFactory.PROXIED_CLIENT_CONNECTION. It then sends exec and shell to session and every
 * other verb to file. session drives a ProxySession through its hooks and feeds it this process's
 * stdin. file looks up a ProxyFile through ProxyFileFactory and prints or copies the result.
 */
package com.sshtools.proxy;

import com.maverick.ssh.SshClient;
import com.maverick.sshd.Connection;
import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Does the daemon's part for one request: connects an SshClient to the remote, puts it on a Connection and drives
 * the proxy as the daemon would.
 * Usage: HOST PORT USER PASSWORD (exec COMMAND | shell | ls [PATH] | stat PATH | cat PATH | put PATH | append PATH
 * | mkdir PATH | rm PATH | mv FROM TO)
 */
public class ProxyExample {
	public static void main(String[] args) throws Exception {
		SshClient ssh = new SshClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		Connection con = new Connection();
		// The factories look up the client on the Connection, so the property has to be set before
		// session or file creates anything from it.
		con.setProperty(ProxyChannelFactory.PROXIED_CLIENT_CONNECTION, ssh);
		try {
			// With "HOST 22 u p exec uptime", args[4] is "exec", so the call goes to session.
			// "ls", or any unknown verb, goes to file.
			if(args[4].equals("exec") || args[4].equals("shell"))
				session(con, args);
			else
				file(con, args);
		} finally {
			// Runs on refusal, on an unknown verb and on exceptions, so the client is always
			// stopped.
			ssh.disconnect();
		}
	}

	static void session(Connection con, String[] args) throws Exception {
		// onSessionOpen is called before any request, in the order the daemon would use.
		ProxySession session = (ProxySession) new ProxyChannelFactory().createSessionChannel(con);
		session.onSessionOpen();
		boolean started;
		if(args[4].equals("exec")) {
			started = session.executeCommand(args[5]);
		} else {
			// The terminal is always 80 columns by 24 rows, with zero pixel sizes and no modes.
			// Its type comes from TERM, or vt100 when TERM is unset.
			session.allocatePseudoTerminal(System.getenv().getOrDefault("TERM", "vt100"), 80, 24, 0, 0, new byte[0]);
			started = session.startShell();
		}
		// When the remote refuses the request, nothing is waited for and the method returns at
		// once.
		if(!started) {
			System.err.println(args[4] + " was refused");
			return;
		}
		Thread stdin = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				// The loop stops when read returns -1 at end of input. Only the first n bytes are
				// copied, so a short read sends no stale bytes from the previous read.
				for(int n; (n = System.in.read(buf)) > 0;)
					session.processStdinData(Arrays.copyOf(buf, n));
			} catch(IOException e) {
			}
			// This is reached both at end of input and after a read error, so the remote always
			// gets EOF.
			session.onRemoteEOF();
		});
		// A daemon thread blocked reading System.in does not keep the JVM alive after the channel
		// closes.
		stdin.setDaemon(true);
		stdin.start();
		session.waitForClose(Long.MAX_VALUE);
	}

	static void file(Connection con, String[] args) throws Exception {
		ProxyFileFactory factory = new ProxyFileFactory();
		// With no PATH the default path is used, so a bare "ls" lists that folder.
		ProxyFile file = args.length > 5 ? factory.getFile(args[5], con) : factory.getDefaultPath(con);
		switch(args[4]) {
		case "ls":
			for(AbstractFile child : file.getChildren())
				System.out.println(child.getName());
			break;
		case "stat":
			System.out.println(file.getAbsolutePath() + (file.isDirectory() ? " folder" : " file") + ", " + file.length()
					+ " bytes, modified " + file.lastModified() + (file.isReadable() ? ", readable" : "")
					+ (file.isWritable() ? ", writable" : "") + (file.isHidden() ? ", hidden" : ""));
			break;
		case "cat":
			copy(file.getInputStream(), System.out);
			break;
		case "put":
		case "append":
			// The append flag is true only for "append". "put" passes false.
			copy(System.in, file.getOutputStream(args[4].equals("append")));
			break;
		case "mkdir":
			System.out.println(file.createFolder() ? "created" : "already there");
			break;
		case "rm":
			System.out.println(file.delete(false) ? "removed" : "not removed");
			break;
		case "mv":
			// The target is looked up through the same factory and Connection as the source.
			file.moveTo(factory.getFile(args[6], con));
			break;
		default:
			System.err.println("Unknown verb " + args[4]);
		}
	}

	/**
	 * Closes the input and flushes the output. It closes the output only when it is not
	 * System.out, so later prints still work after "cat".
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			IOUtil.copy(in, out);
		} finally {
			IOUtil.closeStream(in);
			out.flush();
			if(out != System.out)
				out.close();
		}
	}
}
