/*
 * Checks the login report end to end: Host.openHall launches MainActivity and fires
 * onPageFinished, the test plays the page by answering the last login script, and
 * AdjustReportHelper posts the ids to a loopback HallServer or retries. The main looper's clock
 * moves only by idleFor, so poll and retry delays are exact, while the HTTP post runs on a real
 * thread and needs real waits.
 */
package org.torrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.HallServer;

/** Job 6: MainActivity's WebView hands the page's login to AdjustReportHelper, which posts the ids. */
@RunWith(RobolectricTestRunner.class)
public class AdjustReportTest {
    /**
     * A logged-in page's answer: token becomes the access-token header, and userId is the user
     * marked reported.
     */
    private static final String LOGGED_IN = "{\"ok\":true,\"token\":\"t1\",\"userId\":\"u1\"}";

    private HallServer hall;

    @Before
    public void setUp() throws Exception {
        // Ids cached by an earlier run, and the same adid from Adjust: the ids are ready at once.
        Host.cache("gps_adid", "gps-1");
        Host.cache("adid", "adid-1");
        Host.prepare("adid-1", new JSONObject(), null);
    }

    @After
    public void tearDown() {
        if (hall != null) {
            hall.stop();
        }
    }

    /** Answers the latest login script as the page would. */
    private static ValueCallback<String> answer(WebView webView, String result) {
        // Returning the answered callback lets a test tell, by identity, whether a newer script
        // has been evaluated since.
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(result);
        return callback;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long nextPollIn() {
        // Delay in page-clock milliseconds until the next main-looper task, here the next
        // scheduled poll or retry.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void loggedInUserIsReportedOnce() throws Exception {
        hall = new HallServer(HallServer.DEFAULT_PORT);
        answer(Host.openHall(), LOGGED_IN);
        Host.waitFor(() -> "u1".equals(Host.reportedUser()));

        assertEquals(1, hall.received.size());
        HallServer.Request request = hall.received.get(0);
        JSONObject body = new JSONObject(request.body);
        AdjustHelp.UrlParams ids = AdjustHelp.getInstance().resolveReportIds();
        assertEquals(ids.gpsAdid, body.getString("googleAdvId"));
        assertEquals(ids.adid, body.getString("adjustId"));
        assertEquals("", body.getString("idfa"));
        assertEquals("t1", request.headers.getFirst("access-token"));
        // picks-time-random: the picks are random[d + 2] for the time digits d at 27 down to 16.
        String[] token = request.headers.getFirst("user-token").split("-");
        // A user-token is picks-time-random, with 28 time digits and 12 random characters; for
        // each of the last twelve digits, read backwards, the pick is random[d + 2], so a digit 9
        // gives index 11, the last random character.
        assertEquals(28, token[1].length());
        assertEquals(12, token[2].length());
        StringBuilder picks = new StringBuilder();
        for (int i = 27; i >= 16; i--) {
            picks.append(token[2].charAt(token[1].charAt(i) - '0' + 2));
        }
        assertEquals(picks.toString(), token[0]);

        // A second login of the user already reported sends nothing more.
        answer(Host.openHall(), LOGGED_IN);
        Thread.sleep(300);
        assertEquals(1, hall.received.size());
    }

    @Test
    public void pageWithoutLoginIsPolledAndNothingPosted() throws Exception {
        hall = new HallServer(HallServer.DEFAULT_PORT);
        WebView webView = Host.openHall();
        ValueCallback<String> first = answer(webView, "{\"ok\":false}");
        // Polls are 2000 ms apart: at 1999 ms no new script has run, at 2000 ms one has.
        idleFor(1999);
        assertSame(first, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        idleFor(1);
        // An undefined script result arrives as "null": not logged in either.
        ValueCallback<String> second = answer(webView, "null");
        assertNotSame(first, second);
        idleFor(2000);
        assertNotSame(second, shadowOf(webView).getLastEvaluatedJavascriptCallback());

        Thread.sleep(300);
        assertTrue(hall.received.isEmpty());
        assertNull(Host.reportedUser());
    }

    @Test
    public void unreachableHallIsRetriedWithBackoffUntilTheLimit() throws Exception {
        WebView webView = Host.openHall();
        // No hall listens in this test, so each post fails; the retry delays double from 1000 ms
        // to a 16000 ms cap, nine in all, and the tenth failure gives up.
        for (long delay : new long[] {1000, 2000, 4000, 8000, 16000, 16000, 16000, 16000, 16000}) {
            answer(webView, LOGGED_IN);
            Host.waitFor(() -> nextPollIn() == delay);
            idleFor(delay);
        }
        ValueCallback<String> last = answer(webView, LOGGED_IN);
        Host.waitFor(() -> ShadowLog.getLogsForTag("AdjustReport").stream()
                .anyMatch(log -> log.msg.startsWith("give up after 10 retries")));

        idleFor(60000);
        // After giving up, a minute of page clock brings no new login script.
        assertSame(last, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        assertNull(Host.reportedUser());
    }

    @Test
    public void withOneIdTheReportWaitsForTheOtherThenGoesWithout() throws Exception {
        // Only the adid is cached now, and Adjust gives no Google ad id.
        Host.cache("gps_adid", null);
        hall = new HallServer(HallServer.DEFAULT_PORT);
        WebView webView = Host.openHall();
        long start = System.currentTimeMillis();
        // Polls come each second of the page's clock; the wait is in real time.
        for (int i = 0; i < 100 && hall.received.isEmpty(); i++) {
            answer(webView, LOGGED_IN);
            Thread.sleep(100);
            idleFor(1000);
        }

        // The report held back at least five real seconds for the Google ad id, then went with
        // that id empty.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        JSONObject body = new JSONObject(hall.received.get(0).body);
        assertEquals("", body.getString("googleAdvId"));
        assertEquals("adid-1", body.getString("adjustId"));
    }
}
