// Stand-in for simpleKML's Serializer (com.ekito:simpleKML, not served by any registry): reads the KML subset the app
// builds from its layout.kml/placemark.kml assets: kml > Document > Placemark (name) > Polygon > outerBoundaryIs >
// LinearRing > coordinates "lon,lat[,alt] ...". Other elements are skipped.
package com.ekito.simpleKML;

import android.util.Xml;

import com.ekito.simpleKML.model.Boundary;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LinearRing;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Polygon;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Serializer {
    /** Parsed XML element: local name, text and child elements. */
    private static final class Node {
        final String name;
        final StringBuilder text = new StringBuilder();
        final List<Node> children = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }

        Node child(String childName) {
            for (Node child : children) {
                if (child.name.equals(childName)) return child;
            }
            return null;
        }

        String childText(String childName) {
            Node child = child(childName);
            return child == null ? null : child.text.toString().trim();
        }
    }

    public Kml read(String kml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(kml));
        Node root = null;
        Deque<Node> open = new ArrayDeque<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Node node = new Node(parser.getName());
                if (open.isEmpty()) {
                    root = node;
                } else {
                    open.peek().children.add(node);
                }
                open.push(node);
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                open.peek().text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                open.pop();
            }
        }
        if (root == null || !root.name.equals("kml")) {
            throw new IOException("not a KML document");
        }
        Feature feature = null;
        for (int i = 0; i < root.children.size() && feature == null; i++) {
            feature = feature(root.children.get(i));
        }
        return new Kml(feature);
    }

    private static Feature feature(Node node) {
        if (node.name.equals("Document")) {
            List<Feature> features = new ArrayList<>();
            for (Node child : node.children) {
                Feature feature = feature(child);
                if (feature != null) features.add(feature);
            }
            return new Document(node.childText("name"), features);
        }
        if (node.name.equals("Placemark")) {
            List<Geometry> geometries = new ArrayList<>();
            for (Node child : node.children) {
                Geometry geometry = geometry(child);
                if (geometry != null) geometries.add(geometry);
            }
            return new Placemark(node.childText("name"), geometries);
        }
        return null;
    }

    private static Geometry geometry(Node node) {
        if (node.name.equals("Polygon")) {
            Node outer = node.child("outerBoundaryIs");
            Node ring = outer == null ? null : outer.child("LinearRing");
            return new Polygon(outer == null ? null : new Boundary(ring == null ? null : linearRing(ring)));
        }
        if (node.name.equals("LinearRing")) {
            return linearRing(node);
        }
        return null;
    }

    private static LinearRing linearRing(Node node) {
        String coordinates = node.childText("coordinates");
        return new LinearRing(coordinates == null ? null : new Coordinates(coordinates));
    }
}
