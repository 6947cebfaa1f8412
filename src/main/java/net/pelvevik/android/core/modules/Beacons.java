/*
 * Carries a list of beacons as one Transferable, the type that Module.transferConfig accepts.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Beacons implements Transferable {

    private final List<Beacon> beaconList;

    public Beacons(List<Beacon> beaconList) {
        this.beaconList = beaconList;
    }

    public List<Beacon> getBeaconList() { return beaconList; }
}
