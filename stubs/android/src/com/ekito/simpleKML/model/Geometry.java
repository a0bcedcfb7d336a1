// Stand-in for simpleKML's Geometry (com.ekito:simpleKML, not served): the base of KML geometries.
package com.ekito.simpleKML.model;

public abstract class Geometry {
}
