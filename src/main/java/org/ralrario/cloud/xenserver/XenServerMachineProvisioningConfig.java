/*
 * Wraps a Properties object and gives typed access to the XenServer provisioning settings. Each
 * getter reads its key again on every call, so nothing is cached or checked when the object is
 * built. A missing key makes a String getter return null and makes a numeric getter throw
 * NumberFormatException.
 */
package org.ralrario.cloud.xenserver;

import java.util.Properties;

import org.ralrario.admin.zone.config.ExactZonesConfig;
import org.ralrario.admin.zone.config.ExactZonesConfigurer;
import org.springframework.util.StringUtils;

/**
 * The settings of the XenServer machine provisioning, read from properties (see
 * {@link XenApi#loadProperties(String)}). Each key is named after its getter, and a list is
 * comma-separated.
 */
public class XenServerMachineProvisioningConfig {

    /**
     * Only the reference is kept, not a copy, so keys set on this Properties object later still
     * show through the getters.
     */
    private final Properties properties;

    public XenServerMachineProvisioningConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * Properties.getProperty also looks in the object's defaults and gives null when the key is in
     * neither.
     */
    private String get(String key) {
        return properties.getProperty(key);
    }

    private String[] getList(String key) {
        // Spring's tokenizer trims each token and drops empty ones, so "a, b,,c" gives ["a", "b",
        // "c"].
        return StringUtils.tokenizeToStringArray(get(key), ",");
    }

    /** host or host:port of the XenServer's XML-RPC interface */
    public String getXenServerHostname() {
        return get("xenServerHostname");
    }

    public String getXenServerUsername() {
        return get("xenServerUsername");
    }

    public String getXenServerPassword() {
        return get("xenServerPassword");
    }

    public String getSshUsername() {
        return get("sshUsername");
    }

    public String getSshPassword() {
        return get("sshPassword");
    }

    public String getStartMachineNameLabelToClone() {
        return get("startMachineNameLabelToClone");
    }

    public String getMasterMachineNameLabel() {
        return get("masterMachineNameLabel");
    }

    public String getStartMachineNameLabel() {
        return get("startMachineNameLabel");
    }

    public String[] getMachineMacAddresses() {
        return getList("machineMacAddresses");
    }

    public long getNumberOfCpuCoresPerMachine() {
        // Parsed on each call with no default, so an absent or non-numeric value fails here and
        // not at load time.
        return Long.parseLong(get("numberOfCpuCoresPerMachine"));
    }

    public long getMemoryCapacityPerMachineInMB() {
        return Long.parseLong(get("memoryCapacityPerMachineInMB"));
    }

    public String getFileLocalDirectory() {
        return get("fileLocalDirectory");
    }

    public String getFileRemoteDirectory() {
        return get("fileRemoteDirectory");
    }

    public String getFileXapLocalLocation() {
        return get("fileXapLocalLocation");
    }

    public String getFileXapRemoteLocation() {
        return get("fileXapRemoteLocation");
    }

    public String getFileScaleHandlerRemoteLocation() {
        return get("fileScaleHandlerRemoteLocation");
    }

    public String getFileScriptRemoteLocation() {
        return get("fileScriptRemoteLocation");
    }

    public String getFileAgentRemoteLocation() {
        return get("fileAgentRemoteLocation");
    }

    public String[] getXapLocators() {
        return getList("xapLocators");
    }

    public String[] getXapGroups() {
        return getList("xapGroups");
    }

    public int getLookupServicePort() {
        return Integer.parseInt(get("lookupServicePort"));
    }

    public ExactZonesConfig getGridServiceAgentZones() {
        // Builds a new zones config from the comma list on every call, so callers never share one
        // instance.
        return new ExactZonesConfigurer().addZones(getList("gridServiceAgentZones")).create();
    }
}
