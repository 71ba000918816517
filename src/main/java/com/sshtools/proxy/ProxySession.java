package com.sshtools.proxy;

import com.maverick.ssh.ChannelEventListener;
import com.maverick.ssh.SshChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshIOException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh2.Ssh2Session;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SessionChannel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session channel that relays to a remote system. For the local daemon this session appears to be the 'end'
 * of the connection just like any other session. However it opens a session on the SSH client stored in the
 * connection and relays commands and I/O between the local client and the remote system.
 */
public class ProxySession extends SessionChannel {
	static Logger log = LoggerFactory.getLogger(ProxySession.class);

    protected SshSession session;

    protected Ssh2Session ssh2Session;

    protected SshClient ssh = null;

    protected Connection con;

    public ProxySession(Connection con) throws SshException {
    	this.con = con;
        ssh = (SshClient) con.getProperty("sshClient");
    }

    /**
     * Opens the session on the proxied client if it has not been opened yet. Called before every
     * request that needs the remote session.
     */
    protected void ensureChannelOpen() {

        // The remote session is opened at most once. A failed open leaves session null, so the
        // next request tries again.
        if(session != null)
            return;

        /* HOOK */
        beforeChannelOpen();

        /* Create the proxy session. When the proxied session receives data on it's stdin,
         * it will forward onto this session's stdout etc
         */
        try {

            // The listener relays remote stdout, stderr, EOF and close back onto this local
            // channel.
            session = ssh.openSessionChannel(new ChannelEventListener() {
                public void channelClosed(SshChannel channel) {
                	if (log.isDebugEnabled())
                		log.debug("ProxySession is closed");
                }

                public void channelClosing(SshChannel channel) {
                	if (log.isDebugEnabled())
                		log.debug("ProxySession is closing");
                	// When the remote side closes, the local channel is closed too.
                	ProxySession.this.close();
                }

                public void channelEOF(SshChannel channel) {
                	if (log.isDebugEnabled())
                		log.debug("ProxySession is EOF");
                	// Remote EOF is forwarded as EOF to the local client.
                	ProxySession.this.sendEOF();
                }

                public void channelOpened(SshChannel channel) {
                }

                public void dataReceived(SshChannel channel, byte[] buf, int off, int len) {
                	// The local window is evaluated before the relayed bytes are sent on this
                	// channel.
                	ProxySession.this.evaluateWindowSpace(ProxySession.this.getLocalWindow());
                	ProxySession.this.sendChannelData(buf, off, len);
                }

                public void dataSent(SshChannel channel, byte[] buf, int off, int len) {
                }

                public void extendedDataReceived(SshChannel channel, byte[] buf, int off, int len, int type) {
                	ProxySession.this.evaluateWindowSpace(ProxySession.this.getLocalWindow());
                	ProxySession.this.sendExtendedData(buf, off, len, type);
                }
            });

            // Incoming data is handled through the listener, not read from the session's input
            // stream.
            session.setAutoConsumeInput(true);

            // ssh2Session stays null for non-SSH2 sessions. Signals and environment variables are
            // then skipped, and subsystems refused.
            if (session instanceof Ssh2Session)
                ssh2Session = (Ssh2Session) session;

        } catch (Exception e) {
        	// Open failures are only logged, and session stays null.
        	log.error("Error in getting SshSession :" + e.getMessage());
        }

    }

    /**
     * A subclass hook that runs once, just before the remote session is opened.
     */
    protected void beforeChannelOpen() {
    }

    /**
     * Provides the implementation of allocating a pseudo terminal and passes this
     * request through to the proxied session.
     */
    protected boolean allocatePseudoTerminal(String term, int cols, int rows, int width,
                    int height, byte[] modes) {
        ensureChannelOpen();
        if (log.isDebugEnabled())
        	log.debug("Allocating pty on proxied session " + term + " " + cols + "x" + rows);
        try {
            return session != null && session.requestPseudoTerminal(term, cols, rows, width, height, modes);
        } catch (SshException e) {
        	log.error("Error in allocatePseudoTerminal " , e);
        	return false;
        }
    }

    /**
     * Allows the pseudo terminal window dimensions to adjust.
     */
    protected void changeWindowDimensions(int cols, int rows, int width, int height) {
        ensureChannelOpen();
        if (log.isDebugEnabled())
        	log.debug("Changing window dimensions on proxied session " + cols + "x" + rows);
        try {
            if(session != null)
                session.changeTerminalDimensions(cols, rows, width, height);
        } catch (SshException e) {
        	log.error("Error in change window dimensions", e);
        }
    }

    /**
     * Executes the command on the proxied session.
     */
    protected boolean executeCommand(String command) {
        ensureChannelOpen();

        if (log.isDebugEnabled())
        	log.debug("Executing command on proxied session: " + command);
        try {
            return session != null && session.executeCommand(command);
        } catch (SshException e) {
        	log.error("Error in executing command " + command + " . Error :" + e.getMessage());
        	return false;
        }
    }

    /**
     * Start a subsystem on the proxied session.
     */
    protected boolean startSubsystem(String name) {
        ensureChannelOpen();
        if (log.isDebugEnabled())
        	log.debug("Starting subsystem on proxied session: " + name);
        try {
            return ssh2Session != null && ssh2Session.startSubsystem(name);
        } catch (SshException e) {
        	log.error("Error in starting subsystem " + name + " . Error :" + e.getMessage());
        	return false;
        }
    }

    protected void onSessionOpen() {
    }

    /**
     * Pass signals through to proxied session.
     */
    protected void processSignal(String signal) {
        ensureChannelOpen();
        if (log.isDebugEnabled()) {
        	log.debug("Got Signal :" + signal);
        }
        if (ssh2Session != null) {
            try {
                ssh2Session.signal(signal);
            } catch (SshException e) {
    			log.error("Failed to pass signal to proxied session", e);
            }
        }
    }

    /**
     * This does not call ensureChannelOpen. It relies on an earlier request having opened the
     * remote session, and drops the data when none has.
     */
    protected void processStdinData(byte[] data) {
        // pass all data along from our stdin to the proxied
        // session's stdin
        try {
            if(session != null)
                session.getOutputStream().write(data);
        } catch (SshIOException e) {
            log.error(e.getMessage());
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Pass all environment variables as is to the proxied session.
     */
    protected boolean setEnvironmentVariable(String name, String value) {
        ensureChannelOpen();
        if (ssh2Session != null) {
            try {
                boolean result = ssh2Session.setEnvironmentVariable(name, value);
                if (log.isDebugEnabled())
                	log.debug((result ? "Set" : "Could not set") + " " + name + "=" + value);
                return result;
            } catch (SshException e) {
    			log.error("Failed to set environment variable on proxied session", e);
    			return false;
            }
        }
        return false;
    }

    protected boolean startShell() {

        ensureChannelOpen();

        try {
            boolean result = session != null && session.startShell();
            if (log.isDebugEnabled())
            	log.debug((result ? "Started" : "Could not start") + " shell");
            return result;
        } catch (SshException e) {
        	log.error("Error in start Session " + e.getMessage());
        	return false;
        }

    }

    protected void onChannelClosed() {
        if (log.isDebugEnabled())
        	log.debug("ProxySession is closed");

        try {
            // session is null when no request ever opened it.
            if(session != null)
                session.close();
        } catch (Exception e) {
        	log.error("Error in session ending", e);
        }
    }

    // Gets called when the client does. Here we pass it onto the proxied session
    // as well.
    protected void onRemoteEOF() {
        // Closing the remote session's output stream passes the local client's EOF on to the
        // remote side. Errors are ignored.
        try {
            if(session != null)
                session.getOutputStream().close();
        } catch (SshIOException e) {
        } catch (IOException e) {
        }
    }

    protected void onLocalEOF() {
    }
}
