/*
 * Stand-in for the grid's admin API: an agent, running on one machine of the in-memory grid.
 */
package org.ralrario.admin.gsa;

import org.ralrario.admin.machine.Machine;

public class GridServiceAgent {

    private final Machine machine;

    public GridServiceAgent(Machine machine) {
        this.machine = machine;
    }

    public Machine getMachine() {
        return machine;
    }
}
