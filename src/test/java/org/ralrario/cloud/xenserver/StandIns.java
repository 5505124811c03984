package org.ralrario.cloud.xenserver;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.ralrario.admin.InMemoryGrid;
import org.ralrario.standin.SshServerStandIn;
import org.ralrario.standin.XenServerStandIn;

import com.xensource.xenapi.Connection;

/**
 * What the tests and the example run against: the XenServer stand-in with a template VM, its
 * certificate trusted by this JVM's HTTPS connections, the SSH stand-in for its VMs, a fresh
 * in-memory grid, and a temporary folder holding the files that a master image is built from
 * ("local") and the VMs' side of them ("remote"). The config is read with XenApi.loadProperties,
 * as a plug-in reads it, and points at all of these.
 */
class StandIns implements Closeable {

    final XenServerStandIn xenServer;
    final SshServerStandIn sshServer;
    final File local;
    final File remote;
    final Properties properties;
    final XenServerMachineProvisioningConfig config;
    /**
     * Polls the agent log and starts the processes the agent script would start on a VM.
     */
    private final Thread grid = new Thread(this::playGrid, "grid");

    StandIns() throws IOException {
        // Credentials come from the file; the host, port and paths are overwritten below.
        properties = XenApi.loadProperties("xenserver.properties");
        xenServer = new XenServerStandIn(properties.getProperty("xenServerUsername"),
                                         properties.getProperty("xenServerPassword"), 0);
        xenServer.addVM("template", "Halted", "aa:00:00:00:00:00", true);
        // This changes the default for every later HTTPS connection in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(XenServerStandIn.getSslContext().getSocketFactory());
        sshServer = new SshServerStandIn(properties.getProperty("sshUsername"), properties.getProperty("sshPassword"), 0);
        // SSHExecute reads ssh.port; it is JVM-wide, so the StandIns made last decides the port.
        System.setProperty("ssh.port", String.valueOf(sshServer.getPort()));
        // Agents left by an earlier test would otherwise show in this one.
        InMemoryGrid.clear();

        File dir = Files.createTempDirectory("xenserver").toFile();
        local = new File(dir, "local");
        remote = new File(dir, "remote");
        // The setup script leaves setup.done beside itself, which the tests take as proof that it
        // ran.
        write(new File(local, "conf/setup.sh"), "#!/bin/sh\ntouch \"$(dirname \"$0\")/setup.done\"\n");
        // The agent script logs its arguments; playGrid starts what it would start on a VM.
        String agent = "#!/bin/sh\necho \"$@\" >> \"$(dirname \"$0\")/agent.log\"\n";
        write(new File(local, "conf/agent.sh"), agent);
        // The VM's copy must be executable, as written files are not.
        write(new File(remote, "agent.sh"), agent).setExecutable(true);
        write(new File(local, "lib/ext/util.txt"), "a library\n");
        // Each zip holds one README entry with the zip's own name, so the two zips differ in
        // content.
        zip(new File(local, "xap.zip"));
        zip(new File(local, "xenserver-machine-provisioning.jar"));

        properties.setProperty("xenServerHostname", "127.0.0.1:" + xenServer.getPort());
        properties.setProperty("fileLocalDirectory", local.getPath());
        properties.setProperty("fileRemoteDirectory", remote.getPath());
        properties.setProperty("fileXapLocalLocation", new File(local, "xap.zip").getPath());
        properties.setProperty("fileXapRemoteLocation", new File(remote, "xap.zip").getPath());
        properties.setProperty("fileScaleHandlerRemoteLocation", new File(remote, "xenserver-machine-provisioning.jar").getPath());
        properties.setProperty("fileScriptRemoteLocation", new File(remote, "setup.sh").getPath());
        properties.setProperty("fileAgentRemoteLocation", new File(remote, "agent.sh").getPath());
        config = new XenServerMachineProvisioningConfig(properties);
        // A daemon, so a StandIns left unclosed does not keep the JVM running.
        grid.setDaemon(true);
        grid.start();
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static void zip(File file) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("README"));
        zip.write(file.getName().getBytes("UTF-8"));
        zip.close();
    }

    /** The lines the agent script logged: its arguments, one run a line. */
    List<String> agentLog() throws IOException {
        File log = new File(remote, "agent.log");
        // Before the first run there is no log, which gives an empty list.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /**
     * Plays the grid's side: for each run of the agent script, the processes it starts on the VM,
     * a lookup service in "agent" mode, then an agent on the VM's address.
     */
    private void playGrid() {
        try {
            // The sleep sits in the update clause, so the first check is immediate; played counts
            // handled lines, so each run is started once.
            for (int played = 0; true; Thread.sleep(100)) {
                List<String> runs = agentLog();
                for (; played < runs.size(); played++) {
                    String[] args = runs.get(played).split(" ");
                    if (args[1].equals("agent")) {
                        // In "agent" mode the VM also hosts a lookup service, started before its
                        // agent.
                        InMemoryGrid.startLookupService();
                    }
                    InMemoryGrid.startGridServiceAgent(args[0]);
                }
            }
        }
        catch (InterruptedException e) {
            // closed
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Connection connect() throws XenServerException {
        return XenApi.connect(config.getXenServerHostname(), config.getXenServerUsername(),
                              config.getXenServerPassword());
    }

    public void close() throws IOException {
        // Stops the polling before the servers it reads from go away.
        grid.interrupt();
        sshServer.close();
        xenServer.close();
    }
}
