/*
 * Stand-in for the deployment helper that runs commands on a new VM over SSH, which no registry
 * serves. Real SSH through JSch. Host keys are not checked, as every VM is new. Port 22, unless
 * the system property ssh.port says otherwise.
 */
package com.gigaspaces.deploy;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrario.grid.gsm.machines.plugins.ElasticMachineProvisioningException;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class SSHExecute {

    private static final Logger logger = Logger.getLogger(SSHExecute.class.getName());

    static Session openSession(String host, String user, String password, long timeoutMillis)
            throws JSchException {
        Session session = new JSch().getSession(user, host, Integer.getInteger("ssh.port", 22));
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect((int) Math.min(Math.max(timeoutMillis, 1), Integer.MAX_VALUE));
        return session;
    }

    /** Retries a login until one succeeds. */
    public static void waitForSSH(String host, String user, String password, long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (true) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new TimeoutException("Timeout waiting for ssh on " + host);
            }
            try {
                openSession(host, user, password, left).disconnect();
                return;
            }
            catch (JSchException e) {
                logger.log(Level.INFO, "No ssh on " + host + " yet: " + e.getMessage());
                Thread.sleep(Math.min(1000, left));
            }
        }
    }

    /** Runs the command and logs its output; a non-zero exit status is a failure. */
    public static void runCommand(String host, long timeoutMillis, String command, String user, String password)
            throws ElasticMachineProvisioningException, TimeoutException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        Session session;
        try {
            session = openSession(host, user, password, timeoutMillis);
        }
        catch (JSchException e) {
            throw new ElasticMachineProvisioningException("Failed connecting to " + host, e);
        }
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            channel.setCommand(command);
            channel.setInputStream(null);
            channel.setOutputStream(output);
            channel.setErrStream(output);
            channel.connect();
            while (!channel.isClosed()) {
                if (System.currentTimeMillis() > end) {
                    throw new TimeoutException("Timeout running '" + command + "' on " + host);
                }
                Thread.sleep(100);
            }
            logger.info("'" + command + "' on " + host + " exited with " + channel.getExitStatus()
                        + ":\n" + output);
            if (channel.getExitStatus() != 0) {
                throw new ElasticMachineProvisioningException("'" + command + "' on " + host
                        + " failed with exit status " + channel.getExitStatus() + ": " + output);
            }
        }
        catch (JSchException e) {
            throw new ElasticMachineProvisioningException("Failed running '" + command + "' on " + host, e);
        }
        finally {
            session.disconnect();
        }
    }
}
