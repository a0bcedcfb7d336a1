// Stand-in for simpleKML's Kml (com.ekito:simpleKML, not served): the root of a parsed KML document.
package com.ekito.simpleKML.model;

public class Kml {
    private final Feature feature;

    public Kml(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
