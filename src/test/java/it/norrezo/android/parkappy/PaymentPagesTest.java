/*
 * Tests three screens under Robolectric: card settings with no stored card, the card payment
 * WebView and the 3-D Secure WebView. Each WebView test launches its activity with a "url" extra
 * aimed at the Screens server. It then drives the page by calling the WebView client's
 * onPageFinished and answering the last JavaScript evaluation callback with a JSON-encoded string,
 * since no page engine runs. Assertions read the loaded URL, the extra headers, whether the
 * activity is finishing and its result intent.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.parking.util.ParkingUtils;

import static it.norrezo.android.parkappy.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stored-card settings, the card payment page and the 3-D Secure page, launched with the extras their code reads.
 * The WebView has no page engine here: the test answers for the page where its scripts report back.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentPagesTest {
    private Screens app;
    private String checkout;

    @Before
    public void setUp() throws Exception {
        app = new Screens();
        // The device id is cached before any activity starts, so the payment page test can expect
        // it back as the XAO-DEVICE-ID header on the page load.
        ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", "plates-device");
        // Built after Screens exists, so the port is the one its server listens on.
        checkout = "http://127.0.0.1:" + app.server.port() + "/parkappy-web/checkout?id=1";
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Looks the WebView shadow up on every call, so each read sees the latest URL, headers, client
     * and JavaScript callback recorded.
     */
    private static ShadowWebView page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void cardSettingsShowNoStoredCard() throws Exception {
        Activity screen = Robolectric.buildActivity(CreditCardSettingsActivity.class).setup().get();
        // With nothing stored, the found-card view is gone and the empty view is visible; back
        // then finishes the screen.
        assertEquals(View.GONE, screen.findViewById(R.id.credit_card_found).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_credit_card_found).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paymentPageLoadsWithTheAppHeadersAndReportsTheRefusal() throws Exception {
        Activity screen = Robolectric.buildActivity(PaymentWebViewActivity.class, new Intent().putExtra("url", checkout)).setup().get();
        settle();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(checkout, page(screen).getLastLoadedUrl());
        assertEquals("plates-device", page(screen).getLastAdditionalHttpHeaders().get("XAO-DEVICE-ID"));
        // Finishing on the error page makes the activity evaluate a script; its answer becomes the
        // "reason" extra of a cancelled result exactly as given, quotes included.
        page(screen).getWebViewClient().onPageFinished(web, "http://127.0.0.1/webapp/vivawallet/error");
        page(screen).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Pagamento rifiutato\"");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("\"Pagamento rifiutato\"", shadowOf(screen).getResultIntent().getStringExtra("reason"));
    }

    @Test
    public void paymentPageBackLeavesOnlyWithNoOverlayOpen() throws Exception {
        Activity screen = Robolectric.buildActivity(PaymentWebViewActivity.class, new Intent().putExtra("url", checkout)).setup().get();
        settle();
        // Back is referred to the page through a script: an answer of "1" keeps the activity open,
        // and "0" finishes it with RESULT_CANCELED.
        screen.onBackPressed();
        page(screen).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertTrue(!screen.isFinishing());
        screen.onBackPressed();
        page(screen).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void secureCodePageReturnsThePaResOfItsReturnPage() throws Exception {
        String url = "http://127.0.0.1:" + app.server.port() + "/acs";
        Activity screen = Robolectric.buildActivity(VerifiedByActivity.class, new Intent().putExtra("url", url)).setup().get();
        settle();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(url, page(screen).getLastLoadedUrl());
        page(screen).getWebViewClient().onPageFinished(web, url);
        settle();
        // An empty JSON string on the ACS page itself leaves the activity running.
        page(screen).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertTrue(!screen.isFinishing());
        page(screen).getWebViewClient().onPageFinished(web, url + "/return");
        settle();
        // After the page ending in /return, the quoted answer comes back unquoted as the PARes
        // extra with RESULT_OK.
        page(screen).getLastEvaluatedJavascriptCallback().onReceiveValue("\"eJzLSM3JyQcABiwCFQ==\"");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("eJzLSM3JyQcABiwCFQ==", shadowOf(screen).getResultIntent().getStringExtra("PARes"));
    }
}
