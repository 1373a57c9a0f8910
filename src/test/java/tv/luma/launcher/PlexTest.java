package tv.luma.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.luma.stubs.AndroidKeyStoreProvider;
import tv.luma.stubs.Screen;
import tv.luma.stubs.StandInHost;
import tv.luma.stubs.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlexTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TvInputStandIn.install();
        host = StandInHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
    }

    @After public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        host.plexServer.start();
    }

    @Test public void signInFillsBothRowsAndDisconnectClearsThem() throws Exception {
        Screen.click(home, "Connect Plex");
        Screen.waitFor("the PIN", () -> Screen.shows(home, "Go to plex.tv/link and enter "));
        Screen.waitFor("the Plex rows", () -> Screen.shows(home, "Continue watching") && Screen.shows(home, "Recently added"));
        assertTrue(Screen.shows(home, "Connected to Stand-in server."));
        assertTrue(Screen.shows(home, "Harbour Town · The Storm"));
        assertTrue(Screen.shows(home, "Quiet Valley"));

        Screen.press(home, "Settings");
        assertTrue(Screen.shows(home, "Connect Plex:  http://127.0.0.1:"));
        Screen.click(home, "Disconnect Plex");
        assertFalse(Screen.shows(home, "Recently added"));
        assertTrue(Screen.shows(home, "Plex disconnected."));
        assertEquals("", context.getSharedPreferences("plex", 0).getString("credential", ""));
    }

    @Test public void unreachableServerShowsTheFailure() throws Exception {
        host.plexServer.stop();
        Screen.click(home, "Connect Plex");
        Screen.waitFor("the failure", () -> Screen.shows(home, "Plex: No reachable connection"));
        assertNull(Screen.find(home.getWindow().getDecorView(), "Recently added"));
        assertTrue(Screen.shows(home, "Connect Plex"));
    }
}
