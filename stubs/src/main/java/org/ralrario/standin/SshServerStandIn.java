/*
 * Stand-in for the SSH servers of the VMs that a XenServer runs: one SSH server (Apache MINA SSHD)
 * for one user and password, listening on one port at every loopback address 127.0.0.1 to
 * 127.0.0.254, so that it answers at each address the XenServer stand-in hands out. Exec commands
 * run through /bin/sh on this machine; SFTP works on this machine's file system.
 */
package org.ralrario.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshServerStandIn implements Closeable {

    private final SshServer server = SshServer.setUpDefaultServer();

    /** Starts the server; port 0 takes any free one. */
    public SshServerStandIn(final String username, final String password, int port) throws IOException {
        StringBuilder hosts = new StringBuilder("127.0.0.1");
        for (int i = 2; i < 255; i++) {
            hosts.append(",127.0.0.").append(i);
        }
        server.setHost(hosts.toString());
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setCommandFactory((channel, command) -> new ShellCommand(command));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
    }

    /** Runs one exec command through /bin/sh, its output and errors going to the channel's output. */
    private static class ShellCommand implements Command, Runnable {

        private final String command;
        private OutputStream out;
        private ExitCallback exitCallback;
        private Process process;

        ShellCommand(String command) {
            this.command = command;
        }

        /**
         * The client's input is ignored here, so commands get no stdin, unlike a real SSH server.
         */
        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        /**
         * Errors reach the client on the output stream, not on SSH's separate error stream.
         */
        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exitCallback) {
            this.exitCallback = exitCallback;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            new Thread(this, "ssh-exec").start();
        }

        public void run() {
            try {
                process.getInputStream().transferTo(out);
                out.flush();
                exitCallback.onExit(process.waitFor());
            }
            catch (IOException | InterruptedException e) {
                exitCallback.onExit(-1, e.toString());
            }
        }

        public void destroy(ChannelSession channel) {
            process.destroy();
        }
    }

    public int getPort() {
        return server.getPort();
    }

    public void close() throws IOException {
        server.stop(true);
    }
}
