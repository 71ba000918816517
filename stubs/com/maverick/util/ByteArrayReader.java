package com.maverick.util;

import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/**
 * Stand-in for the SSH client library's reader of SSH-encoded bytes, over MINA's buffer.
 */
public class ByteArrayReader extends ByteArrayBuffer {
	public ByteArrayReader(byte[] data) {
		super(data);
	}
}
