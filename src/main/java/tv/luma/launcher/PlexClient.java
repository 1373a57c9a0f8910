/*
 * Talks to the Plex sign-in API and to a user's media server over HttpURLConnection. A PIN login
 * yields an account token, servers() lists the candidate connection URLs, and connect() probes one
 * URL. On success it stores the address, machine id and a Keystore-sealed token in the "plex"
 * preferences, and library() and image() later read from that server. Every request goes through
 * request(), which checks the shared cancelled flag and publishes the open connection so cancel()
 * can abort it from another thread. disconnect() clears the stored keys and bumps a counter that a
 * connect() still in flight checks before it writes.
 */
package tv.luma.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlexClient {
    static final class Pin {
        String id;
        String code;
        int expires;
    }

    static final class Server {
        String name;
        String token;
        final List<String> urls = new ArrayList<>();
    }

    static final class Media {
        String key;
        String type;
        String title;
        String subtitle;
        String art;
        String thumb;
        float progress;
    }

    static final class Library {
        final List<Media> continueWatching = new ArrayList<>();
        final List<Media> recent = new ArrayList<>();
    }

    private final SharedPreferences prefs;
    private final String clientId;
    /**
     * Entries are weighed by bitmap allocation bytes, so the 3 MiB bound limits memory rather than
     * the number of images.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(3 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };
    /**
     * Checked before each request, between read chunks, between connection attempts and in
     * image(). It stays set until resume().
     */
    private volatile boolean cancelled;
    /** Counts disconnect() calls, which resume at once, so a connect() begun before one still sees it. */
    private volatile int disconnects;
    /**
     * Holds the latest open connection so cancel() can disconnect it from another thread;
     * request() clears it in its finally block.
     */
    private volatile HttpURLConnection active;

    PlexClient(Context context) {
        prefs = context.getSharedPreferences("plex", Context.MODE_PRIVATE);
        String id = prefs.getString("clientId", null);
        // The id is generated once and persisted, so the same X-Plex-Client-Identifier is sent on
        // every later launch.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", id).apply();
        }
        clientId = id;
    }

    void resume() { cancelled = false; }

    void cancel() {
        cancelled = true;
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    void releaseImages() { images.evictAll(); }
    /**
     * Needs both a stored address and a sealed credential; the machine id is not checked.
     */
    boolean configured() { return !server().isEmpty() && !prefs.getString("credential", "").isEmpty(); }
    String server() { return prefs.getString("server", ""); }
    String machine() { return prefs.getString("machine", ""); }

    /**
     * Cancel first, so a request in flight stops. The count makes a connect() in flight fail its
     * check instead of rewriting the cleared keys. Resume last, so later calls work.
     */
    synchronized void disconnect() {
        cancel();
        disconnects++;
        prefs.edit().remove("server").remove("machine").remove("credential").apply();
        releaseImages();
        resume();
    }

    /**
     * Reuses the AES key under alias "luma.plex" or creates one limited to GCM without padding;
     * the key material stays inside AndroidKeyStore.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("luma.plex"))
            return (SecretKey) store.getKey("luma.plex", null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("luma.plex",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * The cipher picks a fresh IV on each call. The result is "base64(iv):base64(ciphertext+tag)",
     * and no-wrap Base64 never contains ':', so token() can split on it.
     */
    private String seal(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * A missing or malformed credential fails with "No credential". Altered ciphertext, or a
     * different key, makes doFinal fail its 128-bit GCM tag check.
     */
    private String token() throws Exception {
        String[] parts = prefs.getString("credential", "").split(":");
        if (parts.length != 2) throw new IOException("No credential");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    /**
     * Rejects addresses without a host, or with user info, a query or a fragment, and requires an
     * http or https scheme.
     */
    private String normalize(String value) throws Exception {
        URI uri = new URI(value);
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null) throw new IOException("Invalid server address");
        if (!uri.getScheme().equals("https") && !uri.getScheme().equals("http"))
            throw new IOException("HTTP or HTTPS required");
        // Plain HTTP is only accepted for hosts on the local network
        if (uri.getScheme().equals("http")) {
            boolean safe = false;
            // Resolves the host by DNS. One site-local, loopback or link-local address among the
            // results is enough to allow http.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost()))
                safe |= address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress();
            if (!safe) throw new IOException("Use HTTPS for remote servers");
        }
        return value.replaceAll("/+$", "");
    }

    void connect(String url, String authToken) throws Exception {
        // Takes a snapshot of the counter before any slow work, so a disconnect() at any later
        // point is detected at the final check.
        int seen = disconnects;
        if (authToken.isEmpty()) throw new IOException("Token required");
        String server = normalize(url);
        // Probes the server root with the token; a reply without a machineIdentifier in
        // MediaContainer is treated as not a Plex server.
        String identity = json(server + "/?includeCollections=0", "GET", null, authToken)
                .getJSONObject("MediaContainer").optString("machineIdentifier");
        if (identity.isEmpty()) throw new IOException("Not a Plex server");
        String credential = seal(authToken);
        // Probing and sealing take time. Re-checking here, under disconnect()'s lock, keeps a
        // cancel or disconnect issued meanwhile from being overwritten.
        synchronized (this) {
            if (cancelled || seen != disconnects) throw new InterruptedIOException();
            prefs.edit().putString("server", server).putString("machine", identity)
                    .putString("credential", credential).apply();
        }
        // Cached images may belong to the previous server, so they are dropped after switching.
        releaseImages();
    }

    /**
     * Tries the URLs in list order and stops at the first that connects. The last error is kept as
     * the cause, and an empty list fails with a null cause.
     */
    void connect(Server server) throws Exception {
        Exception failure = null;
        int seen = disconnects;
        for (String url : server.urls) {
            // Checks between attempts, so a cancel or disconnect stops the loop instead of moving
            // on to the next URL.
            if (cancelled || seen != disconnects) throw new InterruptedIOException();
            try { connect(url, server.token); return; } catch (Exception error) { failure = error; }
        }
        throw new IOException("No reachable connection", failure);
    }

    Pin createPin() throws Exception {
        // Posts the form body "strong=false" without a token. The id is read through
        // get().toString(), so both numeric and string ids work.
        JSONObject value = json("https://clients.plex.tv/api/v2/pins", "POST", "strong=false", null);
        Pin pin = new Pin();
        pin.id = value.get("id").toString();
        pin.code = value.getString("code");
        // When the response omits expiresIn, a lifetime of 300 seconds is assumed.
        pin.expires = value.optInt("expiresIn", 300);
        return pin;
    }

    String checkPin(Pin pin) throws Exception {
        String value = json("https://clients.plex.tv/api/v2/pins/" + Uri.encode(pin.id)
                + "?code=" + Uri.encode(pin.code), "GET", null, null).optString("authToken", "");
        // Returns null until the PIN is linked; optString turns a JSON null into the text "null",
        // which is treated as unlinked too.
        return value.isEmpty() || value.equals("null") ? null : value;
    }

    List<Server> servers(String authToken) throws Exception {
        // The resources list is a top-level JSON array, so it is read raw with the 2 MiB limit
        // instead of through json().
        String body = new String(request("https://clients.plex.tv/api/v2/resources"
                + "?includeHttps=1&includeRelay=1", "GET", null, authToken, 2 * 1024 * 1024), StandardCharsets.UTF_8);
        JSONArray resources = new JSONArray(body);
        List<Server> result = new ArrayList<>();
        for (int index = 0; index < resources.length(); index++) {
            JSONObject item = resources.getJSONObject(index);
            // Skips entries that do not provide "server", that have no access token, or that yield
            // no connection URI.
            if (!item.optString("provides").contains("server")) continue;
            Server server = new Server();
            server.name = item.optString("name", "Plex server");
            server.token = item.optString("accessToken");
            JSONArray connections = item.optJSONArray("connections");
            if (connections == null || server.token.isEmpty()) continue;
            // Local connections are tried before remote ones
            for (boolean local : new boolean[] {true, false})
                for (int conn = 0; conn < connections.length(); conn++) {
                    JSONObject candidate = connections.getJSONObject(conn);
                    if (candidate.optBoolean("local") == local) {
                        String url = candidate.optString("uri");
                        if (!url.isEmpty()) server.urls.add(url);
                    }
                }
            if (!server.urls.isEmpty()) result.add(server);
        }
        return result;
    }

    Library library() throws Exception {
        // Fails before any network call when no credential is stored.
        String authToken = token();
        String server = server();
        Library library = new Library();
        JSONObject hubs = json(server + "/hubs?count=12&includeExternalMedia=0", "GET", null, authToken);
        JSONArray hubList = hubs.getJSONObject("MediaContainer").optJSONArray("Hub");
        if (hubList != null) for (int index = 0; index < hubList.length(); index++) {
            JSONObject hub = hubList.getJSONObject(index);
            String id = hub.optString("hubIdentifier").toLowerCase(Locale.ROOT);
            String title = hub.optString("title").toLowerCase(Locale.ROOT);
            JSONArray metadata = hub.optJSONArray("Metadata");
            // A hub goes to continue watching if its id contains "continuewatching" or "ondeck",
            // or its title is exactly "continue watching". Hubs with "recentlyadded" or "recently
            // added" go to recent.
            if (id.contains("continuewatching") || id.contains("ondeck")
                    || title.equals("continue watching")) parse(metadata, library.continueWatching);
            else if (id.contains("recentlyadded") || title.contains("recently added"))
                parse(metadata, library.recent);
        }
        // Falls back to the recentlyAdded endpoint only when no hub supplied recent items. An
        // IOException there is ignored, so continue-watching results are still returned.
        if (library.recent.isEmpty()) try {
            JSONObject recent = json(server + "/library/recentlyAdded?X-Plex-Container-Start=0&X-Plex-Container-Size=12",
                    "GET", null, authToken);
            parse(recent.getJSONObject("MediaContainer").optJSONArray("Metadata"), library.recent);
        } catch (IOException ignored) {
        }
        return library;
    }

    /**
     * Appends until the output list holds 12 items. Items are skipped if they have no ratingKey,
     * are already present, even from an earlier hub, or have a type outside the four listed.
     */
    private void parse(JSONArray array, List<Media> output) throws JSONException {
        if (array == null) return;
        Set<String> seen = new HashSet<>();
        for (Media existing : output) seen.add(existing.key);
        for (int index = 0; index < array.length() && output.size() < 12; index++) {
            JSONObject item = array.getJSONObject(index);
            String key = item.optString("ratingKey");
            if (key.isEmpty() || !seen.add(key)) continue;
            String type = item.optString("type");
            if (!Arrays.asList("movie", "episode", "show", "season").contains(type)) continue;
            Media media = new Media();
            media.key = key;
            media.type = type;
            media.title = item.optString("title", "Untitled");
            String grandparent = item.optString("grandparentTitle");
            // Episodes become "Show · Episode" when a grandparentTitle is present.
            if (!grandparent.isEmpty()) media.title = grandparent + " · " + media.title;
            String year = item.optInt("year", 0) > 0 ? String.valueOf(item.optInt("year")) : "";
            String rating = item.optString("contentRating");
            String summary = item.optString("summary");
            media.subtitle = year + (rating.isEmpty() ? "" : "  ·  " + rating)
                    + (summary.isEmpty() ? "" : "  ·  " + summary);
            // For example, "2019  ·  PG-13  ·  summary…" longer than 180 characters is cut to 177
            // characters plus an ellipsis.
            if (media.subtitle.length() > 180) media.subtitle = media.subtitle.substring(0, 177) + "…";
            media.art = item.optString("art", item.optString("grandparentArt", ""));
            // The thumbnail prefers the art path, so it is the same image whenever art exists.
            media.thumb = !media.art.isEmpty() ? media.art : item.optString("thumb",
                    item.optString("grandparentThumb", ""));
            long duration = item.optLong("duration", 0);
            long offset = item.optLong("viewOffset", 0);
            // A viewOffset of 1800000 over a duration of 3600000 gives 0.5. The value is clamped
            // at 1 and is 0 when no duration is given.
            media.progress = duration > 0 ? Math.min(1f, offset / (float) duration) : 0f;
            output.add(media);
        }
    }

    Bitmap image(String path, boolean wide) {
        // Only server-relative paths are accepted; a leading "//" is rejected along with null,
        // empty and cancelled cases.
        if (path == null || path.isEmpty() || cancelled || !path.startsWith("/")
                || path.startsWith("//")) return null;
        String key = (wide ? "h:" : "t:") + path;
        Bitmap cached = images.get(key);
        if (cached != null) return cached;
        // Wide images ask the transcoder for 1280x720 and others for 320x180, and the cache key
        // prefix keeps the two sizes apart.
        int width = wide ? 1280 : 320, height = wide ? 720 : 180;
        try {
            String url = server() + "/photo/:/transcode?width=" + width + "&height=" + height
                    + "&minSize=1&upscale=0&url=" + Uri.encode(path);
            byte[] payload = request(url, "GET", null, token(), 3 * 1024 * 1024);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(payload, 0, payload.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit within 1.5 times the target. A
            // 3840x2160 wide image stops at 2, giving 1920x1080.
            while (bounds.outWidth / options.inSampleSize > width * 3 / 2
                    || bounds.outHeight / options.inSampleSize > height * 3 / 2) options.inSampleSize *= 2;
            // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(payload, 0, payload.length, options);
            // Nothing is cached when a cancel races the decode, and the caller gets null in that
            // case.
            if (decoded != null && !cancelled) images.put(key, decoded);
            return cancelled ? null : decoded;
        } catch (Exception ignored) {
            return null;
        }
    }

    private JSONObject json(String url, String method, String body, String authToken)
            throws Exception {
        // Every JSON response except the resources list is read with a 2 MiB limit.
        return new JSONObject(new String(request(url, method, body, authToken, 2 * 1024 * 1024),
                StandardCharsets.UTF_8));
    }

    private byte[] request(String address, String method, String body, String authToken, int limit)
            throws IOException {
        // Honours both cancel() and thread interruption before opening anything.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        active = connection;
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx reply fails the 2xx check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Plex-Product", "Luma");
            connection.setRequestProperty("X-Plex-Version", "1.0.0");
            connection.setRequestProperty("X-Plex-Platform", "Android");
            connection.setRequestProperty("X-Plex-Device", "Android TV");
            connection.setRequestProperty("X-Plex-Client-Identifier", clientId);
            if (authToken != null) connection.setRequestProperty("X-Plex-Token", authToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("Plex HTTP " + code);
            // Rejects responses whose declared length is too large. Unknown or chunked lengths are
            // still capped by the byte count in the read loop.
            if (connection.getContentLength() > limit) throw new IOException("Response too large");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (output.size() + read > limit) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
            // Clears the field only when it still points to this connection, so a newer request
            // from another thread stays cancellable.
            if (active == connection) active = null;
        }
    }
}
