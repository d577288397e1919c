package au.com.torderel.boardroomtycoon;

import static au.com.torderel.boardroomtycoon.AppStart.launch;
import static au.com.torderel.boardroomtycoon.AppStart.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // no test here sends the connectivity broadcast, so nothing is fetched from this closed port
    private static final String CLOSED = "http://localhost:1";

    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly
     * launched activity and these three handles belong to it.
     */
    private final MainActivity activity = launch(CLOSED);
    private final WebView webView = activity.findViewById(R.id.webview);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();
    /**
     * The object the page reaches as window.Android; its backchat takes a command name and a JSON
     * array of arguments as text, and answers with text.
     */
    private final JavaScriptHandler bridge = (JavaScriptHandler) shadowOf(webView).getJavascriptInterface("Android");

    /**
     * True only if some gameclient log line equals message exactly, so a prefix or extra text does
     * not count.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("gameclient").stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * Runs only the main-looper tasks already due; delayed ones need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchKeepsUidAndShowsLoadingOrOfflineError() {
        // The uid must be exactly 40 lowercase hex digits; the value itself is the failure message
        // if it does not match.
        String uid = bridge.backchat("uid", "[]");
        assertTrue(uid, uid.matches("[0-9a-f]{40}"));
        assertEquals("loading", screen(activity));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second launch is expected to reach the error screen, yet it
        // must still answer with the same uid as the first.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity second = launch(CLOSED);
        assertEquals(uid, second.backchat("uid", new JSONArray()));
        // The error layout may appear only after start-up work finishes, so the looper is polled
        // for up to 5 s rather than checked once.
        assertTrue(AppStart.await(() -> screen(second).equals("error"), 5000));
    }

    @Test
    public void bridgeAnswersLogsAndRejects() {
        // Every call here answers with an empty string, and only the log differs: trace logs its
        // argument with a js: prefix, a wrong argument count is logged against the command, and an
        // unknown name is reported as unimplemented.
        assertEquals("", bridge.backchat("trace", "[\"hello\"]"));
        assertTrue(logged("js:hello"));
        assertEquals("", bridge.backchat("uid", "[1]"));
        assertTrue(logged("js:uid - incorrect arguments"));
        assertEquals("", bridge.backchat("noSuchCommand", "[]"));
        assertTrue(logged("Unimplemented method 'noSuchCommand'"));
        // Arguments that are not JSON, or that are a JSON object rather than an array, also give
        // an empty string.
        assertEquals("", bridge.backchat("uid", "not json"));
        assertEquals("", bridge.backchat("uid", "{}"));
    }

    @Test
    public void backchatLinksRunCommands() {
        client.onPageStarted(webView, "backchat://trace:[\"started\"]", null);
        assertTrue(logged("js:started"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "backchat://trace:[\"override\"]"));
        assertTrue(logged("js:override"));
    }

    @Test
    public void linksOpenInWebViewOrBrowserOrReload() {
        // Links to the social site and to the game server's own host load in the web view, while
        // other hosts go out as an ACTION_VIEW intent; each answers true because the app does the
        // loading itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/page"));
        assertEquals("https://www.facebook.com/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, CLOSED + "/View/Other.aspx"));
        assertEquals(CLOSED + "/View/Other.aspx", shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/news"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());

        // After 600 ms of main-looper time, the loading text is expected to begin with the
        // server-update notice; the return value is not checked here.
        client.shouldOverrideUrlLoading(webView, "http://www.azurewebsites.net/SiteUnavailable.htm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String loading = ((TextView) activity.findViewById(R.id.textViewLoading)).getText().toString();
        assertTrue(loading, loading.startsWith("The Server is Being Updated"));
    }

    @Test
    public void backKeyReturnsFromSocialSiteOrEnds() {
        // Back on a social-site page loads about:blank instead of ending the app, while back on a
        // game page kills the process, which ShadowProcess records rather than ending the test
        // JVM.
        client.onPageStarted(webView, "https://m.facebook.com/login", null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        client.onPageStarted(webView, CLOSED + "/View/Game.aspx", null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void sslErrorNeverProceeds() {
        String message = activity.getString(R.string.notification_error_ssl_cert_invalid);
        // Both dialog buttons are tried, each with a fresh handler and dialog, and either way the
        // handler must be cancelled and never told to proceed.
        int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
        for (int button : buttons) {
            SslErrorHandler handler = new SslErrorHandler();
            client.onReceivedSslError(webView, handler, null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(message, shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            idle();
            assertFalse(shadowOf(handler).wasProceedCalled());
            assertTrue(shadowOf(handler).wasCancelCalled());
        }
    }

    @Test
    public void networkLostShowsError() {
        // The action the system broadcasts on connectivity changes, with the extra saying no
        // network is left; idle lets a registered receiver handle it before the screen is checked.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        idle();
        assertEquals("error", screen(activity));
        assertEquals("Network Disconnected\n\nPlease Reconnect", ((TextView) activity.findViewById(R.id.textViewError)).getText().toString());
    }

    @Test
    public void ratingPageOpensMarketOrStorePage() {
        // Robolectric by default does not check whether an intent resolves, so the first call just
        // records the market intent.
        String market = "market://details?id=au.com.torderel.boardroomtycoon";
        bridge.backchat("ratingPage", "[]");
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());

        // no market app: only the store's web page can be opened
        String store = "http://play.google.com/store/apps/details?id=au.com.torderel.boardroomtycoon";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        // Only the web store intent resolves, and checkActivities makes starting an unresolved
        // intent throw ActivityNotFoundException, so the second call is expected to end on the
        // store's web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.backchat("ratingPage", "[]");
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void soundPlaysOnlyMappedNames() {
        // Every data source gets a 300 ms length and no preparation delay, since ShadowMediaPlayer
        // rejects sources it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The activity's own sound player is read by reflection so its playing state can be
        // checked directly.
        android.media.MediaPlayer player = ReflectionHelpers.getField(activity, "m_mediaPlayerSound");
        bridge.backchat("sound", "[\"notASound\"]");
        idle();
        assertFalse(player.isPlaying());
        bridge.backchat("sound", "[\"button\"]");
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void bundledImagesGiveFileUrls() throws Exception {
        String url = bridge.backchat("imageBundledUrl", "[\"placeholder_gold.png\"]");
        File file = new File(activity.getFilesDir(), "images/placeholder_gold.png");
        assertEquals("file://" + file.getAbsolutePath(), url);
        assertTrue(file.exists());
        assertEquals("", bridge.backchat("imageBundledUrl", "[\"missing.png\"]"));

        // The batch form returns objects holding the name as i and the file URL as bI, in the
        // order asked; missing.png is dropped, so three names give two entries.
        JSONArray urls = new JSONArray(bridge.backchat("imageBundledUrls", "[\"placeholder_gold.png\", \"missing.png\", \"placeholder_teal.png\"]"));
        assertEquals(2, urls.length());
        assertEquals("placeholder_gold.png", urls.getJSONObject(0).getString("i"));
        assertEquals("placeholder_teal.png", urls.getJSONObject(1).getString("i"));
        assertTrue(urls.getJSONObject(1).getString("bI").endsWith("/images/placeholder_teal.png"));
    }

    @Test
    public void videoPlaysThenTellsThePage() {
        VideoView videoView = activity.findViewById(R.id.videoview);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        // With no argument nothing is set on the video view, and the call is logged as having
        // wrong arguments.
        bridge.backchat("video", "[]");
        idle();
        assertNull(shadowVideo.getVideoURIString());
        assertTrue(logged("js:video - incorrect arguments"));

        bridge.backchat("video", "[\"http://localhost:1/intro.mp4\"]");
        idle();
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals("http://localhost:1/intro.mp4", shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // Finishing playback hides the video view and tells the page by loading a javascript: URL
        // that sends videoStopped to its backchat.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, videoView.getVisibility());
        assertEquals("javascript:window.application.Backchat().Message('videoStopped')", shadowOf(webView).getLastLoadedUrl());
    }
}
