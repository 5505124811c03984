/*
 * Stand-in for the grid's admin API: where listeners for agents joining the in-memory grid
 * (InMemoryGrid) are added.
 */
package org.ralrario.admin.gsa.events;

import org.ralrario.admin.InMemoryGrid;

public class GridServiceAgentAddedEventManager {

    /** The listener is called for each agent already in the grid and for each that joins later. */
    public void add(GridServiceAgentAddedEventListener listener) {
        InMemoryGrid.addGridServiceAgentAddedListener(listener);
    }

    public void remove(GridServiceAgentAddedEventListener listener) {
        InMemoryGrid.removeGridServiceAgentAddedListener(listener);
    }
}
