/*
 * Stand-in for the grid itself: its lookup services and the agents on its machines, in memory,
 * one grid per JVM. A test or the example plays the grid's own side through it (a lookup service
 * starts; an agent starts on a host address), as the processes that the agent script starts on a
 * real VM would. Every Admin sees exactly what was started here.
 */
package org.ralrario.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsa.events.GridServiceAgentAddedEventListener;
import org.ralrario.admin.machine.Machine;

public final class InMemoryGrid {

    private static int lookupServices;
    private static final Map<String, Machine> machines = new HashMap<String, Machine>();
    private static final List<GridServiceAgentAddedEventListener> listeners = new ArrayList<GridServiceAgentAddedEventListener>();

    private InMemoryGrid() {
    }

    public static synchronized void startLookupService() {
        lookupServices++;
        InMemoryGrid.class.notifyAll();
    }

    /** Starts an agent on the machine with this host address, and tells every listener. */
    public static synchronized GridServiceAgent startGridServiceAgent(String hostAddress) {
        Machine machine = new Machine(hostAddress);
        machines.put(hostAddress, machine);
        for (GridServiceAgentAddedEventListener listener : listeners) {
            listener.gridServiceAgentAdded(machine.getGridServiceAgent());
        }
        return machine.getGridServiceAgent();
    }

    /** Stops every lookup service and agent, and forgets every listener. */
    public static synchronized void clear() {
        lookupServices = 0;
        machines.clear();
        listeners.clear();
    }

    public static synchronized boolean waitForLookupServices(int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (lookupServices < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            InMemoryGrid.class.wait(left);
        }
        return true;
    }

    /** The listener hears of each agent already started, then of each that starts later. */
    public static synchronized void addGridServiceAgentAddedListener(GridServiceAgentAddedEventListener listener) {
        for (Machine machine : machines.values()) {
            listener.gridServiceAgentAdded(machine.getGridServiceAgent());
        }
        listeners.add(listener);
    }

    public static synchronized void removeGridServiceAgentAddedListener(GridServiceAgentAddedEventListener listener) {
        listeners.remove(listener);
    }

    public static synchronized Machine getMachineByHostAddress(String hostAddress) {
        return machines.get(hostAddress);
    }
}
