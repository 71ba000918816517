/*
 * Declares the file operations that the SFTP subsystem calls on a file, all abstract, so each
 * implementation supplies every one of them.
 */
package com.maverick.sshd.sftp;

import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the SSH daemon's file, the operations that its SFTP subsystem calls.
 */
public interface AbstractFile {
	void copyFrom(AbstractFile src) throws IOException, PermissionDeniedException;

	boolean createFolder() throws PermissionDeniedException, IOException;

	boolean createNewFile() throws PermissionDeniedException, IOException;

	boolean delete(boolean recursive) throws IOException, PermissionDeniedException;

	boolean exists() throws IOException;

	String getAbsolutePath() throws IOException, PermissionDeniedException;

	SftpFileAttributes getAttributes() throws FileNotFoundException, IOException, PermissionDeniedException;

	String getCanonicalPath() throws IOException, PermissionDeniedException;

	List<AbstractFile> getChildren() throws IOException, PermissionDeniedException;

	AbstractFileFactory<? extends AbstractFile> getFileFactory();

	InputStream getInputStream() throws IOException;

	String getName();

	OutputStream getOutputStream() throws IOException;

	OutputStream getOutputStream(boolean append) throws IOException;

	boolean isDirectory() throws IOException;

	boolean isFile() throws IOException;

	boolean isHidden() throws IOException;

	boolean isReadable() throws IOException;

	boolean isWritable() throws IOException;

	long lastModified() throws IOException;

	long length() throws IOException;

	void moveTo(AbstractFile destination) throws IOException, PermissionDeniedException;

	AbstractFileRandomAccess openFile(boolean writeAccess) throws IOException;

	void refresh();

	AbstractFile resolveFile(String path) throws IOException, PermissionDeniedException;

	void setAttributes(SftpFileAttributes attrs) throws IOException;

	boolean supportsRandomAccess();

	void truncate() throws PermissionDeniedException, IOException;
}
