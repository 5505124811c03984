/*
 * Stand-in for the grid's admin API: builds an ExactZonesConfig.
 */
package org.ralrario.admin.zone.config;

import java.util.LinkedHashSet;
import java.util.Set;

public class ExactZonesConfigurer {

    private final Set<String> zones = new LinkedHashSet<String>();

    /** Adds each zone name; empty names are skipped. */
    public ExactZonesConfigurer addZones(String... zones) {
        for (String zone : zones) {
            if (!zone.isEmpty()) {
                this.zones.add(zone);
            }
        }
        return this;
    }

    public ExactZonesConfig create() {
        return new ExactZonesConfig(new LinkedHashSet<String>(zones));
    }
}
