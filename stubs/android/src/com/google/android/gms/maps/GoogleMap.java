// Stand-in for Google Maps' GoogleMap (play-services-maps), which needs Google Play services and Google's servers. It keeps
// what the app puts on the map (markers, polygons, camera, style, UI settings) so that it can be read back, and hands a
// click, a long press or an info-window click from simulateMapClick/simulateMapLongClick/simulateInfoWindowClick to the
// listeners the app sets. Nothing is drawn.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** The map's view, whose size a bounds update fits into. */
    View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private LatLngBounds cameraBounds;
    private MapStyleOptions mapStyle;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Moves at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    /**
     * A bounds update centres the camera on the bounds and picks the largest zoom (256 dp world at zoom 0, Mercator
     * latitudes) at which they fit in the view less the padding; with no laid-out view the zoom stays.
     */
    private void apply(CameraUpdate update) {
        if (update.bounds == null) {
            cameraPosition = update.position;
            cameraBounds = null;
            return;
        }
        LatLngBounds b = update.bounds;
        float zoom = cameraPosition.zoom;
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - 2.0 * update.padding) / density;
        double height = (view.getHeight() - 2.0 * update.padding) / density;
        if (width > 0 && height > 0) {
            double lonFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
            double latFraction = (mercator(b.northeast.latitude) - mercator(b.southwest.latitude)) / (2 * Math.PI);
            double fit = Math.min(log2(width / 256.0 / lonFraction), log2(height / 256.0 / latFraction));
            zoom = (float) Math.max(2.0, Math.min(21.0, fit));
        }
        cameraBounds = b;
        cameraPosition = new CameraPosition(b.getCenter(), zoom);
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    // What a test reads back and how it acts on the map in place of a user.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** The bounds of the last bounds update, or null when the last update set a position. */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    /** A tap on the map: closes the open info windows, then calls the click listener. */
    public void simulateMapClick(LatLng latLng) {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    public void simulateMapLongClick(LatLng latLng) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(latLng);
        }
    }

    /** A tap on the info window of a marker; only an info window that is shown can be tapped. */
    public void simulateInfoWindowClick(Marker marker) {
        if (marker.isInfoWindowShown() && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
