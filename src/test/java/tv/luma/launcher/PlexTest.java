package tv.luma.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
    /**
     * The Robolectric application; its "plex" preferences are where the tests look for the stored
     * credential and server.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before public void setUp() throws Exception {
        // Both installs come before the activity is built, because setup() runs create, start and
        // resume at once.
        AndroidKeyStoreProvider.install();
        TvInputStandIn.install();
        host = StandInHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
    }

    @After public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Brings the server back after unreachableServerShowsTheFailure stopped it; start()
        // returns at once when the server is already running, so other tests are unaffected.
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
        // With "" as the default, the assertion passes whether the credential was removed or
        // blanked.
        assertEquals("", context.getSharedPreferences("plex", Context.MODE_PRIVATE).getString("credential", ""));
    }

    @Test public void unreachableServerShowsTheFailure() throws Exception {
        // Stopped before connecting, so the local connection is refused as well as the remote one,
        // and no connection can be reached.
        host.plexServer.stop();
        Screen.click(home, "Connect Plex");
        Screen.waitFor("the failure", () -> Screen.shows(home, "Plex: No reachable connection"));
        // No view carries the row title, so the rows were never built.
        assertNull(Screen.find(home.getWindow().getDecorView(), "Recently added"));
        assertTrue(Screen.shows(home, "Connect Plex"));
    }

    /** The stand-in key store, whose load while connect() seals the token waits until the test has disconnected. */
    public static final class SealingStore extends AndroidKeyStoreProvider.Store {
        /**
         * sealing opens when sign-in reaches the key store load, and resume opens once the test
         * has disconnected; the ten-second limit keeps a broken run from blocking forever.
         */
        static final CountDownLatch sealing = new CountDownLatch(1), resume = new CountDownLatch(1);
        @Override public void engineLoad(KeyStore.LoadStoreParameter parameter) {
            sealing.countDown();
            // Restores the interrupt flag so the sign-in code can still see the interruption.
            try { resume.await(10, TimeUnit.SECONDS); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }
    }

    @Test public void disconnectWhileTheTokenIsSealedStaysDisconnected() throws Exception {
        Provider standIn = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Provider("AndroidKeyStore", "1.0", "Sealing") {{
            put("KeyStore.AndroidKeyStore", SealingStore.class.getName());
            put("KeyGenerator.AES", AndroidKeyStoreProvider.Generator.class.getName());
        }});
        try {
            Screen.click(home, "Connect Plex");
            // At this point sign-in is blocked inside engineLoad and has not yet saved anything.
            Screen.waitFor("the sealing", () -> SealingStore.sealing.getCount() == 0);
            Screen.press(home, "Settings");
            Screen.click(home, "Disconnect Plex");
            // Lets sign-in go on only after the disconnect is done.
            SealingStore.resume.countDown();
            // Waits for either outcome, so the assertions below report which one happened.
            Screen.waitFor("the end of sign-in", () -> Screen.shows(home, "Plex: ") || Screen.shows(home, "Connected to"));
            // The test expects the interrupted sign-in to end with an InterruptedIOException
            // message rather than "Connected to".
            assertTrue(Screen.shows(home, "Plex: InterruptedIOException"));
            // No server was saved even though sealing finished.
            assertEquals("", context.getSharedPreferences("plex", Context.MODE_PRIVATE).getString("server", ""));
        } finally {
            // Runs even when an assertion fails, so later tests get the usual provider.
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(standIn);
        }
    }
}
