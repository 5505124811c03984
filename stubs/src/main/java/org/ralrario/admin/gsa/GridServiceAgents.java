/*
 * Stand-in for the grid's admin API: the agents of the in-memory grid (InMemoryGrid).
 */
package org.ralrario.admin.gsa;

import org.ralrario.admin.gsa.events.GridServiceAgentAddedEventManager;

public class GridServiceAgents {

    public GridServiceAgentAddedEventManager getGridServiceAgentAdded() {
        return new GridServiceAgentAddedEventManager();
    }
}
