package org.ralrario.cloud.xenserver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrario.admin.InMemoryGrid;
import org.ralrario.admin.machine.Machine;

import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.Types.VmPowerState;
import com.xensource.xenapi.VM;

public class XenApiTest {

    private StandIns standIns;
    private Connection connection;

    @Before
    public void start() throws Exception {
        standIns = new StandIns();
        connection = standIns.connect();
    }

    @After
    public void stop() throws Exception {
        XenApi.disconnect(connection);
        standIns.close();
    }

    private VM addVM(String label, String powerState, String mac) {
        return Types.toVM(standIns.xenServer.addVM(label, powerState, mac, false));
    }

    @Test
    public void getVMFromMachine() throws Exception {
        // Two VMs share the label, so the lookup must pick the VM by the agent's IP address and
        // not by label alone.
        addVM("xap_zone-a_zone-b", "Running", "aa:00:00:00:00:11");
        VM vm = addVM("xap_zone-a_zone-b", "Running", "aa:00:00:00:00:12");
        String ip = XenApi.getIpAddresses(connection, vm).get(0).getHostAddress();
        Machine machine = InMemoryGrid.startGridServiceAgent(ip).getMachine();

        assertEquals(vm, XenApi.getVMFromMachine(connection, machine, "xap_zone-a_zone-b", 10, SECONDS));
        try {
            // "xap_zone-a" is a prefix of the real label, and the lookup still fails, which shows
            // the label has to match in full.
            XenApi.getVMFromMachine(connection, machine, "xap_zone-a", 10, SECONDS);
            fail("a VM of another label was found");
        }
        catch (XenServerException expected) {
        }
    }

    @Test
    public void waitForTasks() throws Exception {
        VM clean = addVM("clean", "Running", "aa:00:00:00:00:11");
        VM hard = addVM("hard", "Running", "aa:00:00:00:00:12");

        // Both shutdown tasks are started before any waiting, so one wait covers two tasks running
        // side by side.
        XenApi.waitForTasks(connection, Arrays.asList(XenApi.cleanShutdownAsync(connection, clean),
                                                      XenApi.hardShutdownAsync(connection, hard)),
                            "shutdown", 10, SECONDS);

        assertEquals(VmPowerState.HALTED, XenApi.getVMPowerState(connection, clean));
        assertEquals(VmPowerState.HALTED, XenApi.getVMPowerState(connection, hard));
    }

    @Test
    public void loadProperties() throws Exception {
        assertEquals("xap", new XenServerMachineProvisioningConfig(
                XenApi.loadProperties("xenserver.properties")).getStartMachineNameLabel());
        // A properties resource that cannot be found gives null, not an exception.
        assertNull(XenApi.loadProperties("missing.properties"));
    }

    @Test
    public void checks() throws Exception {
        VM vm = addVM("vm", "Halted", "aa:00:00:00:00:01");
        try {
            // Asking for 9 VCPUs is rejected with IllegalArgumentException.
            XenApi.setNumberOfVCPUs(connection, vm, 9);
            fail("9 VCPUs were set");
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            // The only MAC offered is the one this VM's own VIF already uses, so no free MAC is
            // left and the call throws.
            XenApi.syncReplaceMacAddress(connection, new String[] {"aa:00:00:00:00:01"},
                                         XenApi.getVIFs(connection, vm).iterator().next());
            fail("a used MAC was given");
        }
        catch (XenServerException expected) {
        }
        try {
            // A failed login comes back as XenServerException.
            XenApi.connect(standIns.config.getXenServerHostname(), "root", "wrong");
            fail("a wrong password logged in");
        }
        catch (XenServerException expected) {
        }
    }
}
