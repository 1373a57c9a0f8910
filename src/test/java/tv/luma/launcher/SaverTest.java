/*
 * Exercises the screensaver through the home activity: the idle timer that starts it, a key that
 * dismisses it without moving focus, the mode setting, the museum art and nature video downloads,
 * and the check on a stream address. Time is moved forward with Robolectric's main looper clock,
 * so the idle timeout is reached without real waiting. Results are read back from the "luma"
 * preferences, from SaverMedia and from text on the screen.
 */
package tv.luma.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import tv.luma.stubs.AndroidKeyStoreProvider;
import tv.luma.stubs.Screen;
import tv.luma.stubs.StandInHost;
import tv.luma.stubs.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class SaverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TvInputStandIn.install();
        // The host is started but not kept, since no test here changes it.
        StandInHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
    }

    @After public void tearDown() { controller.pause().stop().destroy(); }

    /**
     * Looks for a view whose content description contains "Luma screensaver"; with
     * FIND_VIEWS_WITH_CONTENT_DESCRIPTION, findViewsWithText matches descriptions without regard
     * to case, and any one match counts.
     */
    private boolean saverShown() {
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "Luma screensaver", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    @Test public void idleTimeStartsTheSaverAndAKeyOnlyDismissesIt() throws Exception {
        // Moves the clock one second short of the idle timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.IDLE_MS - 1000));
        // A full down and up pair, as a remote would send.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // A key restarts the idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.IDLE_MS - 1000));
        // About 2·IDLE_MS − 2000 ms have passed since start, which is past the timeout, so the
        // saver being absent shows that the key restarted the count.
        assertFalse(saverShown());
        // Two more seconds put the clock one second past the timeout measured from the key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(saverShown());
        // The caption can come from either scenic picture, so either one passes.
        Screen.waitFor("the scenic caption", () -> Screen.shows(home, "Still lake") || Screen.shows(home, "Violet peak"));

        // Focus before the key, so the test can show the key did not move it.
        View focused = home.getCurrentFocus();
        // True means the activity consumed the key, so it does not go on to the focused view.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertFalse(saverShown());
        // Same focus as before, so the right key only dismissed the saver.
        assertEquals(focused, home.getCurrentFocus());
    }

    @Test public void modeSettingChangesWhatTheSaverShows() throws Exception {
        Screen.press(home, "Settings");
        Screen.click(home, "Mode");
        // One click on Mode stores "art", so the default is some other mode.
        assertEquals("art", context.getSharedPreferences("luma", Context.MODE_PRIVATE).getString("saverMode", null));
        Screen.click(home, "Preview screensaver");
        Screen.waitFor("the art caption", () -> Screen.shows(home, "Sun study") || Screen.shows(home, "Green field"));
        // In art mode, no scenic caption appears.
        assertFalse(Screen.shows(home, "Still lake") || Screen.shows(home, "Violet peak"));
    }

    @Test public void museumArtDownloadFillsTheArtAlbum() throws Exception {
        Screen.press(home, "Settings");
        // Before any download, the art album already holds two pictures.
        assertTrue(Screen.shows(home, "Download museum art:  2 pictures"));
        Screen.click(home, "Download museum art");
        Screen.waitFor("the museum art", () -> Screen.shows(home, "Museum art saved"));
        List<String> titles = new ArrayList<>();
        for (SaverMedia.Entry entry : new SaverMedia(context).entries("art")) titles.add(entry.title);
        // The title list is the failure message, so a failed run shows what was saved.
        assertTrue(titles.toString(), titles.contains("Orchard in Spring") && titles.contains("Sun study"));
        // Not public domain, so left out.
        assertFalse(titles.contains("Modern Study"));
        // The row's count matches the album after the download.
        assertTrue(Screen.shows(home, "Download museum art:  " + titles.size() + " pictures"));
    }

    @Test public void natureVideoDownloadSavesTheVideoAndItsCredit() throws Exception {
        // The device's decoder finds a video track in what the stand-in serves.
        for (int job = 1; job < 5; job++)
            ShadowMediaMetadataRetriever.addMetadata(new File(context.getFilesDir(), "saver-video-" + job + ".part").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        Screen.press(home, "Settings");
        Screen.click(home, "Download nature video");
        // While the download runs, the row offers Cancel.
        assertTrue(Screen.shows(home, "Download nature video:  Cancel"));
        Screen.waitFor("the video", () -> Screen.shows(home, "Video saved for the screensaver."));
        // SaverMedia reports a nonzero size for the saved video.
        assertTrue(new SaverMedia(context).videoBytes() > 0);
        assertEquals("U.S. National Park Service", context.getSharedPreferences("luma", Context.MODE_PRIVATE).getString("saverVideoCredit", null));
    }

    @Test public void streamAddressIsCheckedBeforeItIsSaved() throws Exception {
        Screen.press(home, "Settings");
        Screen.click(home, "Stream address");
        // The ftp scheme is neither HTTPS nor HTTP, so the address is refused.
        Screen.answer("ftp://127.0.0.1/loop.mp4");
        Screen.waitFor("the error", () -> Screen.shows(home, "Stream address: Use HTTPS, or HTTP on your local network."));
        // contains rather than a value check, so not even an empty address may be stored.
        assertFalse(context.getSharedPreferences("luma", Context.MODE_PRIVATE).contains("saverVideoUrl"));

        Screen.click(home, "Stream address");
        Screen.answer("http://127.0.0.1:8080/loop.mp4");
        Screen.waitFor("the saved address", () -> Screen.shows(home, "Stream address saved."));
        assertEquals("http://127.0.0.1:8080/loop.mp4", context.getSharedPreferences("luma", Context.MODE_PRIVATE).getString("saverVideoUrl", null));
    }
}
