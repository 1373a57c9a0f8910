/*
 * Streams a downloaded APK into a PackageInstaller session for this app, commits it, and then
 * handles the status broadcasts that the system sends back to this same receiver. install keeps
 * the session id, the target release code and the start time in the "updates" preferences.
 * onReceive reads the status and either launches the confirmation screen, clears the session on
 * success, or records an error message. returnHome reads the stored target code and start time to
 * decide whether to reopen MainActivity as HOME after a recent successful install.
 */
package tv.luma.launcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;

public final class UpdateInstaller extends BroadcastReceiver {
	private static final String STATUS = "tv.luma.launcher.UPDATE_INSTALL_STATUS";

	static void install(Context context, Updater.Release release, File apk) throws Exception {
		var installer = context.getPackageManager().getPackageInstaller();
		var prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
		var oldSession = prefs.getInt("session", -1);
		// A session left by an earlier attempt is abandoned first, so only one session id is ever
		// tracked. Errors are ignored because that session may already be gone.
		if (oldSession >= 0) try { installer.abandonSession(oldSession); } catch (Exception ignored) {}
		var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(context.getPackageName());
		params.setSize(apk.length());
		params.setInstallReason(PackageManager.INSTALL_REASON_USER);
		// On S and later the user confirmation step is requested explicitly, which makes the
		// receiver see STATUS_PENDING_USER_ACTION before the install proceeds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
			PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER);
		var id = installer.createSession(params);
		// success turns true only after commit has the sender. Any exception before that point,
		// including cancellation, abandons the session and clears the stored keys in finally.
		var success = false;
		try (var session = installer.openSession(id)) {
			// The streams must be closed before the session can be committed.
			try (var input = new FileInputStream(apk);
				var output = session.openWrite("Luma.apk", 0, apk.length())) {
				byte[] buffer = new byte[32768];
				for (int count; (count = input.read(buffer)) != -1;) {
					// The interrupt flag is checked once per 32 KiB chunk, so a cancelled thread
					// stops mid-copy and the finally block abandons the session.
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedIOException("Installation cancelled.");
					output.write(buffer, 0, count);
				}
				session.fsync(output);
			}
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			// The installer adds its status extras to this intent, so it must be mutable on S and
			// later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
			var intent = new Intent(context, UpdateInstaller.class).setAction(STATUS);
			// The session id is used as the request code, so each session gets its own
			// PendingIntent rather than sharing one with an earlier session.
			var pending = PendingIntent.getBroadcast(context, id, intent, flags);
			// These keys are written before commit, so the receiver and returnHome can find them
			// however quickly the result arrives.
			prefs.edit().putInt("session", id).putLong("installing", release.code)
				.putLong("installStarted", System.currentTimeMillis()).apply();
			session.commit(pending.getIntentSender());
			success = true;
		} finally {
			if (!success) {
				installer.abandonSession(id);
				prefs.edit().remove("session").remove("installing").apply();
			}
		}
	}

	@Override public void onReceive(Context context, Intent input) {
		if (!STATUS.equals(input.getAction())) return;

		// A missing status is treated as a plain failure and falls through to the error branch.
		int status = input.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		var prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			var confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? input.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
				: (Intent) input.getParcelableExtra(Intent.EXTRA_INTENT);
			// Without a confirmation intent nothing can be shown, and the stored session is left
			// as it is.
			if (confirm == null) return;
			try {
				context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (RuntimeException ignored) {
				prefs.edit().putString("error", "Open Updates again to confirm installation.").apply();
			}
			return;
		}
		if (status == PackageInstaller.STATUS_SUCCESS) {
			// "installing" and "installStarted" are kept so returnHome can compare them with the
			// installed version.
			prefs.edit().remove("session").remove("error").apply();
			UpdateJob.schedule(context);
			returnHome(context);
			return;
		}
		// Every other status clears the session and target; only an aborted install gets the
		// cancellation wording.
		prefs.edit().remove("session").remove("installing").putString("error",
			status == PackageInstaller.STATUS_FAILURE_ABORTED
				? "Installation cancelled."
				: "Android could not install the update. Check free space and try again.").apply();
	}

	/// Opens the launcher as HOME again when the pending update was installed
	/// within the last five minutes.
	static void returnHome(Context context) {
		var prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
		var target = prefs.getLong("installing", 0);
		var started = prefs.getLong("installStarted", 0);
		// Returns early when no target is stored (0), when the installed code is still below the
		// target, or when too much time has passed, for example 360000 ms after the start, which
		// exceeds 300000.
		if (target <= 0 || target > new Updater(context).installedCode()
				|| System.currentTimeMillis() - started > 5 * 60_000) return;
		try {
			var intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (RuntimeException ignored) {}
	}
}
