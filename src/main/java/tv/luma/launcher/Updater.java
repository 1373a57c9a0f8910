/*
 * Runs one update check against a JSON feed whose address is kept in the "updates" preferences. It
 * fetches the feed (at most 64 KB), resolves the release URL against the feed address, and stops
 * when the release code is not above the installed version code. A newer APK is streamed into
 * update.part while its SHA-256 is computed, then compared with the feed's hex digest, renamed to
 * update.apk and passed to UpdateInstaller.install. Any failure is saved under "error" and
 * rethrown. cancel() may run on another thread: it sets a volatile flag checked between reads and
 * disconnects the connection fetch() currently holds.
 */
package tv.luma.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/// Reads the release feed set in the "updates" preferences, downloads a newer APK and hands it to
/// UpdateInstaller. Keeps "feed", "hours", "lastCheck" and "error" beside UpdateInstaller's keys.
final class Updater {
	/**
	 * Parsed feed entry: version code, absolute APK URL and expected SHA-256 hex.
	 */
	static final class Release {
		final long code; final String url, sha256;
		Release(long code, String url, String sha256) { this.code = code; this.url = url; this.sha256 = sha256; }
	}

	/**
	 * 100 × 1024 × 1024 = 104,857,600 bytes.
	 */
	private static final long APK_LIMIT = 100L * 1024 * 1024;
	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Volatile because cancel() runs on a different thread from check().
	 */
	private volatile boolean cancelled;
	private volatile HttpURLConnection active;

	Updater(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("updates", Context.MODE_PRIVATE);
	}

	long installedCode() {
		try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); }
		catch (PackageManager.NameNotFoundException missing) { return 0; }
	}

	int hours() { return prefs.getInt("hours", 24); }

	/**
	 * 0 hours turns checks off; with 24 a check is due once 86,400,000 ms have passed since
	 * lastCheck.
	 */
	boolean due() { return hours() > 0 && System.currentTimeMillis() - prefs.getLong("lastCheck", 0) >= hours() * 3_600_000L; }

	File apk() { return new File(context.getFilesDir(), "update.apk"); }

	/// A manual check (background false) clears the previous error first, so the Updates section
	/// shows only this check's outcome.
	void check(boolean background) throws Exception {
		// A cancel made before this call is forgotten here.
		cancelled = false;
		if (!background) prefs.edit().remove("error").apply();
		// lastCheck is stamped before the work, so a failed check also counts toward the next due
		// time.
		prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
		try {
			String feed = prefs.getString("feed", "");
			if (feed.isEmpty()) throw new IOException("Enter an update feed address.");
			var json = new JSONObject(new String(fetch(feed, null, 64 * 1024), StandardCharsets.UTF_8));
			// The url field may be relative; it is resolved against the feed address.
			var release = new Release(json.getLong("code"), new URL(new URL(feed), json.getString("url")).toString(), json.getString("sha256"));
			// No newer release: the error is cleared and nothing is downloaded.
			if (release.code <= installedCode()) { prefs.edit().remove("error").apply(); return; }
			var part = new File(context.getFilesDir(), "update.part");
			try {
				var digest = MessageDigest.getInstance("SHA-256");
				try (var output = new DigestOutputStream(new FileOutputStream(part), digest)) { fetch(release.url, output, APK_LIMIT); }
				var hex = new StringBuilder();
				// Two lowercase hex digits per byte, 64 characters in all; the comparison ignores
				// case.
				for (byte value : digest.digest()) hex.append(String.format("%02x", value));
				if (!hex.toString().equalsIgnoreCase(release.sha256)) throw new IOException("The update's checksum does not match.");
				// Checked again after the hash, so a cancel arriving late still keeps the file
				// from being installed.
				if (cancelled) throw new InterruptedIOException("Update check cancelled.");
				if (!part.renameTo(apk())) throw new IOException("Unable to save the update.");
			} finally { part.delete(); }
			UpdateInstaller.install(context, release, apk());
			prefs.edit().remove("error").apply();
		} catch (Exception error) {
			prefs.edit().putString("error", error.getMessage() != null ? error.getMessage() : error.toString()).apply();
			throw error;
		}
	}

	void cancel() {
		cancelled = true;
		var connection = active;
		if (connection != null) connection.disconnect();
	}

	/// Returns the body, or streams it to output when one is given; both are capped at limit bytes.
	private byte[] fetch(String address, OutputStream output, long limit) throws Exception {
		SaverMedia.validateUrl(address);
		if (cancelled) throw new InterruptedIOException("Update check cancelled.");
		var connection = (HttpURLConnection) new URL(address).openConnection();
		active = connection;
		try {
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(15000);
			// Redirects are not followed, so a 3xx answer fails as an HTTP error.
			connection.setInstanceFollowRedirects(false);
			int code = connection.getResponseCode();
			if (code != 200) throw new IOException("Update feed unavailable (HTTP " + code + ").");
			// A Content-Length above the limit fails early; an unknown length of -1 passes, and
			// the running total enforces the cap.
			if (connection.getContentLengthLong() > limit) throw new IOException("The update is too large.");
			var buffered = new ByteArrayOutputStream();
			var target = output != null ? output : buffered;
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[32768];
				long total = 0;
				for (int count; (count = input.read(buffer)) != -1;) {
					// Checked on every read of up to 32 KB, so cancel() or a pool interrupt stops
					// a download between reads.
					if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Update check cancelled.");
					if ((total += count) > limit) throw new IOException("The update is too large.");
					target.write(buffer, 0, count);
				}
			}
			// When an output is given the buffer stays empty, so an empty array is returned.
			return buffered.toByteArray();
		} finally {
			connection.disconnect();
			// Cleared only if no newer fetch has replaced it.
			if (active == connection) active = null;
		}
	}
}
