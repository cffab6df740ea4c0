/*
 * Records each request the real Adjust SDK sends as one map of its query and form parameters plus
 * its path, and answers all of them alike with the given adid and attribution.
 */
package stubs;

import com.adjust.sdk.network.UtilNetworking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Adjust's servers (an ad service, not rebuilt here). Plugged into the real SDK with
 * AdjustFactory.setHttpsURLConnectionProvider, it answers every request in memory, so nothing
 * leaves this machine: each answer carries the adid and attribution that its caller gives. It keeps
 * what it was sent: each request's path and parameters.
 */
public class AdjustServer implements UtilNetworking.IHttpsURLConnectionProvider {
    private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final String adid;
    private final JSONObject attribution;

    /** attribution as Adjust's servers write it: tracker_token, network, cost_amount... */
    public AdjustServer(String adid, JSONObject attribution) {
        this.adid = adid;
        this.attribution = attribution;
    }

    /** The parameters of each request sent to path, such as "/session" or "/event". */
    public List<Map<String, String>> sent(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : received) {
            if (path.equals(request.get("path"))) {
                found.add(request);
            }
        }
        return found;
    }

    @Override
    public HttpsURLConnection generateHttpsURLConnection(URL url) {
        return new Connection(url);
    }

    private class Connection extends HttpsURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Connection(URL url) {
            super(url);
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() throws IOException {
            Map<String, String> request = new HashMap<>();
            decode(url.getQuery(), request);
            decode(body.toString("UTF-8"), request);
            request.put("path", url.getPath());
            received.add(request);
            return HTTP_OK;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            try {
                JSONObject answer = new JSONObject()
                        .put("adid", adid)
                        .put("attribution", attribution)
                        .put("message", "ok");
                return new ByteArrayInputStream(answer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * connect and disconnect do nothing here, and no TLS session exists.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }

    private static void decode(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
