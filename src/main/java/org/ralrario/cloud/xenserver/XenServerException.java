package org.ralrario.cloud.xenserver;

import org.ralrario.grid.gsm.machines.plugins.ElasticMachineProvisioningException;

/**
 * A failed call to the XenServer, or a XenServer state that a call cannot go on with.
 */
public class XenServerException extends ElasticMachineProvisioningException {

    private static final long serialVersionUID = 1L;

    public XenServerException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying XenServer or transport failure as the cause, for callers that inspect
     * it.
     */
    public XenServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
