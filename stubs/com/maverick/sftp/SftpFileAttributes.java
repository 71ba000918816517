package com.maverick.sftp;

import com.maverick.util.ByteArrayReader;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.sftp.client.SftpClient.Attributes;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpHelper;

/**
 * Stand-in for the SSH client library's file attributes, over MINA's SftpClient.Attributes. It reads and writes the
 * SFTP version 3 attribute block, the version at which SftpClient opens the subsystem.
 */
public class SftpFileAttributes {
	final Attributes attrs;

	public SftpFileAttributes(Attributes attrs) {
		this.attrs = attrs;
	}

	public SftpFileAttributes(SftpSubsystemChannel channel, ByteArrayReader in) throws IOException {
		this(new Attributes());
		int flags = in.getInt();
		if((flags & SftpConstants.SSH_FILEXFER_ATTR_SIZE) != 0)
			attrs.size(in.getLong());
		if((flags & SftpConstants.SSH_FILEXFER_ATTR_UIDGID) != 0)
			attrs.owner(in.getInt(), in.getInt());
		if((flags & SftpConstants.SSH_FILEXFER_ATTR_PERMISSIONS) != 0)
			attrs.perms(in.getInt());
		if((flags & SftpConstants.SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
			attrs.accessTime(in.getUInt(), TimeUnit.SECONDS);
			attrs.modifyTime(in.getUInt(), TimeUnit.SECONDS);
		}
		if((flags & SftpConstants.SSH_FILEXFER_ATTR_EXTENDED) != 0) {
			Map<String, byte[]> extensions = new TreeMap<>();
			for(int count = in.getInt(); count > 0; count--)
				extensions.put(in.getString(), in.getBytes());
			attrs.extensions(extensions);
		}
	}

	public byte[] toByteArray() throws IOException {
		return SftpHelper.writeAttributes(new ByteArrayBuffer(), attrs, 3).getCompactData();
	}

	/**
	 * A version 3 block carries no attribute bits, so the hidden bit is never known.
	 */
	public boolean hasAttributeBits() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public Long getModifiedTime() {
		return attrs.getModifyTime().to(TimeUnit.SECONDS);
	}

	public Long getSize() {
		return attrs.getSize();
	}
}
