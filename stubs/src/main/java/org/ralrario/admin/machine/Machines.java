/*
 * Stand-in for the grid's admin API: the machines of the in-memory grid (InMemoryGrid).
 */
package org.ralrario.admin.machine;

import org.ralrario.admin.InMemoryGrid;

public class Machines {

    /** The machine with this host address, or null where no agent runs. */
    public Machine getMachineByHostAddress(String hostAddress) {
        return InMemoryGrid.getMachineByHostAddress(hostAddress);
    }
}
