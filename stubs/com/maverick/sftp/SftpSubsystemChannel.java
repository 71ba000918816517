package com.maverick.sftp;

import com.maverick.ssh.SshException;

import java.io.IOException;

import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.common.SftpException;

/**
 * Stand-in for the SSH client library's SFTP channel, over MINA's SftpClient. A status error from the server is an
 * SftpStatusException, and any other failure an SshException.
 */
public class SftpSubsystemChannel {
	private final SftpClient sftp;

	public SftpSubsystemChannel(SftpClient sftp) {
		this.sftp = sftp;
	}

	public interface Call<T> {
		T call() throws IOException;
	}

	public static <T> T call(Call<T> call) throws SftpStatusException, SshException {
		try {
			return call.call();
		} catch(SftpException e) {
			throw new SftpStatusException(e);
		} catch(IOException e) {
			throw new SshException(e);
		}
	}

	public int getVersion() {
		return sftp.getVersion();
	}

	public SftpFile getFile(String path) throws SftpStatusException, SshException {
		String absolute = call(() -> sftp.canonicalPath(path));
		return new SftpFile(absolute, call(() -> new SftpFileAttributes(sftp.stat(absolute))));
	}

	public SftpFileAttributes getAttributes(SftpFile file) throws SftpStatusException, SshException {
		return getFile(file.getAbsolutePath()).getAttributes();
	}

	public void setAttributes(SftpFile file, SftpFileAttributes attrs) throws SftpStatusException, SshException {
		call(() -> {
			sftp.setStat(file.getAbsolutePath(), attrs.attrs);
			return null;
		});
	}
}
