package org.torrotec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AdjustServer;
import stubs.PlayServicesAdId;

/**
 * The host's part, as Android and the device would play it, for the tests and AppHost alike.
 */
final class Host {
    private Host() {
    }

    /**
     * Before the app starts: fresh singletons (they outlive a test), INTERNET granted as the
     * manifest asks, the SDK pointed at this machine with Adjust's servers played by an
     * AdjustServer; with a gpsAdid, Play services' ad id too.
     */
    static AdjustServer prepare(String adid, JSONObject attribution, String gpsAdid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        clearStatic(AdjustHelp.class, "mInstance");
        clearStatic(AdjustReportHelper.class, "instance");
        AdjustTestOptions options = new AdjustTestOptions();
        options.context = app;
        options.teardown = true;
        options.baseUrl = "https://127.0.0.1:9";
        options.gdprUrl = options.baseUrl;
        options.subscriptionUrl = options.baseUrl;
        options.purchaseVerificationUrl = options.baseUrl;
        options.tryInstallReferrer = false;
        Adjust.setTestOptions(options);
        AdjustServer server = new AdjustServer(adid, attribution);
        AdjustFactory.setHttpsURLConnectionProvider(server);
        if (gpsAdid != null) {
            PlayServicesAdId.install(app, gpsAdid);
        }
        return server;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Launches MainActivity and finishes loading its page, as the WebView would. */
    static WebView openHall() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    /** Stores a value in AdjustHelp's cache, as an earlier run would have. */
    static void cache(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("adjust_param_cache", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    static String pref(String file, String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** The user AdjustReportHelper has marked reported, or null. */
    static String reportedUser() {
        return pref("adjust_report", "reported_user");
    }

    /** Runs the main looper's due tasks until done holds, while the SDK and HTTP threads work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
