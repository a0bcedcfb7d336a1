package it.norrezo.android.parkappy;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stand-in server on a free port, a user of it, the app's main screen and what a user does on it. */
final class Screens {
    final Context context = RuntimeEnvironment.getApplication();
    StubServer server;
    ActivityController<MainActivity> controller;

    Screens() throws Exception {
        server = StubServer.start(0);
        SessionData.INSTANCE.removeAll();
        ParkingUtils.instance.getCache().clear();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "plates-device");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ParkingUtils.instance.init();
        pointAt(server.port());
    }

    /** The asset's services are on 127.0.0.1:18080; the app is pointed at the given port instead. */
    void pointAt(int port) {
        ConfigurationManager.model.getApi().values().forEach(a -> a.setBaseURL(a.getBaseURL().replaceFirst(":\\d+/", ":" + port + "/")));
    }

    void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        settle();
        server.stop();
    }

    /** Registers a user on the server (as the Facebook sign-in does, confirmed at once) and stores its token as login does. */
    String login() throws Exception {
        String answer = post("/appyservices/register", "name=Ada&surname=Rossi&email=ada@example.com&facebook_id=fb1&user_acceptance_requests%5B1%5D=1&user_acceptance_requests%5B2%5D=0", null);
        Matcher m = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, m.find());
        PrefsHelper.INSTANCE.write(context, "user_data", "LOGIN_TOKEN", m.group(1));
        return m.group(1);
    }

    String post(String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        if (token != null) c.setRequestProperty("XAO-TOKEN", token);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Taps the drawer row with this title. */
    void openSection(String title) throws Exception {
        ListView drawer = controller.get().findViewById(R.id.left_drawer);
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (shown(row).contains(title)) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no section " + title);
    }

    /** Lets the main looper run, with time for the server's answers and the app's delays. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) settle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The texts the view shows, one a line. */
    static String shown(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The texts of the dialog on screen, or "" when none is. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : shown(d.getWindow().getDecorView());
    }

    static void press(int button) throws InterruptedException {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** A touch given in window coordinates, dispatched from the top of the window as the screen delivers it. */
    void touch(int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }
}
