// Stand-in for simpleKML's Serializer (com.ekito:simpleKML, not served by any registry): reads, with the JDK's DOM parser,
// the KML subset the app builds from its layout.kml/placemark.kml assets: kml > Document > Placemark (name) > Polygon >
// outerBoundaryIs > LinearRing > coordinates "lon,lat[,alt] ...". Other elements are skipped.
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Boundary;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LinearRing;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Polygon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads only Document, Placemark, Polygon and LinearRing elements, with their names and
 * coordinates, and keeps just the first such feature under the root. Every other KML element is
 * dropped, unlike simpleKML, which maps the whole KML model.
 */
public class Serializer {
    public Kml read(String kml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(kml))).getDocumentElement();
        if (!name(root).equals("kml")) {
            throw new IOException("not a KML document");
        }
        for (Element child : children(root)) {
            Feature feature = feature(child);
            if (feature != null) return new Kml(feature);
        }
        return new Kml(null);
    }

    private static String name(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) children.add((Element) node);
        }
        return children;
    }

    private static Element child(Element element, String childName) {
        for (Element child : children(element)) {
            if (name(child).equals(childName)) return child;
        }
        return null;
    }

    private static String childText(Element element, String childName) {
        Element child = child(element, childName);
        return child == null ? null : child.getTextContent().trim();
    }

    private static Feature feature(Element element) {
        if (name(element).equals("Document")) {
            List<Feature> features = new ArrayList<>();
            for (Element child : children(element)) {
                Feature feature = feature(child);
                if (feature != null) features.add(feature);
            }
            return new Document(childText(element, "name"), features);
        }
        if (name(element).equals("Placemark")) {
            List<Geometry> geometries = new ArrayList<>();
            for (Element child : children(element)) {
                Geometry geometry = geometry(child);
                if (geometry != null) geometries.add(geometry);
            }
            return new Placemark(childText(element, "name"), geometries);
        }
        return null;
    }

    private static Geometry geometry(Element element) {
        if (name(element).equals("Polygon")) {
            Element outer = child(element, "outerBoundaryIs");
            Element ring = outer == null ? null : child(outer, "LinearRing");
            return new Polygon(outer == null ? null : new Boundary(ring == null ? null : linearRing(ring)));
        }
        if (name(element).equals("LinearRing")) {
            return linearRing(element);
        }
        return null;
    }

    private static LinearRing linearRing(Element element) {
        String coordinates = childText(element, "coordinates");
        return new LinearRing(coordinates == null ? null : new Coordinates(coordinates));
    }
}
