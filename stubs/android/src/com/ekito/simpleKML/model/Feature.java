// Stand-in for simpleKML's Feature (com.ekito:simpleKML, not served): a named KML feature.
package com.ekito.simpleKML.model;

public abstract class Feature {
    private final String name;

    protected Feature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
