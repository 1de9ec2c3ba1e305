/*
 * A stand-in for the two services the app calls, which can't be had here: the account service
 * (which also stands in for the billing service: every account is unpaid, and only a test's own
 * call to setPro may mark one paid) and the tracker-data service. One loopback HTTP server on
 * any free port answers both from one root; ../shared/API.md describes what it serves. Tracker
 * data is computed from stubs/servicestub/data.json (apps and sites with the URLs they request,
 * and a tracker list); accounts live in memory while the server runs.
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceStub {
    private static final String DATA_FILE = "stubs/servicestub/data.json";

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    private final Set<String> mProUsers = ConcurrentHashMap.newKeySet();
    private final JSONObject mApps;
    private final JSONObject mSites;
    private final Map<String, JSONObject> mTrackers = new HashMap<>();
    private volatile String mLatestVersion;

    public ServiceStub(String aLatestVersion) throws IOException {
        mLatestVersion = aLatestVersion;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            mApps = data.getJSONObject("apps");
            mSites = data.getJSONObject("sites");
            JSONArray trackers = data.getJSONArray("trackers");
            for (int i = 0; i < trackers.length(); i++) {
                JSONObject tracker = trackers.getJSONObject(i);
                mTrackers.put(tracker.getString("domain").toLowerCase(Locale.ROOT), tracker);
            }
        } catch (JSONException e) {
            throw new IOException("Bad " + DATA_FILE, e);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setLatestVersion(String aVersion) {
        mLatestVersion = aVersion;
    }

    public void setPro(String aUserName, boolean aPro) {
        if (!mPasswords.containsKey(aUserName)) {
            throw new IllegalArgumentException("Unknown account " + aUserName);
        }
        if (aPro) {
            mProUsers.add(aUserName);
        } else {
            mProUsers.remove(aUserName);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdown();
    }

    private void handle(HttpExchange aExchange) throws IOException {
        try {
            String method = aExchange.getRequestMethod();
            String path = aExchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(aExchange.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.equals("/v1/provision")) {
                String userName = UUID.randomUUID().toString();
                String password = UUID.randomUUID().toString();
                mPasswords.put(userName, password);
                send(aExchange, 200, new JSONObject().put("username", userName).put("password", password));
            } else if (method.equals("POST") && path.equals("/v1/status")) {
                Map<String, String> form = parseForm(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String userName = form.get("username");
                String password = userName == null ? null : mPasswords.get(userName);
                if (password != null && password.equals(form.get("password"))) {
                    send(aExchange, 200, new JSONObject().put("pro", mProUsers.contains(userName)));
                } else {
                    sendStatus(aExchange, 401);
                }
            } else if (method.equals("GET") && path.equals("/v1/version")) {
                send(aExchange, 200, new JSONObject().put("version", mLatestVersion));
            } else if (method.equals("GET") && path.equals("/top") && "apps".equals(query.get("type"))) {
                send(aExchange, 200, referrers(mApps));
            } else if (method.equals("GET") && path.equals("/top") && "websites".equals(query.get("type"))) {
                send(aExchange, 200, referrers(mSites));
            } else if (method.equals("GET") && path.equals("/data")) {
                String site = normalizeSite(query.getOrDefault("site", ""));
                if (site.isEmpty()) {
                    sendStatus(aExchange, 400);
                } else if (!mSites.has(site)) {
                    sendStatus(aExchange, 404);
                } else {
                    send(aExchange, 200, referrer(site, mSites.getJSONArray(site)));
                }
            } else {
                sendStatus(aExchange, 404);
            }
        } catch (IllegalArgumentException e) {
            sendStatus(aExchange, 400); // a malformed %-escape in the query or form
        } catch (JSONException e) {
            sendStatus(aExchange, 500);
        } finally {
            aExchange.close();
        }
    }

    private JSONArray referrers(JSONObject aUrlLists) throws JSONException {
        JSONArray result = new JSONArray();
        for (Iterator<String> names = aUrlLists.keys(); names.hasNext(); ) {
            String name = names.next();
            result.put(referrer(name, aUrlLists.getJSONArray(name)));
        }
        return result;
    }

    private JSONObject referrer(String aName, JSONArray aUrls) throws JSONException {
        JSONArray requests = new JSONArray();
        for (int i = 0; i < aUrls.length(); i++) {
            URI url = URI.create(aUrls.getString(i));
            String domain = url.getHost().toLowerCase(Locale.ROOT);
            JSONObject tracker = findTracker(domain);
            requests.put(new JSONObject()
                    .put("name", tracker != null ? tracker.getString("name") : domain)
                    .put("domain", domain)
                    .put("description", tracker != null ? tracker.getString("description") : "")
                    .put("secure", "https".equalsIgnoreCase(url.getScheme()))
                    .put("blocked", tracker != null)
                    .put("tracker", tracker != null));
        }
        return new JSONObject().put("referrer", aName).put("requests", requests);
    }

    /** The tracker-list entry for aDomain or its nearest listed parent domain, or null. */
    private JSONObject findTracker(String aDomain) {
        for (String domain = aDomain; ; domain = domain.substring(domain.indexOf('.') + 1)) {
            JSONObject tracker = mTrackers.get(domain);
            if (tracker != null || domain.indexOf('.') < 0) {
                return tracker;
            }
        }
    }

    /** "HTTPS://www.News.example/a/b" becomes "news.example". */
    private static String normalizeSite(String aSite) {
        String site = aSite.trim().toLowerCase(Locale.ROOT);
        int scheme = site.indexOf("://");
        if (scheme >= 0) {
            site = site.substring(scheme + 3);
        }
        for (char end : new char[] {'/', '?', '#'}) {
            int at = site.indexOf(end);
            if (at >= 0) {
                site = site.substring(0, at);
            }
        }
        return site.startsWith("www.") ? site.substring(4) : site;
    }

    private static Map<String, String> parseForm(String aText) {
        Map<String, String> result = new HashMap<>();
        if (aText == null || aText.isEmpty()) {
            return result;
        }
        for (String pair : aText.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void sendStatus(HttpExchange aExchange, int aStatus) throws IOException {
        aExchange.sendResponseHeaders(aStatus, -1);
    }

    private static void send(HttpExchange aExchange, int aStatus, Object aJson) throws IOException {
        byte[] body = aJson.toString().getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        aExchange.sendResponseHeaders(aStatus, body.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(body);
        }
    }
}
