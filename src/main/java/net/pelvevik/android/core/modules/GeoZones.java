/*
 * Carries a list of geographic zones as one Transferable, the type that Module.transferConfig
 * accepts.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class GeoZones implements Transferable {

    private final List<GeoZone> zoneList;

    public GeoZones(List<GeoZone> zoneList) {
        this.zoneList = zoneList;
    }

    public List<GeoZone> getZoneList() { return zoneList; }
}
