/*
 * Finds the parking zone for a map point, by device position, long press or a swiped zone picker,
 * then draws that zone's polygons and passes the zone to the timer controls. LocationTask polls
 * PositionFragment in the background until a fix is accurate enough or a pass counter runs out.
 * The fix becomes lastLocation, whose query key both names the "getZona" request and indexes
 * zoneCache. Every server call goes through the shared ApiViewModel and comes back through
 * handleServerResponse, which dispatches on the action name. While the manual selector is expanded
 * or animating, position results leave the selection alone.
 */
package it.norrezo.android.parkappy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Boundary;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LinearRing;
import com.ekito.simpleKML.model.Placemark;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.Comune;
import it.norrezo.android.parkappy.model.MarkerInfo;
import it.norrezo.android.parkappy.model.ResultZona;
import it.norrezo.android.parkappy.model.Zona;
import it.norrezo.android.parkappy.model.api.GetComuni;
import it.norrezo.android.parkappy.model.api.GetKMLZona;
import it.norrezo.android.parkappy.model.api.GetZona;
import it.norrezo.android.parkappy.model.api.GetZone;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import dialog.AlternativePricesDialog;

import result.ApiResult;

import permission.PermissionCallback;
import permission.PermissionResultListener;

import response.ApiResponse;

import app.parking.util.ApiViewModel;
import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

/**
 * Listens to the map's clicks, location updates, permission results, the timer broadcast, and the
 * city, zone list, subzone and alternative price pickers. selfListener is this same instance, and
 * it is the reference each dialog receives as its listener.
 */
public class MapFragment extends Fragment implements
        BackButtonPressedListener,
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        PositionFragment.LocationChangedListener,
        ZoneListFragment.SelectionListener,
        ListDialogFragment.DialogCallback,
        SubzoneSelectorFragment.SubzoneSelectedListener,
        AlternativePricesDialog.SelectionListener,
        GoogleMap.SnapshotReadyCallback,
        PermissionCallback,
        BroadcasterObserver
{

    protected static String TAG = "MapFragment";

    protected LayoutInflater layoutInflater;
    protected RelativeLayout rootContainer;
    protected RelativeLayout mapContainer;
    protected FrameLayout moreZonesBg;
    protected FrameLayout alternativePricesBg;
    protected ImageView zonesOverlay;
    protected TextView alternativePricesLabel;
    protected ImageView alternativePricesArrow;
    protected TextView zoneSelectedLabel;
    protected TextView priceInfoLabel;
    protected ViewPager2 zonesPager;
    protected ImageView errorZonesImage;
    protected TextView zoneArrow;
    protected ProgressBar zoneSpinner;
    protected RelativeLayout manualSelectorContainer;
    protected TextView manualConfirmButton;
    protected TextView manualCancelButton;
    protected ViewGroup manualConfirmContainer;
    protected TextView manualSelectLabel;
    protected FrameLayout manualSelectBg;
    protected FrameLayout expandBg;
    protected ImageView expandButton;
    protected ImageView locateButton;
    protected ProgressBar locateSpinner;
    protected LinearLayout timeoutContainer;
    protected TextView timeoutCloseButton;
    protected ViewGroup cityLabelsContainer;
    protected TextView cityLabel;
    protected TextView cityValue;
    protected TextView changeCityLabel;
    /**
     * Set in onViewCreated from the activity's ViewModelProvider. Each request method below calls
     * it without a check, so they expect the view to have been created first.
     */
    ApiViewModel sharedModel = null;
    /**
     * Created by requestComuni only when null, and dismissed and nulled by whichever handled
     * response comes first. Null therefore means no progress dialog is open.
     */
    public AlertDialog progressDialog = null;

    protected Marker currentMarker;
    protected TextView subzoneTitle;
    /**
     * A delayed selection scheduled by onZoneSettled. onPageScrolled cancels it and nulls both
     * fields when the user drags again outside settling, and the idle-state callback settles a
     * page itself only while scrollHandler is null.
     */
    private Runnable pendingScroll;
    private Handler scrollHandler;
    protected MapFragment selfListener = this;
    /**
     * settledPage is the page last reported by onPageSelected. currentPage is the page nearest the
     * centre during a drag, so onZonePageChanged fires once per crossing and not on every scroll
     * frame.
     */
    private int settledPage = 0;
    private int currentPage = 0;
    private int scrollState = ViewPager2.SCROLL_STATE_IDLE;

    protected TimerControlsFragment timerControls = null;
    protected LicensePlateSelectionFragment licensePlateFragment = null;

    protected SupportMapFragment mapFragment;
    protected GoogleMap googleMap;
    protected PermissionResultListener activityCallback;

    /**
     * Tariff id mapped to the coordinate strings returned by getKMLZona. It is created on the
     * first non-empty KML response, and loadZoneKml reads it before asking the server.
     */
    public HashMap<Integer, List<String>> kmlCache;
    /**
     * Picker entries from buildZoneItems. Index 0 is an empty entry, so pager page p maps to
     * mainZones index p-1. The list is null before zones arrive and after resetZoneData.
     */
    protected ArrayList<PickerItem> zoneItems;

    /**
     * expandAnimating, expanded and collapsedHeight belong to toggleExpand. The zoneSelector flags
     * track the manual selector, and many methods return early or branch on them.
     */
    protected boolean expandAnimating = false;
    protected boolean expanded = false;
    protected boolean zoneSelectorAnimating = false;
    protected boolean zoneSelectorExpanded = false;
    protected int collapsedHeight = 0;
    protected ViewGroup mapLoaderLayer;
    protected Zona selectedZone = null;
    protected Zona selectedSubzone = null;
    /**
     * A zone picked in the alternative prices dialog while the zone list was still null. The
     * "getZone" handler applies it before building the selector, then clears it.
     */
    protected Zona pendingZone = null;
    /**
     * Written only by setSelectedZone calls with isManual false, so it keeps the zone found by
     * position. Cancel and collapse paths restore the selection from it.
     */
    protected Zona lastZoneFromLocalization = null;
    /**
     * Passed on to timerControls.createPricesList and reused by the dialog callbacks, so a later
     * pick keeps the manual or automatic mode of the current selection.
     */
    private boolean manualSelection = false;
    protected GetZone zoneResponse = null;
    /**
     * Zones near the located point, taken from the last applied getZona result. A non-empty list
     * keeps the more-zones button visible.
     */
    protected List<Map<String,Zona>> neighboringZones = null;
    /**
     * Title and snippet of the user marker. refreshUserMarker redraws from it after the marker is
     * removed.
     */
    protected MarkerInfo markerInfo = null;
    /**
     * Holds a minute value read from getMinute, with -1 meaning no broadcast has arrived yet.
     * onReceiveBroadcast compares parities against it.
     */
    protected int lastTickSecond = -1;

    protected LocationTask locationTask;
    protected Location lastDetectedLocation = null;
    protected Location lastLocation = null;
    protected Location longClickLocation = null;
    /**
     * Count of LocationTask loop passes. A reset sets it to -1, so the first pass brings it to 0.
     * It is volatile and changed under the fragment's lock because the background loop and
     * onLocationChanged both write it.
     */
    protected volatile int positionTimer = -1;
    protected boolean positionTimeoutDisabled = false;
    /**
     * Smallest accuracy, in metres, seen among fixes of 100 m or worse. It starts at 1000 so the
     * first such fix always counts as an improvement.
     */
    protected float bestAccuracy = 1000.0F;
    /**
     * The first camera move zooms to 17. After that, moves keep the user's zoom.
     */
    protected boolean initialZoom = true;
    /**
     * True while the spinner replaces the locate button. It stops updateLocationUi from toggling
     * the views again on each progress tick.
     */
    protected boolean locating = false;
    /**
     * Key of the getZona request in flight, or "" when none is. requestZoneInfo skips a request
     * equal to it, and the handler accepts only a response whose params rebuild to it.
     */
    protected String pendingRequestKey = "";
    /**
     * Point where the info marker is drawn. setUserMarker sets it, and refreshUserMarker and
     * showUserSelectedLocation read it.
     */
    protected LatLng userSelectedPosition;
    protected LatLng longClickPosition;
    protected boolean attached = false;
    /**
     * zonePolygons holds the polygons currently on the map so clearZonePolygons can remove them.
     * zoneBoundsPoints holds every vertex of the last parsed KML, which zoomToZoneBounds uses to
     * fit the camera.
     */
    protected ArrayList<Polygon> zonePolygons = new ArrayList<>();
    protected ArrayList<LatLng> zoneBoundsPoints = new ArrayList<>();
    /**
     * Set by a long press so that collapsing the selector does not move the camera back to the
     * user position. The collapse clears it when it ends.
     */
    protected boolean skipCameraFit = false;
    /**
     * getComuni responses are acted on only while this is true, so a response the city flow did
     * not ask for is ignored.
     */
    protected boolean comuniRequested = false;
    /**
     * Set by the locate button so that startPositionTask asks for permission again even when the
     * prefs say it was asked before. Cleared by onPermissionResult.
     */
    protected boolean permissionRequested = false;
    protected AudioManager audioManager;
    /*
    con 100 si intende che nessuna richiesta al gps è stata ancora fatta
    con 200 che la richiesta al gps è in corso
    con 300 che gps è disabilitato
    con 400 che la posizione è stata trovata
    con 500 che la posizione non è stata trovata
    con 600 che la connessione è fallita
    */
    protected int positionStatus = 100;
    /**
     * getZona responses keyed by the request key. updateCameraPosition reads them so a point
     * already looked up shows its marker without a new request.
     */
    protected HashMap<String, GetZona> zoneCache = new HashMap<>();
    /**
     * mainZones has one zone per picker entry after the empty one. subzonesByGroup maps a group
     * short name to its subzones in server order. buildZoneItems rebuilds both.
     */
    protected ArrayList<Zona> mainZones = new ArrayList<>();
    protected HashMap<String,ArrayList<Zona>> subzonesByGroup = new HashMap<>();
    /**
     * Guards against stacking permission dialogs. Each dialog button clears it.
     */
    protected boolean permissionDialogShown = false;
    /**
     * Set from the configuration in onMapReady. It picks the polygon fill colour in
     * loadKmlPolygons.
     */
    protected boolean nightMode = false;

    /**
     * Volatile because the LocationTask loop reads it on a background thread. A long press or the
     * manual select button sets it, ending the wait loop with status 500.
     */
    protected volatile boolean userInteracted = false;
    /**
     * Tariff id mapped to zone for the options of the latest alternative prices dialog.
     * onPositiveClick resolves the chosen value here.
     */
    protected HashMap<Integer,Zona> alternativeZonesById = new HashMap<>();


    /* COSTRUTTORI */
    public MapFragment() {
        Log.d(TAG, "mapFragment Constructor");
    }



    /* METODI */

    /**
     * Called when the zone info task is completed
     * @param zoneResponse - the zona response from zone info task
     */
    protected void applyZoneResult(GetZona zoneResponse, boolean isManual) {
        /* Get the ResultZona data type
           this data is used to set current zone marker info
           and assign current and near zones */
        ResultZona result = getSimpleResult(zoneResponse);

        // Check if current zone is not null and set mSelectedZone consequently
        if (result.getZone() != null ) {
            // getSimpleResult returns null when the response carries no result, so callers pass a
            // response whose getResult() is non-null, as handleServerResponse checks.
            Log.i(TAG, "checkZoneResult RESP ZONA IS NOT NULL ");
            // The manual flag is passed through, so a result that comes from positioning also
            // becomes lastZoneFromLocalization.
            setSelectedZone(result.getZone(), isManual);
        } else {
            Log.i(TAG, "checkZoneResult RESP ZONA IS NULL ");
            setSelectedZone(null, isManual);
        }

        // A non-empty neighbour list both shows the more-zones button and opens the zone list
        // right away. An empty or missing list hides the button.
        if (result.getNeighboringZones() != null) {
            Log.i(TAG, "zoneLimitrofe IS NOT  NULL ");
            neighboringZones = result.getNeighboringZones();
            if (neighboringZones.size() > 0) {
                showMoreZones();
                showMoreZonesDialog();
            } else {
                hideMoreZones();
            }
        } else {
            Log.i(TAG, "neighboring Zones Are NULL ");
            hideMoreZones();
        }
    }


    /**
     * Start the Comuni task
     */
    protected void requestComuni() {
        Log.d("COMUNI", ">> Start task GET COMUNI");

        // Set Progress dialog
        if (progressDialog == null) {
            // Reuses an open dialog instead of stacking a second one. Whichever comuni response
            // arrives dismisses it.
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        }
        // A GET with no params. handleServerResponse acts on the answer only while comuniRequested
        // is true, then stores the list in SessionData under "SD_Comuni".
        sharedModel.request("getComuni", GetComuni.class, ResponseType.JSON, null, HTTPMethod.GET, "parkappy", false,null, null);
    }

    public void showComuniDialog() {
        // Get the comuni data
        List<Map<String, Comune>> comuniData = (List<Map<String, Comune>>) SessionData.INSTANCE.get("SD_Comuni");
        // labels and values are parallel lists, so index i in both is the same city. Each value is
        // the city id as a string, which onItemSelected2 turns back with parseInt.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        if (comuniData != null) {
            Log.d("COMUNI SELECTOR", "START CREATING LIST");
            for (Map<String, Comune> item : comuniData) {
                Comune singleComuneData = item.get("comune");
                labels.add(singleComuneData.getName());
                values.add(String.valueOf(singleComuneData.getId()));
                Log.d("COMUNI SELECTOR", "nome = " + singleComuneData.getName());
                Log.d("COMUNI SELECTOR", "id_comune = " + singleComuneData.getId());
            }
        }
        // The current city id becomes the preselected value. The dialog is not cancelable, so it
        // closes only through a selection.
        Integer currentComuneId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneId");
        // Display the dialog
        ListDialogFragment comuniDialog = ListDialogFragment.newInstance(String.format("%1$d",currentComuneId), labels, values);
        comuniDialog.setListener(selfListener);
        comuniDialog.setCancelable(false);
        comuniDialog.show(getActivity().getSupportFragmentManager(),"FilteredComuniSelectorFragmentDialog");
    }

    /**
     * Start the Zones task
     */
    protected void requestZones() {
        // Without an activity or a current city id, nothing is sent and the picker stays as it
        // was.
        Integer comuneId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneId");
        // If activity is not null
        if (getActivity() != null && comuneId != null) {
            if (errorZonesImage != null) {
                errorZonesImage.setVisibility(View.GONE);
            }
            Log.d(TAG, "Start get zone task with comune id = " + comuneId);

            // Get the device ID
            ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
            String idDevice = parkingUtils.getAndroidId(requireContext());

            // Create the API params
            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", idDevice);
            params.put ("id_comune", String.valueOf(comuneId));

            // A successful answer is stored in zoneResponse and builds the picker. A failed or
            // empty one shows errorZonesImage, and tapping it retries through onRetryZonesClick.
            sharedModel.request(
                    "getZone",
                    GetZone.class,
                    ResponseType.JSON,
                    params,
                    HTTPMethod.POST,
                    "parkappy",
                    false,
                    null,
                    null
            );
        }

    }

    /**
     * Parses a KML string off the main thread and draws its polygons in onPostExecute. Both
     * outcomes hide the map loader and re-enable pager swipes and map scrolling, which the callers
     * of loadZoneKml disabled before the request.
     */
    private class KmlPolygonTask extends AsyncTask<String, String, Kml> {

        int fillColor;
        Serializer kmlSerializer;

        public KmlPolygonTask(int fillColor) {
            this.fillColor = fillColor;
            this.kmlSerializer = new Serializer();
        }

        /**
         * Any parse failure is logged and leaves kml null. onPostExecute then only unlocks the UI
         * and fits the camera.
         */
        @Override
        protected Kml doInBackground(String... params){
            Log.d(TAG, "read started");
            Kml kml = null;
            try {
                String kmlstr_crs = params[0];
                kml = kmlSerializer.read(kmlstr_crs);
                Log.d(TAG, "parsing done");
            }catch(IOException e) {
                Log.e(TAG,e.getMessage());
            }catch(Exception e){
                StringWriter sw  = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String logMessageStr = sw.toString();
                Log.e(TAG,"StackTrace " + logMessageStr);
                Log.e(TAG,"Errore non riconosciuto = " + e.getMessage());
            }

            Log.d(TAG, "read done");
            return kml;
        }

        @Override
        protected void onPostExecute(Kml kml1) {
            // Without a parse result, the loader is still hidden and input restored, so a bad KML
            // cannot leave the pager locked.
            if (kml1 == null) {
                hideMapLoader();
                zonesPager.setUserInputEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                zoomToZoneBounds();
                return;
            }
            Log.d(TAG,"Kml root name is = " + kml1.getFeature().getName());
            // The root feature is cast to Document, which matches the layout.kml template that
            // loadKmlPolygons fills in.
            Document doc = (Document) kml1.getFeature();
            Iterator<Feature> iterator = doc.getFeatureList().iterator();

            // A fresh list per parse keeps the camera fit to this zone alone. Polygons go into
            // zonePolygons, which loadZonePolygons cleared first.
            zoneBoundsPoints = new ArrayList<>();
            while (iterator.hasNext()) {
                Feature item = iterator.next();
                Log.d(TAG, "Kml child name is = " + item.getName());

                if (item instanceof Placemark) {
                    // Only each polygon's outer boundary is read. For example, two placemarks with
                    // five coordinates each add two polygons and ten bound points.
                    for (Geometry geometry : ((Placemark) item).getGeometryList()) {
                        if (geometry instanceof com.ekito.simpleKML.model.Polygon) {
                            Boundary geometryBounds = ((com.ekito.simpleKML.model.Polygon) geometry).getOuterBoundaryIs();
                            if (geometryBounds != null) {
                                LinearRing geometryPoints = geometryBounds.getLinearRing();
                                if (geometryPoints != null) {
                                    PolygonOptions polygonOptions = new PolygonOptions();

                                    Coordinates coordinates = geometryPoints.getCoordinates();
                                    if (coordinates != null) {
                                        ArrayList<Coordinate> list = coordinates.getList();
                                        for (int i = 0; i < list.size(); i++) {
                                            Coordinate coordinate = list.get(i);
                                            LatLng polygonPoint = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                                            polygonOptions.add(polygonPoint);
                                            zoneBoundsPoints.add(polygonPoint);
                                        }
                                    }

                                    polygonOptions.fillColor(fillColor);
                                    polygonOptions.strokeWidth(1.2F);
                                    zonePolygons.add(googleMap.addPolygon(polygonOptions));
                                }
                            }
                        }
                    }
                }
            }
            // zoomToZoneBounds runs after every polygon is added, so the fit covers all of them
            // plus the last detected location.
            hideMapLoader();
            zonesPager.setUserInputEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            zoomToZoneBounds();
        }
    }

    protected void loadKmlPolygons(List<String> coordinatesList) {
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        // Both templates come from the app assets. Each coordinate string fills one placemark
        // copy, and the joined copies replace __PLACEMARKS__ in the layout.
        String layoutTemplate = parkingUtils.readAssetFile(requireContext(),"layout.kml");
        String placemarkTemplate = parkingUtils.readAssetFile(requireContext(),"placemark.kml");
        String layout, placemark;
        StringBuilder placemarks = new StringBuilder();

        if (coordinatesList.size() > 0) {
            // __INDEX__ is 1-based. A list of two coordinate strings yields placemarks numbered
            // "1" and "2", and an empty list leaves __PLACEMARKS__ as an empty string.
            for (int i = 0; i < coordinatesList.size(); i++) {
                String coords = coordinatesList.get(i);
                placemark = placemarkTemplate.replace("__COORDINATES__",coords);
                placemark = placemark.replace("__INDEX__",String.format("%d",i+1));
                placemarks.append(placemark);
            }
        }
        layout = layoutTemplate.replace("__PLACEMARKS__",placemarks.toString());

        // Create the kml polygon task based on mode
        KmlPolygonTask polygonTask;
        // The fill colour is chosen by nightMode, which onMapReady set from the system night flag.
        if (nightMode) {
            polygonTask = new KmlPolygonTask(1727657481);
        } else {
            polygonTask = new KmlPolygonTask(1715746523);
        }

        // Start the task
        polygonTask.execute(layout);
    }

    /**
    * Start the Zone Info task
     */
    protected void requestZoneInfo() {
        // The key comes from buildLocationParams, so it changes with lastLocation's point or
        // accuracy. The same point asked again while its request is still pending sends nothing.
        String requestKey = buildRequestKey();
        // Start the zone data task if request is different from last request
        if (!requestKey.equals(pendingRequestKey)) {
            // Save last sent request
            pendingRequestKey = requestKey;

            // Create params bundle
            HashMap<String,String> params = buildLocationParams();

            // Start Zones Info task
            sharedModel.request(
                    "getZona",
                    GetZona.class,
                    ResponseType.JSON,
                    params,
                    HTTPMethod.POST,
                    "parkappy",
                    false,
                    null,
                    null
            );
        }
    }

    private void loadZoneKml(Integer tariffId) {
        // A cache hit draws at once. A miss sends getKMLZona, whose handler stores the coordinates
        // under the requested id and calls back here, which then hits the cache.
        if (kmlCache != null && kmlCache.containsKey(tariffId) && kmlCache.get(tariffId) != null) {
            Log.i(TAG, "Using cached KML");
            loadKmlPolygons(kmlCache.get(tariffId));
        } else {
            Log.i(TAG, "Downloading KML for id_tariffa " + tariffId);
            HashMap<String, String> params = new HashMap<>();
            params.put("id_tariffa", String.valueOf(tariffId));
            // The id goes both in params and in the query string appended to the URL. The handler
            // reads "id_tariffa" back from the params to key the cache.
            String query = ParkingUtils.INSTANCE.buildQueryKey(params);
            sharedModel.request("getKMLZona", GetKMLZona.class, ResponseType.JSON, params, HTTPMethod.GET, "parkappy", false, null, null, "?" + query);
        }
    }

    protected GetZona getCachedZone(String locationKey) {
        return zoneCache.get(locationKey);
    }

    private void showTimeoutContainer() {
        timeoutContainer.setVisibility(View.VISIBLE);
        // bringToFront puts the close button above its siblings so it can still be tapped.
        timeoutCloseButton.bringToFront();
    }

    protected void hideTimeoutContainer() {
        timeoutContainer.setVisibility(View.GONE);
    }

    protected void showAlternativePricesBg() {
        alternativePricesBg.setVisibility(View.VISIBLE);

        // showHelp(1) takes a bitmap of this background, so it runs 200 ms later on the main
        // looper, after the view has become visible.
        new Handler(Looper.getMainLooper()).postDelayed(this::showFirstHelp, 200);
    }

    private void showFirstHelp() {
        showHelp(1);
    }

    protected void hideAlternativePricesBg() {
        alternativePricesBg.setVisibility(View.GONE);
    }

    protected void showAlternativePrices() {
        alternativePricesLabel.setVisibility(View.VISIBLE);
        alternativePricesArrow.setVisibility(View.VISIBLE);
    }

    protected void hideAlternativePrices() {
        alternativePricesLabel.setVisibility(View.GONE);
        alternativePricesArrow.setVisibility(View.GONE);
    }

    protected void showMoreZones() {
        moreZonesBg.setVisibility(View.VISIBLE);
    }

    protected void hideMoreZones() {
        moreZonesBg.setVisibility(View.GONE);
    }

    private void showManualSelectionContainer() {
        manualConfirmContainer.setVisibility(View.VISIBLE);
    }

    private void hideManualSelection() {
        manualConfirmContainer.setVisibility(View.GONE);
    }

    protected void hideManualSelectionLater() {
        // Posted to the UI thread, so callers on any thread can hide the confirmation bar.
        if (getActivity() != null) {
            // Run on UI thread
            getActivity().runOnUiThread(this::hideManualSelection);
        }
    }

    protected void showMapLoader() {
        mapLoaderLayer.setVisibility(View.VISIBLE);
    }

    protected void hideMapLoader() {
        mapLoaderLayer.setVisibility(View.GONE);
    }

    private void showZoneSpinner() {
        // The spinner and the error image are kept mutually exclusive, and onRetryZonesClick
        // switches back to the spinner.
        zoneSpinner.setVisibility(View.VISIBLE);
        errorZonesImage.setVisibility(View.GONE);
    }

    protected void showZoneError() {
        zoneSpinner.setVisibility(View.GONE);
        errorZonesImage.setVisibility(View.VISIBLE);
    }


    protected String buildRequestKey() {
        // Builds the same key requestZoneInfo sends and zoneCache uses, so cache lookup and
        // request dedupe agree for one location.
        HashMap<String,String> locationParams = buildLocationParams();
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        return parkingUtils.buildQueryKey(locationParams);
    }

    protected void updateCameraPosition(LatLng position) {
        // The cache key comes from lastLocation, not from position. Callers set lastLocation to
        // that same point first: updateLocationUi derives position from it, and onMapLongClick
        // assigns it.
        Log.d("TAG", "Set camera position");
        if(position != null){
            String requestKey = buildRequestKey();
            if (googleMap != null) {
                MarkerInfo markerInfo = null;
                // A cached response gives its marker text at once. A miss shows the loading string
                // and sends requestZoneInfo, whose answer fills zoneCache for the next call.
                if (hasZoneCached(requestKey)) {
                    GetZona zoneData = getCachedZone(requestKey);
                    ResultZona result = null;

                    if (zoneData != null) {
                        result = getSimpleResult(zoneData);
                    }

                    // If a cached response has no marker info, markerInfo stays null, and neither
                    // the marker nor the camera changes.
                    if (result != null && result.getMarkerInfo() != null) {
                        markerInfo = result.getMarkerInfo();
                    }
                } else {
                    Log.d("TAG", "INFO NOT ALREADY DOWNLOADED");
                    markerInfo = new MarkerInfo(
                            getActivity().getResources().getString(R.string.loading),
                            null
                    );
                    requestZoneInfo();
                }

                // Set the User Marker
                if (markerInfo != null) {
                    setUserMarker(position, markerInfo.getTitle(), markerInfo.getSnippet());

                    // Keep current zoom
                    float zoom;
                    // The first move zooms to 17. Later moves keep the current zoom, so
                    // re-locating does not undo the user's zoom.
                    if (initialZoom) {
                        zoom = 17.0F;
                    } else {
                        zoom = googleMap.getCameraPosition().zoom;
                    }

                    // Create the camera position
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(position)
                            .zoom(zoom)
                            .build();
                    initialZoom = false;
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    }

    protected void buildZoneSelector() {
        // Hides the loading spinner first, even if the activity is gone and the method returns
        // right after.
        zoneSpinner.setVisibility(View.GONE);

        if (getActivity() == null) return;

        // Create a pager based zone selector
        String title;
        PickerItem zoneItem;
        ArrayList<String> zoneLabels = new ArrayList<>();

        Log.d(TAG,"Create zone selector");
        // zoneItems is rebuilt from zoneResponse. buildZoneItems always puts the empty entry first
        // when zones were received, so get(0) exists here.
        this.zoneItems = buildZoneItems();
        for (int i=0; i<zoneItems.size(); i++) {
            zoneItem = zoneItems.get(i);
            title = zoneItem.label;
            zoneLabels.add(title);
        }
        ((ZoneListAdapter)zonesPager.getAdapter()).setItems(zoneLabels);
        // With no selection, the pager goes to the empty first page and the arrow prompts a
        // choice. ViewPager2 clamps -1 to page 0.
        if (selectedZone == null) {
            zoneArrow.setVisibility(View.VISIBLE);
            scrollToZone(-1);
            setZoneLabel(this.zoneItems.get(0).label);
        } else {

            zoneArrow.setVisibility(View.GONE);
            // With a selection, the pager goes to its entry. Only an index above 0, a real zone,
            // locks the pager and map and loads its polygons until KmlPolygonTask or the KML
            // handler unlocks them.
            int scrollZonesTo = getZoneIndex(selectedZone);
            int scrollSubzonesTo = getSubzonePosition(selectedZone);

            Log.d(TAG,"createZoneSelector FINISHED - ScrollZonesTO: " + scrollZonesTo + " AND SUBZONE INDEX IS = " + scrollSubzonesTo);
            scrollToZone(scrollZonesTo);
            setZoneLabel(this.zoneItems.get(scrollZonesTo).label);
            if (getZoneIndex(selectedZone) > 0) {
                showMapLoader();
                zonesPager.setUserInputEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                loadZoneKml(selectedZone.getTariffId());
            }
        }
    }

    protected int getSubzonePosition(Zona zone) {
        // Gives the index of the zone inside its group, matched by subzone name, or 0 when the
        // group, list or name is missing. For group B holding subzones named "1" and "2", a zone
        // named "2" gives 1.
        Log.d(TAG, "gettingSubzonePosition..");

        int subzonePosition = 0;
        if (zone != null && zone.getZoneShortName() != null) {
            String subzoneGroupName = zone.getZoneShortName();
            if (subzonesByGroup != null && subzonesByGroup.containsKey(subzoneGroupName)) {
                ArrayList<Zona> subzones = subzonesByGroup.get(subzoneGroupName);
                if (subzones != null) {
                    int position = 0;
                    for (Zona singleSubzone : subzones) {
                        String singleZoneSubzoneName = singleSubzone.getSubzoneName();
                        if (singleZoneSubzoneName != null && singleZoneSubzoneName.equals(zone.getSubzoneName())) {
                            Log.d(TAG, "gettingSubzonePosition - FOUND at " + position);
                            return position;
                        }
                        position ++;
                    }
                }
            }
        }

        return subzonePosition;
    }

    protected int getZoneIndex(Zona zone) {
        // Returns a pager page, where 0 is the empty entry. An alternative zone is first replaced
        // by its main zone when one is found.
        Log.d(TAG,"getZoneIndex");

        int zoneIndex = 0;
        if (zone == null) {
            return zoneIndex;
        } else if (isAlternativeZone(zone)) {
            // If is an alternative zone, try to find the main zone
            Zona mainZone = findMainZone(zone);

            // If main zone found, use it as start location
            if (mainZone != null) {
                zone = mainZone;
            }
        }

        // For a subzone, the page is one past the index of the first mainZones entry with the same
        // group name. For example, mainZones [A, B1] and a zone in group B give page 2.
        if (isSubzone(zone)) {
            Log.d(TAG,"getZoneIndex - is a subzone");
            if (mainZones != null) {
                Log.d(TAG,"getZoneIndex - mainZones size = " + mainZones.size());
                for(int i=0; i<mainZones.size(); i++) {
                    Zona singleZone = mainZones.get(i);
                    String zoneGroupName = zone.getZoneShortName();
                    String labelGroupName = singleZone.getZoneShortName();

                    Log.d(TAG,"selectedZoneGroupName = " + zoneGroupName);
                    Log.d(TAG,"groupName = " + labelGroupName);

                    if (zoneGroupName.equals(labelGroupName)) {
                        zoneIndex = i+1; // +1 because first is zero!
                        Log.d(TAG,"Position found at = " + zoneIndex);
                        break;
                    }
                }
            } else {
                Log.d(TAG,"getZoneIndex - mainZones are NULL");
            }
        } else {
            Log.d(TAG,"getZoneIndex - is a mainzone");
            // For a main zone, the page is the zoneItems entry whose key equals the zone's name.
            // If several match, the last one wins, and no match leaves 0.
            if (zoneItems != null) {
                for(int i=0; i<zoneItems.size(); i++) {
                    PickerItem item = zoneItems.get(i);
                    if (item.key.equals(zone.getName())) {
                        zoneIndex = i;
                    }
                }
            } else {
                Log.d(TAG,"getZoneIndex - zones are NULL");
            }
        }

        return zoneIndex;
    }

    protected Zona getSelectedZone() {
        return selectedZone;
    }

    protected boolean hasZoneCached(String locationKey) {
        return zoneCache.containsKey(locationKey);
    }

    protected void setSelectedZone(Zona z, boolean isManual) {
        // Every selection change passes through here. It also updates the timer controls, restores
        // the rows that onZonePageChanged faded to alpha 0, and rebuilds prices in the given mode.
        this.selectedZone = z;
        this.manualSelection = isManual;
        if (!isManual) {
            Log.d(TAG, "SET last zone from localization!");
            lastZoneFromLocalization = z;
        }
        timerControls.zone = z;
        timerControls.timeInfoRow.setAlpha(1.0F);
        timerControls.pricesInfoRow.setAlpha(1.0F);
        timerControls.createPricesList(this.manualSelection);
    }

    protected Zona getZoneAt(int index) {
        // Takes a mainZones index, which is a pager page minus one, so the empty page 0 maps to -1
        // and returns null.
        if (index >= 0) {
            return mainZones.get(index);
        }

        return null;
    }

    protected void resetZoneData() {
        // The lists become null, not empty. getZoneIndex and the pager callbacks check for null,
        // and the next buildZoneItems recreates them.
        zoneItems = null;
        mainZones = null;
        subzonesByGroup = null;
    }

    protected void clearSelectedSubzone() {
        setSelectedSubzone(null);
    }

    protected void resetPositionTimer() {
        // Back to -1 so the loop's next increment starts from 0. It is guarded by the same lock
        // the background loop uses.
        synchronized (this) {
            positionTimer = -1;
        }
    }

    protected void startPositionTask() {
        Log.d(TAG,"Start Position task");

        // If activity is not null
        if (getActivity() != null && getActivity() instanceof MainActivity) {

            // If necessary permissions granted start the location fragment
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Status 200, a GPS request in progress, is set before the task starts, so
                // updateLocationUi swaps the locate button for the spinner right away.
                positionStatus = 200;
                updateLocationUi();
                resetPositionTimer();

                // Start the position task (gets current position when available)
                locationTask = new LocationTask(this);
                locationTask.execute();
            } else {
                // If permission not already requested
                if (!PrefsHelper.INSTANCE.read(requireContext(), "user_data", "LOCATION_REQUESTED", false) || permissionRequested) {
                    activityCallback.requestPermission(20);
                }
            }
        }
    }

    protected void scrollToZone(int position) {
        Log.d(TAG, "SCROLLING TO " + position);
        // position is a pager page, where 0 is the empty entry.
        zonesPager.setCurrentItem(position);
    }

    protected void selectZone(int mainPos, int subzonePos, boolean isManual) {
        // mainPos is a mainZones index. A grouped zone is swapped for its subzone at subzonePos;
        // for group B [B1, B2], a subzonePos of 1 gives B2.
        Zona singleZone = getZoneAt(mainPos);

        if (singleZone != null) {
            // A zone without a group name has no subzones. The session review flag is reset and
            // the subzone title is hidden.
            if (singleZone.getZoneShortName() == null || singleZone.getZoneShortName().isEmpty()) {
                SessionData.INSTANCE.set("SD_CurrentParkingZoneReviewed", Boolean.FALSE, false);
                showSubzoneTitle(null);
            } else {
                String subzoneGroup = singleZone.getZoneShortName();

                ArrayList<Zona> mSubzones = subzonesByGroup.get(subzoneGroup);
                // A missing group or an out-of-range subzonePos leaves no zone. Price info,
                // selection and polygons are then all cleared.
                if (mSubzones != null && subzonePos < mSubzones.size()) {
                    singleZone = mSubzones.get(subzonePos);
                    setSelectedSubzone(singleZone);
                    showSubzoneTitle(singleZone);
                }  else {
                    singleZone = null;
                }
            }
        } else {
            singleZone = null;
        }

        // Price text, selection and polygons are all updated from the same resolved zone, whether
        // it is null or not.
        updatePriceInfo(singleZone);
        setSelectedZone(singleZone, isManual);
        loadZonePolygons(singleZone);
    }

    protected void setSelectedSubzone(Zona zone) {
        selectedSubzone = zone;
    }

    protected void refreshUserMarker() {
        // The old marker is removed before redrawing, so at most one marker from this method is on
        // the map.
        if (currentMarker != null) {
            currentMarker.remove();
        }

        if (userSelectedPosition != null) {
            addInfoMarker(userSelectedPosition, markerInfo);
        }
    }

    protected void addInfoMarker(LatLng position, MarkerInfo markerInfo) {
        if (position != null) {
            MarkerOptions marker = new MarkerOptions().position(position);
            // The title is set only when non-empty. getTitle() is read without a null check,
            // unlike the snippet, so a MarkerInfo here is expected to carry a title.
            if (markerInfo != null && !markerInfo.getTitle().isEmpty()) {
                marker.title(markerInfo.getTitle());
            }
            if (markerInfo != null && markerInfo.getSnippet() != null && !markerInfo.getSnippet().isEmpty()) {
                marker.snippet(markerInfo.getSnippet());
            }
            currentMarker = googleMap.addMarker(marker);
            // The info window opens right away, so the zone text shows without a tap.
            currentMarker.showInfoWindow();
        }
    }

    protected void setUserMarker(LatLng position, String title, String subtitle) {
        userSelectedPosition = position;
        if (currentMarker != null) {
            currentMarker.remove();
        }
        // The text is kept in markerInfo so later refreshes redraw the same title and snippet.
        markerInfo = new MarkerInfo(title, subtitle);
        refreshUserMarker();
    }

    protected void animateManualSelectorIn() {
        // Ignored while another selector animation runs. Otherwise the selector collapses from 72
        // dp to 0 and the city labels from 30 dp to 0, both over 500 ms.
        if (zoneSelectorAnimating) return;
        /* Collapse the manual zone selection container */
        zoneSelectorAnimating = true;

        // Start the height collapse animation
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        Animation heightAnimation = new HeightAnimation(manualSelectorContainer, parkingUtils.dpToPx(requireContext(), 72), 0);
        heightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimation.setFillEnabled(false);
        heightAnimation.setFillAfter(false);
        heightAnimation.setDuration(500);
        heightAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                manualSelectLabel.setText(getActivity().getResources().getString(R.string.select_zone_manually_label));
                // Unless a long press asked to keep the view, the camera returns to the user
                // marker and the position-derived zone is restored, but only when a fix was
                // detected at some point.
                if (!skipCameraFit) {
                    if (lastDetectedLocation != null) {
                        if(userSelectedPosition != null) {
                            animateCameraTo(userSelectedPosition, 15.0F);
                        }
                        lastLocation = lastDetectedLocation;
                        if (lastZoneFromLocalization != null)  {
                            Log.d(TAG, "Hide Zone Selector Container... mLastZoneFromLocalization IS NOT NULL");
                            // Reset the last zone (gps localized)
                            setSelectedZone(lastZoneFromLocalization, false);

                        } else {
                            Log.d(TAG, "Hide Zone Selector Container... mLastZoneFromLocalization IS NULL");
                        }
                        // lastLocation was just set to lastDetectedLocation above, so this test is
                        // false when a fix exists, and the info marker is redrawn.
                        if (getSelectedZone() == null && lastLocation == null) {
                            showLastDetectedMarker();
                        } else {
                            refreshUserMarker();
                        }
                    }
                }

                if (neighboringZones != null && neighboringZones.size() > 0) {
                    showMoreZones();
                } else {
                    hideMoreZones();
                }

                // Set the UI
                clearZonePolygons();
                zoneSelectorAnimating = false;
                zoneSelectorExpanded = false;
                longClickLocation = null;
                skipCameraFit = false;

                // The alternative prices bar reappears after collapse when the zone has
                // facilitations, which may also trigger help type 1.
                if (hasAlternativePrices()) {
                    showAlternativePricesBg();
                }
            }
        });
        manualSelectorContainer.setAnimation(heightAnimation);

        Animation heightAnimation2 = new HeightAnimation(cityLabelsContainer, parkingUtils.dpToPx(requireContext(), 30), 0);
        heightAnimation2.setDuration(500);
        cityLabelsContainer.setAnimation(heightAnimation2);
    }

    private void requestLocationPermission() {
        // Casts the activity to PermissionResultListener and uses request code 20, the code
        // onPermissionResult handles.
        PermissionResultListener permissionResultListener = (PermissionResultListener) getActivity();
        permissionResultListener.requestPermission(20);
    }

    protected void showPermissionDialog() {
        // The flag blocks a second dialog. Each of the three buttons clears it: close only
        // dismisses, OK requests permission again, and the settings button opens this app's
        // details screen.
        if(permissionDialogShown) return;
        permissionDialogShown = true;
        ((MainActivity) getActivity()).showAlertDialog(getResources().getString(R.string.read_phone_state_permissions_dialog_title),
                getResources().getString(R.string.access_fine_location_permissions_dialog_message), false,
                getResources().getString(R.string.alert_dialog_close),
                () -> {
                    // Set permission dialog not showing
                    permissionDialogShown = false;
                    return null;
                },
                getResources().getString(R.string.feedback_dialog_ok),
                () -> {
                    // Reset permission dialog request variable
                    permissionDialogShown = false;

                    // Positive button clicked
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(this::requestLocationPermission);
                    }
                    return null;
                },
                getResources().getString(R.string.go_to_settings_button),
                () -> {
                    permissionDialogShown = false;
                    // Open settings
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                    return null;
                });
    }

    protected void showMoreZonesDialog() {
        // The zone list receives the neighbour zones and the current selection as serializable
        // arguments, and reports a choice back through onZoneSelected.
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity == null) return;

        /* Instantiate a new "zone list" fragment
            and place it in the stack adding it to zone list*/
        ZoneListFragment zoneListFragment = new ZoneListFragment();
        Bundle args = new Bundle();
        args.putSerializable("zones", (Serializable) neighboringZones);
        if (getSelectedZone() != null) {
            Log.d(TAG, "Selected Zone is = " + getSelectedZone().getName());
            args.putSerializable("zone", getSelectedZone());
        } else {
            Log.d(TAG, "Selected Zone is NULL");
        }
        zoneListFragment.setArguments(args);
        // Listen to the selection to set the right marker
        zoneListFragment.setSelectionListener(this);
        // Add the new fragment to the stack
        mainActivity.addFragment(
                zoneListFragment,
                R.anim.slide_in_bottom,
                R.anim.slide_out_bottom,
                false
        );
    }

    private void onRetryZonesClick(View view) {
        // Shows the spinner first, then asks again. A failure brings the error image back through
        // showZoneError.
        getActivity().runOnUiThread(this::showZoneSpinner);
        requestZones();
    }

    private void onCityClick(View view) {
        // If cities are already in the session, the choice opens at once. Otherwise the request is
        // sent with comuniRequested set, so its response opens it.
        if (SessionData.INSTANCE.get("SD_Comuni") != null) {
            // If comuni already downloaded, select the comune
            selectComune();
        } else {
            // Else start the task and show the comuni once they are received
            comuniRequested = true;
            requestComuni();
        }
    }

    private void onManualCancelClick(View view) {
        // Cancel goes back to the zone found by position, or to none, resets the pager to its
        // empty page and collapses the selector.
        if (lastZoneFromLocalization != null) {
            setSelectedZone(lastZoneFromLocalization, false);
        } else {
            setSelectedZone(null, false);
        }

        scrollToZone(-1);

        hideManualSelectionLater();
        animateManualSelectorIn();
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {

    }

    private void onManualConfirmClick(View view) {
        // Confirm only hides the bar, so the manually chosen zone stays selected.
        hideManualSelectionLater();
    }

    private void onTimeoutCloseClick(View view) {
        Log.d(TAG,"TIMEOUT ALERT CLOSE TOUCHED!!");
        hideTimeoutContainer();
    }

    private void onMoreZonesClick(View view) {
        Log.d(TAG,"MORE ZONES on click");
        // Show more zones in separated view
        getActivity().runOnUiThread(this::showMoreZonesDialog);
    }

    protected void animateCameraTo(LatLng latLng, float zoom) {
        // A null point is ignored. The camera animates to the point at the given zoom.
        if(latLng != null){
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(zoom)
                    .build();

            Log.d("TAG", "Animate camera to new position");
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void startLocating() {
        // Marks the request as coming from the button, so startPositionTask asks for permission
        // even when the prefs record an earlier ask.
        permissionRequested = true;
        startPositionTask();
    }

    private void moveCameraToLastLocation() {
        // Dereferences lastDetectedLocation. Its caller posts this only after checking the field
        // is non-null.
        LatLng lastLocation = new LatLng(lastDetectedLocation.getLatitude(), lastDetectedLocation.getLongitude());
        animateCameraTo(lastLocation, 15.0F);
    }

    private Unit openLocationSettings() {
        // Returns a Kotlin Unit, so it can serve as a dialog button action.
        Intent gpsOptionsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
        return null;
    }

    private void onLocationTimedOut() {
        // Status 300 marks the GPS as disabled, so updateLocationUi puts the locate button back
        // instead of the spinner.
        positionStatus = 300;
        updateLocationUi();
    }

    private Unit onGpsDialogClose() {
        getActivity().runOnUiThread(this::onLocationTimedOut);
        return null;
    }

    private void onLocateClick(View v) {
        Log.d(TAG, "Locate on click");
        // Without permission, it explains and offers to ask. With permission but GPS off, it
        // offers the location settings.
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        } else {
            if (getPositionFragment() != null && !getPositionFragment().isGpsEnabled()) {
                Log.e(TAG, "Show GPS disabled error dialog!");

                ((MainActivity) getActivity()).showAlertDialog(
                        getResources().getString(R.string.location_services_disabled),
                        getResources().getString(R.string.enable_location),
                        false,
                        getResources().getString(R.string.close_action),
                        this::onGpsDialogClose,
                        getResources().getString(R.string.go_to_settings_button),
                        this::openLocationSettings,
                        null,
                        null
                );
            } else {
                Log.i(TAG, "Post reset position fragment");
                // With the selector collapsed, a new positioning run starts. With it expanded, the
                // camera only returns to the last detected fix, so the manual choice is kept.
                if (!zoneSelectorExpanded) {    // MANUAL SELECTOR IS NOT EXPANDED
                    Log.i(TAG, "mZoneSelectorExpanded NOT EXPANDED");
                    if (getPositionFragment() != null && getPositionFragment().isGpsEnabled()){
                        Log.i(TAG, "checkGpsStatus IS TRUE start locating");
                        getActivity().runOnUiThread(this::startLocating);
                    }
                }else {
                    if (lastDetectedLocation != null) {
                        getActivity().runOnUiThread(this::moveCameraToLastLocation);
                    }
                }

            }
        }
    }

    protected boolean isSubzone(Zona zone) {
        // Both a group short name and a subzone name must be non-empty. A zone in group "B" with
        // subzone "" is not a subzone.
        if (zone == null) return false;
        if (zone.getZoneShortName() == null) return false;
        return !zone.getZoneShortName().isEmpty() && zone.getSubzoneName() != null && !zone.getSubzoneName().isEmpty();

    }

    protected PositionFragment getPositionFragment() {

        // Returns null when the fragment has no activity, and callers here check for that before
        // most uses.
        if ((MainActivity) getActivity() != null) {
            return ((MainActivity) getActivity()).getPositionFragment();
        }

        return null;
    }

    protected HashMap<String,String> buildLocationParams() {

        // Expects lastLocation to be set. Accuracy is truncated to whole metres, and 0 becomes 30:
        // 12.7 sends "12", while 0.4 truncates to 0 and sends "30".
        int accuracy = (int) lastLocation.getAccuracy();
        if (accuracy == 0) {
            accuracy = 30;
        }

        HashMap<String,String> params = new HashMap<>();
        // The point is sent as "lat,lng" using Java's default double text.
        params.put("point",lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        params.put("precision",String.valueOf(accuracy));
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        params.put("device_id", parkingUtils.getAndroidId(requireContext()));

        return params;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "POSITION - onLocationChanged received");
        // Fixes of 100 m or worse that beat the best so far reset the timeout, so LocationTask
        // waits longer while accuracy improves. With a best of 1000, a fix at 250 resets the timer
        // and becomes the new best; then 300 is only logged, and 50 is only logged too.
        if (location.getAccuracy() >= 100.0F && location.getAccuracy() < bestAccuracy) {
            Log.d(TAG,"POSITION - onLocationChanged low accuracy (" + location.getAccuracy() + "), but better, save and go on..");
            // Reset location timeout
            resetPositionTimer();

            bestAccuracy = location.getAccuracy();
        } else if (location.getAccuracy() < bestAccuracy) {
            Log.d(TAG,"POSITION - onLocationChanged low accuracy");
        } else {
            Log.d(TAG,"POSITION - onLocationChanged accuracy is = " + location.getAccuracy() + " bigger than lower_precision = 100");
        }
    }

    protected void setComuneData(Integer comuneId, String comuneName) {

        // The city name is stored only when non-empty, and otherwise removed from the session. A
        // null id clears both keys.
        if (comuneId != null) {
            Log.d(TAG, "setComuneData id comune is = " + comuneId);

            // Update Application session with the received comuneId
            SessionData.INSTANCE.set("SD_CurrentComuneId", comuneId, false);

            // If comuneName is not empty (null)
            if (comuneName != null && !comuneName.isEmpty()) {
                Log.d(TAG, "setComuneName = " + comuneName);
                cityValue.setText(comuneName);

                // Update Application session
                SessionData.INSTANCE.set("SD_CurrentComuneName", comuneName, false);
            } else {
                SessionData.INSTANCE.remove("SD_CurrentComuneName");
            }
        } else {
            Log.d(TAG, "setComuneData id comune is NULL ");
            // If no comuneId is sent, reset session info about selected city
            SessionData.INSTANCE.remove("SD_CurrentComuneId");
            SessionData.INSTANCE.remove("SD_CurrentComuneName");
        }

        // Invalidate the previous subzone if selected
        clearSelectedSubzone();
    }

    protected boolean hasAlternativePrices() {
        // Returns false with no selection, and otherwise what ParkingZone.hasFacilitations reports
        // for it.
        if (getSelectedZone() != null) {
            return ParkingZone.hasFacilitations(getSelectedZone());
        }

        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Log.d(TAG, latLng.latitude + "-" + latLng.longitude);
        // A tap on the map only reopens the marker's info window. It does not move the selection.
        if (currentMarker != null) {
            currentMarker.showInfoWindow();
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        this.longClickPosition = latLng;
        Log.d(TAG, "ON LONG TOUCH - " + latLng.latitude + "-" + latLng.longitude);
        // Builds a Location from the pressed point, with no accuracy set, and treats it as found
        // (status 400). GPS updates stop, and userInteracted ends any running LocationTask loop.
        Location location = new Location("NULL");
        location.setLongitude(latLng.longitude);
        location.setLatitude(latLng.latitude);
        lastLocation = location;
        longClickLocation = location;
        positionStatus = 400;
        getPositionFragment().stopLocationUpdates();
        userInteracted = true;
        if (getActivity() != null) {
            // The camera and UI update is posted to the UI thread after the fields are set, so
            // updateCameraPosition sees the new lastLocation.
            getActivity().runOnUiThread(() -> onLongClickPosition(latLng));
        }
    }

    private void onLongClickPosition(LatLng latLng) {
        // The key built from the pressed point decides whether a cached zone or a new getZona
        // request is used. An expanded selector collapses without moving the camera back, because
        // skipCameraFit is set first.
        updateCameraPosition(latLng);
        if (zoneSelectorExpanded) {
            skipCameraFit = true;
            animateManualSelectorIn();
        }
        updateLocationUi();
        // A zone picked by long press counts as automatic, so its result also becomes
        // lastZoneFromLocalization.
        manualSelection = false;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "On Map READY");
        this.googleMap = map;
        if(googleMap != null) {
            Log.d(TAG, "Now map is NOT null");

            // Listeners are attached once the map exists. Only the info window callback is inert
            // and just logs.
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Listen for map click (short and long)
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMapLongClickListener(this);
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Log.d(TAG, "on info window clicked!");
                }
            });

            Log.i(TAG, "onResume set MAP");
            moveToDefaultView(googleMap);

            // In night mode, the raw map style is applied and nightMode is set, which later picks
            // the polygon fill colour.
            int nightModeFlags = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                nightMode = true;
                MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_night);
                googleMap.setMapStyle(mapStyleOptions);
            }
        }
        moveToDefaultView(map);
    }

    protected void moveToDefaultView(GoogleMap map) {
        // Jumps without animation to AppConstants.DEFAULT_MAP_CENTER at zoom 5.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(AppConstants.DEFAULT_MAP_CENTER, 5.0F));
    }

    @Override
    public void onZoneSelected(Zona zone, boolean isManual) {
        // Applies the zone chosen in the zone list, then resets the picker and reloads the zones
        // through resetZoneSelection.
        setSelectedZone(zone, isManual);
        resetZoneSelection();
    }

    /**
     * Holds its fragment through a WeakReference, so a running task does not keep the fragment
     * alive. Each step first checks that the fragment is still there.
     */
    private static class LocationTask extends AsyncTask<Void, Void, String> {

        private WeakReference<MapFragment> fragmentRef;


        LocationTask(MapFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Void... params) {
            MapFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            PositionFragment positionFragment = fragment.getPositionFragment();
            Location location;
            Log.d(TAG, "Position Task executed");
            if (positionFragment == null) {
                Log.e(TAG, "Position fragment is NULL");
                return null;
            }
            // Each run clears the interaction flag and sets status 200. GPS off ends the run at
            // once with status 300.
            fragment.userInteracted = false;
            fragment.positionTimeoutDisabled = false;
            fragment.positionStatus = 200;

            if (!positionFragment.isGpsEnabled()) {
                fragment.positionStatus = 300;
                return null;
            }

            int status;
            Log.e(TAG, "Position fragment start location request");
            positionFragment.startLocationRequest(); //Richiesta posizione
            boolean waiting = true;
            // Each pass bumps positionTimer under the fragment's lock. Starting from -1 after a
            // reset, the twelfth pass reaches 11 and times out, unless onLocationChanged reset the
            // counter in between.
            while (waiting && !fragment.userInteracted) {
                Log.i(TAG, "Ciclo posizionamento");
                synchronized (fragment) {
                    fragment.positionTimer += 1;
                }
                if (fragment.positionTimer > 10 && !fragment.positionTimeoutDisabled ) {

                    Log.i(TAG, "POSITION positionTimer greater than seconds to wait");

                    // If location has sufficient accuracy
                    if (fragment.lastLocation != null && fragment.lastLocation.getAccuracy() <= 100.0F) {
                        Log.i(TAG, "POSITION mLastLocation sufficient accuracy = " + fragment.lastLocation.getAccuracy());
                        fragment.positionStatus = 400;

                    } else {
                        fragment.positionStatus = 500;
                        if (fragment.lastLocation != null) {
                            Log.i(TAG, "POSITION mLastLocation insufficient accuracy = " + fragment.lastLocation.getAccuracy());
                        }
                        // Display timeout container
                        Log.i(TAG, "POSITION Show timeout alert");
                        if (fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(fragment::showTimeoutAlert);
                        }
                    }
                    break;
                }
                if (positionFragment.isGpsEnabled()) {
                    Log.i(TAG, "GPS abilitato");
                    status = positionFragment.getStatus();
                    Log.i(TAG, "Stato del processo di posizionamento = " + status);
                    // Statuses 1000 and 2000 are logged as connecting, and 3000 as connected. With
                    // 3000 a fix is read, and one under 30 m is accepted at once: status 400,
                    // lastDetectedLocation set, long-press point cleared.
                    if (status == 1000 || status == 2000 || status == 3000) {
                        if (status == 3000) {
                            location = positionFragment.getLocation(); //Ottengo ultima posizione
                            fragment.lastLocation = location;
                            if (location == null) {
                                Log.d(TAG, "Last location IS NULL");
                            } else {
                                if (location.getAccuracy() < 30.0F) {
                                    fragment.positionStatus = 400;
                                    fragment.lastDetectedLocation = fragment.lastLocation;
                                    fragment.longClickLocation = null;
                                    Log.d(TAG, "Location found!");
                                    waiting = false;
                                    continue;
                                } else {
                                    Log.e(TAG, "Last location accuracy to small " + fragment.lastLocation.getAccuracy());
                                }
                            }
                        }
                        try {
                            synchronized (this) {
                                if (status == 2000) {
                                    Log.d(TAG, "Position fragment  is connecting so wait...");
                                }
                                if (status == 1000) {
                                    Log.d(TAG, "Position fragment  is connecting so wait...");
                                }
                                if (status == 3000) {
                                    Log.d(TAG, "Position fragment  is connected BUT location is NOT FOUND or has a BAD ACCURACY");
                                }
                                // publishProgress makes onProgressUpdate refresh the UI on the
                                // main thread. Then the task waits one second on its own monitor
                                // before the next pass.
                                publishProgress();
                                wait(1000);
                            }
                        }catch (InterruptedException e){
                            Log.e(TAG,e.getMessage());
                        }
                    } else if (status == 4000) {
                        fragment.positionStatus = 600;
                        Log.e(TAG, "Position fragment STATUS CONNECTION ERROR");
                        waiting = false;
                    } else {
                        Log.e(TAG, "Position fragment STATUS NOT DEFINED");
                        fragment.positionStatus = 700;
                        waiting = false;
                    }
                } else {
                    Log.i(TAG, "GPS DISABILITATO");
                    fragment.positionStatus = 300;
                    break;
                }
            }
            // A long press or manual select overrides the outcome with 500. Otherwise, a
            // still-connected fragment has its location updates stopped.
            if (fragment.userInteracted){
                fragment.positionStatus = 500;
            }else if (positionFragment.getStatus() == 3000) {
                Log.e(TAG, "Position fragment CONNECTED, timer ended - so stop");
                positionFragment.stopLocationUpdates(); //Ferma posizionamento
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MapFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Clearing locationTask marks that no run is active. The final UI update shows the
            // status the loop left behind.
            fragment.locationTask = null;

            if (fragment.getActivity() != null) {
                fragment.updateLocationUi();
            }
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            MapFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.getActivity() != null) {
                fragment.updateLocationUi();
            }
        }
    }

    protected void showTimeoutAlert() {

        // Posted to the UI thread because LocationTask calls this from its background loop.
        if (getActivity() != null) {
            // Run on UI thread
            getActivity().runOnUiThread(this::showTimeoutContainer);
        }

    }

    protected void showLastDetectedMarker() {
        // Replaces the marker with a plain pointer at the last GPS fix. Without a fix, the old
        // marker is still removed.
        if (currentMarker != null) {
            currentMarker.remove();
        }
        if (lastDetectedLocation != null) {
            Log.d(TAG, "Show last detected position on map!");
            addDefaultMarker(new LatLng(lastDetectedLocation.getLatitude(), lastDetectedLocation.getLongitude()));
        } else {
            Log.e(TAG, "Last detected position is NULL!");
        }
    }

    protected void showUserSelectedLocation() {
        if (currentMarker != null) {
            currentMarker.remove();
        }
        if (userSelectedPosition != null) {
            Log.d(TAG, "Show last user selected position on map!");
            addDefaultMarker(userSelectedPosition);
        } else {
            Log.e(TAG, "Last detected position is NULL!");
        }
    }

    protected void addDefaultMarker(LatLng latLng) {
        // The default pointer has empty title and snippet, so it carries no zone text, unlike
        // addInfoMarker.
        if(latLng != null){
            currentMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.default_pointer)));
        }
    }

    private void onZoneSelectedClick(View view) {

        // If mSelectedSubzone is selected
        if (selectedSubzone != null) {
            openSubzoneSelector();
        } else {
            showAlternativePricesDialog();
        }
    }

    private void onManualSelectClick(View view) {
        // Opening the selector stops GPS and ends LocationTask waiting. It expands directly when a
        // city is known, loading zones if needed; otherwise the city list is shown or requested
        // first.
        if (!zoneSelectorExpanded) {
            getPositionFragment().stopLocationUpdates();
            userInteracted = true;
            if (SessionData.INSTANCE.get("SD_CurrentComuneId") != null) {
                if (zoneItems == null) {
                    requestZones();
                }
                expandZoneSelector();
            } else if (SessionData.INSTANCE.get("SD_Comuni") != null) {
                // If comuni already downloaded, select the comune
                selectComune();
            } else {
                // Else start the task and show the comuni once they are received
                comuniRequested = true;
                requestComuni();
            }
        } else {
            // Closing compares zones by reference. A manual pick different from the
            // position-derived zone asks for confirmation. The same zone closes silently. No
            // position zone with a pick asks too, and no pick at all clears the selection.
            if (lastZoneFromLocalization != null && getSelectedZone() != null && getSelectedZone() != lastZoneFromLocalization) {
                // If selected zone is not equal to the GPS localized one, ask user for confirm
                Log.d(TAG, "Gps zone <> from user manually selected, ask to choose");
                showManualConfirmation();
            } else if (lastZoneFromLocalization != null && getSelectedZone() == lastZoneFromLocalization) {
                Log.d(TAG, "Gps zone == from user manually selected, ask nothing");
                // Don't ask close the selection
                animateManualSelectorIn();
                if (neighboringZones != null && neighboringZones.size() > 0) {
                    showMoreZones();
                }
            } else if (getSelectedZone() != null) {
                // Ask user for confirm
                showManualConfirmation();
            } else {
                // Reset selected zone and update the zone information
                Log.d(TAG, "Gps zone == null - reset zone");
                setSelectedZone(null, false);
                scrollToZone(-1);
                animateManualSelectorIn();
            }
        }
    }

    private void onExpandClick(View view) {
        Log.d(TAG, "Expand on click");
        // The map container is raised before the animation, so it is drawn above the sibling views
        // while it grows.
        mapContainer.bringToFront();
        toggleExpand();
    }

    private void onAlternativePricesClick(View view) {
        showAlternativePricesDialog();
    }

    protected void updateLocationUi() {
        // Runs only while the selector is idle and collapsed. Otherwise the code at the end
        // restores the locate button and shows the last detected pointer.
        if (!zoneSelectorAnimating && !zoneSelectorExpanded) {
            if (!zoneSelectorExpanded && hasAlternativePrices()) {
                showAlternativePricesBg();
            } else {
                hideAlternativePricesBg();
            }
            Log.d(TAG, "Update UI: Start");

            // Set the UI elements params based on position status
            if (positionStatus == 400) {
                Log.d(TAG, "Update UI: position defined ");
                locateButton.setClickable(true);
                locating = false;
                locateButton.setVisibility(View.VISIBLE);
                locateSpinner.setVisibility(View.GONE);
            }else if (positionStatus == 500) {
                Log.d(TAG, "Update UI: position NOT FOUND ");
                locateButton.setClickable(true);
                locating = false;
                locateButton.setVisibility(View.VISIBLE);
                locateSpinner.setVisibility(View.GONE);
                Log.e(TAG, "POSITION not found");
            }  else if (getPositionFragment() != null && !getPositionFragment().isGpsEnabled()) {
                // Position disabled
                locateButton.setClickable(true);
                locating = false;
                locateButton.setVisibility(View.VISIBLE);
                locateSpinner.setVisibility(View.GONE);
            } else {
                if(!locating){
                    if (getActivity() != null) {
                        locateButton.setVisibility(View.GONE);
                        locateSpinner.setVisibility(View.VISIBLE);
                    }
                    locateButton.setClickable(false);
                    locating = true;
                }
            }

            Log.i(TAG, "Update Map status = " + positionStatus);
            // Only a found position moves the camera. That may start a getZona request, whose
            // response comes back through handleServerResponse.
            if (positionStatus == 400 && lastLocation != null) {
                LatLng lastPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                Log.i(TAG, "Set camera position!");
                hideTimeoutContainer();
                updateCameraPosition(lastPosition);
            }
            return;
        }

        // Put back the locate button
        locateButton.setClickable(true);
        locating = false;
        locateButton.setVisibility(View.VISIBLE);
        locateSpinner.setVisibility(View.GONE);
        showLastDetectedMarker();
    }

    protected void zoomToZoneBounds() {
        Log.d(TAG,"setZoomMapWithZoneBounds");
        // The bounds take every polygon vertex plus the last GPS fix. Padding is 15% of the map
        // view width, so 1080 px gives 162 px. With no points and no fix, the camera stays put.
        LatLngBounds.Builder bchanged =new LatLngBounds.Builder();

        for (LatLng coords : zoneBoundsPoints) {
            bchanged.include(coords);
        }

        if (lastDetectedLocation != null) {
            Log.d(TAG,"mLastLocationDetected");
            LatLng lastLocation = new LatLng(lastDetectedLocation.getLatitude(), lastDetectedLocation.getLongitude());
            bchanged.include(lastLocation);
        }

        if (zoneBoundsPoints.size() > 0 || lastDetectedLocation != null) {
            if (mapFragment.getView() != null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bchanged.build(), (mapFragment.getView().getWidth()*15)/100);
                googleMap.animateCamera(cu);
            }
        }
    }

    protected void openSubzoneSelector() {
        Zona zone = selectedSubzone;
        String subzoneGroupName;

        if (zone != null) {
            subzoneGroupName = zone.getZoneShortName();
            int subzonesCount = 0,
                subzonePosition = 0;

            // The subzone list opens only when the group has more than one subzone, positioned on
            // the current one.
            if (subzonesByGroup.containsKey(subzoneGroupName)) {
                subzonesCount = subzonesByGroup.get(subzoneGroupName).size();
                subzonePosition = getSubzonePosition(zone);
            }
            if(subzonesCount > 1) {
                showSubzoneSelector(subzoneGroupName, subzonePosition);
            }
        } else {
            Log.e(TAG, "Change subzone selectedSubzone is NULL");
        }
    }

    protected void showHelp(int helpType) {
        // Make sure help type wasn't already shown
        Integer currentFlags = (Integer) SessionData.INSTANCE.get("SD_AlternativePricesHelpShown");
        if (currentFlags == null) {
            currentFlags = 0;
        }

        if ((currentFlags & helpType) == helpType) {
            return;
        }

        if ((PrefsHelper.INSTANCE.read(requireContext(), "app_data", "dont_show_alternative_prices_help", 0) & helpType) == helpType) {
            return;
        }

        Log.d(TAG, "TYPE " + helpType);

        ViewGroup viewToSnapshot = null;
        switch(helpType) {
            case 1:
                // Create a screenshot of the alternative prices background
                viewToSnapshot = alternativePricesBg;
                break;

            case 2:
                // Create a screenshot of the zones selector area
                viewToSnapshot = manualSelectorContainer;
                break;
        }

        // The static helpVisible flag keeps two help overlays from opening together. It is set
        // before the activity check, so a missing activity leaves it set.
        if (AlternativePricesHelpFragment.helpVisible) return;

        AlternativePricesHelpFragment.helpVisible = true;

        MainActivity mainActivity = ((MainActivity)getActivity());

        if (mainActivity == null) return;

        // Instantiate the fragment and bind the help type to it
        Fragment alternativeHelp = new AlternativePricesHelpFragment();

        Bundle data = new Bundle();

        // The help fragment gets the snapshot view's offset inside root_container, and the path of
        // the bitmap saved to the cache, so it can draw the view in place.
        int[] coordinates = new int[2];
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        coordinates[0] = parkingUtils.getLeftOffset(viewToSnapshot, R.id.root_container);
        coordinates[1] = parkingUtils.getTopOffset(viewToSnapshot, R.id.root_container);
        Log.d("SCREENSHOT", "x =  " + coordinates[0] + " e y = " + coordinates[1]);
        Bitmap screenshot = parkingUtils.createViewBitmap(viewToSnapshot);
        Log.d(TAG, "BITMAP " + screenshot);
        File screenshotFile = parkingUtils.saveBitmapToCache(requireContext(),screenshot,"alternative_prices_view_snapshot");
        Log.d(TAG, "FILE IS " + screenshotFile.getAbsolutePath());

        data.putIntArray("screenshotCoordinates",coordinates);
        data.putInt("helpType",helpType);
        data.putString("filePath",screenshotFile.getAbsolutePath());
        alternativeHelp.setArguments(data);

        // Set the flag as viewed in session data
        SessionData.INSTANCE.set("SD_AlternativePricesHelpShown", (helpType | currentFlags), false);

        // Display the fragment
        mainActivity.addFragment(
                alternativeHelp,
                R.anim.slide_in_bottom,
                R.anim.slide_out_bottom,
                false
        );
    }

    protected void showAlternativePricesDialog() {
        Log.i(TAG,"--showAlternativePricesSelector--");

        Zona mZonaPrincipale = null;
        Integer currentTariffa;

        // For an alternative zone, the list comes from its main zone and the preselected value is
        // its own tariff. For a main zone, both come from that zone.
        if (isAlternativeZone(getSelectedZone())) {
            Log.i(TAG,"--showAlternativePricesSelector-- this is an alternativePriceZone");
            if(mainZones != null) {
                mZonaPrincipale = findMainZone(getSelectedZone());
            }
            currentTariffa = getSelectedZone().getTariffId();
        } else {
            mZonaPrincipale = getSelectedZone();
            currentTariffa = mZonaPrincipale.getTariffId();
        }

        if (mZonaPrincipale != null) {
            String alternativeZoneLabel, alternativeZoneId;
            List<Zona> alternativePriceZone = mZonaPrincipale.getAlternativePrices();
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();

            if (alternativePriceZone != null && alternativePriceZone.size() > 0) {
                // The base zone is listed first, then its alternatives. Labels, values and
                // alternativeZonesById share the tariff id, so the dialog's value resolves back to
                // a Zona in onPositiveClick.
                alternativeZonesById.clear();
                // Add the base zone
                labels.add(mZonaPrincipale.getLabel());
                values.add(String.valueOf(mZonaPrincipale.getTariffId()));
                alternativeZonesById.put(mZonaPrincipale.getTariffId(), mZonaPrincipale);

                for (int i=0; i<alternativePriceZone.size(); i++) {
                    Zona singleZone = alternativePriceZone.get(i);
                    Integer singleZoneId = singleZone.getTariffId();
                    alternativeZoneLabel = singleZone.getLabel();
                    alternativeZoneId = String.valueOf(singleZoneId);
                    labels.add(alternativeZoneLabel);
                    values.add(alternativeZoneId);
                    alternativeZonesById.put(singleZoneId, singleZone);
                }

                AlternativePricesDialog alternativePricesDialog = AlternativePricesDialog.newInstance(String.valueOf(currentTariffa), labels, values);

                alternativePricesDialog.setListener(selfListener);
                alternativePricesDialog.setCancelable(false);
                alternativePricesDialog.show(getActivity().getSupportFragmentManager(),"AlternativePricesSelectorFragmentDialog");
            } else {
                Log.e(TAG,"Error reading zone alternative prices");
            }
        }
    }

    protected void setZoneLabel(String title) {

        // Change the size according to title length
        if (title.length() > 6) {
            zoneSelectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        } else if (title.length() > 3) {
            zoneSelectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
        } else {
            zoneSelectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0F);
        }

        zoneSelectedLabel.setText(title);
    }

    protected void updatePriceInfo(Zona zone) {
        // A null zone empties the price text and hides the alternative prices label. Otherwise the
        // label follows ParkingZone.hasFacilitations.
        if (zone != null) {
            String description = zone.getDescription();

            if (ParkingZone.hasFacilitations(zone)) {
                showAlternativePrices();
            } else {
                hideAlternativePrices();
            }
            // Update the price info
            priceInfoLabel.setText(description);
        } else {
            priceInfoLabel.setText("");
            hideAlternativePrices();
        }
    }

    protected void clearZonePolygons() {
        // Removes each polygon from the map, then replaces the list, so later KML parses append to
        // an empty one.
        for(int i = 0; i<zonePolygons.size(); i++) {
            Polygon polygon = zonePolygons.get(i);
            polygon.remove();
        }
        zonePolygons = new ArrayList<>();
    }

    protected void loadZonePolygons(Zona zone) {
        // Old polygons go first. A non-null zone then locks the pager and map scrolling until its
        // KML is drawn or fails.
        clearZonePolygons();
        if (zone != null) {
            showMapLoader();
            zonesPager.setUserInputEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            loadZoneKml(zone.getTariffId());
        }
    }

    protected void expandZoneSelector() {

        // Ignored while another selector animation runs. The spinner shows while zones are still
        // missing.
        if (zoneSelectorAnimating) return;

        if (zoneItems == null) {
            zoneSpinner.setVisibility(View.VISIBLE);
        }

        // A measured height of 0 means the selector is collapsed. It then grows to 72 dp and the
        // city labels to 49 dp, over 500 ms.
        if (manualSelectorContainer.getMeasuredHeight() == 0) {
            /* Expand the manual zone selection container */
            zoneSelectorAnimating = true;

            // Start the height expand animation
            ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
            Animation heightAnimation = new HeightAnimation(manualSelectorContainer, 0, parkingUtils.dpToPx(requireContext(), 72));
            heightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            heightAnimation.setFillEnabled(false);
            heightAnimation.setFillAfter(false);
            heightAnimation.setDuration(500);
            heightAnimation.setAnimationListener(new Animation.AnimationListener() {
                // At the animation's start, an existing selection scrolls the pager to it and
                // loads its polygons. With no selection, the empty page and prompt arrow are
                // shown.
                public void onAnimationStart(Animation animation) {

                    hideMoreZones();
                    // Scroll to the zone
                    if (selectedZone != null) {
                        clearZonePolygons();

                        if (zoneItems != null) {
                            scrollToZone(getZoneIndex(selectedZone));
                            if (getZoneIndex(selectedZone) > 0) {
                                showMapLoader();
                                zonesPager.setUserInputEnabled(false);
                                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                                loadZoneKml(selectedZone.getTariffId());
                            }
                        }
                    } else {
                        // If no zone has been selected show the empty item
                        if (zoneItems != null) {
                            zoneArrow.setVisibility(View.VISIBLE);
                            scrollToZone(-1);
                            setZoneLabel(zoneItems.get(0).label);
                        }
                    }
                }
                public void onAnimationRepeat(Animation animation) {
                }
                // At the end, the marker becomes the plain pointer and the prices bar is hidden.
                // Help type 2 appears when zones are loaded and the zone has facilitations; then
                // the flags mark the selector open.
                public void onAnimationEnd(Animation animation) {
                    manualSelectLabel.setText(getActivity().getResources().getString(R.string.select_from_map_label));
                    if (lastDetectedLocation != null) {
                        showLastDetectedMarker();
                    } else {
                        showUserSelectedLocation();
                    }

                    hideAlternativePricesBg();

                    if (zoneItems != null && hasAlternativePrices()) {
                        showHelp(2);
                    }

                    zoneSelectorAnimating = false;
                    zoneSelectorExpanded = true;
                }
            });
            manualSelectorContainer.setAnimation(heightAnimation);

            Animation heightAnimation2 = new HeightAnimation(cityLabelsContainer, 0, parkingUtils.dpToPx(requireContext(), 49));
            heightAnimation2.setDuration(500);
            cityLabelsContainer.setAnimation(heightAnimation2);
        }
        // Any timeout banner is hidden even when the selector was already open.
        hideTimeoutContainer();
    }

    protected void toggleExpand() {
        if (expandAnimating) return;
        expandAnimating = true;

        Animation heightAnimation;
        if (!expanded) {
            // Expanding saves the current height and grows the map container to the root's height.
            // Collapsing returns to that saved height. With a 1200 px map inside 1800 px, it goes
            // 1200→1800 and back to 1200.
            collapsedHeight = mapContainer.getHeight();
            float yScale = (float) rootContainer.getHeight()/mapContainer.getHeight();

            Log.d(TAG,"FROM height = " + mapContainer.getHeight() + " / TO height = " + rootContainer.getHeight());
            Log.d(TAG,"EXPAND = yScale = " + yScale);

            heightAnimation = new HeightAnimation(mapContainer, mapContainer.getHeight(), rootContainer.getHeight());
            expanded = true;
        } else {
            float yScale = (float) mapContainer.getHeight()/rootContainer.getHeight();
            Log.d(TAG,"FROM height = " + mapContainer.getHeight() + " / TO height = " + collapsedHeight);
            Log.d(TAG,"COLLAPSE = yScale = " + yScale);

            heightAnimation = new HeightAnimation(mapContainer, rootContainer.getHeight(), collapsedHeight);
            heightAnimation.initialize(mapContainer.getWidth(), mapContainer.getHeight(), rootContainer.getWidth(), rootContainer.getHeight());
            expanded = false;
        }
        heightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimation.setFillEnabled(false);
        heightAnimation.setFillAfter(false);
        heightAnimation.setDuration(500);
        heightAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                expandAnimating = false;
                // The button icon follows the new state only after the animation ends, and an open
                // selector refits the camera to the zone at the new size.
                if (expanded) {
                    expandButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.collapse));
                } else {
                    expandButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.expand));
                }

                if (zoneSelectorExpanded) {
                    zoomToZoneBounds();
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        mapContainer.startAnimation(heightAnimation);
    }

    protected void setAlternativeZoneInfo(Zona zone, boolean isManual) {
        // Selects the zone, then shows its label and price info. Both dialog and pending-zone
        // paths use this, keeping the given manual flag.
        setSelectedZone(zone, isManual);

        String zoneTitle = zone.getLabel();
        setZoneLabel(zoneTitle);

        Log.d(TAG, "setAlternativeZoneInfo - set zone label = " + zoneTitle);

        // Show the alternative prices button
        updatePriceInfo(zone);
    }

    protected void showManualConfirmation() {
        Zona zone = getSelectedZone();

        // The alert and the confirm button both include the selected zone's label. With no
        // selection, only the bar is shown.
        if (zone != null) {
            TextView manualSelectedAlert = manualConfirmContainer.findViewById(R.id.zone_manually_selected_alert);
            String zoneLabel = zone.getLabel();
            manualSelectedAlert.setText(getActivity().getResources().getString(R.string.zone_manually_selected_alert, zoneLabel));

            String buttonText = getActivity().getResources().getString(R.string.zone_manually_selected_confirm_button, zoneLabel);
            manualConfirmButton.setText(buttonText);
        }

        // Run on UI thread
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::showManualSelectionContainer);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // MainActivity shows its timer views. The activity must implement
        // PermissionResultListener, since it is cast without a check.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showTimerViews();
        }

        activityCallback = (PermissionResultListener) getActivity();
        activityCallback.addPermissionListener(this);

        attached = true;
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        Log.i(TAG,"onAttach");
        // Subscribes to the timer broadcast, which onDetach removes.
        Broadcaster.INSTANCE.addObserver("Notification_TimerChanged",this);
        if (getActivity() != null) {
            // Clearing the activity's ViewModelStore makes onViewCreated get a fresh ApiViewModel,
            // so results held by an earlier instance are not replayed here.
            getActivity().getViewModelStore().clear();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    }

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Finds each view and wires its click handler. The map, the timer controls and the plate
        // selector are added as child fragments.
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Get a reference to the root container layout
        rootContainer = rootView.findViewById(R.id.root_container);
        mapContainer = rootContainer.findViewById(R.id.map_container);
        moreZonesBg = rootContainer.findViewById(R.id.more_zones_bg);
        alternativePricesBg = rootContainer.findViewById(R.id.alternative_prices_bg);
        alternativePricesBg.setOnClickListener(this::onAlternativePricesClick);
        expandBg = rootView.findViewById(R.id.expand_bg);
        expandButton = rootView.findViewById(R.id.expand);
        expandBg.setOnClickListener(this::onExpandClick);

        // City labels references
        cityLabelsContainer = rootView.findViewById(R.id.city_labels_container);
        cityLabel = rootView.findViewById(R.id.city_label);
        cityValue = rootView.findViewById(R.id.city_value);
        changeCityLabel = rootView.findViewById(R.id.change_city_label);
        View.OnClickListener setCityClickListener = this::onCityClick;
        cityValue.setOnClickListener(setCityClickListener);
        changeCityLabel.setOnClickListener(setCityClickListener);

        // Set the current city
        String currentCity = (String) SessionData.INSTANCE.get("SD_CurrentComuneName");
        cityValue.setText(currentCity);

        // Initialize the UI elements
        zonesOverlay = rootView.findViewById(R.id.zones_overlay);
        alternativePricesLabel = rootView.findViewById(R.id.alternative_prices_label);
        alternativePricesArrow = rootView.findViewById(R.id.alternative_prices_arrow);

        // Manual zone selection button
        manualSelectLabel = rootView.findViewById(R.id.select_zone_manually);
        manualSelectBg = rootView.findViewById(R.id.manually_select_zone_bg);
        manualSelectBg.setOnClickListener(this::onManualSelectClick);

        zoneSelectedLabel = rootView.findViewById(R.id.zone_selected);
        zoneSelectedLabel.setOnClickListener(this::onZoneSelectedClick);
        zoneSelectedLabel.setClickable(false);
        zoneArrow = rootView.findViewById(R.id.select_zone_arrow);

        // Spinner used while downloading zones and also in case of error
        zoneSpinner = rootView.findViewById(R.id.select_zone_spinner);
        errorZonesImage = rootView.findViewById(R.id.error_downloading_zones);
        errorZonesImage.setOnClickListener(this::onRetryZonesClick);

        // Price info label
        priceInfoLabel = rootView.findViewById(R.id.select_zone_price_info);
        subzoneTitle = rootView.findViewById(R.id.subzone_title);
        subzoneTitle.setOnClickListener(this::onSubzoneTitleClick);

        zonesPager = rootContainer.findViewById(R.id.zones_viewpager);  //Zone selection window
        manualSelectorContainer = rootContainer.findViewById(R.id.manually_zone_selector_container);     //Manual zone selection window

        zonesPager.setOffscreenPageLimit(5);    // Maximum number of zone visible aside when not selected
        // Disables page clipping to show adjacent pages in edges
        zonesPager.setClipChildren(false);
        zonesPager.setClipToPadding(false);
        zonesPager.setAdapter(new ZoneListAdapter());

        // After the first layout, the pager's RecyclerView gets equal side padding that centres
        // one item. A 1080 px pager with 400 px items gets 340 px on each side. The listener
        // removes itself after that single run.
        zonesPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        zonesPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        View childView = zonesPager.getChildAt(0);
                        if (childView instanceof RecyclerView) {
                            int width = getResources().getDimensionPixelOffset(R.dimen.zoneViewpagerItemWidth);
                            // Center the current item horizontally
                            int offset = (childView.getMeasuredWidth() - width) / 2;
                            childView.setPadding(offset, 0, offset, 0);
                            ((RecyclerView) childView).setClipToPadding(false);
                        }
                    }
                }
        );

        zonesPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                        scrollState = state;
                        // When a scroll comes to rest, the label follows the current page. The
                        // page settles here only if no delayed selection is pending.
                        if (state == ViewPager2.SCROLL_STATE_IDLE) {
                            if (zoneItems != null) {
                                if (!(zoneItems.size() == 0)) {    // If zone label items are present
                                    setZoneLabel(zoneItems.get(zonesPager.getCurrentItem()).label);
                                    if (scrollHandler == null) {
                                        onZoneSettled(zonesPager.getCurrentItem());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                        // During a drag, not a settle, any pending selection is cancelled. The
                        // page nearest the centre becomes currentPage: position 2 with offset 0.6
                        // gives 3, and with 0.4 gives 2.
                        if (scrollState != ViewPager2.SCROLL_STATE_SETTLING) {
                            if (scrollHandler != null) {
                                scrollHandler.removeCallbacks(pendingScroll);
                                scrollHandler = null;
                                pendingScroll = null;
                            }
                            if (zoneItems != null) {
                                if (!(zoneItems.size() == 0)) {    // If zone label items are present
                                    if (position == settledPage) {
                                        if (positionOffset > 0.5) {
                                            if (position+1 != currentPage) {
                                                currentPage = position + 1;
                                                onZonePageChanged(currentPage);
                                            }
                                        } else {
                                            if (position != currentPage) {
                                                currentPage = position;
                                                onZonePageChanged(currentPage);
                                            }
                                        }

                                    } else {
                                        if (positionOffset > 0.5) {
                                            if (position + 1 != currentPage) {
                                                currentPage = position + 1;
                                                onZonePageChanged(currentPage);
                                            }
                                        } else {
                                            if (position != currentPage) {
                                                currentPage = position;
                                                onZonePageChanged(currentPage);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);

                        // A selected page first makes the label unclickable, and onZoneSettled
                        // enables it again for zones that offer a choice. settledPage and
                        // currentPage then match the new page.
                        if (zoneItems != null) {
                            if (!(zoneItems.size() == 0)) {
                                zoneSelectedLabel.setClickable(false);
                                onZoneSettled(position);
                                settledPage = position;
                                currentPage = position;
                            }
                        }
                    }
                });



        // Add map fragment
        FragmentManager childFragmentManager = getChildFragmentManager();
        // A new SupportMapFragment replaces the one in map_fragment each time the view is created.
        // onResume fetches the map from it asynchronously.
        mapFragment = SupportMapFragment.newInstance();
        childFragmentManager.beginTransaction().replace(R.id.map_fragment,mapFragment).commit();

        // Map loader references
        mapLoaderLayer = rootContainer.findViewById(R.id.map_loader_layer);

        // Timer controls
        timerControls = (TimerControlsFragment) childFragmentManager.findFragmentById(R.id.timer_controls_fragment);
        // Existing timer controls are reused when the child manager already holds them. Both child
        // fragments are linked to this fragment and to each other.
        if (timerControls == null) {
            timerControls = TimerControlsFragment.newInstance();
            childFragmentManager.beginTransaction().replace(R.id.timer_controls_fragment, timerControls).commit();
        }
        timerControls.setFragmentContainer(this);

        // License plate selector
        if (licensePlateFragment == null) {
            licensePlateFragment = LicensePlateSelectionFragment.newInstance();
            childFragmentManager.beginTransaction().add(rootContainer.getId(), licensePlateFragment, "license_plate_selection_view").commit();
            licensePlateFragment.setContainerFragment(this);
        }

        // Pass the license plate selector reference to the timer controls
        timerControls.setLicensePlateFragment(licensePlateFragment);

        // Locate references
        locateSpinner = rootView.findViewById(R.id.locate_spinner);
        locateButton = rootView.findViewById(R.id.locate);
        locateButton.setOnClickListener(this::onLocateClick);

        final ImageView moreZonesButton = rootContainer.findViewById(R.id.more_zones);
        moreZonesButton.setOnClickListener(this::onMoreZonesClick);

        // Timeout alert container
        timeoutContainer = rootContainer.findViewById(R.id.map_timeout_container);
        timeoutCloseButton = timeoutContainer.findViewById(R.id.map_timeout_close);
        timeoutCloseButton.setOnClickListener(this::onTimeoutCloseClick);

        // Manually selection required container
        manualConfirmContainer = rootContainer.findViewById(R.id.zone_manually_selected_container);
        manualConfirmButton = manualConfirmContainer.findViewById(R.id.zone_manually_selected_confirm_button);
        manualConfirmButton.setOnClickListener(this::onManualConfirmClick);
        manualCancelButton = manualConfirmContainer.findViewById(R.id.zone_manually_selected_cancel_button);
        manualCancelButton.setOnClickListener(this::onManualCancelClick);

        // Size the map container once the layout is measured
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mapContainer.setVisibility(View.VISIBLE);
                        mapContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                rootContainer.getHeight() - timerControls.timerContainer.getHeight())
                        );
                    }
                });

        return rootView;
    }

    @Override
    public void onDetach() {
        Log.i(TAG,"onDetach");
        // Clears the attached flag and unsubscribes from the broadcaster.
        attached = false;

        Broadcaster.INSTANCE.removeObserver(this);

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove the listener for back buttons
        Log.d(TAG,"onPause");
        // Drops the back-button listener while paused. onResume and resetZoneSelection set it
        // again.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only code 20 is handled. A grant starts positioning; a denial only clears
            // permissionRequested.
            case 20:
                // Reset permission flag
                permissionRequested = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPositionTask();
                }
                break;
        }
    }

    @Override
    public void onReceiveBroadcast(@NonNull String name, @Nullable HashMap<String, Object> data) {

        if (name.equals("Notification_TimerChanged")) {
            if (timerControls != null) {

                // The time pickers are checked on every broadcast. At second 59, prices are
                // hidden.
                timerControls.checkTimePickers();

                // Check if prices should be recreated
                ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
                Date now = parkingUtils.getNowWithOffset();
                if (parkingUtils.getSecond(now) == 59) {
                    timerControls.setShowPrice(false);
                }

                // The first broadcast stores the minute. After that, prices rebuild whenever the
                // minute's parity changes: 14 stored and 15 now gives 1 against 0, so prices are
                // recreated and 15 is stored.
                if (lastTickSecond < 0) {
                    lastTickSecond = parkingUtils.getMinute(now);
                }

                if ((parkingUtils.getMinute(now) % 2) != (lastTickSecond % 2)) {
                    timerControls.recreatePrices();
                    lastTickSecond = parkingUtils.getMinute(now);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the back-button and location listeners first. getPositionFragment is used without a
        // null check here.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(this);
        }

        // Listen for location updates
        getPositionFragment().setLocationListener(this);

        Log.i(TAG,"onResume");

        // Step 1 check if localization permission was granted
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "LOCALIZATION PERMISSION GRANTED");
            // Start the position task if permission is granted
            startPositionTask();
        } else {
            // Step 2 check if localization permission was requested
            if (!PrefsHelper.INSTANCE.read(requireContext(), "user_data", "LOCATION_REQUESTED", false)) {
                // Request permission if not already requested
                Log.i(TAG, "LOCALIZATION PERMISSION NOT REQUESTED ");
                showPermissionDialog();
            } else {
                Log.i(TAG, "LOCALIZATION PERMISSION REQUESTED");
            }
        }

        // The map is requested only while none is held, and onMapReady stores it.
        if (googleMap == null && mapFragment != null) {
            Log.d(TAG, "Map is null so getMap");
            mapFragment.getMapAsync(selfListener);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void selectComune() {
        List<Map<String, Comune>> data = (List<Map<String, Comune>>) SessionData.INSTANCE.get("SD_Comuni");
        // Several cities open the city dialog and show the change link. Exactly one is applied
        // directly, its zones requested and the selector expanded. An empty list only logs.
        if (data != null && data.size() > 1) { // Give the user the choice of city
            // Show the comuni dialog
            showComuniDialog();
            changeCityLabel.setVisibility(View.VISIBLE);
        } else if (data != null && data.size() > 0) { // Choose the only city found
            changeCityLabel.setVisibility(View.GONE);
            Map<String,Comune> singleComuneMap = data.get(0);
            Comune comuneData = singleComuneMap.get("comune");

            // Set the last comune name/id
            setComuneData(comuneData.getId(), comuneData.getName());
            resetZoneData();
            // Download the city zones
            requestZones();
            expandZoneSelector();
        } else { // Error city not found
            Log.d(TAG, "Comuni size is 0");
        }
    }

    // Build a ArrayList<PickerItem> containing zone and subzone names according
    // to the zones currently available
    protected ArrayList<PickerItem> buildZoneItems() {
        // With no zone response the result is empty; otherwise the empty entry goes first. Zones
        // [A (no group), B1 (group B, sub 1), B2 (group B, sub 2)] give entries ["", A, B],
        // mainZones [A, B1] and subzonesByGroup {B: [B1, B2]}.
        ArrayList<PickerItem> mainZoneLabels = new ArrayList<>();

        GetZone zoneResponse = this.zoneResponse;
        if (zoneResponse != null) {

            if (zoneResponse.getResults().getZones() != null) {
                mainZones = new ArrayList<>();
                subzonesByGroup = new HashMap<>();

                for(int i=0; i < this.zoneResponse.getResults().getZones().size(); i++) {
                    Zona singleZone = (Zona) this.zoneResponse.getResults().getZones().get(i);
                    if (singleZone.getZoneShortName() == null || singleZone.getZoneShortName().isEmpty()) {
                        // This zone has no subzones
                        String displayedZoneName = singleZone.getName(),
                               zoneLabel = singleZone.getLabel(),
                               zoneDescription = singleZone.getDescription();
                        mainZoneLabels.add(new PickerItem(displayedZoneName, zoneLabel, zoneDescription));
                        mainZones.add(singleZone);
                    } else {
                        // This zone has subzones
                        String subzoneName = singleZone.getZoneShortName();

                        // The first member of a group stands for the whole group in the picker and
                        // in mainZones. Only members with a subzone name join the group's list.
                        if (!subzonesByGroup.containsKey(singleZone.getZoneShortName())) {
                            String zoneLabel = singleZone.getZoneShortName(),
                                   zoneDescription = singleZone.getDescription();

                            mainZoneLabels.add(new PickerItem(singleZone.getZoneShortName(), zoneLabel, zoneDescription));
                            mainZones.add(singleZone);
                            subzonesByGroup.put(subzoneName, new ArrayList<>());
                        }

                        String currentSubzoneName = singleZone.getSubzoneName();
                        if (currentSubzoneName != null && !currentSubzoneName.isEmpty()) {
                            subzonesByGroup.get(subzoneName).add(singleZone);
                        }
                    }
                }
            }

            // Add one empty entry on start
            mainZoneLabels.add(0, new PickerItem("", "", ""));
        }

        return mainZoneLabels;
    }

    public void resetZoneSelection() {
        Log.d(TAG,"Reset zones and show selected");
        // Restores the back-button listener, clears the label, subzone title and price text, then
        // reloads zones. The timer controls keep the current selection.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(this);
        }
        setZoneLabel("");  // Reset zone title
        showSubzoneTitle(null); // Remove the subzone
        updatePriceInfo(null);
        // Also reset the zone picker data
        resetZoneData();
        // Download the zones again
        requestZones();
        timerControls.zone = getSelectedZone();
        timerControls.createPricesList(manualSelection);

        // The selector opens only if it was closed, so a reload while open does not restart the
        // animation.
        if (!zoneSelectorExpanded) {
            expandZoneSelector();
        }
    }


    @Override
    public void backButtonPressed() {
        Log.d(TAG,"BACK BUTTON PRESSED!!");

        // Back closes the time picker first, then the plate selector. Only then does it pop the
        // back stack, or send the task to the background when the stack is empty.
        TimerControlsFragment fragment = timerControls;
        if (fragment.timePickerVisible()) {
            fragment.hideTimePicker();
        } else if (fragment.licensePlateOpen) {
            fragment.closeLicensePlateSelection();
        } else {
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                getActivity().moveTaskToBack(true);
            } else {
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * selectedItemId is a tariff id from showAlternativePricesDialog. With the selector closed,
     * the zone is kept in pendingZone while the missing zones load, and selected when they arrive.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog, String selectedItemId, int selectedPosition) {
        Log.d(TAG,"onPositiveClick - selectedItemId = " + selectedItemId);
        Log.d(TAG,"ZONES " + alternativeZonesById);
        // Values are the tariff ids written by showAlternativePricesDialog, so parseInt gets a
        // numeric string. An open selector applies the zone at once.
        Zona singleZone = alternativeZonesById.get(Integer.parseInt(selectedItemId));
        if (singleZone != null) {
            if (zoneSelectorExpanded) {
                Log.d("SCROLL_TO_ZONE","onPositiveClick - case 1: zone selector expanded ");
                setAlternativeZoneInfo(singleZone, this.manualSelection);
            } else {
                Integer comuneId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneId");

                // With the selector closed, nothing happens unless a city is set. The zone applies
                // at once when zones are loaded; otherwise it waits in pendingZone. Either way the
                // selector expands.
                if (comuneId != null) {
                    if (zoneItems == null) {
                        Log.d("SCROLL_TO_ZONE", "onPositiveClick - case 2.1: zone selector NOT expanded AND zones are null ");
                        pendingZone = singleZone;
                        requestZones();
                    } else {
                        Log.d("SCROLL_TO_ZONE", "onPositiveClick - case 2.2: zone selector NOT expanded AND zones are NOT null ");
                        setAlternativeZoneInfo(singleZone, this.manualSelection);
                    }
                    expandZoneSelector();
                }
            }
        } else {
            Log.d(TAG,"onPositiveClick - ZONE IS NULL ");
        }
    }

    @Override
    public void onItemSelected2(DialogFragment fragment, String selectedItemValue, int itemIndex) {

        // Get the selected comune data
        int selectedComuneId = Integer.parseInt(selectedItemValue);
        // The new city id goes into the session first, so getCurrentComune reads the new city when
        // the label is set.
        SessionData.INSTANCE.set("SD_CurrentComuneId", selectedComuneId, false);

        // Get the current comune
        Comune comuneInfo = ParkingUtils.INSTANCE.getCurrentComune();
        // Set the current city label
        if (comuneInfo != null) {
            // Set the label
            cityValue.setText(comuneInfo.getName());
            // Set the comune name into session
            SessionData.INSTANCE.set("SD_CurrentComuneName", comuneInfo.getName(), false);
        }

        // Close the comuni dialog
        fragment.dismiss();

        ((ZoneListAdapter)zonesPager.getAdapter()).setItems(null);
        setZoneLabel("");
        showSubzoneTitle(null);
        updatePriceInfo(null);
        ((ZoneListAdapter)zonesPager.getAdapter()).setItems(null);
        resetZoneData();
        // Download the zones of the selected city
        requestZones();
        expandZoneSelector();
    }

    @Override
    public void onDialogClosed(DialogFragment fragment) {
    }

    public void showSubzoneSelector(String subzoneGroupName, int subzonePosition) {
        Log.d(TAG,"showSubzoneSelector");
        // Opens the subzone dialog at the given position. An unknown group only logs.
        ArrayList<Zona> subzoneArray = subzonesByGroup.get(subzoneGroupName);
        if (subzoneArray != null) {
            Log.d(TAG,"SHOW SUBZONE SELECTOR() - subzoneArray.toString = " + subzoneArray);
            SubzoneSelectorFragment subzoneFragment = SubzoneSelectorFragment.newInstance(subzonePosition, subzoneArray);
            subzoneFragment.setListener(selfListener);
            subzoneFragment.setCancelable(false);
            subzoneFragment.show(getActivity().getSupportFragmentManager(),"SubzoneSelectorFragmentDialog");
        } else {
            Log.d(TAG,"subzoneList IS NULL");
        }
    }

    @Override
    public void onSubzoneSelected(DialogFragment fragment, int selectedSubzonePosition) {
        // Dismisses the dialog before selecting, and keeps the current manual flag.
        fragment.dismiss();
        Log.d(TAG,"onSubzoneSelect - MAIN POS = " + zonesPager.getCurrentItem() + " e SUB = " + selectedSubzonePosition);

        // Select the zone (pager position 0 is the empty item)
        selectZone(zonesPager.getCurrentItem() - 1, selectedSubzonePosition, this.manualSelection);
    }

    public ResultZona getSimpleResult(GetZona zone) {

        String title, description;

        // Marker text depends on the response: status "ok" with a zone gives its name and
        // description; "ok" without one gives the no-zone string; another status gives the server
        // message; a missing response gives the network error title.
        if (zone != null) {
            if (zone.getStatus().equalsIgnoreCase("ok")) {
                if ((zone.getResult() != null) && (zone.getResult().getZone() != null)) {
                    title = zone.getResult().getZone().getName();
                    description = zone.getResult().getZone().getDescription();
                } else {
                    title = getActivity().getResources().getString(R.string.no_zone_available);
                    description ="";
                }
            } else { // Or error
                title = zone.getMessage();
                description = "";
            }
        } else {
            title = getActivity().getResources().getString(R.string.network_error_message_title);
            description = "";
        }

        // Both texts can be null only when the zone has neither name nor description; then the raw
        // result is returned. A missing result returns null. Otherwise the result is copied with a
        // new MarkerInfo.
        if (title == null && description == null) {
            return zone.getResult();
        } else if (zone == null || zone.getResult() == null) {
            return null;
        } else {
            MarkerInfo markerInfo = new MarkerInfo(title, description);
            return new ResultZona(zone.getResult().getServerTimestamp(), zone.getResult().getServerDate(), zone.getResult().getComuneId(), zone.getResult().getComuneName(), zone.getResult().getZone(), zone.getResult().getNeighboringZones(), markerInfo);
        }
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        Log.d("SNAPSHOT","EXECUTE CALLBACK");
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        // Saves a map snapshot bitmap to the cache under a fixed name.
        parkingUtils.saveBitmapToCache(requireContext(),bitmap,"alternative_prices_gmap_snapshot");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model comes from the activity scope. Results are observed with the view's
        // lifecycle, so they reach handleServerResponse only while the view exists.
        if (sharedModel == null) {
            sharedModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }

        // Setup  the server response observer
        sharedModel.getResults().observe(getViewLifecycleOwner(), serverResponse -> {
            handleServerResponse(serverResponse);
        });
    }

    private void handleServerResponse(ApiResult apiEvent) {

        // A result with data is dispatched by action: getZona first, then a status check for
        // getZone, getKMLZona and getComuni. A result without data only ends loaders and shows
        // errors.
        if (apiEvent.getData() != null) {
            if (apiEvent.getAction() != null && apiEvent.getData() instanceof ApiResponse) {

                // Get zone info
                if (apiEvent.getAction().equals("getZona")) {

                    Log.d(TAG,"Zone received");

                    // A getZona result counts only while the selector is idle. It is matched by
                    // rebuilding a key from its String params sorted by name: device_id "abc",
                    // point "45.1,9.2" and precision "30" give
                    // "device_id=abc&point=45.1,9.2&precision=30". That must equal
                    // pendingRequestKey, the form buildQueryKey produced.
                    if (!zoneSelectorAnimating && !zoneSelectorExpanded) {
                        // Rebuild the request key to check if response is the right one
                        StringBuilder requestKey = new StringBuilder();
                        if (apiEvent.getParams() != null) {
                            Object[] keyArray = apiEvent.getParams().keySet().toArray();
                            // Sort the key array
                            Arrays.sort(keyArray);
                            for (Object key:keyArray) {
                                if (apiEvent.getParams().get(key) instanceof String) {
                                    if (requestKey.length() > 0) {
                                        requestKey.append("&");
                                    }
                                    requestKey.append(key).append("=").append(apiEvent.getParams().get(key));
                                }
                            }
                        }
                        // Check if is the right request
                        Log.i(TAG,"qParams received  = " + requestKey + " vs sent = " + pendingRequestKey);
                        if (requestKey.toString().equals(pendingRequestKey)) {
                            Log.d(TAG, "Yes is the right request");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            GetZona zonaResponse = (GetZona) apiEvent.getData();
                            // The response is cached under the key it was sent with, and that
                            // same response is applied.
                            zoneCache.put(pendingRequestKey, zonaResponse);
                            if (zonaResponse != null && zonaResponse.getResult() != null) {
                                applyZoneResult(zonaResponse, manualSelection);

                                ResultZona result = getSimpleResult(zonaResponse);
                                Integer currentComuneId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneId");

                                // If comune id has changed reset the zone data
                                if (currentComuneId != null && !currentComuneId.equals(result.getComuneId())) {
                                    resetZoneData();
                                }

                                Log.d(TAG,"on GET ZONE response setComuneData");
                                setComuneData(result.getComuneId(), result.getComuneName());
                            }

                            updateLocationUi();
                            pendingRequestKey = "";
                        } else {
                            Log.d(TAG, "NO is NOT the right request");
                        }
                    } else {
                        // While the selector is busy, the answer is not applied. The key is
                        // cleared so the same location can be asked again later.
                        updateLocationUi();
                        pendingRequestKey = "";
                    }
                }

                // If server response is ok
                if (((ApiResponse) apiEvent.getData()).getStatus().equals("ok")) {

                    // Get the zones of the current comune
                    if (apiEvent.getAction().equals("getZone")) {

                        Log.d(TAG,"Zones received");

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        zoneResponse = (GetZone) apiEvent.getData();

                        // The pending zone is selected before the picker is built, so
                        // buildZoneSelector scrolls to it and loads its polygons.
                        if (getActivity() != null) {
                            // A tariff chosen while the zones were loading becomes the selected zone first
                            if (pendingZone != null) {
                                setAlternativeZoneInfo(pendingZone, this.manualSelection);
                                pendingZone = null;
                            }
                            // Setup the zone selector
                            buildZoneSelector();
                        }
                    }

                    // Get current zone polygon
                    else if (apiEvent.getAction().equals("getKMLZona")) {

                        Log.i(TAG,"KML RECEIVED");
                        GetKMLZona kmlResponse = (GetKMLZona) apiEvent.getData();
                        List<String> coordinatesKmls = kmlResponse.getCoordinates();

                        // Coordinates are stored only while some zone is selected. The call after
                        // it then draws the selected zone from the cache, or requests it if the
                        // selection moved on.
                        if ( coordinatesKmls != null && coordinatesKmls.size() > 0 && selectedZone != null) {
                            if (kmlCache == null) {
                                kmlCache = new HashMap<>();
                            }
                            // The polygons are cached under the tariff id that was requested. The
                            // selection may have changed meanwhile, its own request dropped while
                            // this one ran.
                            kmlCache.put(Integer.valueOf((String) apiEvent.getParams().get("id_tariffa")), coordinatesKmls);

                            // Load the map polygons of the selected zone, from the cache or anew
                            loadZoneKml(selectedZone.getTariffId());
                        } else {

                            // Hide map loader
                            hideMapLoader();

                            // Enable zone slide
                            zonesPager.setUserInputEnabled(true);
                            googleMap.getUiSettings().setScrollGesturesEnabled(true);

                            zoomToZoneBounds();
                        }
                    }
                    // Load comuni
                    else if (apiEvent.getAction().equals("getComuni") && comuniRequested) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        GetComuni getComuniResponse = (GetComuni) apiEvent.getData();
                        if(getComuniResponse.getResults() != null && getComuniResponse.getResults().getComuniList() != null){
                            SessionData.INSTANCE.set("SD_Comuni",getComuniResponse.getResults().getComuniList(), false);
                        }

                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        if (baseActivity != null && !baseActivity.getPaused()) {
                            Log.d(TAG,"checking comuni");
                            selectComune();
                        }
                        comuniRequested = false;
                    }
                } else { // Server respose status is NOT ok
                    Log.e(TAG,"Status not ok");
                    // When the status is not ok, each action undoes its own loading state. Cities
                    // close the dialog, KML unlocks the map, and zones show the retry image.
                    if (apiEvent.getAction() != null && apiEvent.getAction().equals("getComuni") && progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (apiEvent.getAction() != null && apiEvent.getAction().equals("getKMLZona")) {
                        // Hide map loader
                        hideMapLoader();

                        // Enable zone slide
                        zonesPager.setUserInputEnabled(true);
                        googleMap.getUiSettings().setScrollGesturesEnabled(true);

                        zoomToZoneBounds();
                    } else if (apiEvent.getAction() != null && apiEvent.getAction().equals("getZone")) {
                        // Hide spinner and display error
                        showZoneError();
                    }
                }
            }
        } else { // Server response is null
            if (apiEvent.getAction() != null && apiEvent.getAction().equals("getComuni") && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (apiEvent.getAction() != null && apiEvent.getAction().equals("getZone")) { // If we are waiting for zones
                // Hide spinner and display error
                showZoneError();
            }
        }
    }

    public void showSubzoneTitle(Zona zone) {
        // A subzone shows as the localized prefix, a colon and its name. A zone without a subzone
        // name leaves the title as it was, and null hides it.
        if (zone != null) {
            String subzoneName = zone.getSubzoneName();
            if (subzoneName != null) {
                // Dynamic subzone title
                String subzoneLabel = getResources().getString(R.string.subzone);
                subzoneLabel += ": " + subzoneName;

                subzoneTitle.setVisibility(View.VISIBLE);
                subzoneTitle.setText(subzoneLabel);
            }
        } else {
            subzoneTitle.setVisibility(View.GONE);
        }
    }

    private void onSubzoneTitleClick(View view) {
        Log.d(TAG,"subzoneTitle on click");
        openSubzoneSelector();
    }

    private void onZonePageChanged(int position) {
        // Runs on each crossing during a drag. Labels and description preview the page under the
        // centre, and page 0 also clears the subzone and price text.
        if (zoneItems == null || zoneItems.size() == 0) {
            return;
        } else if (position == 0) { // if position == 0 - reset button shown
            // Show the empty label
            zoneArrow.setVisibility(View.VISIBLE);

            // Reset the current zone
            showSubzoneTitle(null);
            updatePriceInfo(null);
        } else {
            zoneArrow.setVisibility(View.GONE);
        }

        // Animate label text off
        timerControls.timeInfoRow.setAlpha(0.0F);
        timerControls.pricesInfoRow.setAlpha(0.0F);

        setZoneLabel(zoneItems.get(position).label);

        priceInfoLabel.setText(zoneItems.get(position).description);

        // PLAY SOUND
        zonesPager.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

        if (audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /**
     * Page 0 clears the selection and polygons. Any other page maps to mainZones index page-1, and
     * is acted on only when that zone differs from the selection and from its main zone. Actions
     * are delayed 500 ms so a further drag can cancel them.
     */
    private void onZoneSettled(int mainZonePosition) {
        // Pager position 0 is the empty item
        int zoneIndex = mainZonePosition - 1;
        if (getZoneAt(zoneIndex) != null && getZoneAt(zoneIndex) != selectedZone && getZoneAt(zoneIndex) != findMainZone(selectedZone)) {
            Zona zoneForSubzone = getZoneAt(zoneIndex);

            // Check for subzone
            boolean isSubzone = zoneForSubzone.getZoneShortName() != null && (zoneForSubzone.getZoneShortName() == null || !zoneForSubzone.getZoneShortName().isEmpty());

            if(isSubzone) {

                zoneSelectedLabel.setClickable(true);

                // Check if there are subzones available for the current "per-zone" picker
                if (subzonesByGroup.containsKey(zoneForSubzone.getZoneShortName())) {
                    ArrayList<Zona> mSubzones = subzonesByGroup.get(zoneForSubzone.getZoneShortName());

                    // Wait some ms before selecting the zone so the pager can snap to the label
                    if (mSubzones != null && mSubzones.size() == 1) {
                        scrollHandler = new Handler();
                        pendingScroll = () -> reselectZoneAt(mainZonePosition);
                        scrollHandler.postDelayed(pendingScroll, 500);
                    } else {
                        // Delayed subzone selector opening
                        scrollHandler = new Handler();
                        pendingScroll = () -> showSubzonesOf(zoneForSubzone);
                        scrollHandler.postDelayed(pendingScroll, 500);
                    }
                } else {
                    Log.e("SCROLL_TO_ZONE", "OnEndScroll - mSubzones NOT contains nome_zona_breve");
                }
            } else {
                // Wait some ms before selecting zone cause when swiping on zone label
                // we wait some ms before snapping to the center one of zone labels
                scrollHandler = new Handler();
                pendingScroll = () -> selectZoneAt(mainZonePosition);
                scrollHandler.postDelayed(pendingScroll, 500);

                // Plain zones keep the label clickable only when they offer alternative prices.
                if ((zoneForSubzone.getAlternativePrices() != null) && (zoneForSubzone.getAlternativePrices().size() > 0)){
                    zoneSelectedLabel.setClickable(true);
                } else {
                    zoneSelectedLabel.setClickable(false);
                }
            }
        } else if (mainZonePosition == 0) {
            selectedZone = null;
            clearZonePolygons();
        }
    }

    private void reselectZoneAt(int mainZonePosition) {
        // Selects subzone 0 of the page's group as a manual choice. Help type 2 shows, and the
        // label becomes clickable when prices vary.
        int zoneIndex = mainZonePosition - 1;
        selectZone(zoneIndex, 0, true);
        selectZone(zoneIndex, 0, true);
        if (hasAlternativePrices()) {
            showHelp(2);
            zoneSelectedLabel.setClickable(true);
        }
    }

    private void showSubzonesOf(Zona zoneForSubzone) {
        showSubzoneSelector(zoneForSubzone.getZoneShortName(), 0);
    }

    private void selectZoneAt(int mainZonePosition) {
        // Selects the plain zone of the page as a manual choice, then shows help and enables the
        // label for alternative prices.
        selectZone(mainZonePosition - 1, 0, true);
        if (hasAlternativePrices()) {
            showHelp(2);
            zoneSelectedLabel.setClickable(true);
        }
    }

    protected boolean isAlternativeZone(Zona zone) {
        // A zone is an alternative when it points to a main zone id other than 0. Null and 0 both
        // mean it is a main zone.
        return zone != null && zone.getMainZoneId() != null && !zone.getMainZoneId().equals(0);
    }

    protected Zona findMainZone(Zona alternativeZone) {
        if (alternativeZone != null) {
            // Looks up the main zone by tariff id among mainZones, comparing each against the
            // alternative's main zone id. No match, or a null zone, gives null.
            for(int i = 0; i< mainZones.size(); i++) {
                Zona singleZone = mainZones.get(i);
                if (alternativeZone.getMainZoneId() != null && singleZone.getTariffId() == alternativeZone.getMainZoneId().intValue()) {
                    return singleZone;
                }
            }
        }
        return null;
    }
}
