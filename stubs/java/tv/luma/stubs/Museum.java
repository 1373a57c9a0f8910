/*
 * Takes the last path segment, minus .png, as the id; unknown ids get 404, and known ones get
 * their record or the placeholder picture.
 */
package tv.luma.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the museum collection API: /public/collection/v1/objects/{id} answers the objects
 * in stubs/data/museum.json, each pointing at a placeholder picture that /images/{id}.png serves.
 */
final class Museum {
    private final JSONObject objects;

    Museum() throws Exception { objects = new JSONObject(new String(StandInHost.resource("museum.json"), StandardCharsets.UTF_8)); }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), base = "https://collectionapi.metmuseum.org";
        String id = path.replaceAll("^.*/", "").replaceAll("\\.png$", "");
        JSONObject object = objects.optJSONObject(id);
        if (object == null) StandInHost.json(exchange, 404, new JSONObject().put("message", "ObjectID not found"));
        else if (path.equals("/images/" + id + ".png")) StandInHost.send(exchange, 200, "image/png", StandInHost.resource("museum.png"));
        else if (path.equals("/public/collection/v1/objects/" + id))
            StandInHost.json(exchange, 200, new JSONObject(object.toString()).put("objectID", Long.parseLong(id))
                    .put("primaryImageSmall", base + "/images/" + id + ".png").put("objectURL", base + "/objects/" + id));
        else StandInHost.json(exchange, 404, new JSONObject());
    }
}
