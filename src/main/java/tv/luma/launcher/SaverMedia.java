/*
 * Loads and fetches screensaver media: it lists picture entries from a bundled catalog plus an
 * optional downloaded art catalog, decodes them as downsampled bitmaps, and downloads one offline
 * video or a small museum gallery into app storage. Each download carries a job number from
 * newJob, and check compares it with the shared generation counter, so a later newJob or cancel
 * makes older jobs throw InterruptedIOException at their next check. The open HttpURLConnection
 * sits in a shared field so cancel can disconnect it and unblock a pending read.
 */
package tv.luma.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaverMedia {
    interface Progress { void update(String value); }
    /**
     * generation counts cancellations; connection is the latest in-flight request, and each
     * request clears it only if it still points to that same connection.
     */
    private final Context context; private volatile int generation; private volatile HttpURLConnection connection;
    SaverMedia(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Cancels any running job and returns the new generation; e.g. if generation was 3, the new
     * job is 4 and job 3 fails its next check.
     */
    int newJob() { cancel(); return generation; }
    void cancel() { generation++; HttpURLConnection current = connection; if (current != null) current.disconnect(); }
    File videoFile() { return new File(context.getFilesDir(), "saver-nature.mp4"); }
    long videoBytes() { return videoFile().length(); }

    /**
     * Entries are keyed by source, so a downloaded art entry with the same source replaces the
     * bundled one while keeping the bundled entry's position in the LinkedHashMap. The downloaded
     * catalog is read only for the "art" album and skips entries whose file is gone; a missing or
     * malformed catalog just yields fewer entries.
     */
    List<Entry> entries(String album) {
        Map<String, Entry> unique = new LinkedHashMap<>();
        try (InputStream input = context.getAssets().open("saver/catalog.json")) {
            JSONArray array = new JSONArray(new String(read(input, 128 * 1024), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i); if (item.optString("album").equals(album)) { Entry entry = new Entry(item); unique.put(entry.source, entry); }
            }
        } catch (Exception ignored) { }
        File art = new File(context.getFilesDir(), "saver-art/catalog.json"); if (album.equals("art") && art.exists()) {
            try (InputStream input = new FileInputStream(art)) {
                JSONArray array = new JSONArray(new String(read(input, 128 * 1024), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) { Entry entry = new Entry(array.getJSONObject(i)); if (new File(entry.file).isFile()) unique.put(entry.source, entry); }
            } catch (Exception ignored) { }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Decodes twice: first bounds only, then with a power-of-two sample size doubled until the
     * image fits 1280 by 1000; e.g. 4000 by 3000 tries 1 and 2, stops at 4 and decodes about 1000
     * by 750. Any failure returns null.
     */
    Bitmap bitmap(Entry entry) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            try (InputStream input = open(entry.file)) { BitmapFactory.decodeStream(input, null, bounds); }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; options.inPreferredConfig = Bitmap.Config.RGB_565;
            while (bounds.outWidth / options.inSampleSize > 1280 || bounds.outHeight / options.inSampleSize > 1000) options.inSampleSize *= 2;
            try (InputStream input = open(entry.file)) { return BitmapFactory.decodeStream(input, null, options); }
        } catch (Exception ignored) { return null; }
    }
    /**
     * Absolute paths are downloaded files; anything else is read as an asset path.
     */
    private InputStream open(String source) throws IOException { return source.startsWith("/") ? new FileInputStream(source) : context.getAssets().open(source); }

    /**
     * HLS playlist URLs are refused before any network work. The partial file name includes the
     * job so a canceled job and a new one do not share a file; the final delete removes leftovers
     * and finds nothing after a successful rename.
     */
    void downloadVideo(String url, int job, Progress progress) throws Exception {
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) throw new IOException("Live/HLS playlists can stream, but cannot be saved as a single offline video.");
        File partial = new File(context.getFilesDir(), "saver-video-" + job + ".part");
        try {
            // Requires 350 MB free for a download capped at 250 MB.
            if (context.getFilesDir().getUsableSpace() < 350L * 1024L * 1024L) throw new IOException("Not enough free space for a video download.");
            download(url, partial, 250L * 1024L * 1024L, job, progress);
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            // The saved bytes are probed for a video track so a page or other file served at the
            // address is not kept as the video.
            try { media.setDataSource(partial.getAbsolutePath()); if (!"yes".equals(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) throw new IOException("The address did not return a playable video file."); }
            finally { media.release(); }
            // Checking the job before renaming keeps a canceled download from replacing the saved
            // video.
            check(job); if (!partial.renameTo(videoFile())) throw new IOException("Unable to save the video.");
        } finally { partial.delete(); }
    }

    /**
     * Fetches each listed object's metadata, keeps only public-domain ones with a small image, and
     * downloads each image to a part file before renaming it. One object's failure is skipped, but
     * InterruptedIOException is rethrown so a cancel stops the loop. The catalog is written to
     * catalog.part and renamed last, so entries never reads a half-written file.
     */
    void downloadArt(int job, Progress progress) throws Exception {
        File directory = new File(context.getFilesDir(), "saver-art"); if (!directory.exists() && !directory.mkdirs()) throw new IOException("Unable to create gallery.");
        int[] ids = {436535, 45434, 436105, 436532, 437880, 436121}; JSONArray catalog = new JSONArray();
        for (int index = 0; index < ids.length; index++) {
            check(job); progress.update("Getting museum artwork " + (index + 1) + " of " + ids.length + "…");
            try {
                byte[] response = get("https://collectionapi.metmuseum.org/public/collection/v1/objects/" + ids[index], 1024 * 1024, job); JSONObject object = new JSONObject(new String(response, StandardCharsets.UTF_8));
                String image = object.optString("primaryImageSmall"); if (!object.optBoolean("isPublicDomain") || image.isEmpty()) continue;
                File output = new File(directory, ids[index] + ".jpg"); File part = new File(directory, ids[index] + ".part");
                try { download(image, part, 2L * 1024L * 1024L, job, value -> { }); check(job); if (!part.renameTo(output)) { part.delete(); continue; } }
                finally { part.delete(); }
                JSONObject entry = new JSONObject(); entry.put("file", output.getAbsolutePath()); entry.put("title", object.optString("title")); entry.put("credit", object.optString("artistDisplayName") + " · " + object.optString("objectDate") + " · The Met, CC0"); entry.put("source", object.optString("objectURL")); catalog.put(entry);
            } catch (InterruptedIOException cancelled) { throw cancelled; } catch (Exception ignored) { }
        }
        // An empty catalog means every artwork failed or was skipped; any earlier catalog.json is
        // left as it was.
        check(job); if (catalog.length() == 0) throw new IOException("Museum images are unavailable. The bundled gallery still works offline.");
        File catalogPart = new File(directory, "catalog.part"); try (FileOutputStream out = new FileOutputStream(catalogPart)) { out.write(catalog.toString().getBytes(StandardCharsets.UTF_8)); } check(job); if (!catalogPart.renameTo(new File(directory, "catalog.json"))) throw new IOException("Unable to save gallery.");
    }

    /**
     * URLs with user info are rejected; HTTPS passes; plain HTTP passes only when some resolved
     * address of the host is site-local, loopback or link-local. connect calls this for every
     * redirect hop.
     */
    static void validateUrl(String url) throws Exception {
        URL parsed = new URL(url); if (parsed.getUserInfo() != null) throw new IOException("Use a direct video URL.");
        if (parsed.getProtocol().equals("https")) return;
        if (parsed.getProtocol().equals("http")) for (InetAddress address : InetAddress.getAllByName(parsed.getHost())) if (address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()) return;
        throw new IOException("Use HTTPS, or HTTP on your local network.");
    }
    private void check(int job) throws InterruptedIOException { if (job != generation || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Canceled"); }
    /**
     * Follows up to five redirects by hand, with automatic following off, so each Location is
     * resolved against the current URL and revalidated before connecting. Any other code but 200
     * fails, and on error the connection is disconnected and the shared field cleared if it still
     * refers to it.
     */
    private HttpURLConnection connect(String address, int job) throws Exception {
        String current = address;
        for (int redirects = 0; redirects < 5; redirects++) {
            check(job); validateUrl(current); HttpURLConnection candidate = (HttpURLConnection) new URL(current).openConnection(); connection = candidate;
            candidate.setConnectTimeout(6000); candidate.setReadTimeout(12000); candidate.setInstanceFollowRedirects(false); candidate.setRequestProperty("User-Agent", "Luma/1.0 AndroidTV");
            try { int code = candidate.getResponseCode();
            if (code >= 300 && code < 400) { String location = candidate.getHeaderField("Location"); current = new URL(new URL(current), location).toString(); candidate.disconnect(); continue; }
            if (code != 200) { candidate.disconnect(); throw new IOException("Source unavailable (HTTP " + code + ")."); }
            return candidate; } catch (Exception error) { candidate.disconnect(); if (connection == candidate) connection = null; throw error; }
        }
        throw new IOException("Too many redirects.");
    }
    private byte[] get(String url, int limit, int job) throws Exception { HttpURLConnection response = connect(url, job); try (InputStream input = response.getInputStream()) { check(job); return read(input, limit); } finally { response.disconnect(); if (connection == response) connection = null; } }
    private void download(String url, File destination, long limit, int job, Progress progress) throws Exception {
        HttpURLConnection response = connect(url, job); try {
            // Content-Length is -1 when unknown, which passes this test; the running total in the
            // loop enforces the limit either way. HTML and HLS playlist content types are refused.
            long length = response.getContentLengthLong(); if (length > limit) throw new IOException("Download exceeds the " + (limit / 1024 / 1024) + " MB limit."); String type = response.getContentType(); if (type != null && (type.contains("text/html") || type.contains("mpegurl"))) throw new IOException("Use a direct MP4 file for offline playback.");
            try (InputStream input = response.getInputStream(); FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[32 * 1024]; long total = 0, lastReport = 0; int read;
                // Progress is reported at most about every 750 ms in whole megabytes, e.g. 5.9 MB
                // shows as 5 MB.
                while ((read = input.read(buffer)) != -1) { check(job); total += read; if (total > limit) throw new IOException("Download is too large."); output.write(buffer, 0, read); long now = System.currentTimeMillis(); if (now - lastReport > 750) { lastReport = now; progress.update("Downloaded " + (total / 1024 / 1024) + " MB…"); } }
            }
        } finally { response.disconnect(); if (connection == response) connection = null; }
    }
    /**
     * Fails once the buffered size plus the next chunk would pass limit, e.g. with a 128 KB limit
     * a 131073-byte body throws.
     */
    private static byte[] read(InputStream input, int limit) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > limit) throw new IOException("Response too large"); output.write(buffer, 0, read); } return output.toByteArray(); }
    /**
     * source falls back to file, so entries without a source still get a distinct key in entries.
     */
    static final class Entry { String file, title, credit, source; Entry(JSONObject object) { file = object.optString("file"); title = object.optString("title"); credit = object.optString("credit"); source = object.optString("source", file); } }
    static final String NATURE_URL = "https://www.nps.gov/nps-audiovideo/audiovideo/4dc17e98-b3ae-4bcf-be9e-1179190717f5720p.mp4";
}
