/*
 * Drives the help section of MainActivity under Robolectric on a tall 400 by 1400 dp screen, with
 * the Screens helper launching the app and its StubServer in setUp and stopping them in tearDown.
 * Each test opens the section labelled Aiuto, acts on rows of the help_list RecyclerView picked by
 * their shown text, and then checks which fragment fills content_frame, which intent was started,
 * or how the header reacts to scrolling. Rows are found only among the list's attached children,
 * so a row must be laid out on screen before it can be tapped.
 */
package it.norrezo.android.parkappy;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.norrezo.android.appengine.library.common.SessionData;
import stubserver.StubServer;

import static it.norrezo.android.parkappy.Screens.await;
import static it.norrezo.android.parkappy.Screens.settle;
import static it.norrezo.android.parkappy.Screens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help section: FAQ from the stand-in server, the support mail, the how-to tutorials, the collapsing header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class HelpTest {
    /**
     * The launched app and its server; faqErrorRowRetriesOnceTheServerIsBack replaces app.server,
     * so tearDown stops whichever server is current.
     */
    private Screens app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new Screens();
        activity = app.launch();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Looked up again on each call rather than kept, so it always reads the list of the activity
     * as it is now.
     */
    private RecyclerView list() {
        return activity.findViewById(R.id.help_list);
    }

    /**
     * Clicks the first attached row whose shown text contains the given text, then settles so the
     * click's effects are applied before the caller asserts. A row scrolled out of view is not a
     * child and is not found; the failure message carries the whole list's text.
     */
    private void tapRow(String text) throws Exception {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (shown(list().getChildAt(i)).contains(text)) {
                list().getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + shown(list()));
    }

    /**
     * The fragment now in content_frame, which is what a row tap or a back press replaces.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void faqEntriesAreListedAndOpenTheirPage() throws Exception {
        app.openSection("Aiuto");
        await(() -> shown(list()).contains("Come pago la sosta?"));
        assertTrue(shown(list()).contains("Posso prolungare una sosta?"));
        tapRow("Come pago la sosta?");
        assertTrue(content() instanceof WebViewFragment);
        WebView page = content().getView().findViewById(R.id.webview);
        // The FAQ row opens a WebViewFragment whose last loaded URL is built from the server's
        // port and the entry's page name.
        assertEquals("http://127.0.0.1:" + app.server.port() + "/parkappy-web/page/faq-pagare", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void faqErrorRowRetriesOnceTheServerIsBack() throws Exception {
        // The port is kept so a new server can be started on the same port once the app has seen
        // the first one fail.
        int port = app.server.port();
        app.server.stop();
        app.openSection("Aiuto");
        // With the server stopped, the list shows the faq_list_error row instead of entries.
        await(() -> shown(list()).contains(activity.getString(R.string.faq_list_error)));
        // Assigned back to app.server so tearDown stops this new instance.
        app.server = StubServer.start(port);
        // Tapping the error row makes the list load again, and now it gets the entries.
        tapRow(activity.getString(R.string.faq_list_error));
        await(() -> shown(list()).contains("Come chiedo la fattura?"));
    }

    @Test
    public void supportRowWritesTheMailWithTheDeviceData() throws Exception {
        app.openSection("Aiuto");
        tapRow(activity.getString(R.string.help_request_support_label));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.request_support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body must carry the ID line of this device.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ID: plates-device"));
    }

    @Test
    public void tutorialRowOpensItsTutorialAndBackReturns() throws Exception {
        app.openSection("Aiuto");
        tapRow(activity.getString(R.string.help_add_parking_label));
        assertTrue(content() instanceof TutorialSectionFragment);
        assertEquals(TutorialSectionFragment.ADD_PARKING_SECTION, content().getArguments().getString("section_id"));
        // Back returns to HelpFragment, so the tutorial must have been put on the back stack above
        // the help list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(content() instanceof HelpFragment);
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void headerCollapsesAsTheListScrollsAndExpandsBack() throws Exception {
        app.openSection("Aiuto");
        // Waits until the FAQ list is held in SessionData, so the list is filled and long enough
        // to scroll.
        await(() -> SessionData.INSTANCE.get("SD_FAQList") != null);
        View header = activity.findViewById(R.id.header);
        TextView title = header.findViewById(R.id.header_title);
        float density = activity.getResources().getDisplayMetrics().density;
        // Worked numbers: the header starts at 80 dp; scrolling 20 dp takes it to 60 dp; a further
        // 200 dp (220 in all) stops at 40 dp; scrolling back 400 dp, more than was scrolled,
        // returns it to 80 dp.
        assertEquals((int) (80 * density), header.getLayoutParams().height);
        list().scrollBy(0, (int) (20 * density));
        settle();
        assertEquals((int) (60 * density), header.getLayoutParams().height);
        // At 60 dp the title's size must be 23 sp in pixels, within half a pixel.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23, activity.getResources().getDisplayMetrics()), title.getTextSize(), 0.5f);
        list().scrollBy(0, (int) (200 * density));
        settle();
        assertEquals((int) (40 * density), header.getLayoutParams().height);
        list().scrollBy(0, -(int) (400 * density));
        settle();
        assertEquals((int) (80 * density), header.getLayoutParams().height);
    }
}
