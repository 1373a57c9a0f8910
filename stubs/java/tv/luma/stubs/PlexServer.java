/*
 * Builds both hub lists on each request: items with a positive viewOffset form the continue list,
 * and every item, newest addedAt first, forms the recent list. The transcode path serves the
 * picture only when its url parameter names some item's art or thumb. The port picked on the first
 * start is kept, so start() after stop() asks for the same port and url() stays valid.
 */
package tv.luma.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in Plex Media Server on 127.0.0.1. It answers its identity, /hubs, /library/recentlyAdded
 * and /photo/:/transcode from stubs/data/plex-library.json and its placeholder picture, and only
 * for requests that carry its X-Plex-Token. stop() and start() take it off and back on the network.
 */
public final class PlexServer {
    final String token = UUID.randomUUID().toString();
    private final String machine = UUID.randomUUID().toString();
    private final JSONArray items;
    private HttpServer server;
    private int port;

    PlexServer() throws Exception {
        items = new JSONArray(new String(StandInHost.resource("plex-library.json"), StandardCharsets.UTF_8));
        start();
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try { handle(exchange); }
            catch (Exception error) { StandInHost.send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8)); }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    String url() { return "http://127.0.0.1:" + port; }

    private void handle(HttpExchange exchange) throws Exception {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-Plex-Token"))) { StandInHost.json(exchange, 401, new JSONObject()); return; }
        String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getRawQuery());
        List<JSONObject> watching = new ArrayList<>(), recent = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (item.optLong("viewOffset") > 0) watching.add(item);
            recent.add(item);
        }
        recent.sort((left, right) -> Long.compare(right.optLong("addedAt"), left.optLong("addedAt")));
        if (path.equals("/")) {
            reply(exchange, new JSONObject().put("machineIdentifier", machine).put("friendlyName", "Stand-in server"));
        } else if (path.equals("/hubs")) {
            JSONArray hubs = new JSONArray()
                    .put(new JSONObject().put("hubIdentifier", "home.continue").put("title", "Continue Watching").put("Metadata", new JSONArray(watching)))
                    .put(new JSONObject().put("hubIdentifier", "home.movies.recent").put("title", "Recently Added Movies").put("Metadata", new JSONArray(recent)));
            reply(exchange, new JSONObject().put("Hub", hubs));
        } else if (path.equals("/library/recentlyAdded")) {
            reply(exchange, new JSONObject().put("Metadata", new JSONArray(recent)));
        } else if (path.equals("/photo/:/transcode")) {
            String url = "";
            for (String pair : query.split("&")) if (pair.startsWith("url=")) url = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            boolean known = false;
            for (JSONObject item : recent) known |= url.equals(item.optString("art")) || url.equals(item.optString("thumb"));
            if (known) StandInHost.send(exchange, 200, "image/png", StandInHost.resource("plex-art.png"));
            else StandInHost.json(exchange, 404, new JSONObject());
        } else StandInHost.json(exchange, 404, new JSONObject());
    }

    private static void reply(HttpExchange exchange, JSONObject container) throws Exception {
        StandInHost.json(exchange, 200, new JSONObject().put("MediaContainer", container));
    }
}
