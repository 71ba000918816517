package com.sshtools.proxy;

import com.maverick.ssh.SshException;
import com.maverick.sshd.Channel;
import com.maverick.sshd.Connection;
import com.maverick.sshd.DefaultChannelFactory;
import com.maverick.sshd.UnsupportedChannelException;
import com.maverick.sshd.platform.PermissionDeniedException;

/**
 * Creates a {@link ProxySession} for each session channel request. The connection must carry the
 * proxied SSH client under the {@link #PROXIED_CLIENT_CONNECTION} property, otherwise the request fails.
 */
public class ProxyChannelFactory extends DefaultChannelFactory {
	public static final String PROXIED_CLIENT_CONNECTION = "sshClient";
    protected Channel createSessionChannel(Connection con) throws UnsupportedChannelException, PermissionDeniedException {
    	// ProxySession reads the client from this same property in its constructor, so it is
    	// checked here before construction.
    	if(con.containsProperty(PROXIED_CLIENT_CONNECTION)) {
    		try {
    			return new ProxySession(con);
    		} catch(SshException e) {
    			// The method signature cannot throw SshException, so it is rethrown unchecked with
    			// the original as its cause.
    			throw new IllegalStateException(e.getMessage(), e);
    		}
    	} 
    	
    	// A connection without the client fails with an unchecked exception, not
    	// UnsupportedChannelException.
    	throw new IllegalStateException("Proxy client is missing from connection!");
    }
}
