package org.ralrario.cloud.xenserver;

import static java.util.concurrent.TimeUnit.SECONDS;

import org.ralrario.admin.gsa.GridServiceAgent;

import com.xensource.xenapi.Connection;

/**
 * Runs the calls a machine-provisioning plug-in makes, against the stand-ins (see StandIns), and
 * prints each result: build the master image from the template VM, start a machine and get its
 * agent, list the machines, shut them down and clean the stale disks.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StandIns standIns = new StandIns();
        try {
            XenServerMachineProvisioningConfig config = standIns.config;
            // Every XenUtils call opens its own connection from the config, so only the config is
            // passed.
            System.out.println("XenServer stand-in at " + config.getXenServerHostname() + ", VMs: "
                               + XenUtils.getAllMachineLabels(config));
            System.out.println("master image built: "
                               + XenUtils.createMasterVirtualMachineImage(config, 60, SECONDS));
            // The master image built by the step before is there to start from.
            GridServiceAgent agent = XenUtils.startFirstVirtualMachine(config, config.getGridServiceAgentZones(), 60, SECONDS);
            System.out.println("machine started, its agent runs at " + agent.getMachine().getHostAddress());
            System.out.println("VMs: " + XenUtils.getAllMachineLabels(config));
            // The prefix is the start label, so this also catches the VM just started, whose label
            // adds its zones.
            XenUtils.shutdownMachinesByLabelStartsWith(config, config.getStartMachineNameLabel(), 60, SECONDS);
            System.out.println("machines shut down, VMs: " + XenUtils.getAllMachineLabels(config));
            XenUtils.cleanStaleVDIs(config, 60, SECONDS);
            // Direct XenApi calls need a connection of their own, closed again after use.
            Connection connection = standIns.connect();
            System.out.println("stale disks cleaned, disks left: " + XenApi.getAllVDI(connection).size());
            XenApi.disconnect(connection);
        }
        finally {
            standIns.close();
        }
    }
}
