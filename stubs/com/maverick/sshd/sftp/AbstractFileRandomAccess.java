package com.maverick.sshd.sftp;

/**
 * Stand-in for the SSH daemon's random access to a file, the return type of AbstractFile.openFile.
 */
public interface AbstractFileRandomAccess {
}
