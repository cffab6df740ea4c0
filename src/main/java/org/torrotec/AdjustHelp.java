/*
 * Wraps the Adjust SDK as a lazily created singleton that starts the SDK once and gathers three
 * values: the Adjust device id, the Google advertising id and a JSON summary of the install
 * attribution. Each value arrives through an asynchronous SDK callback into a live field. Each
 * arrival is then written by persistLiveValues into private shared preferences, which loadCache
 * reads back at the start of init. Callers read the values through resolveUrlParams or
 * resolveReportIds, which prefer live values and fall back to cached ones. That fallback lets a
 * new process answer before the SDK calls back. init must run before setExternalDeviceId, which
 * uses the config that init builds.
 */
package org.torrotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.letsgou88.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustHelp {
    private static AdjustHelp mInstance;

    private AdjustConfig mConfig = null;

    /**
     * Live values set by SDK callbacks in this process; each stays null until its callback fires.
     */
    private String mData = null;
    private String mGoogleAdId = null;
    private String mAdId = null;

    /**
     * Values read from the preference file in init and overwritten whenever a non-blank live value
     * is persisted; they are the fallback when a live value is null or blank.
     */
    private String mCachedGoogleAdId = null;
    private String mCachedAdId = null;
    private String mCachedData = null;

    private Context mContext = null;

    private static final String PREFS_NAME = "adjust_param_cache";
    private static final String KEY_GPS_ADID = "gps_adid";
    private static final String KEY_ADID = "adid";
    private static final String KEY_ADJUST_DATA = "adjust_data";

    /**
     * Set before any other work in init, so every later call returns at once.
     */
    private boolean mInited = false;

    /**
     * Created on the first call and reused afterwards.
     */
    public static AdjustHelp getInstance() {
        if (mInstance == null) {
            mInstance = new AdjustHelp();
        }
        return mInstance;
    }

    public void init(Context context) {
        if (mInited) {
            return;
        }
        mInited = true;

        mContext = context.getApplicationContext();
        // Loaded before the SDK starts so the resolve methods have values from earlier runs while
        // the callbacks are still pending.
        loadCache();

        mConfig = new AdjustConfig(mContext, mContext.getString(R.string.adjust_key),
                AdjustConfig.ENVIRONMENT_PRODUCTION);
        mConfig.setLogLevel(LogLevel.VERBOSE);
        mConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                if (attribution != null) {
                    setAjData(attribution);
                }
            }
        });
        Adjust.initSdk(mConfig);
        // Called for its side effect: with no attribution yet, it asks the SDK to read the current
        // one asynchronously, so mData can be filled even if the change listener does not fire in
        // this run.
        getMData();

        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                mAdId = adid;
                persistLiveValues();
                Log.d("Adjust", "mAdId ready");
            }
        });

        // The Google ad id is requested from a separate single-thread executor, shut down once the
        // request is handed in so its thread ends after it; its callback fills the live field and
        // persists it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor
                .execute(
                        () -> {
                            Adjust.getGoogleAdId(mContext, new OnGoogleAdIdReadListener() {
                                @Override
                                public void onGoogleAdIdRead(String googleAdId) {
                                    mGoogleAdId = googleAdId;
                                    persistLiveValues();
                                    Log.d("Adjust", "mGoogleAdId ready");
                                }
                            });
                        }
                );
        executor.shutdown();
    }

    /**
     * A non-null attribution is formatted at once; null starts an asynchronous SDK read whose
     * result goes through the same formatter.
     */
    private void setAjData(AdjustAttribution attribution) {
        if (null != attribution) {
            setFormatAjData(attribution);
        } else {
            Adjust.getAttribution(new OnAttributionReadListener() {
                @Override
                public void onAttributionRead(AdjustAttribution attribution) {
                    setFormatAjData(attribution);
                }
            });
        }
    }

    private void setFormatAjData(AdjustAttribution attribution) {
        if (attribution == null) {
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("trackerToken", attribution.trackerToken);
            data.put("trackerName", attribution.trackerName);
            data.put("network", attribution.network);
            data.put("campaign", attribution.campaign);
            data.put("adgroup", attribution.adgroup);
            data.put("creative", attribution.creative);
            data.put("clickLabel", attribution.clickLabel);
            data.put("costType", attribution.costType);
            data.put("costCurrency", attribution.costCurrency);
            data.put("fbInstallReferrer", attribution.fbInstallReferrer);
            // NaN becomes 0 because JSONObject.put rejects NaN with a JSONException, which would
            // drop the whole summary.
            data.put("costAmount", Double.isNaN(attribution.costAmount) ? 0 : attribution.costAmount);

            // mData is replaced only after every put succeeds, so a failed put keeps the earlier
            // value.
            mData = data.toString();
            persistLiveValues();
            Log.d("AdjustHelp", "setFormatAjData ready");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Input such as {"eventName":"abc","gold":9.99,"currency":"USD"} tracks abc with 9.99 USD
     * revenue. Without a currency or a numeric gold, the event is sent without revenue. With no
     * eventName nothing is sent, and malformed JSON is caught and only printed.
     */
    public void adjustTrackEvent(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            String eventName = json.optString("eventName", "");
            double gold = json.optDouble("gold", Double.NaN);
            String currency = json.optString("currency", "");
            if (eventName.isEmpty()) {
                return;
            }
            AdjustEvent event = new AdjustEvent(eventName);
            if (!Double.isNaN(gold) && !currency.isEmpty()) {
                event.setRevenue(gold, currency);
            }
            Adjust.trackEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can return null on the first call; the read it starts finishes later and fills mData for
     * later calls.
     */
    public String getMData() {
        if (mData == null) {
            setAjData(null);
        }
        return mData;
    }

    public String getMGoogleAdId() {
        return mGoogleAdId;
    }

    public String getMAdId() {
        return mAdId;
    }

    /**
     * Immutable holder for the resolved values; adjustData is empty when the holder is built by
     * resolveReportIds.
     */
    public static class UrlParams {
        public final String gpsAdid;
        public final String adid;
        public final String adjustData;

        public UrlParams(String gpsAdid, String adid, String adjustData) {
            this.gpsAdid = gpsAdid;
            this.adid = adid;
            this.adjustData = adjustData;
        }
    }

    /**
     * Each value is the live one if non-blank, otherwise the cached one. For example, a null live
     * gps id with a gps id cached last run yields the cached id. Returns null unless all three
     * values end up non-blank.
     */
    public UrlParams resolveUrlParams() {
        String finalGps = firstNonEmpty(mGoogleAdId, mCachedGoogleAdId);
        String finalAdid = firstNonEmpty(mAdId, mCachedAdId);
        String finalData = firstNonEmpty(mData, mCachedData);
        if (isEmpty(finalGps) || isEmpty(finalAdid) || isEmpty(finalData)) {
            return null;
        }
        return new UrlParams(finalGps, finalAdid, finalData);
    }

    /**
     * Same id resolution as {@link #resolveUrlParams()} but does not require Adjust attribution
     * {@link #mData}; only the ids are returned.
     */
    public UrlParams resolveReportIds() {
        String finalGps = firstNonEmpty(mGoogleAdId, mCachedGoogleAdId);
        String finalAdid = firstNonEmpty(mAdId, mCachedAdId);
        // Returns null only when both ids are blank; a single missing id becomes an empty string,
        // so the other id can still be reported.
        if (isEmpty(finalGps) && isEmpty(finalAdid)) {
            return null;
        }
        String gps = finalGps == null ? "" : finalGps;
        String adid = finalAdid == null ? "" : finalAdid;
        return new UrlParams(gps, adid, "");
    }

    /**
     * Ignores the cache, so this is true only after all three callbacks of this process have
     * delivered non-blank values.
     */
    public boolean hasLiveAllParams() {
        return !isEmpty(mGoogleAdId) && !isEmpty(mAdId) && !isEmpty(mData);
    }

    private void loadCache() {
        if (mContext == null) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mCachedGoogleAdId = prefs.getString(KEY_GPS_ADID, null);
        mCachedAdId = prefs.getString(KEY_ADID, null);
        mCachedData = prefs.getString(KEY_ADJUST_DATA, null);
        Log.d("AdjustHelp", "loadCache gps=" + !isEmpty(mCachedGoogleAdId)
                + ", adid=" + !isEmpty(mCachedAdId) + ", hasAdjust=" + !isEmpty(mCachedData));
    }

    /**
     * Blank live values never overwrite stored ones, so an id from an earlier run survives a
     * callback that yields null. The in-memory cache fields are updated together with the file.
     */
    private void persistLiveValues() {
        if (mContext == null) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        if (!isEmpty(mGoogleAdId)) {
            mCachedGoogleAdId = mGoogleAdId;
            editor.putString(KEY_GPS_ADID, mGoogleAdId);
            changed = true;
        }
        if (!isEmpty(mAdId)) {
            mCachedAdId = mAdId;
            editor.putString(KEY_ADID, mAdId);
            changed = true;
        }
        if (!isEmpty(mData)) {
            mCachedData = mData;
            editor.putString(KEY_ADJUST_DATA, mData);
            changed = true;
        }
        if (changed) {
            // apply writes in the background; it is skipped when no live value was non-blank.
            editor.apply();
        }
    }

    private String firstNonEmpty(String a, String b) {
        if (!isEmpty(a)) {
            return a;
        }
        return b;
    }

    private boolean isEmpty(String value) {
        // Whitespace-only strings count as empty wherever this is used.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Requires init to have run, because mConfig is only built there and is null before that.
     */
    public void setExternalDeviceId(String deviceId){
        mConfig.setExternalDeviceId(deviceId);
    }
}
