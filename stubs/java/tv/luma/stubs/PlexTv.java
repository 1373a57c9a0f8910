/*
 * Keeps each PIN's code and poll count by id, and a poll must carry the PIN's code in its query.
 * The resources list answers only the user token that a linked PIN hands out, and it names the
 * remote connection first and the local server second.
 */
package tv.luma.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for plex.tv's PIN sign-in (a sign-in service, not rebuilt). A PIN reads as linked from
 * its second poll on, as if its owner had entered the code by then; resources then lists the
 * stand-in Plex server with a local connection and an unreachable remote one.
 */
public final class PlexTv {
    private final PlexServer server;
    private final String userToken = UUID.randomUUID().toString();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Random random = new Random();

    PlexTv(PlexServer server) { this.server = server; }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
        if (exchange.getRequestMethod().equals("POST") && path.equals("/api/v2/pins")) {
            String id = String.valueOf(ids.incrementAndGet()), code = "";
            for (int letter = 0; letter < 4; letter++) code += (char) ('A' + random.nextInt(26));
            codes.put(id, code);
            polls.put(id, new AtomicInteger());
            StandInHost.json(exchange, 201, new JSONObject().put("id", Long.parseLong(id)).put("code", code).put("expiresIn", 900));
        } else if (path.startsWith("/api/v2/pins/")) {
            String id = path.substring("/api/v2/pins/".length());
            if (!codes.containsKey(id) || !query.contains("code=" + codes.get(id))) { StandInHost.json(exchange, 404, new JSONObject()); return; }
            boolean linked = polls.get(id).incrementAndGet() >= 2;
            StandInHost.json(exchange, 200, new JSONObject().put("id", Long.parseLong(id)).put("code", codes.get(id))
                    .put("authToken", linked ? userToken : JSONObject.NULL));
        } else if (path.equals("/api/v2/resources")) {
            if (!userToken.equals(exchange.getRequestHeaders().getFirst("X-Plex-Token"))) { StandInHost.json(exchange, 401, new JSONObject()); return; }
            JSONArray connections = new JSONArray()
                    .put(new JSONObject().put("uri", "https://127.0.0.1:9").put("local", false))
                    .put(new JSONObject().put("uri", server.url()).put("local", true));
            StandInHost.json(exchange, 200, new JSONArray().put(new JSONObject().put("name", "Stand-in server")
                    .put("provides", "server").put("accessToken", server.token).put("connections", connections)));
        } else StandInHost.json(exchange, 404, new JSONObject());
    }
}
