package org.torrotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app in its host, Robolectric, and plays the host's part. The
 * stand-ins answer the adid, network and Google ad id given as -D values; the page answers its login
 * script with the -D token and userId. `mvn test-compile exec:exec` runs it; the hall stand-in must
 * already listen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String userId = System.getProperty("userId");
        Host.prepare(System.getProperty("adid"),
                new JSONObject().put("tracker_token", "local1").put("network", System.getProperty("network")),
                System.getProperty("gpsAdid"));
        WebView webView = Host.openHall();

        String login = new JSONObject().put("ok", true).put("token", System.getProperty("token"))
                .put("userId", userId).toString();
        ValueCallback<String> answered = null;
        // The page answers each new login script while the clock runs, for 30 s at most.
        for (int i = 0; i < 300 && !userId.equals(Host.reportedUser()); i++) {
            ValueCallback<String> script = shadowOf(webView).getLastEvaluatedJavascriptCallback();
            if (script != null && script != answered) {
                answered = script;
                script.onReceiveValue(login);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        AdjustHelp help = AdjustHelp.getInstance();
        System.out.println("hall page shown: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("adjust id: " + help.getMAdId());
        System.out.println("google ad id: " + help.getMGoogleAdId());
        System.out.println("attribution: " + help.getMData());
        String reported = Host.reportedUser();
        System.out.println("user " + userId + " marked reported: " + userId.equals(reported));
        assertEquals(userId, reported);
    }
}
