// Stand-in for simpleKML's Coordinates (com.ekito:simpleKML, not served): the tuples of a KML <coordinates> text,
// "lon,lat[,alt]" separated by white space.
package com.ekito.simpleKML.model;

import java.util.ArrayList;

public class Coordinates {
    private final ArrayList<Coordinate> list = new ArrayList<>();

    public Coordinates(String text) {
        for (String tuple : text.trim().split("\\s+")) {
            if (!tuple.isEmpty()) list.add(new Coordinate(tuple));
        }
    }

    public ArrayList<Coordinate> getList() {
        return list;
    }
}
