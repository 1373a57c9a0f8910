/*
 * Runs the update check in the background on a JobScheduler period. schedule takes the hour count
 * from Updater, cancels the job when that count is zero, and otherwise registers a persisted
 * periodic job that needs any network. onStartJob runs Updater.check on a single-thread executor
 * and reports completion. onStopJob cancels that run.
 */
package tv.luma.launcher;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Background check. It is cancelled while disabled and waits for a network.
public final class UpdateJob extends JobService {
	static final int ID = 7301;
	private Updater updater;
	private ExecutorService worker;

	static void schedule(Context context) {
		var scheduler = context.getSystemService(JobScheduler.class);
		int hours = new Updater(context).hours();
		if (hours == 0) { scheduler.cancel(ID); return; }
		long interval = hours * 3_600_000L;
		var pending = scheduler.getPendingJob(ID);

		// Leave a job that already has the same interval alone.
		if (pending != null && pending.getIntervalMillis() == interval) return;
		// The flex window is a sixth of the interval, capped at one hour: 2 h gives 20 min, and 12
		// h gives 60 min.
		long tolerance = Math.min(interval / 6, 60 * 60_000L);
		scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, UpdateJob.class))
			.setPeriodic(interval, tolerance)
			.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
			.setPersisted(true).build());
	}

	@Override public boolean onStartJob(JobParameters parameters) {
		updater = new Updater(this);
		// Returning false tells JobScheduler there is no work for this run.
		if (!updater.due()) return false;
		worker = Executors.newSingleThreadExecutor();
		// Local copies make the lambda use this run's instances even if a later start replaces the
		// fields.
		var worker = this.worker;
		var updater = this.updater;
		// Finish whether the check succeeds, fails, or is cancelled by jobscheduler.
		worker.execute(() -> {
			try { updater.check(true); }
			catch (Exception ignored) {}
			finally { jobFinished(parameters, false); worker.shutdown(); }
		});
		return true;
	}

	@Override public boolean onStopJob(JobParameters parameters) {
		if (updater != null) updater.cancel();
		if (worker != null) worker.shutdownNow();
		// false means a stopped run is not retried separately; the periodic schedule still
		// applies.
		return false;
	}
}
