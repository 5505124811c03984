/*
 * Stand-in for the grid's admin API: the lookup services of the in-memory grid (InMemoryGrid).
 */
package org.ralrario.admin.lus;

import java.util.concurrent.TimeUnit;

import org.ralrario.admin.InMemoryGrid;

public class LookupServices {

    /** True as soon as the grid has that many lookup services, false when the time is up. */
    public boolean waitFor(int numberOfLookupServices, long timeout, TimeUnit timeUnit)
            throws InterruptedException {
        return InMemoryGrid.waitForLookupServices(numberOfLookupServices, timeUnit.toMillis(timeout));
    }
}
