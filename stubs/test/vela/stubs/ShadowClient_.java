/*
 * Stand-in for the native engine behind client.Client_ (a Robolectric shadow, test scope). Its
 * state is this instance's, built from the calls the app made: the seeded nodes, the mode, the
 * node a connect picked, the report token. It keeps no credentials, config extra, extra APIs or
 * TUN fd, since nothing reads them back. It moves no packets and dials nothing: a connect only
 * marks the picked node connected, timings and byte counters stay 0, and it opens no local entry
 * (tunnelPort and servicePort are 0).
 */
package vela.stubs;

import client.Client_;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Client_.class)
public class ShadowClient_ {
    private static final AtomicInteger refnums = new AtomicInteger();

    private JSONArray nodes = new JSONArray();
    private String reportToken = "";
    private String mode = "auto";
    private String state = "idle";
    private String node = "";
    private String reason = "";
    private long errors;

    @Implementation
    protected static int __New() {
        return refnums.incrementAndGet();
    }

    @Implementation
    protected synchronized void setCredentials(String raw) throws JSONException {
        new JSONObject(raw);
    }

    @Implementation
    protected synchronized void setCredentialCache(String path) {}

    @Implementation
    protected synchronized void seedNodes(String nodesJSON) throws JSONException {
        nodes = new JSONArray(nodesJSON);
    }

    @Implementation
    protected synchronized String nodes() {
        return nodes.toString();
    }

    /** One line a node; the stand-in knows no names, so the app names them by region. */
    @Implementation
    protected synchronized String lines() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            out.put(new JSONObject().put("id", n.optString("id")).put("name", "").put("region", n.optString("region")));
        }
        return out.toString();
    }

    @Implementation
    protected synchronized void applyConfigExtra(String obj) throws JSONException {
        if (!obj.isEmpty()) new JSONObject(obj);
    }

    @Implementation
    protected synchronized void setExtraAPIs(String joined) {}

    /** The engine would probe its bases; the stand-in probes nothing and keeps the configured one. */
    @Implementation
    protected synchronized String apiBase(String base) {
        return base;
    }

    @Implementation
    protected synchronized void startReporting(String url, String token, String account) {
        reportToken = token;
    }

    @Implementation
    protected synchronized void setReportToken(String token) {
        reportToken = token;
    }

    @Implementation
    protected synchronized void setMode(String m) throws Exception {
        if (!m.equals("auto") && !m.equals("manual")) throw new Exception("unknown mode: " + m);
        mode = m;
    }

    /** "" picks the node of highest weight, an id that node; nothing is dialled. */
    @Implementation
    protected synchronized String connectLine(String id) throws Exception {
        List<JSONObject> ranked = ranked();
        if (ranked.isEmpty()) fail("no nodes registered");
        JSONObject pick = id.isEmpty() ? ranked.get(0) : find(id);
        if (pick == null) fail("all candidates failed: " + id);
        state = "connected";
        node = pick.optString("id");
        reason = "";
        return status();
    }

    @Implementation
    protected synchronized String disconnect() throws JSONException {
        state = "idle";
        node = "";
        reason = "";
        return status();
    }

    /** Moves to the next node by weight after the current one (or after id when given). */
    @Implementation
    protected synchronized String switchToAnotherNode(String id) throws Exception {
        if (!state.equals("connected")) throw new Exception("not connected");
        List<JSONObject> ranked = ranked();
        String from = id.isEmpty() ? node : id;
        int at = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).optString("id").equals(from)) at = i;
        }
        node = ranked.get((at + 1) % ranked.size()).optString("id");
        return status();
    }

    @Implementation
    protected synchronized String status() throws JSONException {
        JSONObject n = find(node);
        JSONArray protocols = n == null ? null : n.optJSONArray("protocols");
        return new JSONObject()
                .put("state", state)
                .put("node", node)
                .put("mode", mode)
                .put("protocol", protocols == null ? "" : protocols.optString(0))
                .put("reason", reason)
                .put("tcp_connect_ms", 0)
                .put("tls_handshake_ms", 0)
                .put("first_byte_ms", 0)
                .toString();
    }

    @Implementation
    protected synchronized void attachTun(long fd) throws Exception {
        if (fd <= 0) throw new Exception("bad tun fd " + fd);
    }

    @Implementation
    protected synchronized void detachTun() {}

    /** No packets move, so the byte and connection counts stay 0; failed dials are counted. */
    @Implementation
    protected synchronized String traffic() throws JSONException {
        return new JSONObject().put("up", 0).put("down", 0).put("conns", 0).put("errors", errors).toString();
    }

    @Implementation
    protected synchronized String account() throws JSONException {
        return new JSONObject().put("signed_in", !reportToken.isEmpty()).put("used_bytes", 0).toString();
    }

    /** The pool holds the known nodes; nothing is pre-dialled, so it has no hits or misses. */
    @Implementation
    protected synchronized String poolStats() throws JSONException {
        return new JSONObject().put("size", nodes.length()).put("hits", 0).put("misses", 0).toString();
    }

    @Implementation
    protected long tunnelPort() {
        return 0;
    }

    @Implementation
    protected long servicePort() {
        return 0;
    }

    /** A failed dial leaves a live connection as it was, else the engine reads as failed. */
    private void fail(String message) throws Exception {
        errors++;
        if (!state.equals("connected")) {
            state = "failed";
            reason = message;
        }
        throw new Exception(message);
    }

    private List<JSONObject> ranked() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++) out.add(nodes.getJSONObject(i));
        out.sort(Comparator.comparingDouble((JSONObject n) -> n.optDouble("weight", 0)).reversed());
        return out;
    }

    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            if (n.optString("id").equals(id)) return n;
        }
        return null;
    }
}
