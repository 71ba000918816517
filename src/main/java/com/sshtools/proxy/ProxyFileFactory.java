/*
 * Supplies ProxyFile objects to the daemon's SFTP subsystem, each backed by an SFTP client on the
 * remote system. One SftpClient per connection is made on first use from the SshClient stored
 * under "sshClient" and cached under "sftpClient", so every file from that connection shares one
 * SFTP channel. Construction failures are logged and turned into IOException or SshIOException.
 */
package com.sshtools.proxy;

import com.maverick.events.Event;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshIOException;
import com.maverick.sshd.Connection;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.sftp.AbstractFileFactory;
import com.sshtools.sftp.SftpClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFileFactory
		implements AbstractFileFactory<ProxyFile> {
	Logger log = LoggerFactory.getLogger(ProxyFileFactory.class);

	/**
	 * The first call opens the SFTP channel and stores the client on the connection; later calls
	 * return the stored client unchanged.
	 */
	protected SftpClient getSftpClient(Connection con) throws IOException {
		if(con.getProperty("sftpClient") == null) {
			SshClient ssh = (SshClient) con.getProperty("sshClient");
			try {
				con.setProperty("sftpClient", new SftpClient(ssh));
			} catch (SftpStatusException e) {
				log.error("Failed to getDefaultPath", e);
				throw new IOException (e.getMessage(), e);
			} catch (SshException e) {
				log.error("Failed to getDefaultPath", e);
				throw new SshIOException(e);
			} catch (ChannelOpenException e) {
				log.error("Failed to getDefaultPath", e);
				throw new IOException(e.getMessage(), e);
			}
		}


		return (SftpClient) con.getProperty("sftpClient");
	}

    /**
     * The name "." stays relative, so the remote server resolves it until getCanonicalPath
     * replaces it with an absolute path.
     */
    public ProxyFile getDefaultPath(Connection con) throws PermissionDeniedException, IOException {
    	try {
			return new ProxyFile(".", getSftpClient(con), this);
		} catch (SftpStatusException e) {
			log.error("Failed to getDefaultPath", e);
			throw new IOException (e.getMessage(), e);
		} catch (SshException e) {
			log.error("Failed to getDefaultPath", e);
			throw new SshIOException(e);
		}
	}

    /**
     * The name is passed through unchanged; a missing path still yields a ProxyFile, whose handle
     * is null.
     */
    public ProxyFile getFile(String fileName, Connection con) throws PermissionDeniedException, IOException {
    	try {
			return new ProxyFile(fileName, getSftpClient(con), this);
		} catch (SftpStatusException e) {
			log.error("Failed to getFile", e);
			throw new IOException (e.getMessage(), e);
		} catch (SshException e) {
			log.error("Failed to getFile", e);
			throw new SshIOException(e);
		}
    }

    /**
     * Returns the event unchanged, adding no attributes.
     */
    public Event populateEvent(Event event) {
    	return event;
    }
}
