// Stand-in for simpleKML's Polygon (com.ekito:simpleKML, not served): a KML Polygon with its outer boundary.
package com.ekito.simpleKML.model;

public class Polygon extends Geometry {
    private final Boundary outerBoundaryIs;

    public Polygon(Boundary outerBoundaryIs) {
        this.outerBoundaryIs = outerBoundaryIs;
    }

    public Boundary getOuterBoundaryIs() {
        return outerBoundaryIs;
    }
}
