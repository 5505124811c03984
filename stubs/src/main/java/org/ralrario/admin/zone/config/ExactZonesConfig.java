/*
 * Stand-in for the grid's admin API: an exact set of zone names.
 */
package org.ralrario.admin.zone.config;

import java.util.Collections;
import java.util.Set;

public class ExactZonesConfig {

    private final Set<String> zones;

    ExactZonesConfig(Set<String> zones) {
        this.zones = Collections.unmodifiableSet(zones);
    }

    public Set<String> getZones() {
        return zones;
    }

    /** True when both hold exactly the same zones. */
    public boolean isStasfies(ExactZonesConfig other) {
        return zones.equals(other.zones);
    }
}
