/*
 * Presents a path on a remote SFTP server as an AbstractFile, so the daemon's SFTP requests are
 * carried out through an SftpClient session to another system. Each instance holds the path, the
 * client shared by its connection, that client's subsystem channel, and a cached SftpFile handle
 * that is null when the path could not be looked up. Existence checks, creation, deletion, streams
 * and path resolution ask the server by name on every call. Type, permission, size, time and
 * attribute queries go through the cached handle and throw FileNotFoundException while it is null.
 * Calls that create the file don't update the handle; refresh() reads it again.
 */
package com.sshtools.proxy;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshIOException;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.AbstractFileFactory;
import com.maverick.sshd.sftp.AbstractFileRandomAccess;
import com.maverick.util.ByteArrayReader;
import com.maverick.util.IOUtil;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFile implements AbstractFile {

	SftpClient sftp = null;
	/**
	 * May be relative, such as "." from getDefaultPath, until getCanonicalPath replaces it with
	 * the server's absolute path.
	 */
	String name ;
	/**
	 * Cached listing entry for name; every checkExists-guarded method depends on it being
	 * non-null.
	 */
	SftpFile file = null; 
	SftpSubsystemChannel channel;
	/**
	 * Returned by getFileFactory and handed on to every child and resolved file.
	 */
	ProxyFileFactory factory = null;
	Logger log = LoggerFactory.getLogger(ProxyFile.class);
	
	/**
	 * Looks the path up on the server at once; an SshException from the lookup is not caught and
	 * reaches the caller.
	 */
	protected ProxyFile(String name, SftpClient sftp, ProxyFileFactory factory) throws SftpStatusException, SshException {
		this.sftp = sftp;
		channel = sftp.getSubsystemChannel();
		this.name = name;
		this.factory = factory;
		try {
			// Any status error leaves file null until refresh() reads the path again.
			file = sftp.getSubsystemChannel().getFile(name);
		} catch (SftpStatusException e) {
			// File does not exist yet; left null until created
		}
	}

	/**
	 * Built from a directory listing entry, so no lookup is made and the handle is set from the
	 * start.
	 */
	protected ProxyFile(SftpFile file, SftpClient sftp, ProxyFileFactory factory) throws SftpStatusException, SshException {
		this.sftp = sftp;
		channel = sftp.getSubsystemChannel();
		this.name = file.getAbsolutePath();
		this.factory = factory;
		this.file = file;
	}

	/**
	 * Only the cached handle is checked, so a file created on the server after construction still
	 * fails here until refresh() runs.
	 */
	private void checkExists() throws FileNotFoundException {
		if(file == null)
			throw new FileNotFoundException();
	}
	/**
	 * The source stream is opened before the try, so a failure there leaves nothing to close;
	 * after that both streams are closed even when the copy or the destination open fails.
	 */
	public void copyFrom(AbstractFile src) throws IOException, PermissionDeniedException {
		InputStream in = src.getInputStream();
		OutputStream out = null;

		try {
			out = this.getOutputStream();
			IOUtil.copy(in, out);
		} finally {
			IOUtil.closeStream(in);
			IOUtil.closeStream(out);
		}
	}

	/**
	 * Any successful stat, whether of a file or a folder, counts as already present and gives
	 * false; a status error from stat is taken to mean the path is absent.
	 */
	public boolean createFolder() throws PermissionDeniedException, IOException {
		try {
			sftp.stat(name);
			return false;
		} catch (SftpStatusException e1) {
			try {
				sftp.mkdir(name);
				return true;
			} catch (SftpStatusException e) {
				log.error("Failed to createFolder", e);
				throw new IOException(e.getMessage());
			} catch (SshException e) {
				log.error("Failed to createFolder", e);
				throw new IOException(e.getMessage());
			}
		} catch (SshException e) {
			log.error("Failed to stat in createFolder", e);
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Opening and at once closing an output stream leaves a zero-length file on the server; the
	 * cached handle stays as it was.
	 */
	public boolean createNewFile() throws PermissionDeniedException, IOException {
		try {
			sftp.stat(name);
			return false;
		} catch (SftpStatusException e1) {
			try {
				this.getOutputStream().close();
				return true;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			} 
		} catch (SshException e) {
			log.error("Failed to stat in createFolder", e);
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * A status error from rm, such as a missing path, gives false instead of an exception;
	 * connection failures become SshIOException.
	 */
	public boolean delete(boolean recursive)
			throws IOException, PermissionDeniedException {
		try {
			sftp.rm(name);
			return true;
		} catch (SftpStatusException e) {
			return false;
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Asks the server rather than the cached handle, so this can return true while isFile() still
	 * throws FileNotFoundException.
	 */
	public boolean exists() throws IOException {
		try {
			sftp.stat(name);
			return true;
		} catch (SftpStatusException sse) {
			return false;
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public String getAbsolutePath() throws IOException, PermissionDeniedException {
		try {
			return sftp.getAbsolutePath(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public SftpFileAttributes getAttributes() throws FileNotFoundException,
	IOException, PermissionDeniedException {
		checkExists();
		try {
			com.maverick.sftp.SftpFileAttributes attrs = file.getAttributes();
			return new SftpFileAttributes(channel.getVersion(), "UTF8", new ByteArrayReader(attrs.toByteArray()));
		} catch (SftpStatusException e) {
			log.error("Failed to getAttributes", e);
			throw new IOException(e.getMessage());
		} catch (SshException e) {
			log.error("Failed to getAttributes", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Overwrites name with the server's answer, so every later call on this object uses the
	 * absolute path.
	 */
	public String getCanonicalPath() throws IOException, PermissionDeniedException {
		try {
			name = sftp.getAbsolutePath(name);
			return name;
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * isDirectory throws FileNotFoundException first when the handle is null; children get their
	 * handles from the listing and need no further lookup.
	 */
	public List<AbstractFile> getChildren() throws IOException, PermissionDeniedException {
		List<AbstractFile> list = new ArrayList<AbstractFile>();
		if(!isDirectory()) {
			throw new IOException(name + " is not a directory");
		}
		try {
			SftpFile[] files = sftp.ls(name);
			for(SftpFile child : files) {
				list.add(new ProxyFile(child, sftp, factory));
			}

			return list;
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
		return factory;
	}

	public InputStream getInputStream() throws IOException {
		try {
			return sftp.getInputStream(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public String getName() {
		return name;
	}

	public OutputStream getOutputStream() throws IOException {
		try {
			return sftp.getOutputStream(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * The whole existing file is held in memory; for a 10-byte file the 10 bytes are read, the
	 * stream is reopened empty, they are written back, and the caller's writes follow from byte
	 * 10.
	 */
	public OutputStream getOutputStream(boolean append) throws IOException {
		try {
			if(append) {
				// Opening the output stream truncates the file, so what it holds is read first.
				InputStream in = exists() ? this.getInputStream() : InputStream.nullInputStream();
				byte[] existing = in.readAllBytes();
				IOUtil.closeStream(in);
				OutputStream out = sftp.getOutputStream(name);
				out.write(existing);
				return out;
			} else
				return sftp.getOutputStream(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public boolean isDirectory() throws IOException {
		checkExists();
		try {
			return file.isDirectory();
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage());
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public boolean isFile() throws IOException {
		checkExists();
		try {
			return file.isFile();
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage());
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Attributes are fetched again from the server; when they carry no attribute bits, a leading
	 * dot decides, so ".profile" is hidden and "profile" is not.
	 */
	public boolean isHidden() throws IOException {
		checkExists();
		try {
			com.maverick.sftp.SftpFileAttributes attrs = channel.getAttributes(file);
			if(attrs.hasAttributeBits()) {
				return attrs.isHidden();
			} else {
				return file.getFilename().startsWith(".");
			}
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public boolean isReadable() throws IOException {
		checkExists();
		try {
			return file.canRead();
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public boolean isWritable() throws IOException {
		checkExists();
		try {
			return file.canWrite();
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Reads fresh attributes from the server on each call rather than using cached values.
	 */
	public long lastModified() throws IOException {
		checkExists();
		try {
			com.maverick.sftp.SftpFileAttributes attrs = channel.getAttributes(file);
			return attrs.getModifiedTime().longValue();
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public long length() throws IOException {
		checkExists();
		try {
			com.maverick.sftp.SftpFileAttributes attrs = channel.getAttributes(file);
			return attrs.getSize().longValue();
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}

	}

	public void moveTo(AbstractFile destination)
	throws IOException, PermissionDeniedException {
		checkExists();
		// Create, then copy, then delete. If copyFrom throws, the delete is never reached and the
		// source stays. If the delete fails, the source and the copy both stay and the move throws.
		destination.createNewFile();
		// copyFrom writes through getOutputStream, which truncates, so when the destination
		// already exists createNewFile returns false and its content is replaced.
		destination.copyFrom(this);
		if(!this.delete(true))
			throw new IOException("Failed to delete " + name);
	}

	/**
	 * supportsRandomAccess returns false, and this always throws.
	 */
	public AbstractFileRandomAccess openFile(boolean writeAccess) throws IOException {
		throw new IOException("Not supported");
	}

	/**
	 * A status error clears the handle; an SshException is only logged and leaves the previous
	 * handle in place.
	 */
	public void refresh() {
		try {
			file = channel.getFile(name);
		} catch (SftpStatusException e) {
			file = null;
		} catch (SshException e) {
			log.error("Failed to refresh", e);
		}
	}

	public AbstractFile resolveFile(String path) throws IOException, PermissionDeniedException {
		try {
			if(path.startsWith("/")) {
				// Paths are normalised by their names alone, not by the server or the local file
				// system, and a relative one stays relative for the server. For example, name
				// "/home/a" with path "../b" gives "/home/b".
				return new ProxyFile(new File(path).toPath().normalize().toString(), sftp, factory);
			} else {
				// A relative path is joined to name before normalising; with name "." and path
				// "docs" the result is "docs".
				return new ProxyFile(new File(name +"/" +path).toPath().normalize().toString(), sftp, factory);
			}
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * The daemon-side attributes are serialised in the channel's SFTP version and parsed back as
	 * client-side attributes before being sent.
	 */
	public void setAttributes(SftpFileAttributes newAtt) throws IOException {
		checkExists();
		try {
			channel.setAttributes(file, new com.maverick.sftp.SftpFileAttributes(channel, new ByteArrayReader(newAtt.toByteArray(channel.getVersion()))));
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	public boolean supportsRandomAccess() {
		return false;
	}

	/**
	 * Emptying goes through a truncating output stream; a directory is refused, and a path that is
	 * neither file nor directory is left unchanged.
	 */
	public void truncate() throws PermissionDeniedException, IOException {
		checkExists();
		if(isFile()) {
			this.getOutputStream().close();
		} else if(isDirectory()) {
			throw new PermissionDeniedException("Folder can't truncate");
		}
	}
}
