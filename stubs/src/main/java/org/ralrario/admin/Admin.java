/*
 * Stand-in for the grid's admin API: a view of the in-memory grid (InMemoryGrid).
 */
package org.ralrario.admin;

import net.jini.core.discovery.LookupLocator;

import org.ralrario.admin.gsa.GridServiceAgents;
import org.ralrario.admin.lus.LookupServices;
import org.ralrario.admin.machine.Machines;

public class Admin {

    private final LookupLocator[] locators;
    private final String[] groups;

    Admin(LookupLocator[] locators, String[] groups) {
        this.locators = locators;
        this.groups = groups;
    }

    public LookupLocator[] getLocators() {
        return locators;
    }

    public String[] getGroups() {
        return groups;
    }

    public LookupServices getLookupServices() {
        return new LookupServices();
    }

    public GridServiceAgents getGridServiceAgents() {
        return new GridServiceAgents();
    }

    public Machines getMachines() {
        return new Machines();
    }

    /** A view of the in-memory grid holds no threads or connections: nothing to release. */
    public void close() {
    }
}
