/*
 * Runs MainActivity against a local HTTP server on a loopback port and checks page loading: which
 * URL is fetched, what the web view is given, how a redirect changes the base URL, and when the
 * landing page is fetched again. Each test starts a new server and announces a network by sticky
 * broadcast, so a receiver registered later still gets it; the server stops after each test.
 * Robolectric's web view only records what it is given, so tests play onPageFinished and the
 * page's pageShowComplete themselves.
 */
package au.com.torderel.boardroomtycoon;

import static au.com.torderel.boardroomtycoon.AppStart.await;
import static au.com.torderel.boardroomtycoon.AppStart.awaitPage;
import static au.com.torderel.boardroomtycoon.AppStart.launch;
import static au.com.torderel.boardroomtycoon.AppStart.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageLoadTest {
    /**
     * Created fresh for each test, on a new free port.
     */
    private GameServer server;

    /** The network is up, as the system's sticky connectivity broadcast says, and the stand-in runs. */
    @Before
    public void startServer() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        server = new GameServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches against the stand-in, waits for the page and plays the web view's part of its loading. */
    private MainActivity launchAndFinishPage() {
        MainActivity activity = launch(server.url());
        ShadowWebView.LoadDataWithBaseURL page = awaitPage(activity);
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow web view never calls its client, so the load is finished by hand with the
        // base URL the app supplied.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
        return activity;
    }

    /** Waits for the stand-in to be asked again and the web view to be given a new page. */
    private boolean reloaded(MainActivity activity, int requestsBefore) {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        // The last page record is compared by reference, so any new loadDataWithBaseURL call
        // counts even if the HTML is the same.
        ShadowWebView.LoadDataWithBaseURL before = webView.getLastLoadDataWithBaseURL();
        // Both must hold: the view got a new page within 5 s, and the server counted at least one
        // more landing request.
        return await(() -> webView.getLastLoadDataWithBaseURL() != before, 5000) && server.landingRequests() > requestsBefore;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pageLoadsThenGameShows() {
        MainActivity activity = launch(server.url());
        ShadowWebView.LoadDataWithBaseURL page = awaitPage(activity);
        // The server echoes clientOS and clientOSVersion into the HTML, so this checks that the
        // query the app built arrived as sent.
        assertEquals(server.url() + GameServer.LANDING + "?clientOS=android&clientOSVersion=" + Build.VERSION.RELEASE, page.baseUrl);
        assertTrue(page.data, page.data.contains("clientOS android, clientOSVersion " + Build.VERSION.RELEASE));
        assertEquals("loading", screen(activity));

        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
        activity.backchat("pageShowComplete", new JSONArray());
        // The web view is checked only after 500 ms of main-looper time have passed following
        // pageShowComplete.
        advance(500);
        assertEquals("web view", screen(activity));
    }

    @Test
    public void landingRedirectTargetBecomesTheBaseUrl() throws Exception {
        // A second server on a free loopback port answers every request with a 302 to the same
        // path and query on the game server, so the base URL must be the redirect target, not the
        // redirector's address.
        HttpServer redirector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        redirector.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url() + exchange.getRequestURI());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
            exchange.close();
        });
        redirector.start();
        try {
            ShadowWebView.LoadDataWithBaseURL page = awaitPage(launch("http://127.0.0.1:" + redirector.getAddress().getPort()));
            assertEquals(server.url() + GameServer.LANDING + "?clientOS=android&clientOSVersion=" + Build.VERSION.RELEASE, page.baseUrl);
        } finally {
            redirector.stop(0);
        }
    }

    @Test
    public void unreachableServerKeepsLoading() {
        // With the port closed, await on a condition that never holds just runs the looper for a
        // full second, after which no page may have been given and loading must still show.
        server.stop();
        MainActivity activity = launch(server.url());
        await(() -> false, 1000);
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
        assertEquals("loading", screen(activity));
    }

    @Test
    public void reloadLinkFetchesTheLandingPageAgain() {
        MainActivity activity = launchAndFinishPage();
        int before = server.landingRequests();
        WebView webView = activity.findViewById(R.id.webview);
        // The app takes over the reload link, answering true, and must fetch the landing page
        // again and give the view a new page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/View/Pages/Reload/Reload.aspx"));
        assertTrue(reloaded(activity, before));
    }

    @Test
    public void pageWithoutFirstRenderReloadsAfterTimeout() {
        MainActivity activity = launchAndFinishPage();
        int before = server.landingRequests();
        // Without pageShowComplete, 30 s of main-looper time after the page finished must bring a
        // new landing request.
        advance(30000);
        assertTrue(reloaded(activity, before));
    }

    @Test
    public void firstRenderCancelsTimeout() {
        MainActivity activity = launchAndFinishPage();
        // pageShowComplete before the 30 s are up must cancel that reload, leaving the game
        // showing.
        activity.backchat("pageShowComplete", new JSONArray());
        advance(30000);
        assertEquals("web view", screen(activity));
    }
}
