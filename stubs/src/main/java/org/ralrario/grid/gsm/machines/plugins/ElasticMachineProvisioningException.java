/*
 * Stand-in for the grid's machine-provisioning plug-in exception, which no registry serves.
 */
package org.ralrario.grid.gsm.machines.plugins;

public class ElasticMachineProvisioningException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElasticMachineProvisioningException(String message) {
        super(message);
    }

    public ElasticMachineProvisioningException(String message, Throwable cause) {
        super(message, cause);
    }
}
