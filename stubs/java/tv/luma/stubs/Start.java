package tv.luma.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.media.MediaMetadataRetriever;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import tv.luma.launcher.MainActivity;

/**
 * The start: runs the home screen in its host, Robolectric, as a 1920x1080 TV screen with the
 * stand-ins running, walks through Plex sign-in, the screensaver and an update check, and writes
 * PNGs of the screen to target/. Not one of the tests: `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start {
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        TvInputStandIn inputs = TvInputStandIn.install();
        inputs.add("HDMI 1", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED, null);
        inputs.add("Game console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED_STANDBY, null);
        TvInputStandIn.addInputApp(context);
        StandInHost.start();
        UpdateFeed feed = new UpdateFeed(new File("target/feed"));
        File out = new File("target");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity home = controller.get();
        Screen.waitFor("the input row", () -> Screen.shows(home, "HDMI 1"));
        settle();
        Screen.png(home, new File(out, "luma-home.png"));

        Screen.click(home, "Connect Plex");
        Screen.waitFor("the Plex rows", () -> Screen.shows(home, "Recently added") && Screen.shows(home, "Continue watching"));
        settle();
        Screen.png(home, new File(out, "luma-plex.png"));

        context.getSharedPreferences("luma", Context.MODE_PRIVATE).edit().putBoolean("saverClock", true).putBoolean("saverCaptions", true).apply();
        // Five idle minutes start the screensaver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Screen.waitFor("the scenic screensaver", () -> Screen.shows(home, "Still lake") || Screen.shows(home, "Violet peak"));
        settle();
        Screen.png(home, new File(out, "luma-saver-scenic.png"));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));

        Screen.press(home, "Settings");
        Screen.click(home, "Download museum art");
        Screen.waitFor("the museum art", () -> Screen.shows(home, "Museum art saved"));
        // The device's media decoder finds a video track in what the nature video host serves.
        for (int job = 1; job < 10; job++)
            ShadowMediaMetadataRetriever.addMetadata(new File(context.getFilesDir(), "saver-video-" + job + ".part").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        Screen.click(home, "Download nature video");
        Screen.waitFor("the nature video", () -> Screen.shows(home, "Video saved"));
        Screen.click(home, "Mode");
        Screen.click(home, "Preview screensaver");
        Screen.waitFor("the art screensaver", () -> Screen.shows(home, "Luma placeholder") || Screen.shows(home, "Stand-in") || Screen.shows(home, "Unknown maker"));
        settle();
        Screen.png(home, new File(out, "luma-saver-art.png"));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        feed.publish(2, "stand-in release 2".getBytes());
        Screen.click(home, "Feed address");
        Screen.answer(feed.url());
        Screen.click(home, "Check now");
        Screen.waitFor("the update session", () -> Screen.shows(home, "Installing update"));
        int session = context.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("session", -1);
        // The device installs the release, then its installer reports the session's success.
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        installed.setLongVersionCode(2);
        shadowOf(context.getPackageManager()).installPackage(installed);
        InstallerStandIn.finish(session, PackageInstaller.STATUS_SUCCESS);
        Screen.waitFor("the installer's status", () -> !context.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("session"));
        System.out.println("Start: update session " + session + " installed; home started again: "
                + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    /** Lets the backdrop's render and the pictures' decodes land before a screenshot. */
    private static void settle() throws InterruptedException {
        for (int step = 0; step < 20; step++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25); }
    }
}
