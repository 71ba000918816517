package com.maverick.sshd.sftp;

import com.maverick.events.Event;
import com.maverick.sshd.Connection;
import com.maverick.sshd.platform.PermissionDeniedException;

import java.io.IOException;

/**
 * Stand-in for the SSH daemon's file factory, from which its SFTP subsystem gets each file.
 */
public interface AbstractFileFactory<T extends AbstractFile> {
	T getDefaultPath(Connection con) throws PermissionDeniedException, IOException;

	T getFile(String path, Connection con) throws PermissionDeniedException, IOException;

	Event populateEvent(Event event);
}
