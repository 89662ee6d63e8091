/* Stand-in for the Geotrigger API, ArcGIS Online (sharing) and portalette servers (outside
 * services, not reachable here): one plain HTTP server on 127.0.0.1 at the port of the
 * "geotrigger.server" system property, with the routes the SDK calls under "geotrigger/",
 * "sharing/" and "portalette/". It answers from what it is sent and keeps devices, tokens,
 * triggers, fixes and notifications in memory. Errors come in the ArcGIS form the SDK checks:
 * HTTP 200 with {"error":{"code":..,"message":..}}; a wrong or expired token gives code 498. */
package com.esri.android.geotrigger.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeotriggerServer {

    /** Holds the running HttpServer (a JDK class), so a server started in another Robolectric
     *  sandbox's copy of this class is still found and stopped. */
    private static final String RUNNING_KEY = "geotrigger.server.running";
    /**
     * The expires_in reported to clients is never enforced in this stub: a token stops working
     * only after expireAccessTokens is called. With ArcGIS, by contrast, an access token lapses
     * once that lifetime has passed.
     */
    private static final int EXPIRES_IN = 7200;
    /** Triggers whose edge lies within this many metres of the newest fix are nearby. */
    private static final double NEARBY_METRES = 10000;
    private static final double MAX_HOP_METRES = 1500;

    private final HttpServer http;
    private final Map<String, String> accessTokens = new HashMap<>();   // token -> device id
    private final Map<String, String> refreshTokens = new HashMap<>();  // token -> device id
    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, JSONObject> triggers = new LinkedHashMap<>();
    private final List<JSONObject> fixes = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    /** Starts a fresh server, stopping any earlier one (from this or another sandbox) first. */
    public static synchronized GeotriggerServer start() throws IOException {
        stop();
        String server = System.getProperty("geotrigger.server");
        if (server == null) {
            throw new IllegalStateException("System property geotrigger.server is not set");
        }
        return new GeotriggerServer(URI.create(server).getPort());
    }

    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING_KEY);
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
    }

    private GeotriggerServer(int port) throws IOException {
        HttpServer server = null;
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt >= 20) throw e;
                try { Thread.sleep(100); } catch (InterruptedException ie) { throw e; }
            }
        }
        http = server;
        http.createContext("/", this::handle);
        http.start();
        System.getProperties().put(RUNNING_KEY, http);
    }

    // ---- inspection for tests ----

    public synchronized List<JSONObject> triggers() { return new ArrayList<>(triggers.values()); }
    public synchronized List<JSONObject> fixes() { return new ArrayList<>(fixes); }
    public synchronized List<JSONObject> notifications() { return new ArrayList<>(notifications); }
    /** Each request as "route code", code being the error code answered or 200. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    /** {"deviceId", "clientId", "tags": [..], "gcmRegistrationId"} or null. */
    public synchronized JSONObject device(String deviceId) { return devices.get(deviceId); }
    /** Every access token issued so far now answers 498; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() { expiredTokens.addAll(accessTokens.keySet()); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath().substring(1);
        JSONObject answer;
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject in = type != null && type.contains("json") ? new JSONObject(body.isEmpty() ? "{}" : body)
                    : form(body);
            synchronized (this) {
                answer = answer(route, in, ex.getRequestHeaders().getFirst("Authorization"));
                if (answer == null) {
                    status = 404;
                    answer = error(404, "Not found: " + route);
                }
                JSONObject err = answer.optJSONObject("error");
                requests.add(route + " " + (err != null ? err.optInt("code") : 200));
            }
        } catch (Exception e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String route, JSONObject in, String authorization) throws JSONException {
        if (route.equals("sharing/oauth2/registerDevice")) return registerDevice(in);
        if (route.equals("sharing/oauth2/token")) return token(in);
        if (route.startsWith("portalette/oauth2/apps/") && route.endsWith("/update")) {
            return portaletteUpdate(route.split("/"), in);
        }
        if (!route.startsWith("geotrigger/")) return null;

        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : null;
        String deviceId = deviceFor(token);
        if (deviceId == null) return error(498, "Invalid token.");
        switch (route.substring("geotrigger/".length())) {
            case "device/update": return deviceUpdate(deviceId, in);
            case "trigger/create": return triggerCreate(in);
            case "device/notify": return deviceNotify(deviceId, in);
            case "location/update": return locationUpdate(deviceId, in);
            default: return null;
        }
    }

    private JSONObject registerDevice(JSONObject in) throws JSONException {
        String clientId = in.optString("client_id");
        if (clientId.isEmpty()) return error(400, "Invalid client_id");
        String deviceId = newId();
        devices.put(deviceId, new JSONObject().put("deviceId", deviceId).put("clientId", clientId)
                .put("tags", new JSONArray().put("device:" + deviceId)));
        String refresh = newId();
        refreshTokens.put(refresh, deviceId);
        return new JSONObject()
                .put("device", new JSONObject().put("deviceId", deviceId).put("client_id", clientId))
                .put("deviceToken", issueToken(deviceId).put("refresh_token", refresh));
    }

    private JSONObject token(JSONObject in) throws JSONException {
        String deviceId = refreshTokens.get(in.optString("refresh_token"));
        if (!"refresh_token".equals(in.optString("grant_type")) || deviceId == null
                || !devices.get(deviceId).optString("clientId").equals(in.optString("client_id"))) {
            return error(498, "Invalid refresh_token");
        }
        return issueToken(deviceId);
    }

    /** parts: portalette, oauth2, apps, client, devices, device, update */
    private JSONObject portaletteUpdate(String[] parts, JSONObject in) throws JSONException {
        if (parts.length != 7 || !parts[4].equals("devices")) return null;
        String deviceId = deviceFor(in.optString("token"));
        if (deviceId == null) return error(498, "Invalid token.");
        JSONObject device = devices.get(deviceId);
        if (!deviceId.equals(parts[5]) || !device.optString("clientId").equals(parts[3])) {
            return error(403, "Token does not belong to this device.");
        }
        device.put("gcmRegistrationId", in.optString("gcmRegistrationId"));
        return new JSONObject().put("device", device);
    }

    private JSONObject deviceUpdate(String deviceId, JSONObject in) throws JSONException {
        JSONObject device = devices.get(deviceId);
        JSONArray tags = device.getJSONArray("tags");
        JSONArray add = in.optJSONArray("addTags");
        Set<String> have = new HashSet<>();
        for (int i = 0; i < tags.length(); i++) have.add(tags.getString(i));
        for (int i = 0; add != null && i < add.length(); i++) {
            if (have.add(add.getString(i))) tags.put(add.getString(i));
        }
        return new JSONObject().put("devices", new JSONArray().put(device));
    }

    private JSONObject triggerCreate(JSONObject in) throws JSONException {
        JSONObject condition = in.optJSONObject("condition");
        JSONObject geo = condition == null ? null : condition.optJSONObject("geo");
        if (geo == null || !geo.has("latitude") || !geo.has("longitude") || !geo.has("distance")
                || !condition.optString("direction").matches("enter|leave")) {
            return error(400, "Invalid trigger condition.");
        }
        String id = in.optString("triggerId", newId());
        if (triggers.containsKey(id)) return error(400, "Trigger id already exists: " + id);
        JSONObject trigger = new JSONObject().put("triggerId", id)
                .put("tags", in.has("setTags") ? in.getJSONArray("setTags") : new JSONArray())
                .put("condition", condition).put("action", in.optJSONObject("action"));
        triggers.put(id, trigger);
        return trigger;
    }

    private JSONObject deviceNotify(String deviceId, JSONObject in) throws JSONException {
        notifications.add(new JSONObject(in.toString()).put("deviceId", deviceId));
        return new JSONObject().put("devices", new JSONObject().put(deviceId, "queued"));
    }

    /** Keeps the fixes; answers with a hop around the newest (the last, the SDK sends them oldest
     *  first) and the nearby regions of kept triggers, nearest first. */
    private JSONObject locationUpdate(String deviceId, JSONObject in) throws JSONException {
        JSONArray locations = in.optJSONArray("locations");
        if (locations == null || locations.length() == 0) return error(400, "No locations.");
        for (int i = 0; i < locations.length(); i++) {
            fixes.add(new JSONObject(locations.getJSONObject(i).toString()).put("deviceId", deviceId));
        }
        JSONObject newest = locations.getJSONObject(locations.length() - 1);
        double lat = newest.getDouble("latitude"), lon = newest.getDouble("longitude");

        List<JSONObject> near = new ArrayList<>();
        double hop = MAX_HOP_METRES;
        for (JSONObject trigger : triggers.values()) {
            JSONObject geo = trigger.getJSONObject("condition").getJSONObject("geo");
            double toEdge = Math.abs(metres(lat, lon, geo.getDouble("latitude"), geo.getDouble("longitude"))
                    - geo.getDouble("distance"));
            if (toEdge <= NEARBY_METRES) {
                near.add(new JSONObject().put("id", trigger.getString("triggerId"))
                        .put("latitude", geo.getDouble("latitude")).put("longitude", geo.getDouble("longitude"))
                        .put("distance", geo.getDouble("distance")).put("edge", toEdge));
            }
            hop = Math.min(hop, toEdge);
        }
        near.sort((a, b) -> Double.compare(a.optDouble("edge"), b.optDouble("edge")));
        JSONArray regions = new JSONArray();
        int limit = in.optInt("nearbyTriggersLimit", near.size());
        for (int i = 0; i < near.size() && i < limit; i++) {
            near.get(i).remove("edge");
            regions.put(near.get(i));
        }
        return new JSONObject()
                .put("hop", new JSONObject().put("region", new JSONObject().put("latitude", lat)
                        .put("longitude", lon).put("distance", Math.max(hop, 100))))
                .put("nearbyRegions", regions);
    }

    // ---- helpers ----

    private JSONObject issueToken(String deviceId) throws JSONException {
        String access = newId();
        accessTokens.put(access, deviceId);
        return new JSONObject().put("access_token", access).put("expires_in", EXPIRES_IN);
    }

    private String deviceFor(String accessToken) {
        return accessToken == null || expiredTokens.contains(accessToken) ? null : accessTokens.get(accessToken);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject form(String body) throws JSONException {
        JSONObject in = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                in.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return in;
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
