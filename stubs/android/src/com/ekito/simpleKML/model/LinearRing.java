// Stand-in for simpleKML's LinearRing (com.ekito:simpleKML, not served): a closed line of coordinates.
package com.ekito.simpleKML.model;

public class LinearRing extends Geometry {
    private final Coordinates coordinates;

    public LinearRing(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
