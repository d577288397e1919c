package au.com.torderel.boardroomtycoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android system that hosts the app: Robolectric runs MainActivity against the stand-in
 * GameServer, doing the system's, the web view's and the page's part, and prints what shows at each step.
 * Run by the README's start command; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // each launch stands for a new process: a PageLoader still waiting to retry from an earlier one must not
    // hold this one's up behind AsyncTask's serial executor, which the host shares between them
    private static final Executor LOADERS = Executors.newCachedThreadPool();

    /** Points the app at a server, builds MainActivity and waits for its start-up thread. */
    static MainActivity launch(String server) {
        ShadowPausedAsyncTask.overrideExecutor(LOADERS);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !shadowOf(app).getRegisteredReceivers().isEmpty(), 5000);
        return activity;
    }

    /** Runs the main looper until done says so or the time is up; gives done's last answer. */
    static boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper until the web view has been given a page, or 10 s have passed. */
    static ShadowWebView.LoadDataWithBaseURL awaitPage(MainActivity activity) {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        await(() -> webView.getLastLoadDataWithBaseURL() != null, 10000);
        return webView.getLastLoadDataWithBaseURL();
    }

    /** Which layout shows: loading, error or web view. */
    static String screen(MainActivity activity) {
        if (activity.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE) {
            return "error";
        }
        if (activity.findViewById(R.id.layoutLoading).getVisibility() == View.VISIBLE) {
            return "loading";
        }
        return activity.findViewById(R.id.webview).getVisibility() == View.VISIBLE ? "web view" : "none";
    }

    private static void print(String step, MainActivity activity) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        System.out.println("== " + step);
        System.out.println("   screen: " + screen(activity));
        System.out.println("   loading text: " + ((TextView) activity.findViewById(R.id.textViewLoading)).getText().toString().replace("\n", " | "));
        System.out.println("   page base URL: " + (page == null ? "-" : page.baseUrl));
        System.out.println("   page HTML: " + (page == null ? "-" : page.data));
    }

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        System.out.println("== stand-in game server at " + server.url());
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity activity = launch(server.url());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        print("MainActivity created", activity);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL page = awaitPage(activity);
        print("page given to the web view", activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
        print("onPageFinished", activity);
        ((JavaScriptHandler) shadowOf(webView).getJavascriptInterface("Android")).backchat("pageShowComplete", "[]");
        print("pageShowComplete", activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        print("500 ms later", activity);
        server.stop();
    }
}
