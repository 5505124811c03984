/*
 * Stand-in for the grid's admin API: hears of the agents that join the grid.
 */
package org.ralrario.admin.gsa.events;

import org.ralrario.admin.gsa.GridServiceAgent;

public interface GridServiceAgentAddedEventListener {

    void gridServiceAgentAdded(GridServiceAgent gridServiceAgent);
}
