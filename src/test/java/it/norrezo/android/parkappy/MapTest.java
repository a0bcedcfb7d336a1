/*
 * Drives the app's main screen under Robolectric against a StubServer started fresh for each test,
 * feeding it simulated GPS fixes, map long-presses and clicks, then turning the main looper until
 * MapFragment's fields reach the expected zone, city or shape. setUp prepares the session, device
 * id and API addresses before any activity exists, and tearDown winds the activity down before the
 * server stops. Each test first calls openNewParking (directly or through inZoneBlu), which fills
 * controller and map; every other helper reads those fields and so only works after it. await
 * gives each condition 20 seconds of wall time and fails the test otherwise.
 */
package it.norrezo.android.parkappy;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding the zone in the new-parking section (MapFragment), against the stand-in server's zones of Lucca:
 * Blu 43.840-43.846/10.500-10.508, Gialla south of it, Verde east of it, Rossa apart (with an alternative tariff),
 * the sub-zones Arancio Ovest and Est south-west.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Started in setUp; a test can also hold its monitor to hold back the server's answers.
     */
    private StubServer server;
    /**
     * Null until openNewParking builds the activity, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set only once the fragment and its googleMap both exist, so helpers can dereference
     * map.googleMap without checks.
     */
    private MapFragment map;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Cleared so that a city id left by an earlier test cannot satisfy or break the
        // SD_CurrentComuneId assertions.
        SessionData.INSTANCE.removeAll();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's device reports no ANDROID_ID until one is written, so a fixed id is put in
        // place before the app starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "map-test-device");
        ParkingUtils.instance.init();
        // The asset points at 127.0.0.1:18080; this test's server listens on a free port.
        ConfigurationManager.INSTANCE.getModel().getApi().values()
                .forEach(a -> a.setBaseURL(a.getBaseURL().replace(":18080/", ":" + server.port() + "/")));
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy in lifecycle order, and only then is
        // the server shut down.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** Launches the app's main screen, whose first section is the new parking (MapFragment). */
    private void openNewParking(boolean locationGranted) {
        // The grant must come before the activity is built, so the fragment finds the permission
        // already held during setup; passing false leaves it ungranted and the app shows its
        // explanation dialog instead.
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // googleMap is filled in some time after the fragment exists, so both are polled;
        // fragment() is called twice because the first call may still return null.
        await(() -> fragment(MapFragment.class) != null && fragment(MapFragment.class).googleMap != null);
        map = fragment(MapFragment.class);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Looks only at the activity's top-level support fragments and returns the first of the
        // given type, or null when none is attached.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** A GPS fix as the device's LocationManager reports it. */
    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        // The shadow LocationManager hands this fix to whatever listeners the app registered, as a
        // real GPS update would.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T dialog(String tag) {
        // Unchecked cast: a fragment of another type under this tag fails with ClassCastException
        // where the result is assigned, and an unknown tag gives null.
        return (T) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String markerTitle() {
        // Null until a fix or long-press has placed a marker.
        return map.currentMarker == null ? null : map.currentMarker.getTitle();
    }

    private String timerZone() {
        return map.timerControls.zone == null ? null : map.timerControls.zone.getName();
    }

    /**
     * The marker shows this text while a zone lookup is pending, so tests compare against it to
     * tell a pending lookup from an answer.
     */
    private String loading() {
        return map.getString(R.string.loading);
    }

    /** Runs the main looper, with time for the server's answers and the app's delays, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Wall-clock deadline, because the server answers on its own thread in real time.
        long end = System.currentTimeMillis() + 20000;
        do {
            // idleFor moves the looper's clock on by 100 ms each turn, so messages the app posts
            // with a delay also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        // The condition is checked once more, so one that became true on the last turn still
        // passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private void inZoneBlu() {
        openNewParking(true);
        // 43.843, 10.503 lies inside Blu's box of 43.840-43.846 by 10.500-10.508.
        fix(43.843, 10.503, 10f);
        await(() -> "Zona Blu Centro".equals(markerTitle()));
    }

    @Test
    public void fixInsideAZoneShowsItAndHandsItToTheTimerControls() {
        inZoneBlu();
        assertEquals("1,50 €/h, lun-sab 8-13 e 15-20", map.currentMarker.getSnippet());
        assertEquals("Zona Blu Centro", timerZone());
        // Lucca's city id, recorded once a zone is found.
        assertEquals(1, SessionData.INSTANCE.get("SD_CurrentComuneId"));
        assertEquals("Lucca", map.cityValue.getText().toString());
    }

    @Test
    public void fixOutsideEveryZoneShowsNoZone() {
        openNewParking(true);
        // 43.86, 10.53 lies north-east of every zone of Lucca.
        fix(43.86, 10.53, 10f);
        // The marker first shows the loading text, so the test waits for it to change to any other
        // title.
        await(() -> markerTitle() != null && !markerTitle().equals(loading()));
        assertEquals(map.getString(R.string.no_zone_available), markerTitle());
        assertNull(map.timerControls.zone);
        assertNull(SessionData.INSTANCE.get("SD_CurrentComuneId"));
    }

    @Test
    public void longPressChoosesTheZoneAtThatPoint() {
        inZoneBlu();
        // 43.837 is south of Blu's lower edge at 43.840, inside Gialla.
        map.googleMap.simulateMapLongClick(new LatLng(43.837, 10.504));
        await(() -> "Zona Gialla Stazione".equals(markerTitle()));
        assertEquals("Zona Gialla Stazione", timerZone());
        assertEquals(43.837, map.currentMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void zoneChosenByHandFromTheCityZonesAndItsShapeDrawn() {
        inZoneBlu();
        map.getView().findViewById(R.id.manually_select_zone_bg).performClick();
        // Index 3 of these six items is Verde and index 5 opens the sub-zone dialog, as the other
        // tests use them.
        await(() -> map.zonesPager.getAdapter().getItemCount() == 6 && map.zoneSelectorExpanded);
        assertEquals(map.getString(R.string.select_from_map_label), map.manualSelectLabel.getText().toString());
        map.zonesPager.setCurrentItem(3);
        await(() -> "Zona Verde Mura".equals(timerZone()) && map.googleMap.getPolygons().size() == 1);
        assertEquals("Prima mezz'ora gratis, poi 0,80 € l'ora; lun-ven 8-19", map.priceInfoLabel.getText().toString());
        Polygon shape = map.googleMap.getPolygons().get(0);
        // Verde lies east of Blu, so every vertex must fall in 10.508-10.516.
        for (LatLng p : shape.getPoints()) {
            assertTrue(p.latitude >= 43.84 && p.latitude <= 43.846 && p.longitude >= 10.508 && p.longitude <= 10.516);
        }
        // 43.843, 10.512 is the middle of Verde's box, so the camera has moved onto the drawn
        // shape.
        assertTrue(inCamera(43.843, 10.512));

        // the toggle again: the choice is weighed against the GPS zone, and Annulla goes back to it
        map.manualSelectBg.performClick();
        // With a zone picked by hand, a second click on the toggle asks for confirmation instead
        // of collapsing.
        await(() -> map.manualConfirmContainer.getVisibility() == View.VISIBLE);
        assertEquals("Hai scelto la zona Verde", ((TextView) map.getView().findViewById(R.id.zone_manually_selected_alert)).getText().toString());
        map.getView().findViewById(R.id.zone_manually_selected_cancel_button).performClick();
        await(() -> "Zona Blu Centro".equals(timerZone()) && !map.zoneSelectorExpanded);
    }

    @Test
    public void aShapeArrivingAfterTheChoiceWasUndoneIsNotDrawnForTheZoneSelectedSince() {
        inZoneBlu();
        map.getView().findViewById(R.id.manually_select_zone_bg).performClick();
        // User input on the pager is off while a shape request is pending, so it being on again
        // means Blu's shape has arrived.
        await(() -> map.zoneSelectorExpanded && map.googleMap.getPolygons().size() == 1 && map.zonesPager.isUserInputEnabled());
        // The server answers under its own lock: holding it keeps Verde's shape on its way while Annulla goes back.
        synchronized (server) {
            map.zonesPager.setCurrentItem(3);
            // Input turned off shows Verde's shape was requested; its answer stays held while the
            // lock is kept.
            await(() -> !map.zonesPager.isUserInputEnabled());
            map.manualSelectBg.performClick();
            map.getView().findViewById(R.id.zone_manually_selected_cancel_button).performClick();
            await(() -> !map.zoneSelectorExpanded);
        }
        // After the lock is released Verde's late shape arrives and the pager is enabled again.
        await(() -> map.zonesPager.isUserInputEnabled());
        assertEquals("Zona Blu Centro", timerZone());
        // Every polygon left must lie in Blu's box (longitude 10.500-10.508), so Verde's late
        // shape, east of 10.508, was not drawn.
        for (Polygon shape : map.googleMap.getPolygons()) {
            for (LatLng p : shape.getPoints()) {
                assertTrue(p.latitude >= 43.84 && p.latitude <= 43.846 && p.longitude >= 10.5 && p.longitude <= 10.508);
            }
        }
    }

    @Test
    public void subzoneChosenByHandGoesToTheTimerControls() {
        inZoneBlu();
        map.getView().findViewById(R.id.manually_select_zone_bg).performClick();
        await(() -> map.zonesPager.getAdapter().getItemCount() == 6);
        map.zonesPager.setCurrentItem(5);
        await(() -> dialog("SubzoneSelectorFragmentDialog") != null);
        SubzoneSelectorFragment subzones = dialog("SubzoneSelectorFragmentDialog");
        assertEquals(Arrays.asList("Ovest", "Est"), subzones.subzoneNames);
        subzones.spinner.setSelection(1);
        // The spinner reports its selection through a listener run on the looper, hence the wait.
        await(() -> subzones.selectedPosition == 1);
        ((android.app.AlertDialog) subzones.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Zona Arancio Est".equals(timerZone()));
        assertEquals("Sottozona: Est", map.subzoneTitle.getText().toString());
        assertEquals("0,90 €/h, lun-sab 8-20", map.priceInfoLabel.getText().toString());
    }

    /**
     * The help overlay on the alternative tariffs shows first, over a snapshot of their bar; OK dismisses it for good.
     * The snapshot needs a phone-sized screen (the map area is what the timer controls leave) and the native graphics
     * (the legacy Bitmap.createBitmap(src) hands back the drawing cache itself, which the app then recycles).
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void alternativeTariffChosenFromTheZonesPricesGoesToTheTimerControls() {
        openNewParking(true);
        // 43.85, 10.493 lies in Rossa, the zone with an alternative tariff.
        fix(43.85, 10.493, 10f);
        await(() -> "Zona Rossa Ospedale".equals(timerZone()) && map.alternativePricesBg.getVisibility() == View.VISIBLE);
        await(() -> fragment(AlternativePricesHelpFragment.class) != null && fragment(AlternativePricesHelpFragment.class).getView() != null);
        fragment(AlternativePricesHelpFragment.class).getView().findViewById(R.id.help_confirm).performClick();
        await(() -> fragment(AlternativePricesHelpFragment.class) == null);
        // OK stores 1 under dont_show_alternative_prices_help, so the overlay is not shown again.
        assertEquals(1, PrefsHelper.INSTANCE.read(RuntimeEnvironment.getApplication(), "app_data", "dont_show_alternative_prices_help", 0));
        map.alternativePricesBg.performClick();
        await(() -> dialog("AlternativePricesSelectorFragmentDialog") != null);
        BaseSelectorFragment prices = dialog("AlternativePricesSelectorFragmentDialog");
        assertEquals(Arrays.asList("Rossa", "Pazienti"), prices.labels);
        prices.spinner.setSelection(1);
        // 107 is the tariff id behind the second label, checked again on the timer zone below.
        await(() -> "107".equals(prices.selectedValue));
        ((android.app.AlertDialog) prices.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The city's zones load and the selector settles on the main zone: the chosen tariff stays.
        await(() -> "Zona Rossa Pazienti".equals(timerZone()) && map.googleMap.getPolygons().size() == 1);
        // One more second of idling lets any later settling of the zone selector run before
        // asserting that it kept tariff 107.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(107, map.timerControls.zone.getTariffId());
        assertEquals("1,20 €/h con il pass dell'ospedale, tutti i giorni 7-22, massimo 2 ore", map.priceInfoLabel.getText().toString());
    }

    @Test
    public void neighbouringZonesOpenTheZoneList() {
        openNewParking(true);
        // 10.5079 is 0.0001° west of the Blu/Verde border at 10.508, about 8 m at this latitude
        // (0.0001 × 111,320 × cos 43.8° ≈ 8.0), well inside the 25 m accuracy, so both zones are
        // offered and the zone list opens.
        fix(43.843, 10.5079, 25f);
        await(() -> fragment(ZoneListFragment.class) != null && fragment(ZoneListFragment.class).getView() != null);
        View list = fragment(ZoneListFragment.class).getView();
        assertEquals(View.VISIBLE, map.moreZonesBg.getVisibility());
        clickText(list, "Zona Verde Mura");
        await(() -> fragment(ZoneListFragment.class).mSelectedZone.getName().equals("Zona Verde Mura"));
        list.findViewById(R.id.zones_confirm).performClick();
        await(() -> fragment(ZoneListFragment.class) == null);
        assertEquals("Zona Verde Mura", timerZone());
    }

    @Test
    public void withoutACityTheCityIsChosenFirst() {
        openNewParking(true);
        // Outside every zone no city is known, so the toggle opens the city selector rather than
        // the zone pager.
        fix(43.86, 10.53, 10f);
        await(() -> map.getString(R.string.no_zone_available).equals(markerTitle()));
        map.getView().findViewById(R.id.manually_select_zone_bg).performClick();
        await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("FilteredComuniSelectorFragmentDialog") != null);
        BaseSelectorFragment cities = (BaseSelectorFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("FilteredComuniSelectorFragmentDialog");
        // The spinner exists only once the dialog has built its view.
        await(() -> cities.spinner != null);
        assertEquals(Arrays.asList("Lucca", "Pistoia"), cities.labels);
        cities.spinner.setSelection(1);
        await(() -> "2".equals(cities.selectedValue));
        ((android.app.AlertDialog) cities.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pistoia offers two zones; index 1 is labelled Duomo.
        await(() -> map.zonesPager.getAdapter().getItemCount() == 2);
        assertEquals("Pistoia", map.cityValue.getText().toString());
        assertEquals("Duomo", map.zoneItems.get(1).label);
    }

    @Test
    public void aPointAlreadyAskedIsShownFromTheCacheAtOnce() {
        inZoneBlu();
        GoogleMap googleMap = map.googleMap;
        googleMap.simulateMapLongClick(new LatLng(43.837, 10.504));
        // The loading title is set at once, before the server answers.
        assertEquals(loading(), markerTitle());
        await(() -> "Zona Gialla Stazione".equals(markerTitle()));
        // A different point first, so the marker no longer holds Gialla's title.
        googleMap.simulateMapLongClick(new LatLng(43.86, 10.53));
        await(() -> !loading().equals(markerTitle()));
        googleMap.simulateMapLongClick(new LatLng(43.837, 10.504));
        // No wait here: the same point asked again must show its zone immediately, which only a
        // cached answer can do.
        assertEquals("Zona Gialla Stazione", markerTitle());
    }

    @Test
    public void withoutLocationPermissionTheAppExplainsAndAsksNothing() {
        openNewParking(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(map.getString(R.string.access_fine_location_permissions_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        fix(43.843, 10.503, 10f);
        // Two seconds of looper time let any location handling run; with the permission denied no
        // marker appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(map.currentMarker);
    }

    @Test
    public void eachCoordinateListBecomesOnePolygonAndTheCameraFitsThemAll() {
        openNewParking(true);
        // Each string is one polygon of longitude,latitude,altitude triples; the closing point
        // repeats the first, giving 5 points.
        map.loadKmlPolygons(Arrays.asList(
                "10.5,43.84,0 10.508,43.84,0 10.508,43.846,0 10.5,43.846,0 10.5,43.84,0",
                "10.49,43.848,0 10.496,43.848,0 10.496,43.852,0 10.49,43.852,0 10.49,43.848,0"));
        await(() -> map.googleMap.getPolygons().size() == 2);
        assertEquals(5, map.googleMap.getPolygons().get(1).getPoints().size());
        // The first triple 10.49,43.848 comes back as latitude 43.848 and longitude 10.49.
        assertEquals(new LatLng(43.848, 10.49), map.googleMap.getPolygons().get(1).getPoints().get(0));
        // One point inside each rectangle: the camera covers both polygons.
        assertTrue(inCamera(43.841, 10.501));
        assertTrue(inCamera(43.851, 10.495));
    }

    private boolean inCamera(double lat, double lng) {
        com.google.android.gms.maps.model.LatLngBounds b = map.googleMap.getCameraBounds();
        // Inclusive on every edge, so a point lying on the camera's boundary counts as inside.
        return b.southwest.latitude <= lat && lat <= b.northeast.latitude && b.southwest.longitude <= lng && lng <= b.northeast.longitude;
    }

    private static void clickText(View root, String text) {
        // contentEquals compares the text's characters, whatever CharSequence type the TextView
        // holds.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // Every matching TextView in the tree gets clicked, not just the first one found.
            for (int i = 0; i < group.getChildCount(); i++) clickText(group.getChildAt(i), text);
        }
    }
}
