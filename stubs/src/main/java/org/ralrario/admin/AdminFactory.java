/*
 * Stand-in for the grid's admin API factory: it creates an Admin of the in-memory grid
 * (InMemoryGrid) with the locators and groups it was given.
 */
package org.ralrario.admin;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.jini.core.discovery.LookupLocator;

import org.springframework.util.StringUtils;

public class AdminFactory {

    private final List<LookupLocator> locators = new ArrayList<LookupLocator>();
    private final List<String> groups = new ArrayList<String>();

    public AdminFactory useDaemonThreads(boolean useDaemonThreads) {
        return this;
    }

    /** Adds each locator (host or host:port) of a comma-separated list. */
    public AdminFactory addLocator(String locators) {
        for (String locator : StringUtils.tokenizeToStringArray(locators, ",")) {
            try {
                this.locators.add(new LookupLocator("jini://" + locator));
            }
            catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad lookup locator " + locator, e);
            }
        }
        return this;
    }

    /** Adds each group of a comma-separated list. */
    public AdminFactory addGroup(String groups) {
        for (String group : StringUtils.tokenizeToStringArray(groups, ",")) {
            this.groups.add(group);
        }
        return this;
    }

    public Admin create() {
        return new Admin(locators.toArray(new LookupLocator[locators.size()]),
                         groups.toArray(new String[groups.size()]));
    }
}
