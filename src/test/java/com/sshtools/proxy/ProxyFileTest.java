/*
 * Tests ProxyFile and ProxyFileFactory against the SFTP server of RemoteServerTestBase, whose root
 * is the temporary folder. Each test prepares or inspects files through local() and acts on the
 * same paths remotely through file(). It then checks both ProxyFile's answers and the real files,
 * so a remote "/q/a.txt" is the local "q/a.txt".
 */
package com.sshtools.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.util.ByteArrayReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProxyFileTest extends RemoteServerTestBase {
	/**
	 * The test runner creates a new instance for each test, so each test gets its own factory, but
	 * all use the per-test con.
	 */
	ProxyFileFactory factory = new ProxyFileFactory();

	ProxyFile file(String path) throws Exception {
		return factory.getFile(path, con);
	}

	/**
	 * Resolves against the folder root, which the server uses as its "/".
	 */
	static Path local(String path) {
		return folder.getRoot().toPath().resolve(path);
	}

	static String read(ProxyFile file) throws IOException {
		try(InputStream in = file.getInputStream()) {
			// Reads the whole stream as text in the platform charset. The try closes the stream
			// even when reading fails.
			return new String(in.readAllBytes());
		}
	}

	static void write(OutputStream out, String text) throws IOException {
		// Closes the stream it is given, so the remote write is finished before the test reads it
		// back.
		try(out) {
			out.write(text.getBytes());
		}
	}

	@Test
	public void factorySharesOneClientPerConnection() throws Exception {
		ProxyFile home = factory.getDefaultPath(con);
		assertEquals("/", home.getCanonicalPath());
		ProxyFile missing = file("missing");
		assertFalse(missing.exists());
		// The tests expect the factory to keep one SFTP client on the Connection under
		// "sftpClient" and give that same client to every file it makes.
		assertSame(con.getProperty("sftpClient"), home.sftp);
		assertSame(home.sftp, missing.sftp);
	}

	@Test
	public void queriesMatchTheRemoteFile() throws Exception {
		Files.createDirectories(local("q/sub"));
		Files.write(local("q/a.txt"), "hello".getBytes());
		Files.setPosixFilePermissions(local("q/a.txt"), PosixFilePermissions.fromString("rw-r-----"));
		Files.write(local("q/.hidden"), new byte[0]);
		ProxyFile file = file("/q/a.txt");
		assertTrue(file.exists() && file.isFile() && file.isReadable() && file.isWritable());
		assertFalse(file.isDirectory() || file.isHidden());
		assertTrue(file("/q/.hidden").isHidden());
		assertEquals(5, file.length());
		// Whole seconds are compared because SFTP version 3 carries times as 32-bit second counts.
		long mtime = Files.getLastModifiedTime(local("q/a.txt")).to(TimeUnit.SECONDS);
		assertEquals(mtime, file.lastModified());
		// In a version 3 block, a flags int comes first and the 8-byte size follows it.
		ByteBuffer attrs = ByteBuffer.wrap(file.getAttributes().toByteArray(3));
		int flags = attrs.getInt();
		assertEquals(5, attrs.getLong());
		// Flag bit 2 marks uid and gid, two ints read here as one long. The block only has them
		// when that bit is set.
		if((flags & 2) != 0)
			attrs.getLong();
		// 0100640 is the regular-file type bits 0100000 plus the rw-r----- mode 0640 set above.
		assertEquals(0100640, attrs.getInt());
		// Skips the access time; the modify time follows it.
		attrs.getInt();
		assertEquals(mtime, attrs.getInt());
		assertEquals("/q/a.txt", file.getAbsolutePath());
		ProxyFile sub = file("/q/sub");
		// The tests expect getName to give the whole resolved path, not only the last segment, and
		// ".." to be resolved.
		assertEquals("/q/a.txt", sub.resolveFile("../a.txt").getName());
		assertTrue(sub.resolveFile("/q/a.txt").isFile());
		assertTrue(factory.getDefaultPath(con).resolveFile("q/a.txt").isFile());
		assertTrue(sub.getChildren().stream().noneMatch(f -> f.getName().endsWith(".txt")));
		assertTrue(file("/q").getChildren().stream().anyMatch(f -> f.getName().equals("/q/a.txt")));
		// A regular file and a missing path fail in different ways: IOException with this message
		// for the first, FileNotFoundException for the second.
		assertEquals("/q/a.txt is not a directory", assertThrows(IOException.class, file::getChildren).getMessage());
		assertThrows(FileNotFoundException.class, () -> file("/q/none").getChildren());
	}

	@Test
	public void changesReachTheRemote() throws Exception {
		ProxyFile dir = file("/c");
		assertTrue(dir.createFolder());
		// A second createFolder on an existing folder gives false rather than an error.
		assertFalse(file("/c").createFolder());
		ProxyFile created = file("/c/new.txt");
		assertTrue(created.createNewFile());
		assertEquals(0, Files.size(local("c/new.txt")));
		write(file("/c/a.txt").getOutputStream(), "content");
		assertEquals("content", read(file("/c/a.txt")));
		file("/c/copy.txt").copyFrom(file("/c/a.txt"));
		assertEquals("content", read(file("/c/copy.txt")));
		file("/c/copy.txt").moveTo(file("/c/moved.txt"));
		assertFalse(Files.exists(local("c/copy.txt")));
		assertEquals("content", read(file("/c/moved.txt")));
		file("/c/moved.txt").truncate();
		assertEquals(0, Files.size(local("c/moved.txt")));
		// Truncating a folder is refused with PermissionDeniedException.
		assertThrows(PermissionDeniedException.class, () -> file("/c").truncate());
		// Builds a version 3 attribute block holding only flags 4, the permissions bit, and the
		// mode 0600.
		byte[] perms = ByteBuffer.allocate(8).putInt(4).putInt(0600).array();
		file("/c/a.txt").setAttributes(new SftpFileAttributes(3, "UTF8", new ByteArrayReader(perms)));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(local("c/a.txt"))));
		assertEquals("Not supported", assertThrows(IOException.class, () -> file("/c/a.txt").openFile(false)).getMessage());
		Files.createDirectory(local("c/empty"));
		assertTrue(file("/c/a.txt").delete(false));
		assertTrue(file("/c/empty").delete(false));
		assertFalse(Files.exists(local("c/a.txt")) || Files.exists(local("c/empty")));
		// Deleting a path that does not exist gives false rather than throwing.
		assertFalse(file("/c/none").delete(false));
	}

	@Test
	public void appendKeepsWhatTheFileHeld() throws Exception {
		Files.write(local("log.txt"), "abc".getBytes());
		write(file("/log.txt").getOutputStream(true), "def");
		assertEquals("abcdef", Files.readString(local("log.txt")));
		// Appending to a missing file creates it with just the appended text.
		write(file("/fresh.txt").getOutputStream(true), "new");
		assertEquals("new", Files.readString(local("fresh.txt")));
	}

	@Test
	public void refreshReadsTheRemoteFileAgain() throws Exception {
		ProxyFile file = file("/r.txt");
		assertTrue(file.createNewFile());
		// The file was looked up as missing before createNewFile, and it still reads as missing
		// until refresh fetches it again.
		assertThrows(FileNotFoundException.class, file::isFile);
		file.refresh();
		assertTrue(file.isFile());
		Files.delete(local("r.txt"));
		// After the local delete, refresh makes the file read as missing again.
		file.refresh();
		assertThrows(FileNotFoundException.class, file::isFile);
	}
}
