/*
 * Wraps MINA's SFTP client opened at protocol version 3, and each call goes through
 * SftpSubsystemChannel.call.
 */
package com.sshtools.sftp;

import static com.maverick.sftp.SftpSubsystemChannel.call;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.channel.exception.SshChannelOpenException;
import org.apache.sshd.sftp.client.SftpClient.DirEntry;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * Stand-in for the SSH client library's SFTP client, over MINA's SFTP client at protocol version 3.
 */
public class SftpClient {
	private final org.apache.sshd.sftp.client.SftpClient sftp;
	private final SftpSubsystemChannel channel;

	public SftpClient(SshClient ssh) throws SftpStatusException, SshException, ChannelOpenException {
		try {
			sftp = call(() -> SftpClientFactory.instance().createSftpClient(ssh.getSession(), 3));
		} catch(SshException e) {
			// A failure to open the channel comes out as ChannelOpenException; other failures are
			// rethrown unchanged.
			if(e.getCause() instanceof SshChannelOpenException)
				throw new ChannelOpenException(e.getCause());
			throw e;
		}
		channel = new SftpSubsystemChannel(sftp);
	}

	public SftpSubsystemChannel getSubsystemChannel() {
		return channel;
	}

	public SftpFileAttributes stat(String path) throws SftpStatusException, SshException {
		return channel.getFile(path).getAttributes();
	}

	public void mkdir(String path) throws SftpStatusException, SshException {
		call(() -> {
			sftp.mkdir(path);
			return null;
		});
	}

	/**
	 * Removes a file or an empty folder.
	 */
	public void rm(String path) throws SftpStatusException, SshException {
		call(() -> {
			if(sftp.stat(path).isDirectory())
				sftp.rmdir(path);
			else
				sftp.remove(path);
			return null;
		});
	}

	public String getAbsolutePath(String path) throws SftpStatusException, SshException {
		return call(() -> sftp.canonicalPath(path));
	}

	/**
	 * Each entry that the server lists, with its full path.
	 */
	public SftpFile[] ls(String path) throws SftpStatusException, SshException {
		String dir = getAbsolutePath(path);
		// Trailing slash only when missing: "/home" gives "/home/", while "/" stays "/".
		String prefix = dir.endsWith("/") ? dir : dir + "/";
		List<SftpFile> files = new ArrayList<>();
		call(() -> {
			for(DirEntry entry : sftp.readDir(dir))
				files.add(new SftpFile(prefix + entry.getFilename(), new SftpFileAttributes(entry.getAttributes())));
			return null;
		});
		return files.toArray(new SftpFile[0]);
	}

	public InputStream getInputStream(String path) throws SftpStatusException, SshException {
		return call(() -> sftp.read(path));
	}

	/**
	 * Creates the file, or truncates it.
	 */
	public OutputStream getOutputStream(String path) throws SftpStatusException, SshException {
		return call(() -> sftp.write(path));
	}
}
