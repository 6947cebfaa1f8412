/*
 * Carries a list of surfaces as one Transferable, the type that Module.transferConfig accepts.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Surfaces implements Transferable {

    private final List<Surface> surfaceList;

    public Surfaces(List<Surface> surfaceList) {
        this.surfaceList = surfaceList;
    }

    public List<Surface> getSurfaceList() { return surfaceList; }
}
