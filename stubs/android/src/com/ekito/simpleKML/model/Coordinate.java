// Stand-in for simpleKML's Coordinate (com.ekito:simpleKML, not served): one "lon,lat[,alt]" tuple.
package com.ekito.simpleKML.model;

public class Coordinate {
    private final Double longitude;
    private final Double latitude;

    /** A tuple without two numbers throws NumberFormatException. */
    public Coordinate(String tuple) {
        String[] parts = tuple.split(",");
        if (parts.length < 2) throw new NumberFormatException("not a coordinate: " + tuple);
        longitude = Double.valueOf(parts[0].trim());
        latitude = Double.valueOf(parts[1].trim());
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }
}
