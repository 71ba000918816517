package com.maverick.sshd;

import com.maverick.util.ByteArrayReader;

import java.io.IOException;

/**
 * Stand-in for the SSH daemon's SFTP file attributes. It reads and writes the same version 3 attribute block as the
 * client's attributes, the only version that this stand-in speaks.
 */
public class SftpFileAttributes extends com.maverick.sftp.SftpFileAttributes {
	/**
	 * Ignores version and charset, unlike the daemon's class.
	 */
	public SftpFileAttributes(int version, String charset, ByteArrayReader in) throws IOException {
		super(null, in);
	}

	public byte[] toByteArray(int version) throws IOException {
		return toByteArray();
	}
}
