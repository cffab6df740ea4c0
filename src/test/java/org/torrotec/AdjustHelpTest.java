/*
 * Drives AdjustHelp as the app does: each test resets state through Host.prepare, launches
 * MainActivity under Robolectric and lets the real Adjust SDK talk to an in-memory AdjustServer,
 * whose recorded requests show what went out; Host.waitFor pumps the main looper, where SDK
 * callbacks land, before any assertion on ids or requests.
 */
package org.torrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdjustServer;

/** Jobs 1 to 5, through MainActivity as Android starts it and the real Adjust SDK. */
@RunWith(RobolectricTestRunner.class)
public class AdjustHelpTest {
    /**
     * A complete event: name, numeric gold and currency, expected to go out as event token abc123
     * with revenue 1.5 USD.
     */
    private static final String EVENT = "{\"eventName\":\"abc123\",\"gold\":1.5,\"currency\":\"USD\"}";

    private AdjustServer adjust;

    /**
     * The SDK will answer with adid-live and a tt1, Organic attribution; MainActivity runs through
     * create, start and resume, and a null gpsAdid leaves Play services' ad id absent.
     */
    private void launch(String gpsAdid) throws Exception {
        adjust = Host.prepare("adid-live", new JSONObject().put("tracker_token", "tt1").put("network", "Organic"),
                gpsAdid);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static AdjustHelp help() {
        return AdjustHelp.getInstance();
    }

    @Test
    public void appStartInitialisesAdjustHelpFromTheCacheAndStartsTheSession() throws Exception {
        Host.cache("gps_adid", "gps-cached");
        Host.cache("adid", "adid-cached");
        Host.cache("adjust_data", "{}");
        launch(null);

        // Without Play services no live Google ad id comes: the cached one is resolved, and it does
        // not count as live.
        assertEquals("gps-cached", help().resolveUrlParams().gpsAdid);
        assertFalse(help().hasLiveAllParams());
        Host.waitFor(() -> !adjust.sent("/session").isEmpty());
    }

    @Test
    public void sdkCallbacksFillAndStoreTheIds() throws Exception {
        launch("gps-live");
        Host.waitFor(() -> help().hasLiveAllParams());

        assertEquals("adid-live", help().getMAdId());
        assertEquals("gps-live", help().getMGoogleAdId());
        JSONObject data = new JSONObject(help().getMData());
        assertEquals("tt1", data.getString("trackerToken"));
        assertEquals("Organic", data.getString("network"));
        // The attribution went in as tracker_token and network and comes back under camelCase
        // keys, with costAmount, never given, read as 0.
        assertEquals(0, data.getDouble("costAmount"), 0);
        // The same preferences Host.cache writes, so a later launch resolves these ids from cache.
        assertEquals("adid-live", Host.pref("adjust_param_cache", "adid"));
        assertEquals("gps-live", Host.pref("adjust_param_cache", "gps_adid"));
        assertEquals(help().getMData(), Host.pref("adjust_param_cache", "adjust_data"));
    }

    @Test
    public void trackEventSendsNamedEventsWithRevenueOnlyWhenComplete() throws Exception {
        launch(null);
        // Of these four, the one without eventName and the non-JSON one send nothing, and the one
        // with gold "much" goes out without revenue, so exactly two /event requests are awaited.
        help().adjustTrackEvent("{\"gold\":2,\"currency\":\"USD\"}");
        help().adjustTrackEvent("not json");
        help().adjustTrackEvent(EVENT);
        help().adjustTrackEvent("{\"eventName\":\"def456\",\"gold\":\"much\",\"currency\":\"USD\"}");
        Host.waitFor(() -> adjust.sent("/event").size() == 2);

        List<Map<String, String>> events = adjust.sent("/event");
        assertEquals("abc123", events.get(0).get("event_token"));
        assertEquals(1.5, Double.parseDouble(events.get(0).get("revenue")), 0);
        assertEquals("USD", events.get(0).get("currency"));
        assertEquals("def456", events.get(1).get("event_token"));
        assertNull(events.get(1).get("revenue"));
    }

    @Test
    public void readIdsLetLiveValuesWinAndNameWhatIsMissing() throws Exception {
        // AdjustHelp is fresh and not yet initialised and no adid is cached, so there are no ids
        // to report.
        Host.prepare("adid-live", new JSONObject(), null);
        assertNull(help().resolveReportIds());

        Host.cache("adid", "adid-cached");
        launch(null);
        // The Google ad id is missing: the report ids give "" for it, the URL params nothing.
        assertEquals("", help().resolveReportIds().gpsAdid);
        assertNull(help().resolveUrlParams());
        // Once the SDK answers, its live adid replaces the cached adid-cached in the report ids.
        Host.waitFor(() -> help().getMAdId() != null);
        assertEquals("adid-live", help().resolveReportIds().adid);
    }

    @Test
    public void externalDeviceIdSetAfterInitReachesLaterEvents() throws Exception {
        launch(null);
        help().setExternalDeviceId("device-7");
        help().adjustTrackEvent(EVENT);
        Host.waitFor(() -> !adjust.sent("/event").isEmpty());

        assertEquals("device-7", adjust.sent("/event").get(0).get("external_device_id"));
    }
}
