package org.ralrario.cloud.xenserver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrario.admin.Admin;
import org.ralrario.admin.AdminFactory;
import org.ralrario.admin.InMemoryGrid;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.zone.config.ExactZonesConfig;
import org.ralrario.admin.zone.config.ExactZonesConfigurer;

import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.Types.VmPowerState;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VM;

public class XenUtilsTest {

    private StandIns standIns;
    private XenServerMachineProvisioningConfig config;
    private Connection connection;

    @Before
    public void start() throws Exception {
        standIns = new StandIns();
        config = standIns.config;
        connection = standIns.connect();
    }

    @After
    public void stop() throws Exception {
        XenApi.disconnect(connection);
        standIns.close();
    }

    private static ExactZonesConfig zones(String... zones) {
        return new ExactZonesConfigurer().addZones(zones).create();
    }

    /**
     * Fails with the label as the message unless exactly one VM has that label.
     */
    private VM only(String label) throws Exception {
        List<VM> vms = new ArrayList<VM>(XenApi.getVMsByNameLabel(connection, label));
        assertEquals(label, 1, vms.size());
        return vms.get(0);
    }

    private String mac(VM vm) throws Exception {
        // Reads the MAC of the VM's first VIF, which is enough here because each VM in these tests
        // is given a single MAC.
        return XenApi.getVIFs(connection, vm).iterator().next().getRecord(connection).MAC;
    }

    private String ip(VM vm) throws Exception {
        // Uses the first address the VM reports.
        return XenApi.getIpAddresses(connection, vm).get(0).getHostAddress();
    }

    /** The name labels of the VDIs, sorted. */
    private List<String> vdis() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (VDI vdi : XenApi.getAllVDI(connection)) {
            labels.add(XenApi.getRecordFromVDI(connection, vdi).nameLabel);
        }
        Collections.sort(labels);
        return labels;
    }

    private List<String> labels() throws Exception {
        List<String> labels = XenUtils.getAllMachineLabels(config);
        Collections.sort(labels);
        return labels;
    }

    private void assertSameContent(File expected, File actual) throws Exception {
        // Compares the files byte for byte and uses the copied file's path as the failure message.
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void createMasterVirtualMachineImage() throws Exception {
        // The first build returns true, because no master exists yet.
        assertTrue(XenUtils.createMasterVirtualMachineImage(config, 60, SECONDS));

        VM master = only("master");
        assertEquals(VmPowerState.HALTED, XenApi.getVMPowerState(connection, master));
        // The master has a MAC that differs from the template's aa:00:00:00:00:00, so the MAC was
        // replaced while cloning.
        assertEquals("aa:00:00:00:00:01", mac(master));
        for (VBD vbd : XenApi.getVBDsFromVM(connection, master)) {
            // VBDs with nothing in them have no VDI to check, so they are skipped.
            if (!XenApi.isEmpty(connection, vbd)) {
                VDI vdi = XenApi.getVDIFromVBD(connection, vbd);
                assertTrue(XenApi.getRecordFromVDI(connection, vdi).tags.contains("xap"));
            }
        }
        File local = standIns.local;
        File remote = standIns.remote;
        // conf/setup.sh lands at the script location, while lib/ext keeps its relative path under
        // the remote directory.
        assertSameContent(new File(local, "conf/setup.sh"), new File(remote, "setup.sh"));
        assertSameContent(new File(local, "lib/ext/util.txt"), new File(remote, "lib/ext/util.txt"));
        assertSameContent(new File(local, "xap.zip"), new File(remote, "xap.zip"));
        assertSameContent(new File(local, "xenserver-machine-provisioning.jar"),
                          new File(remote, "xenserver-machine-provisioning.jar"));
        // setup.sh writes setup.done next to itself, so this file proves the script ran on the VM
        // and was not just copied.
        assertTrue("the setup script ran", new File(remote, "setup.done").exists());

        // A second build finds the master already there and returns false without rebuilding it.
        assertFalse(XenUtils.createMasterVirtualMachineImage(config, 60, SECONDS));

        XenApi.start(connection, master, 10, SECONDS);
        try {
            // A running master is refused with XenServerException instead of being rebuilt.
            XenUtils.createMasterVirtualMachineImage(config, 60, SECONDS);
            fail("a running master was rebuilt");
        }
        catch (XenServerException expected) {
        }
    }

    @Test
    public void startMachine() throws Exception {
        VM master = Types.toVM(standIns.xenServer.addVM("master", "Halted", "aa:00:00:00:00:00", true));
        // The master is set to 4 VCPUs, but the new VM below has 2, so the count comes from the
        // config and not from the master.
        XenApi.setNumberOfVCPUs(connection, master, 4);

        // The zones are given as zone-b then zone-a, yet the label sorts them:
        // "xap_zone-a_zone-b".
        GridServiceAgent first = XenUtils.startFirstVirtualMachine(config, zones("zone-b", "zone-a"), 60, SECONDS);
        VM vm = only("xap_zone-a_zone-b");
        VM.Record record = XenApi.getAllRecords(connection).get(vm);
        assertEquals(VmPowerState.RUNNING, record.powerState);
        assertEquals(2L, (long) record.VCPUsMax);
        assertEquals(2L, (long) record.VCPUsAtStartup);
        // 1024 * 1024 * 1024 bytes, which is 1024 MB.
        assertEquals(1024L * 1024 * 1024, (long) record.memoryStaticMax);
        assertEquals("aa:00:00:00:00:01", mac(vm));
        String ip = ip(vm);
        // The first machine has no grid to join, so the script runs in "agent" mode with the VM's
        // own IP at port 4174 as locator, and the zones come in the order they were given.
        // StandIns.playGrid reacts to "agent" by starting a lookup service.
        assertEquals(ip + " agent " + ip + ":4174 grid-a zone-b,zone-a", standIns.agentLog().get(0));
        assertEquals(ip, first.getMachine().getHostAddress());

        // This admin's locator is the lookup service the first machine's agent run started.
        Admin admin = new AdminFactory().addLocator("127.0.0.1:4174").addGroup("grid-b").create();
        GridServiceAgent second = XenUtils.startMachine(config, admin, zones("zone-a", "zone-b"), 60, SECONDS);
        String secondIp = second.getMachine().getHostAddress();
        assertFalse(ip.equals(secondIp));
        // A machine started with an admin runs the script in "no-agent" mode and takes its group,
        // grid-b, from that admin.
        assertEquals(secondIp + " no-agent 127.0.0.1 grid-b zone-a,zone-b", standIns.agentLog().get(1));
        // Both started VMs carry the same label, so both are counted.
        assertEquals(2, XenUtils.getNumberOfMachinesByLabel(config, "xap_zone-a_zone-b"));

        List<String> before = labels();
        try {
            XenUtils.startMachine(config, admin, zones("zone-a"), 60, SECONDS);
            fail("zones that don't satisfy the config were taken");
        }
        catch (IllegalArgumentException expected) {
        }
        // The rejected zones make the call fail before any VM is created, so the labels are the
        // same as before the call.
        assertEquals(before, labels());
    }

    @Test
    public void shutdownVM() throws Exception {
        VM clean = Types.toVM(standIns.xenServer.addVM("clean", "Running", "aa:00:00:00:00:11", true));
        VM hard = Types.toVM(standIns.xenServer.addVM("hard", "Running", "aa:00:00:00:00:12", true));

        XenUtils.shutdownVM(config, clean, 30, SECONDS);
        XenUtils.hardShutdownVM(config, hard, 30, SECONDS);

        // Both kinds of shutdown remove the VM. Their writable disks ("clean disk", "hard disk")
        // are gone too, while their read-only disks stay.
        assertEquals(Arrays.asList("Control domain on host: stand-in", "template"), labels());
        assertEquals(Arrays.asList("clean read-only disk", "hard read-only disk", "template disk",
                                   "template read-only disk"), vdis());
    }

    @Test
    public void shutdownMachinesByLabelStartsWith() throws Exception {
        int mac = 10;
        // Running VMs get MACs aa:00:00:00:00:10 to :18, so web-1 gets :10 and db gets :18. A
        // halted "svc" is added next, giving four VMs labelled "svc" and one labelled "svc-old".
        for (String label : new String[] {"web-1", "web-2", "app-1", "app-2", "svc", "svc", "svc", "svc-old", "db"}) {
            standIns.xenServer.addVM(label, "Running", "aa:00:00:00:00:" + mac++, false);
        }
        standIns.xenServer.addVM("svc", "Halted", "aa:00:00:00:02:00", false);

        XenUtils.shutdownMachinesByLabelStartsWith(config, "web", 30, SECONDS);
        XenUtils.hardShutdownMachinesByLabelStartsWith(config, "app", 30, SECONDS);
        XenUtils.hardShutdownSomeMachinesByNameLabel(config, "svc", "svc", 2, 30, SECONDS);

        // web-* are cleanly shut down and removed, and app-* are hard shut down and removed. After
        // the svc call, "svc-old" and two of the four "svc" VMs are gone, and db is untouched.
        assertEquals(Arrays.asList("Control domain on host: stand-in", "db", "svc", "svc", "template"), labels());
        for (VM vm : XenUtils.getMachinesByLabel(config, "svc")) {
            // The two "svc" VMs left are both running, so the halted one was among those removed.
            assertEquals(VmPowerState.RUNNING, XenApi.getVMPowerState(connection, vm));
        }
    }

    @Test
    public void shutdownMachineByIpAddress() throws Exception {
        VM clean = Types.toVM(standIns.xenServer.addVM("clean", "Running", "aa:00:00:00:00:11", false));
        VM hard = Types.toVM(standIns.xenServer.addVM("hard", "Running", "aa:00:00:00:00:12", false));

        assertFalse(XenUtils.shutdownMachineByIpAddress(config, "127.0.0.250", 30, SECONDS));
        assertEquals(4, labels().size());

        assertTrue(XenUtils.shutdownMachineByIpAddress(config, ip(clean), 30, SECONDS));
        assertTrue(XenUtils.hardShutdownMachineByIpAddress(config, ip(hard), 30, SECONDS));
        assertEquals(Arrays.asList("Control domain on host: stand-in", "template"), labels());
    }

    @Test
    public void cleanStaleVDIs() throws Exception {
        for (String label : new String[] {"stale", "untagged", "attached"}) {
            VM vm = Types.toVM(standIns.xenServer.addVM(label, "Halted", "aa:00:00:00:00:1" + label.length(), false));
            for (VBD vbd : XenApi.getVBDsFromVM(connection, vm)) {
                // Only the writable disks of "stale" and "attached" get the "xap" tag.
                if (!XenApi.isEmpty(connection, vbd) && !label.equals("untagged")) {
                    XenApi.addTagToVDI(connection, XenApi.getVDIFromVBD(connection, vbd), "xap");
                }
            }
            if (!label.equals("attached")) {
                // The "stale" and "untagged" VMs are destroyed, which leaves their disks without a
                // VM, while "attached" keeps its VM.
                XenApi.waitForTask(connection, XenApi.destroyAsync(connection, vm), 10, SECONDS);
            }
        }

        XenUtils.cleanStaleVDIs(config, 30, SECONDS);

        // Of the three writable disks, only the tagged, unattached "stale disk" is removed.
        // "untagged disk" stays because it lacks the tag, and "attached disk" stays because it is
        // still in use.
        assertEquals(Arrays.asList("attached disk", "template disk", "template read-only disk", "untagged disk"), vdis());
    }

    @Test
    public void listMachines() throws Exception {
        standIns.xenServer.addVM("xap_zone-a_zone-b", "Running", "aa:00:00:00:00:11", false);
        standIns.xenServer.addVM("xap_zone-a_zone-b", "Halted", "aa:00:00:00:00:12", false);
        standIns.xenServer.addVM("xapper", "Halted", "aa:00:00:00:00:13", false);

        // The count matches labels in full and includes halted VMs: two for "xap_zone-a_zone-b",
        // and none for "xap" even though three labels start with it.
        assertEquals(2, XenUtils.getNumberOfMachinesByLabel(config, "xap_zone-a_zone-b"));
        assertEquals(0, XenUtils.getNumberOfMachinesByLabel(config, "xap"));
        assertEquals(Arrays.asList("Control domain on host: stand-in", "template", "xap_zone-a_zone-b",
                                   "xap_zone-a_zone-b", "xapper"), labels());
        assertEquals(XenApi.getVMsByNameLabel(connection, "xap_zone-a_zone-b"),
                     XenUtils.getMachinesByLabel(config, "xap_zone-a_zone-b"));
        // The prefix "xap" matches both "xap_zone-a_zone-b" VMs and "xapper", but not "template".
        assertEquals(3, XenUtils.getAllMachinesByNameLabelStartsWith(config, "xap").size());
    }

    @Test
    public void getStartedAgentsOfRelevantMachines() throws Exception {
        VM relevant = Types.toVM(standIns.xenServer.addVM("xap_zone-a_zone-b", "Running", "aa:00:00:00:00:11", false));
        VM otherZones = Types.toVM(standIns.xenServer.addVM("xap_zone-a", "Running", "aa:00:00:00:00:12", false));
        VM otherLabel = Types.toVM(standIns.xenServer.addVM("web_zone-a_zone-b", "Running", "aa:00:00:00:00:13", false));
        GridServiceAgent agent = InMemoryGrid.startGridServiceAgent(ip(relevant));
        InMemoryGrid.startGridServiceAgent(ip(otherZones));
        InMemoryGrid.startGridServiceAgent(ip(otherLabel));

        // Only the VM labelled xap_zone-a_zone-b counts. The same zones under the label "web", or
        // the label "xap" with only zone-a, do not, even though all three VMs run an agent.
        assertEquals(Collections.singleton(relevant), XenUtils.getAllRelevantMachines(config));
        Admin admin = new AdminFactory().create();
        // Of the three running agents, only the one on the relevant VM is returned.
        assertArrayEquals(new GridServiceAgent[] {agent}, XenUtils.getStartedAgents(config, admin));
    }

    @Test
    public void startTimeAndIpAddressesFromVM() throws Exception {
        // The current time is rounded down to a whole second, so 12345678 ms becomes 12345000 ms.
        // A start time kept in whole seconds can then still be on or after this bound.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        VM running = Types.toVM(standIns.xenServer.addVM("running", "Running", "aa:00:00:00:00:11", false));
        Date started = XenUtils.getStartTimeFromVM(config, running);
        assertFalse(started.before(before) || started.after(new Date()));
        assertTrue(XenUtils.getIPAddressesFromVM(config, running).get(0).getHostAddress().startsWith("127.0.0."));

        VM halted = only("template");
        // A halted VM has no start time (null) and no IP addresses (an empty list).
        assertNull(XenUtils.getStartTimeFromVM(config, halted));
        assertTrue(XenUtils.getIPAddressesFromVM(config, halted).isEmpty());
    }
}
