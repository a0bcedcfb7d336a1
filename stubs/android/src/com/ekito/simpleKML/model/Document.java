// Stand-in for simpleKML's Document (com.ekito:simpleKML, not served): a KML Document and the features in it.
package com.ekito.simpleKML.model;

import java.util.List;

public class Document extends Feature {
    private final List<Feature> featureList;

    public Document(String name, List<Feature> featureList) {
        super(name);
        this.featureList = featureList;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
