package com.maverick.sftp;

import com.maverick.ssh.SshException;

/**
 * Stand-in for the SSH client library's remote file: its absolute path and the attributes read with it.
 */
public class SftpFile {
	private final String path;
	private final SftpFileAttributes attrs;

	public SftpFile(String path, SftpFileAttributes attrs) {
		this.path = path;
		this.attrs = attrs;
	}

	public String getAbsolutePath() {
		return path;
	}

	public String getFilename() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public SftpFileAttributes getAttributes() throws SftpStatusException, SshException {
		return attrs;
	}

	public boolean isDirectory() throws SftpStatusException, SshException {
		return attrs.attrs.isDirectory();
	}

	public boolean isFile() throws SftpStatusException, SshException {
		return attrs.attrs.isRegularFile();
	}

	public boolean canRead() throws SftpStatusException, SshException {
		return (attrs.attrs.getPermissions() & 0400) != 0;
	}

	public boolean canWrite() throws SftpStatusException, SshException {
		return (attrs.attrs.getPermissions() & 0200) != 0;
	}
}
