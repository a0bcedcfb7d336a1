// Stand-in for simpleKML's Placemark (com.ekito:simpleKML, not served): a KML Placemark and its geometries.
package com.ekito.simpleKML.model;

import java.util.List;

public class Placemark extends Feature {
    private final List<Geometry> geometryList;

    public Placemark(String name, List<Geometry> geometryList) {
        super(name);
        this.geometryList = geometryList;
    }

    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
