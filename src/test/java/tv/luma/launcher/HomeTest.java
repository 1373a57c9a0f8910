/*
 * Robolectric tests that set MainActivity up through its lifecycle and check the home screen's
 * behaviour. They cover the network button's icon and description following ConnectivityManager
 * callbacks, input cards opening in a TV app, the input row tracking the input service, and
 * settings rows cycling and saving preferences. Each test builds a fresh activity with home(), and
 * tearDown pauses, stops and destroys it so its timers, callbacks and pool end. Screen helpers
 * find, click and wait for views by their text.
 */
package tv.luma.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import tv.luma.stubs.AndroidKeyStoreProvider;
import tv.luma.stubs.Screen;
import tv.luma.stubs.StandInHost;
import tv.luma.stubs.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TvInputStandIn inputs;
    private ActivityController<MainActivity> controller;

    /**
     * Installs the key store provider and the TvInputStandIn helper that tests add inputs through,
     * then starts StandInHost.
     */
    @Before public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        inputs = TvInputStandIn.install();
        StandInHost.start();
    }

    /**
     * Runs only when the test built an activity.
     */
    @After public void tearDown() { if (controller != null) controller.pause().stop().destroy(); }

    private MainActivity home() {
        // setup() takes the activity through create, start and resume, so onResume's listeners and
        // idle timer are live.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test public void networkButtonFollowsTheDefaultNetworkAndOpensSettings() {
        MainActivity home = home();
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "Open network settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton button = (ImageButton) found.get(0);
        // Takes the first registered network callback so the test can drive state changes
        // directly.
        ConnectivityManager.NetworkCallback callback = shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();

        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // With both Wi-Fi and Ethernet transports and no VALIDATED capability, the button shows
        // the Ethernet icon while its description names Wi-Fi without internet access.
        callback.onCapabilitiesChanged(null, capabilities);
        assertEquals(R.drawable.ic_ethernet, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("Wi-Fi · No internet access · Open network settings", button.getContentDescription());

        shadowOf(capabilities).removeTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Dropping Ethernet and adding VALIDATED switches to the Wi-Fi icon and a connected
        // description.
        callback.onCapabilitiesChanged(null, capabilities);
        assertEquals(R.drawable.ic_wifi, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("Wi-Fi connected · Open network settings", button.getContentDescription());

        callback.onLost(null);
        assertEquals(R.drawable.ic_wifi_off, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Once paused, the old callback no longer moves the button.
        controller.pause();
        callback.onCapabilitiesChanged(null, capabilities);
        assertEquals(R.drawable.ic_wifi_off, shadowOf(button.getDrawable()).getCreatedFromResId());
        controller.resume();

        // After resuming, a click starts the wireless settings screen.
        button.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test public void choosingAnInputOpensItInTheTvApp() throws Exception {
        inputs.add("HDMI 1", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED, null);
        MainActivity home = home();
        // With no app for the input, a click only sets the message line.
        Screen.click(home, "HDMI 1");
        assertEquals("No app can open HDMI 1.", Screen.find(home.getWindow().getDecorView(), "No app").getText().toString());

        // Once an app is registered, the click sends a VIEW intent to that app, and its data
        // carries the encoded input id.
        TvInputStandIn.addInputApp(context);
        Screen.click(home, "HDMI 1");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tv.luma.stubs.tvapp", opened.getComponent().getPackageName());
        assertTrue(opened.getData().toString().contains(Uri.encode("tv.luma.stubs/.Passthrough/HW1")));
    }

    @Test public void inputRowFollowsTheInputService() throws Exception {
        MainActivity home = home();
        assertTrue(Screen.shows(home, "No TV inputs found."));
        String console = inputs.add("Game console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED_STANDBY, null);
        inputs.add("Console tuner", TvInputInfo.TYPE_TUNER, TvInputManager.INPUT_STATE_CONNECTED, null);
        // A child of a listed input is left out.
        inputs.add("Console port", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED, console);
        // Input changes reach the row through the listener asynchronously, hence waitFor.
        Screen.waitFor("the new input", () -> Screen.shows(home, "Standby"));
        // Neither the tuner nor the child input may appear on the row.
        assertFalse(Screen.shows(home, "Console"));
        // A disconnected input's card must switch to "No signal".
        inputs.setState(console, TvInputManager.INPUT_STATE_DISCONNECTED);
        Screen.waitFor("the input's state", () -> Screen.shows(home, "No signal"));
    }

    @Test public void appearanceRowsStepThroughTheirValuesAndSave() {
        MainActivity home = home();
        Screen.press(home, "Settings");
        // One click moves scene from alpine to aurora, and one click turns Motion from its default
        // On to Off; both values are then read back from the "luma" preferences.
        Screen.click(home, "Scene");
        Screen.click(home, "Motion");
        assertTrue(Screen.shows(home, "Scene:  aurora"));
        assertEquals("aurora", context.getSharedPreferences("luma", Context.MODE_PRIVATE).getString("scene", null));
        assertFalse(context.getSharedPreferences("luma", Context.MODE_PRIVATE).getBoolean("motion", true));
    }
}
