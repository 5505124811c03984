/*
 * Stand-in for the deployment helper that copies files to a new VM, which no registry serves.
 * Real SFTP through JSch, with SSHExecute's connection settings.
 */
package com.gigaspaces.deploy;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.ralrario.grid.gsm.machines.plugins.ElasticMachineProvisioningException;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class SSHFileCopy {

    private static final long CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private interface SftpWork {
        void run(ChannelSftp sftp) throws SftpException;
    }

    private static void sftp(String host, String user, String password, String what, SftpWork work)
            throws ElasticMachineProvisioningException {
        try {
            Session session = SSHExecute.openSession(host, user, password, CONNECT_TIMEOUT_MILLIS);
            try {
                ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect();
                work.run(channel);
                channel.disconnect();
            }
            finally {
                session.disconnect();
            }
        }
        catch (JSchException e) {
            throw new ElasticMachineProvisioningException("Failed copying " + what + " to " + host, e);
        }
        catch (SftpException e) {
            throw new ElasticMachineProvisioningException("Failed copying " + what + " to " + host, e);
        }
    }

    public static void copyFile(final String localFile, final String remoteFile, String host, String user,
            String password) throws ElasticMachineProvisioningException {
        sftp(host, user, password, localFile, new SftpWork() {
            public void run(ChannelSftp sftp) throws SftpException {
                sftp.put(localFile, remoteFile);
            }
        });
    }

    /** Puts the local directory's contents, recursively, into remoteDir, creating remote folders as needed. */
    public static void copyDirectory(final String localDir, final String remoteDir, String host, String user,
            String password) throws ElasticMachineProvisioningException {
        sftp(host, user, password, localDir, new SftpWork() {
            public void run(ChannelSftp sftp) throws SftpException {
                String path = remoteDir.startsWith("/") ? "" : ".";
                for (String folder : remoteDir.split("/")) {
                    if (!folder.isEmpty()) {
                        path += "/" + folder;
                        mkdir(sftp, path);
                    }
                }
                putContents(sftp, new File(localDir), remoteDir);
            }
        });
    }

    private static void putContents(ChannelSftp sftp, File localDir, String remoteDir) throws SftpException {
        for (File file : localDir.listFiles()) {
            String remote = remoteDir + "/" + file.getName();
            if (file.isDirectory()) {
                mkdir(sftp, remote);
                putContents(sftp, file, remote);
            }
            else {
                sftp.put(file.getAbsolutePath(), remote);
            }
        }
    }

    private static void mkdir(ChannelSftp sftp, String path) throws SftpException {
        try {
            sftp.stat(path);
        }
        catch (SftpException e) {
            sftp.mkdir(path);
        }
    }
}
