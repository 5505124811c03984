/*
 * Stand-in for the grid's admin API: a machine of the in-memory grid, with the agent on it.
 */
package org.ralrario.admin.machine;

import org.ralrario.admin.gsa.GridServiceAgent;

public class Machine {

    private final String hostAddress;
    private final GridServiceAgent gridServiceAgent;

    public Machine(String hostAddress) {
        this.hostAddress = hostAddress;
        this.gridServiceAgent = new GridServiceAgent(this);
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public GridServiceAgent getGridServiceAgent() {
        return gridServiceAgent;
    }
}
