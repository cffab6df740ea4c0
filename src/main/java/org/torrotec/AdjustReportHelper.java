/*
 * Polls the hall WebView until the H5 page shows a logged-in user, then posts the ids resolved by
 * AdjustHelp to the hall API's adjustEventUrl endpoint once per user. start must come first to
 * store the context and WebView. onHallPageReady then posts pollTask on the main looper, which
 * runs JavaScript in the page, checks the login and whether the user was already reported, waits
 * for the ids and calls postReport. A failed post goes through scheduleRetry, which waits with
 * growing delays and then re-enters the same pollTask. stop ends the cycle by clearing the flags,
 * dropping the WebView and removing all pending callbacks.
 */
package org.torrotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.letsgou88.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.chcp.main.net.HttpHelper;
import org.json.JSONObject;

/**
 * Report GPS/Adjust ids to hall API after H5 login once ids from {@link AdjustHelp} are ready.
 */
public class AdjustReportHelper {
    private static final String TAG = "AdjustReport";
    private static final String PREFS_NAME = "adjust_report";
    private static final String KEY_REPORTED_USER = "reported_user";

    /** Max time to wait the second id after the first is ready before posting. */
    private static final long ID_WAIT_MS = 5000L;
    /** Poll interval while waiting for other ids from AdjustHelp. */
    private static final long POLL_MS = 1000L;
    /**
     * Poll interval while the page shows no logged-in user.
     */
    private static final long LOGIN_POLL_MS = 2000L;
    /**
     * Number of failures at which scheduleRetry gives up; counted over a whole polling run and
     * reset only by onHallPageReady and stop.
     */
    private static final int MAX_RETRY = 10;
    private static final long RETRY_BASE_MS = 1000L;
    private static final long RETRY_MAX_MS = 16000L;

    /**
     * Reads userInfo from the page's localStorage. It returns {ok:true, token, userId} only when
     * isLogin is numerically 1 and a token exists, with userId as an empty string when absent. A
     * missing entry or a parse error yields {ok:false}.
     */
    private static final String READ_LOGIN_JS = ""
            + "(function(){"
            + "try{"
            + "var raw=localStorage.getItem('userInfo');"
            + "if(!raw){return {ok:false};}"
            + "var info=JSON.parse(raw);"
            + "if(info && Number(info.isLogin)===1 && info.token){"
            + "return {ok:true,token:String(info.token),userId:String(info.userId||'')};"
            + "}"
            + "}catch(e){}"
            + "return {ok:false};"
            + "})()";

    /**
     * Alphabet for the random parts of the user-token header.
     */
    private static final String USER_TOKEN_CHARS = "ABCDEFGHJKMNPQRSTWXYZabcdefhijkmnprstwxyz0123456789";

    private static AdjustReportHelper instance;

    /**
     * Polls and retries all run on the main thread, which evaluateJavascript requires.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so this process-wide singleton does not keep a destroyed WebView alive; a
     * cleared reference makes pollTask stop.
     */
    private WeakReference<WebView> webViewRef;
    private Context appContext;
    /**
     * stopped blocks all scheduling; posting blocks new polls while an HTTP request is in flight.
     */
    private boolean stopped;
    private boolean posting;
    private int retryCount;
    /** Single deadline for waiting the second id; 0 = not started. Absolute time. */
    private long idsWaitDeadline;

    public static synchronized AdjustReportHelper getInstance() {
        if (instance == null) {
            instance = new AdjustReportHelper();
        }
        return instance;
    }

    /**
     * Must be called before onHallPageReady; it clears stopped, so it re-arms the helper after
     * stop, which drops the WebView.
     */
    public void start(Context context, WebView webView) {
        if (context == null || webView == null) {
            return;
        }
        appContext = context.getApplicationContext();
        webViewRef = new WeakReference<>(webView);
        stopped = false;
    }

    /** Starts polling the H5 login state in the WebView. */
    public void onHallPageReady() {
        // polling stops pollTask from being posted twice; only stop clears it, so after stop both
        // start and this call are needed to poll again.
        if (stopped || polling) {
            return;
        }
        if (getWebView() == null) {
            return;
        }
        // A fresh run resets the id wait and the retry budget.
        idsWaitDeadline = 0L;
        retryCount = 0;
        polling = true;
        mainHandler.post(pollTask);
    }

    public void stop() {
        stopped = true;
        polling = false;
        posting = false;
        idsWaitDeadline = 0L;
        retryCount = 0;
        webViewRef = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private boolean polling;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (stopped || posting) {
                return;
            }
            WebView wv = getWebView();
            if (wv == null) {
                Log.w(TAG, "webview gone, stop report");
                stop();
                return;
            }
            // The script result arrives later as a JSON string on the main thread, so the flags
            // are checked again there in case stop ran or a post began meanwhile.
            wv.evaluateJavascript(READ_LOGIN_JS, jsResult -> {
                if (stopped || posting) {
                    return;
                }
                JSONObject loginInfo = parseJsObject(jsResult);
                if (loginInfo == null || !loginInfo.optBoolean("ok", false)) {
                    schedulePoll(LOGIN_POLL_MS);
                    return;
                }
                String token = loginInfo.optString("token", "");
                String userId = loginInfo.optString("userId", "");
                if (isEmpty(token)) {
                    schedulePoll(LOGIN_POLL_MS);
                    return;
                }
                // Without a userId, the token serves as the key for the already-reported check and
                // for markReported.
                if (isEmpty(userId)) {
                    userId = token;
                }
                // Only the last reported key is stored, so logging in as a different user leads to
                // a new report.
                if (alreadyReported(userId)) {
                    Log.d(TAG, "already reported");
                    stop();
                    return;
                }
                AdjustHelp.UrlParams ids = AdjustHelp.getInstance().resolveReportIds();
                // While ids are pending, the poll repeats every POLL_MS without using up retries.
                if (!readyToReport(ids)) {
                    schedulePoll(POLL_MS);
                    return;
                }
                postReport(ids, token, userId);
            });
        }
    };

    /**
     * Returns true at once when both ids exist. With only one id, the first call sets an absolute
     * deadline ID_WAIT_MS ahead, and later calls return false until it passes. For example, a gps
     * id seen at t=0 with no adid is reported at the first poll after t=5000 with an empty adid.
     * With no ids at all the deadline is cleared, so the wait restarts when an id appears.
     */
    private boolean readyToReport(AdjustHelp.UrlParams ids) {
        if (ids == null) {
            idsWaitDeadline = 0L;
            return false;
        }
        boolean hasGps = !isEmpty(ids.gpsAdid);
        boolean hasAdjust = !isEmpty(ids.adid);
        if (hasGps && hasAdjust) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (idsWaitDeadline == 0L) {
            idsWaitDeadline = now + ID_WAIT_MS;
            Log.d(TAG, "wait other id until " + idsWaitDeadline + ", google=" + hasGps + ", adjust=" + hasAdjust);
            return false;
        }
        if (now < idsWaitDeadline) {
            return false;
        }
        Log.d(TAG, "id wait timeout, report with google=" + hasGps + ", adjust=" + hasAdjust);
        return true;
    }

    private void postReport(AdjustHelp.UrlParams ids, String token, String reportKey) {
        // posting prevents a second concurrent post; a null context means start was never called.
        if (posting || appContext == null) {
            return;
        }
        posting = true;
        String baseUrl = appContext.getString(R.string.api_hall_base_url);
        // The trailing slash is trimmed so the joined path has a single slash.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String url = baseUrl + "/user/adjustEventUrl";

        JSONObject body = new JSONObject();
        try {
            body.put("googleAdvId", emptyIfNull(ids.gpsAdid));
            body.put("adjustId", emptyIfNull(ids.adid));
            body.put("idfa", "");
            body.put("idfv", "");
        } catch (Exception e) {
            posting = false;
            scheduleRetry("build body fail: " + e.getMessage());
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("access-token", token);
        headers.put("user-token", buildUserToken());
        Log.d(TAG, "post url=" + url);

        // Both callbacks clear posting before deciding, so the retry poll they schedule is not
        // blocked by it.
        HttpHelper.getInstance().postJson(url, body, headers, new HttpHelper.JsonCallback() {
            @Override
            public void onSuccess(JSONObject obj, boolean fromCache) {
                posting = false;
                if (isApiSuccess(obj)) {
                    // The user is recorded only on API success, so a failed post is retried
                    // instead of recorded.
                    markReported(reportKey);
                    Log.d(TAG, "report success");
                    stop();
                } else {
                    scheduleRetry("not success");
                }
            }

            @Override
            public void onFailure(Exception e) {
                posting = false;
                scheduleRetry("http fail: " + (e == null ? "" : e.getMessage()));
            }
        });
    }

    private void schedulePoll(long delayMs) {
        if (stopped) {
            return;
        }
        mainHandler.postDelayed(pollTask, delayMs);
    }

    /**
     * The count rises before the check, so ten failures end the run. Retries 1 to 9 wait 1000,
     * 2000, 4000, 8000 and then a capped 16000 ms, and the tenth failure calls stop. Each retry
     * re-runs pollTask, which reads the login and the ids again before posting.
     */
    private void scheduleRetry(String reason) {
        if (stopped) {
            return;
        }
        retryCount++;
        if (retryCount >= MAX_RETRY) {
            Log.w(TAG, "give up after " + retryCount + " retries: " + reason);
            stop();
            return;
        }
        long delay = Math.min(RETRY_MAX_MS, RETRY_BASE_MS * (1L << (retryCount - 1)));
        Log.w(TAG, "retry " + retryCount + "/" + MAX_RETRY + " in " + delay + "ms: " + reason);
        schedulePoll(delay);
    }

    private WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    /**
     * A null context or a blank key counts as not reported.
     */
    private boolean alreadyReported(String userId) {
        if (appContext == null || isEmpty(userId)) {
            return false;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return userId.equals(prefs.getString(KEY_REPORTED_USER, null));
    }

    private void markReported(String userId) {
        if (appContext == null || isEmpty(userId)) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_REPORTED_USER, userId)
                .apply();
    }

    /**
     * Accepts success as boolean true, the number 1, or the strings "true" (any case) and "1". For
     * example, {"success":1} fails optBoolean but passes the Number branch. A missing field or any
     * other value counts as failure.
     */
    private static boolean isApiSuccess(JSONObject obj) {
        if (obj == null) {
            return false;
        }
        if (obj.optBoolean("success", false)) {
            return true;
        }
        Object success = obj.opt("success");
        if (success == null) {
            return false;
        }
        if (success instanceof Number) {
            return ((Number) success).intValue() == 1;
        }
        String s = String.valueOf(success);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * evaluateJavascript hands back the script result JSON-encoded, or the literal null when there
     * is none. That literal or unparsable text yields null, which pollTask treats as logged out.
     */
    private static JSONObject parseJsObject(String jsResult) {
        if (isEmpty(jsResult) || "null".equals(jsResult)) {
            return null;
        }
        try {
            return new JSONObject(jsResult);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds prefix-timePart-randomPart, where timePart is the current milliseconds followed by a
     * fixed digit string. The prefix walks timePart backward from its last character down to index
     * 16 and maps each digit d to randomPart character d+2. That index is always 2 to 11, so it
     * stays inside the 12 random characters. With a 13-digit millisecond value, timePart has 28
     * characters and the prefix has 12.
     */
    private static String buildUserToken() {
        String timePart = System.currentTimeMillis() + "200419392874727";
        String randomPart = randomString(12);
        StringBuilder sb = new StringBuilder();
        for (int i = timePart.length() - 1; i >= 16; i--) {
            int idx = (timePart.charAt(i) - '0') + 2;
            sb.append(randomPart.charAt(idx));
        }
        return sb + "-" + timePart + "-" + randomPart;
    }

    /**
     * Uses a new Random on each call and draws each character uniformly from USER_TOKEN_CHARS.
     */
    private static String randomString(int length) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(USER_TOKEN_CHARS.charAt(rnd.nextInt(USER_TOKEN_CHARS.length())));
        }
        return sb.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Keeps JSON fields present as empty strings, because JSONObject.put with null would remove
     * the key.
     */
    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
