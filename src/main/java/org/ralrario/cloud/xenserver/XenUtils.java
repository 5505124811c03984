/*
 * Drives the lifecycle of virtual machines on a XenServer host through the XenApi helper and the
 * SSH helpers: it builds a halted master image from a source VM, clones that master into
 * zone-labelled VMs that are started and given a startup script, and finds, shuts down and
 * destroys VMs together with their writable disks. Most public methods open their own connection
 * from the config's hostname and credentials and release it in a finally block, so no connection
 * is shared between calls. Long operations turn their timeout into an absolute deadline at the
 * start, and each step gets only the milliseconds still left, so all steps share one time budget.
 * The one piece of shared state is the per-host lock map, which serialises cloning and MAC
 * assignment for a single host across threads.
 */
package org.ralrario.cloud.xenserver;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.gigaspaces.deploy.SSHExecute;
import com.gigaspaces.deploy.SSHFileCopy;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VM.Record;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.discovery.LookupLocator;

import org.ralrario.admin.Admin;
import org.ralrario.admin.AdminFactory;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.machine.Machines;
import org.ralrario.admin.zone.config.ExactZonesConfig;
import org.ralrario.admin.zone.config.ExactZonesConfigurer;
import org.ralrario.grid.gsm.machines.plugins.ElasticMachineProvisioningException;
import org.springframework.util.StringUtils;

/**
 * Utility methods for creating virtual machines in a Xen server environment.
 */
public class XenUtils  {

	private static final Logger logger = Logger.getLogger(XenUtils.class.getPackage().getName());
	/**
	 * Maps a XenServer hostname to its lock object. The map is guarded by its own monitor inside
	 * getLock, and entries are only ever added, so each hostname keeps one lock object for as long
	 * as the class is loaded.
	 */
	private static final Map<String, Object> lockPerXenServer = new HashMap<String, Object>();
	
	/**
	 * Returns false without changing anything when a VM with the master label already exists and
	 * is halted, and throws if it exists in any other power state. Otherwise it clones the
	 * configured source VM under the master label, sets its MAC, boots it, copies files over SSH,
	 * runs the setup script, waits for a clean shutdown and returns true. The duration is one
	 * budget that every step shares.
	 */
	public static boolean createMasterVirtualMachineImage(
			XenServerMachineProvisioningConfig config,
			int duration, TimeUnit unit) throws InterruptedException, TimeoutException, ElasticMachineProvisioningException {
		
		// Absolute deadline. Each later step receives remainingMillisecondsTill(end), so a slow
		// clone leaves less time for booting and SSH.
		final long end = System.currentTimeMillis() + unit.toMillis(duration);
		final String masterMachineNameLabel = getMasterMachineNameLabel(config);
		
    	// getAllRecords(config) opens and closes its own connection, so this existence check
    	// finishes before the main connection below is opened.
    	Map<VM, Record> records = getAllRecords(config);
		for(VM vm : records.keySet()) {
			String nameLabel =  records.get(vm).nameLabel;
			if (nameLabel != null && nameLabel.equals(masterMachineNameLabel)) {
				final Types.VmPowerState powerState = records.get(vm).powerState;
				final boolean isStopped = powerState.equals(Types.VmPowerState.HALTED);
				// Any state other than HALTED, such as running or suspended, counts as not
				// stopped.
				if (!isStopped) {
					throw new XenServerException("Cannot create master machine " + masterMachineNameLabel + " since it already exists and it is not sopped (power state is " + powerState + ")");
				}   	
				return false;
			}
		}
		
		final Connection connection = connect(config);
		try {
			VM targetVM;
			// If several VMs share the source label, only the first one the iterator returns is
			// used as the clone source.
			Iterator<VM> refVMs = XenApi.getVMsByNameLabel(connection, config.getStartMachineNameLabelToClone()).iterator();
			if (!refVMs.hasNext()) {
			    throw new XenServerException("Failed to find machine with label:" + config.getStartMachineNameLabelToClone());
			}
			VM sourceVM = refVMs.next();
			targetVM = XenApi.createClone(connection, sourceVM, getMasterMachineNameLabel(config), remainingMillisecondsTill(end), MILLISECONDS);
			// Tags the clone's disks with the start machine label. cleanStaleVDIs searches for
			// this same tag, so disks left behind later can be found and removed.
			addTagToVMsVDIs(connection, targetVM, config.getStartMachineNameLabel());
			
			Iterator<VIF> vifs = XenApi.getVIFs(connection,targetVM).iterator();
        	VIF vif = vifs.hasNext() ? vifs.next() : null;
            if(vif == null)
            {
                throw new XenServerException("VM does not have a network card");
            }
			// Only the first network interface receives a MAC from the configured pool. Any
			// further interfaces keep what the clone gave them.
			XenApi.syncReplaceMacAddress(connection, config.getMachineMacAddresses(), vif);
		
			logger.info("Starting vm");
			XenApi.start(connection,targetVM, remainingMillisecondsTill(end),MILLISECONDS);
			List<InetAddress> ipAddresses =  XenApi.waitForIpAddress(connection,targetVM, remainingMillisecondsTill(end),MILLISECONDS);
			// Only the first reported address is used for SSH and file copies.
			final String targetVMIpAddress = ipAddresses.get(0).getHostAddress();
			logger.info("Waiting for ssh on vm at:" + targetVMIpAddress);
        	SSHExecute.waitForSSH(targetVMIpAddress, config.getSshUsername(), config.getSshPassword(), remainingMillisecondsTill(end), MILLISECONDS);
            logger.info("Copying configuration files, XAP installation and Xen machine provisioning jar");
            // The local conf directory goes to the remote directory itself, and the local lib
            // directory goes to its lib subdirectory.
            SSHFileCopy.copyDirectory(new File(config.getFileLocalDirectory(),"conf").getAbsolutePath(), config.getFileRemoteDirectory(), 
                            targetVMIpAddress, config.getSshUsername(), config.getSshPassword());
            
            SSHFileCopy.copyDirectory(new File(config.getFileLocalDirectory(),"lib").getAbsolutePath(), config.getFileRemoteDirectory()+ "/lib", 
                    targetVMIpAddress, config.getSshUsername(), config.getSshPassword());
			
            final File gigaspacesZipFile = new File(config.getFileXapLocalLocation());
			SSHFileCopy.copyFile(gigaspacesZipFile.getAbsolutePath(), 
					config.getFileXapRemoteLocation(), targetVMIpAddress, 
		            config.getSshUsername(), config.getSshPassword());

			SSHFileCopy.copyFile(new File(config.getFileLocalDirectory(), "xenserver-machine-provisioning.jar").getAbsolutePath(),
			                config.getFileScaleHandlerRemoteLocation(), targetVMIpAddress, 
			                config.getSshUsername(), config.getSshPassword());
			String command = "chmod 755 " + new File(config.getFileScriptRemoteLocation()).getParent().replace(File.separatorChar, '/') + "/*.sh;";
			
			command +=  config.getFileScriptRemoteLocation();
			logger.info("Running '" + command +"'");
			// This step has a fixed 60-second timeout that does not come from the shared deadline.
			SSHExecute.runCommand(targetVMIpAddress,
			                60 * 1000,
		                     command, 
			                config.getSshUsername(), config.getSshPassword());
			
			logger.info("Waiting for newly created vm to shutdown");
			// Leaves the master halted, which is the one state the existence check at the top
			// accepts on a later call.
			XenApi.cleanShutdown(connection, targetVM);
		}
		finally {
			XenApi.disconnect(connection);
		}
		return true;
	
	}

	/**
	 * Tags the VDI behind each of the VM's VBDs. A VBD reported as empty has no disk to tag, so it
	 * is skipped.
	 */
	private static void addTagToVMsVDIs(Connection connection, VM vm, String tag) throws XenServerException {
		final Set<VBD> vbds = XenApi.getVBDsFromVM(connection, vm);
		for (VBD vbd : vbds) {
		    if (!(XenApi.isEmpty(connection, vbd))) {
		        XenApi.addTagToVDI(connection, XenApi.getVDIFromVBD(connection, vbd), tag);
		    }
		}
	}

	/**
	 * Passes a null Admin. startMachine then runs the script in "agent" mode, takes lookup
	 * locators from the config or else from the new VM's own address, and creates and waits
	 * through its own Admin.
	 */
	public static GridServiceAgent startFirstVirtualMachine(
			final XenServerMachineProvisioningConfig xenProperties, final ExactZonesConfig zones, long duration, TimeUnit timeunit) throws InterruptedException, ElasticMachineProvisioningException, TimeoutException {
		return startMachine(xenProperties, null /* admin */, zones, duration, timeunit);
	}

	/**
	 * Clamps at zero so an overdue step gets a zero timeout instead of a negative one. For
	 * example, end = 1000 and now = 1200 gives 0.
	 */
	private static long remainingMillisecondsTill(final long end) {
		return Math.max(0, end - System.currentTimeMillis());
	}
	
	/**
	 * Rejects zones that do not satisfy the configured agent zones. It clones the master under a
	 * zone-suffixed name, sets CPU and memory, boots the clone, waits for its IP and for SSH, and
	 * runs the agent script with lookup settings. It then waits, through the given or a newly
	 * created Admin, for a grid service agent on that IP. Throws TimeoutException when the shared
	 * duration runs out.
	 */
	public static GridServiceAgent startMachine(
	        XenServerMachineProvisioningConfig xenProperties, Admin admin, ExactZonesConfig zones, long duration,
	        TimeUnit unit) throws TimeoutException, InterruptedException, ElasticMachineProvisioningException {
	    
	    if (!isValidZones(xenProperties, zones)) {
	    	throw new IllegalArgumentException("zones is invalid");
	    }
	    final long end = System.currentTimeMillis() + unit.toMillis(duration);
	    String lookupLocators = "";
        String lookupGroups = "";
        String ip = null;
        // Opens the connection directly with the same hostname and credentials that
        // connect(config) uses.
        final Connection connection =  XenApi.connect(xenProperties.getXenServerHostname(), xenProperties.getXenServerUsername(), xenProperties.getXenServerPassword());
        try {
            logger.info("Creating a new vm from " + getMasterMachineNameLabel(xenProperties));
            Iterator<VM> refVMs = XenApi.getVMsByNameLabel(connection, getMasterMachineNameLabel(xenProperties)).iterator();
            if(!refVMs.hasNext()) {
                throw new XenServerException("Failed to find machine with label:" + getMasterMachineNameLabel(xenProperties));
            }
            VM masterVM = refVMs.next();
            final String newVMnameLabel = getStartMachineName(xenProperties, zones);
            VM newVM;
            // Cloning, tagging and MAC assignment for one host run under that host's lock, so
            // concurrent starts against the same host do not interleave these steps. CPU, memory
            // and boot happen outside the lock.
            synchronized (getLock(xenProperties)) {
                newVM = XenApi.createClone(connection, masterVM, newVMnameLabel, remainingMillisecondsTill(end) ,MILLISECONDS);
                addTagToVMsVDIs(connection, newVM, xenProperties.getStartMachineNameLabel());
                
                Iterator<VIF> vifs = XenApi.getVIFs(connection,newVM).iterator();
                if(!vifs.hasNext()) {
                    throw new XenServerException("VM does not have a network card");
                }
                final VIF vif = vifs.hasNext() ? vifs.next() : null;
                XenApi.syncReplaceMacAddress(connection, xenProperties.getMachineMacAddresses(), vif);
            }
            // vCPU count and memory are applied before the VM is started.
            XenApi.setNumberOfVCPUs(connection, newVM, xenProperties.getNumberOfCpuCoresPerMachine());
            XenApi.setMemory(connection, newVM, xenProperties.getMemoryCapacityPerMachineInMB());
            XenApi.start(connection,newVM, remainingMillisecondsTill(end) ,MILLISECONDS);
            final List<InetAddress> ipAddresses =  XenApi.waitForIpAddress(connection,newVM, remainingMillisecondsTill(end) ,MILLISECONDS);
            ip = ipAddresses.get(0).getHostAddress();
            logger.info("Waiting for ssh on vm at:" + ip);
            SSHExecute.waitForSSH(ip, xenProperties.getSshUsername(), xenProperties.getSshPassword(), remainingMillisecondsTill(end) ,MILLISECONDS); 
            // With no Admin, the locators and groups come from the config, and the script is told
            // to start an agent. When no locators are configured, the new VM's own ip:port for the
            // lookup service is used instead.
            if (admin == null) {
                lookupLocators = "";
                if (xenProperties.getXapLocators().length > 0) {
                    for (String locator : xenProperties.getXapLocators()) {
                        // Joins with trailing commas, then drops the last one. For locators "a"
                        // and "b", this builds "a,b," and then "a,b".
                        lookupLocators += locator + ",";
                    }
                    // remove the last ,
                    lookupLocators = lookupLocators.substring(0, lookupLocators.length() - 1);
                }
                else {
                    lookupLocators = ip + ":" + xenProperties.getLookupServicePort();    
                }
                
                lookupGroups = ""; 
                // An empty group list leaves the string empty. The length check below then skips
                // the substring, which would otherwise be called with -1.
                for (String group : xenProperties.getXapGroups()) {
                    lookupGroups += group + ",";
                }
                
                if (lookupGroups.length() != 0) {
                    // remove last ","
                    lookupGroups = lookupGroups.substring(0, lookupGroups.length() - 1);    
                }
            }
            else {
                // With an Admin, configured locators still win. Otherwise the host names of the
                // Admin's own locators are used, without ports, and the groups always come from
                // the Admin.
                lookupLocators = "";
                if (xenProperties.getXapLocators().length > 0) {
                    for (String locator : xenProperties.getXapLocators()) {
                        lookupLocators += locator + ",";
                    }
                }
                else {
                    for (LookupLocator locator : admin.getLocators()) {
                        lookupLocators += locator.getHost() + ",";
                    }
                }
                
                if (lookupLocators.length() != 0) {
                    // remove last ","
                    lookupLocators = lookupLocators.substring(0, lookupLocators.length() - 1);    
                }
                
                for (String group : admin.getGroups()) {
                    lookupGroups += group + ",";
                }
                
                if (lookupGroups.length() != 0) {
                    // remove last ","
                    lookupGroups = lookupGroups.substring(0, lookupGroups.length() - 1);    
                }
            }
            String command = xenProperties.getFileAgentRemoteLocation() + " " + 
                             ip +
                             " " + (admin == null ? "agent " : "no-agent ") + lookupLocators +
                             " " + lookupGroups +
                             " " + StringUtils.collectionToCommaDelimitedString(zones.getZones()); //pass zones to script
            
            logger.info("Running '" + command +"'");
            // Fixed 10-second limit for the remote command, separate from the shared deadline.
            SSHExecute.runCommand(ip, 10 * 1000, command, 
                    xenProperties.getSshUsername(), xenProperties.getSshPassword());
        }
        finally {
            try {
                // A failed disconnect is logged and ignored so the already started VM is still
                // waited on. Most other methods here let disconnect errors propagate.
                XenApi.disconnect(connection);
            }
            catch (XenServerException e) {
                logger.log(Level.INFO, "Failed disconneting from XenServer. moving on", e);
            }
        }
        // The admin is created only after the XenServer connection is released. It must see at
        // least one lookup service within the remaining time, and is closed if the start fails.
        Admin createdAdmin = null;
        if (admin == null) {
            // The Admin uses daemon threads, and it is given the locators and groups that were
            // just passed to the script.
            AdminFactory factory = new AdminFactory().useDaemonThreads(true);
            factory.addLocator(lookupLocators);
            factory.addGroup(lookupGroups);
            admin = createdAdmin = factory.create();
            if(!admin.getLookupServices().waitFor(1, remainingMillisecondsTill(end) ,MILLISECONDS)) {
                createdAdmin.close();
                throw new TimeoutException("timeout waiting for lookup service");
            }
         
        }
        try {
            // Only an Admin created here is closed on failure. An Admin supplied by the caller is
            // left open in every case.
            return XenApi.waitForGridServiceAgent(admin, ip, remainingMillisecondsTill(end) , MILLISECONDS);
        }
        catch (Exception e) {
            if (createdAdmin != null) {
                createdAdmin.close();
            }
            throw e;
        }
    }

    /**
     * Delegates to the zones object, comparing against the configured agent zones. Used both to
     * reject start requests and to filter existing VMs in getAllRelevantMachines.
     */
    private static boolean isValidZones(
            XenServerMachineProvisioningConfig xenProperties,
            ExactZonesConfig zones) {
        
        return zones.isStasfies(xenProperties.getGridServiceAgentZones());
    }

    /**
     * Lazily creates one lock per hostname under the map's monitor, so two configs with the same
     * hostname receive the same lock object even when called from different threads.
     */
    private static Object getLock(XenServerMachineProvisioningConfig xenProperties){
        synchronized (lockPerXenServer) {
            String key = xenProperties.getXenServerHostname();
            Object lock = lockPerXenServer.get(key);
            if (lock == null) {
                lockPerXenServer.put(key, new Object());
            }
            return lockPerXenServer.get(key);
        }
    }
	
    private static String getMasterMachineNameLabel(XenServerMachineProvisioningConfig xenProperties) {
        return xenProperties.getMasterMachineNameLabel();
    }

	/**
	 * Appends the sorted zones joined by "_" to the start label, so the name does not depend on
	 * set iteration order. Example: label "gsa" with zones {b, a} gives "gsa_a_b", and no zones
	 * gives "gsa". getAllRelevantMachines parses this suffix back.
	 */
	private static String getStartMachineName(XenServerMachineProvisioningConfig xenProperties, ExactZonesConfig zones) {
		String newVMnameLabel = xenProperties.getStartMachineNameLabel();
        final List<String> sortedZones = new ArrayList<String>(zones.getZones());
		
		// add zones postfix
        Collections.sort(sortedZones);
		final String zonesPostfix = StringUtils.collectionToDelimitedString(sortedZones, "_");
		if (zonesPostfix.length() > 0) {
			newVMnameLabel += "_" + zonesPostfix;
		}
		return newVMnameLabel;
	}

    /**
     * Uses a single connection and shuts down matching VMs one after another. Every VM shares the
     * one deadline, so later matches get whatever time is left.
     */
    private static void shutdownMachinesByLabelStartsWith(XenServerMachineProvisioningConfig config,
			String nameLabelPrefix, boolean hardShutdown, long timeout, TimeUnit unit) throws InterruptedException, ElasticMachineProvisioningException, TimeoutException {
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		final Connection connection = connect(config);
		try {
			Map<VM, Record> records = XenApi.getAllRecords(connection);
			for(VM vm : records.keySet()) {
				if (records.get(vm).nameLabel.startsWith(nameLabelPrefix)) {
					shutdownVM(connection, vm, remainingMillisecondsTill(end), hardShutdown, MILLISECONDS);
				}
			}
		}
		finally {
			XenApi.disconnect(connection);
		}
		
	}
	
	/**
	 * Soft-shutdown variant: each matching running VM is shut down cleanly before it is destroyed.
	 */
	public static void shutdownMachinesByLabelStartsWith(XenServerMachineProvisioningConfig config,
			String nameLabelPrefix, long timeout, TimeUnit unit) throws InterruptedException, ElasticMachineProvisioningException, TimeoutException {
		shutdownMachinesByLabelStartsWith(config, nameLabelPrefix, false, timeout, unit);
	}

	/** 
	 * Hard shut down all XenServer machines with Name label that starts with specified prefix
	 */
	public static void hardShutdownMachinesByLabelStartsWith(XenServerMachineProvisioningConfig config,
			String nameLabelPrefix, long timeout, TimeUnit unit) throws InterruptedException, ElasticMachineProvisioningException, TimeoutException {

		// A null label to keep and a maximum of 0 mean no machine is spared. Matching VMs are shut
		// down in parallel, and the matching is repeated until none remain.
		XenUtils.hardShutdownSomeMachinesByNameLabel(config, nameLabelPrefix, null, 0, timeout, unit);
	}

	/**
	 * Opens a connection per call. The parallel tasks in hardShutdownSomeMachinesByNameLabel rely
	 * on this so each task uses its own connection.
	 */
	public static void hardShutdownVM(XenServerMachineProvisioningConfig config, VM vm, long timeout, TimeUnit unit) throws InterruptedException, XenServerException, TimeoutException {
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		final Connection connection = connect(config);
		try {
			shutdownVM(connection, vm, remainingMillisecondsTill(end), true, MILLISECONDS);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}

	public static void shutdownVM(XenServerMachineProvisioningConfig config, VM vm, long timeout, TimeUnit unit) throws InterruptedException, XenServerException, TimeoutException {
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		final Connection connection = connect(config);
		try {
			shutdownVM(connection, vm, remainingMillisecondsTill(end), false, MILLISECONDS);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}
	
	/**
	 * Only a RUNNING VM is shut down first, hard or clean. VMs in any other state go straight to
	 * destroy. The VM and then each collected disk are destroyed, with every async task waited on
	 * against the same deadline.
	 */
	private static void shutdownVM(final Connection connection, VM vm, long timeout, boolean hardShutdown, TimeUnit unit) throws XenServerException, InterruptedException, TimeoutException {
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		
		if (XenApi.getVMPowerState(connection, vm).equals(Types.VmPowerState.RUNNING)) {
			if (hardShutdown) {
				XenApi.waitForTask(connection, XenApi.hardShutdownAsync(connection, vm), remainingMillisecondsTill(end), MILLISECONDS);
			}
			else {
				XenApi.waitForTask(connection, XenApi.cleanShutdownAsync(connection, vm), remainingMillisecondsTill(end), MILLISECONDS);
			}
		}
		// Disks are found through VBDs that reference this VM, so this scan runs while the VM
		// still exists. Every VBD on the host is examined, not only this VM's.
		final List<VDI> virtualDiskImagesToDelete  = new ArrayList<VDI>();
		for(VBD vbd : XenApi.getAllVBD(connection)) {
			if (!XenApi.isEmpty(connection, vbd) && XenApi.getVMFromVBD(connection, vbd).equals( vm)) {
				VDI vdi = XenApi.getVDIFromVBD(connection, vbd);
				// Read-only disks are kept, and only writable ones are queued for deletion.
				if (!(XenApi.getReadOnlyFromVDI(connection, vdi))) {
					virtualDiskImagesToDelete.add(vdi);
						
				}
			}
		}
		XenApi.waitForTask(connection, XenApi.destroyAsync(connection, vm), remainingMillisecondsTill(end), MILLISECONDS);
		
		for (VDI vdi : virtualDiskImagesToDelete) {
			XenApi.waitForTask(connection, XenApi.destroyAsync(connection, vdi), remainingMillisecondsTill(end), MILLISECONDS);
		}
	}

	/**
	 * Uses the start machine label as the tag, which is the same tag addTagToVMsVDIs puts on disks
	 * of cloned VMs.
	 */
	public static void cleanStaleVDIs(XenServerMachineProvisioningConfig config, long timeout, TimeUnit unit) throws XenServerException, InterruptedException, TimeoutException {
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		final Connection connection = connect(config);
		try {
			cleanStaleVDIs(connection, config.getStartMachineNameLabel(), remainingMillisecondsTill(end), MILLISECONDS);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}
	
	/**
	 * Destroys every VDI that has no VBDs and carries the tag. A XenServerException on one disk
	 * does not stop the loop. The first such exception is rethrown after all disks have been
	 * tried, and later ones are dropped. Timeout and interrupt exceptions propagate at once.
	 */
	private static void cleanStaleVDIs(Connection connection, String tag, long timeout, TimeUnit unit) throws XenServerException, InterruptedException, TimeoutException {
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		XenServerException ex = null;
		for(VDI vdi : XenApi.getAllVDI(connection)) {
			final VDI.Record record = XenApi.getRecordFromVDI(connection, vdi);
			if (record.VBDs.isEmpty() && record.tags.contains(tag)) {
				try {
					XenApi.waitForTask(connection, XenApi.destroyAsync(connection, vdi), remainingMillisecondsTill(end), MILLISECONDS);
				}
				catch (XenServerException e) {
					if (ex == null) {
						ex = e;
					}
				}
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Counts VMs whose label matches exactly, using a connection opened for this call.
	 */
	public static int getNumberOfMachinesByLabel(XenServerMachineProvisioningConfig config, String label) throws XenServerException {
		final Connection connection = connect(config);
		try {
			Set<VM> virtualMachines = XenApi.getVMsByNameLabel(connection, label);
			return virtualMachines.size();
		}
		finally {
			XenApi.disconnect(connection);
		}
	}

	/**
	 * Each of these single-query helpers opens a connection, makes one call and disconnects. The
	 * VM references they return are used later with other connections.
	 */
	public static List<String> getAllMachineLabels(XenServerMachineProvisioningConfig config) throws XenServerException {
		final Connection connection = connect(config);
		try {
			return XenApi.getAllMachineLabels(connection);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}

	public static Set<VM> getMachinesByLabel(XenServerMachineProvisioningConfig config, String label) throws XenServerException {
		final Connection connection = connect(config);
		try {
			return XenApi.getVMsByNameLabel(connection, label);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}
	
	public static Date getStartTimeFromVM(XenServerMachineProvisioningConfig config, VM vm) throws XenServerException {
		final Connection connection = connect(config);
		try {
			return XenApi.getStartTimeFromVM(connection, vm);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}

	public static List<InetAddress> getIPAddressesFromVM(XenServerMachineProvisioningConfig config, VM vm) throws XenServerException {
		final Connection connection = connect(config);
		try {
			return XenApi.getIpAddresses(connection, vm);
		}
		finally {
			XenApi.disconnect(connection);
		}
	}

	/**
	 * Hard shutdown a XenServer machine which has the specified ip address
	 */
	public static boolean hardShutdownMachineByIpAddress(
			XenServerMachineProvisioningConfig config, String hostAddress,
			long timeout, TimeUnit unit) throws XenServerException, InterruptedException, TimeoutException {
		return shutdownMachineByIpAddress(config, hostAddress, true, timeout, unit);	
	}
	
	public static boolean shutdownMachineByIpAddress(
            XenServerMachineProvisioningConfig config, String hostAddress,
            long timeout, TimeUnit unit) throws XenServerException, InterruptedException, TimeoutException {
        return shutdownMachineByIpAddress(config, hostAddress, false, timeout, unit);
    }
	
	public static boolean shutdownMachineByIpAddress(
	        XenServerMachineProvisioningConfig config, String hostAddress,
	        boolean hardShutdown, long timeout, TimeUnit unit) throws XenServerException, InterruptedException, TimeoutException {
	    final long end = System.currentTimeMillis() + unit.toMillis(timeout);

	    boolean removed = false;
	    final Connection connection = connect(config);
        try {
            Map<VM, Record> records = XenApi.getAllRecords(connection);
            for(VM vm : records.keySet()) {
                if (records.get(vm).isControlDomain) {
                    continue;
                }
                List<InetAddress> ipAddresses = null;
                try {
                    ipAddresses = XenApi.getIpAddresses(connection, vm);
                }
                catch (Exception e) {
                    logger.log(Level.INFO, "Failed to retrieve ip address", e);
                }
                if (ipAddresses != null && ipAddresses.size() > 0 && ipAddresses.get(0).getHostAddress().equals(hostAddress)) {
                    shutdownVM(connection, vm, remainingMillisecondsTill(end), hardShutdown, MILLISECONDS);
                    
                    removed = true;
                
                    break;
                }
            }
        }
        finally {
            XenApi.disconnect(connection);
        }
        return removed;
	    
	    
	}
	
	/**
	 * Collects VMs whose label starts with the prefix, with no zone check, unlike
	 * getAllRelevantMachines.
	 */
	public static Set<VM> getAllMachinesByNameLabelStartsWith(XenServerMachineProvisioningConfig properties, String prefix) throws XenServerException {
    	
		final Connection connection = connect(properties);
		try {
			Set<VM> vms = new HashSet<VM>();
	    	Map<VM, Record> records = XenApi.getAllRecords(connection);
			for(VM vm : records.keySet()) {
				if (records.get(vm).nameLabel.startsWith(prefix)) {
					vms.add(vm);
				}
			}
			return vms;
		}
		finally {
			XenApi.disconnect(connection);
		}
    }
    
    private static Connection connect(XenServerMachineProvisioningConfig config) throws XenServerException {
 
    	return XenApi.connect(config.getXenServerHostname(), config.getXenServerUsername(), config.getXenServerPassword());
	}
    
	/**
	 * Matches every IP of each relevant VM against the Admin's machines. The HashSet removes an
	 * agent found through several addresses. VMs that the Admin has not yet discovered, or that
	 * have no agent, are left out. A separate connection is opened for each VM's IP lookup.
	 */
	public static GridServiceAgent[] getStartedAgents(
			XenServerMachineProvisioningConfig config, Admin admin) throws XenServerException {
		final Machines machines = admin.getMachines();
		Collection<GridServiceAgent> agents = new HashSet<GridServiceAgent>();
		Set<VM> vms = getAllRelevantMachines(config);
		for (VM vm : vms) {
			List<InetAddress> ipAddresses = XenUtils.getIPAddressesFromVM(config, vm);
			for (InetAddress ipAddress : ipAddresses) {
				Machine machine = machines.getMachineByHostAddress(ipAddress.getHostAddress());
				if (machine != null && machine.getGridServiceAgent() != null) {
					agents.add(machine.getGridServiceAgent());
				}
			}
		}
		return agents.toArray(new GridServiceAgent[agents.size()]);
	}

	/**
	 * Keeps VMs whose label starts with the start label and whose remaining suffix, split on "_",
	 * forms zones that satisfy the configured agent zones. Example: start label "gsa" and VM
	 * "gsa_a_b" give the suffix "_a_b", which is parsed into zones and checked.
	 */
	public static Set<VM> getAllRelevantMachines(
			final XenServerMachineProvisioningConfig xenProperties) throws XenServerException {
		final String newVMnameLabel = xenProperties.getStartMachineNameLabel();
		final Connection connection = connect(xenProperties);
		try {
			Set<VM> vms = new HashSet<VM>();
	    	Map<VM, Record> records = XenApi.getAllRecords(connection);
			for(VM vm : records.keySet()) {
				String nameLabel = records.get(vm).nameLabel;
				if (nameLabel.startsWith(newVMnameLabel)) {
					final String[] zonesList = StringUtils.delimitedListToStringArray(nameLabel.substring(newVMnameLabel.length()) , "_");
					final ExactZonesConfig zones = new ExactZonesConfigurer().addZones(zonesList).create();
					if (isValidZones(xenProperties, zones)) {
						vms.add(vm);
					}
				}
			}
			return vms;
		}
		finally {
			XenApi.disconnect(connection);
		}
	}

    /**
     * First picks up to the maximum number of RUNNING VMs whose label equals
     * nameLabelToLeaveRunning, recorded by uuid. VMs with that label that are not running are not
     * spared. It then loops: it rereads all records, hard-shuts down every prefix-matching VM not
     * spared in parallel, and stops only when a pass finds nothing to do. Example: prefix "gsa",
     * keep "gsa_a", maximum 1, and two running "gsa_a" VMs means the first seen is kept and the
     * other is destroyed.
     */
    public static void hardShutdownSomeMachinesByNameLabel(
            final XenServerMachineProvisioningConfig config,
            String nameLabelPrefix, 
            String nameLabelToLeaveRunning, int maxNumberOfMachinesToLeaveRunning, 
            long timeout, TimeUnit unit)
            throws TimeoutException, InterruptedException, XenServerException {
        
        final long end = System.currentTimeMillis() + unit.toMillis(timeout);
        
        //find machine uuids to leave running 
        final Set<String> machineUuidsToLeaveRunning = new HashSet<String>();
        Map<VM, Record> records = getAllRecords(config);
        for(VM vm : records.keySet()) {
            String uuid =  records.get(vm).uuid;
            String nameLabel =  records.get(vm).nameLabel;
            boolean isRunning = records.get(vm).powerState.equals(Types.VmPowerState.RUNNING);
            if (nameLabelToLeaveRunning != null && 
            		nameLabel.equals(nameLabelToLeaveRunning) && 
            		machineUuidsToLeaveRunning.size() < maxNumberOfMachinesToLeaveRunning) {
            	
            	if (isRunning) {
            		machineUuidsToLeaveRunning.add(uuid);
            	}
            }
        }
        
        boolean complete = false;
        while (!complete) {
            
            // The deadline is checked at the top of each pass, so a pass that is still finding VMs
            // ends in TimeoutException once time is up.
            if (remainingMillisecondsTill(end) <=0) {
                throw new TimeoutException("Timed out shuting down machines");
            }
            complete = true;

            final List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
            Map<VM, Record> currentRecords = getAllRecords(config);
            for(VM vm : currentRecords.keySet()) {
            	final Record record = currentRecords.get(vm);
                String nameLabel =  record.nameLabel;
                String uuid =  record.uuid;
                // Each task reads the deadline when it runs, so tasks share the time that remains.
                if (nameLabel.startsWith(nameLabelPrefix) && !machineUuidsToLeaveRunning.contains(uuid)) {
                  tasks.add(new Callable<Void>() {
                    public Void call() throws Exception{
                        logger.log(Level.INFO, "shutting down machine " + nameLabel);
                        XenUtils.hardShutdownVM(config, vm, remainingMillisecondsTill(end), MILLISECONDS);
                        logger.log(Level.INFO, "machine " + nameLabel + " shutdown complete.");
                        return null;
                    }
                  });
                }
            }
                
            if (!tasks.isEmpty()) {
                complete = false;
                
                // One thread per task, so all matching VMs are handled at once. invokeAll returns
                // only after every task has finished, so the gets below collect outcomes.
                final ExecutorService service = Executors.newFixedThreadPool(tasks.size());
                try {
                    List<Future<Void>> futures = service.invokeAll(tasks);
                    for(int i=0;i<futures.size();i++) {
                        // The first future that failed ends this pass's checks. Its runtime cause
                        // or error is rethrown, and the loop then rereads the records.
                        futures.get(i).get(remainingMillisecondsTill(end), MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw ((RuntimeException)e.getCause());    
                    }
                    else if (e.getCause() instanceof Error) {
                        throw ((Error)e.getCause());
                    }
                    // checked failures of a single shutdown are only logged; the loop retries
                    logger.log(Level.INFO, "failed to shutdown machine", e);
                }
                finally {
                    // The pool is shut down after every pass so its threads are released before
                    // the next pass builds a new one.
                    service.shutdown();
                }
            }
        } 
    }

    /**
     * Logs and swallows a disconnect failure. getAllRecords uses it so that records already read
     * are still returned.
     */
    private static void disconnectXenApiNoExceptions(final Connection connection) {
        try {
            XenApi.disconnect(connection);
        } catch (XenServerException e) {
            logger.log(Level.INFO, "failed to disconnect from xenserver", e);
        }
    }

    /**
     * Opens a connection only for this one read. The retry loop in
     * hardShutdownSomeMachinesByNameLabel calls it once per pass, so each pass sees the host's
     * current VMs.
     */
    private  static Map<VM, Record> getAllRecords(
			final XenServerMachineProvisioningConfig config)
			throws XenServerException {
		final Connection connection = connect(config);
		try {
			return XenApi.getAllRecords(connection);
		}finally {
			disconnectXenApiNoExceptions(connection);
		}
	}

}
