// Stand-in for simpleKML's Boundary (com.ekito:simpleKML, not served): a polygon boundary holding one LinearRing.
package com.ekito.simpleKML.model;

public class Boundary {
    private final LinearRing linearRing;

    public Boundary(LinearRing linearRing) {
        this.linearRing = linearRing;
    }

    public LinearRing getLinearRing() {
        return linearRing;
    }
}
