package tv.luma.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.luma.stubs.AndroidKeyStoreProvider;
import tv.luma.stubs.InstallerStandIn;
import tv.luma.stubs.Screen;
import tv.luma.stubs.StandInHost;
import tv.luma.stubs.TvInputStandIn;
import tv.luma.stubs.UpdateFeed;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences updates = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    /**
     * Arbitrary bytes; the tests only check that they come back unchanged.
     */
    private final byte[] apk = "stand-in release".getBytes(StandardCharsets.UTF_8);
    private UpdateFeed feed;
    private ActivityController<MainActivity> controller;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TvInputStandIn.install();
        StandInHost.start();
        feed = new UpdateFeed(new File(context.getCacheDir(), "feed"));
        updates.edit().putString("feed", feed.url()).apply();
    }

    @After public void tearDown() {
        feed.stop();
        // Null when the test never called home().
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Builds the activity and keeps its controller, so tearDown can destroy it.
     */
    private MainActivity home() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test public void checkNowInstallsANewerReleaseAndReturnsHome() throws Exception {
        // Version 2 is taken as newer; publishing version 1 below installs nothing.
        feed.publish(2, apk);
        MainActivity home = home();
        Screen.press(home, "Settings");
        Screen.click(home, "Check now");
        Screen.waitFor("the install", () -> Screen.shows(home, "Installing update…"));
        // The version being installed is recorded under "installing".
        assertEquals(2, updates.getLong("installing", 0));
        // The content provider serves exactly the bytes that were published.
        try (InputStream input = context.getContentResolver().openInputStream(UpdateProvider.URI)) { assertArrayEquals(apk, input.readAllBytes()); }

        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The package is marked as version 2 before success is reported, as it would be on a
        // device after the install.
        installed.setLongVersionCode(2);
        shadowOf(context.getPackageManager()).installPackage(installed);
        // The status goes to the session id the updater saved; -1 is used only if none was stored.
        InstallerStandIn.finish(updates.getInt("session", -1), PackageInstaller.STATUS_SUCCESS);
        // Runs the main looper so the app handles the installer result.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updates.contains("session"));
        // After success, the app starts its home activity with the HOME category.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void failedInstallKeepsItsErrorAndStaysPut() throws Exception {
        feed.publish(2, apk);
        // Calls the updater directly, without an activity.
        new Updater(context).check(false);
        InstallerStandIn.finish(updates.getInt("session", -1), PackageInstaller.STATUS_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        // A failure clears both the session and the version being installed.
        assertFalse(updates.contains("session") || updates.contains("installing"));
        assertEquals("Android could not install the update. Check free space and try again.", updates.getString("error", null));
        // No activity starts after a failure.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test public void upToDateFeedInstallsNothingAndABadChecksumIsStored() throws Exception {
        Updater updater = new Updater(context);
        feed.publish(1, apk);
        // A feed at version 1 leaves no session, no error and no downloaded file.
        updater.check(false);
        assertFalse(updates.contains("session") || updates.contains("error") || updater.apk().exists());

        File published = feed.publish(3, apk);
        // The published file is overwritten after publish(), so the download no longer matches the
        // release and must be rejected.
        Files.write(published.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        // fail() is reached only if check does not throw.
        try { updater.check(false); fail(); }
        catch (IOException error) { assertEquals("The update's checksum does not match.", error.getMessage()); }
        // The error is stored as well as thrown, so it can still be shown later.
        assertEquals("The update's checksum does not match.", updates.getString("error", null));
        assertFalse(updates.contains("session") || updater.apk().exists());
    }

    @Test public void intervalRowSchedulesAndCancelsTheJob() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        MainActivity home = home();
        // The default interval is 24 hours, that is 86 400 000 ms.
        assertEquals(24 * 3_600_000L, scheduler.getPendingJob(UpdateJob.ID).getIntervalMillis());
        Screen.press(home, "Settings");
        Screen.click(home, "Check interval");
        // One click doubles it to 48 hours.
        assertEquals(48 * 3_600_000L, scheduler.getPendingJob(UpdateJob.ID).getIntervalMillis());
        Screen.click(home, "Check interval");
        // A second click turns checks off, and the job is cancelled.
        assertTrue(Screen.shows(home, "Check interval:  Off"));
        assertNull(scheduler.getPendingJob(UpdateJob.ID));
    }
}
