/*
 * Shows the state of the default network on an image button by setting its icon, tint, content
 * description and tooltip. start() first paints the currently active network, then registers a
 * default-network callback that runs on the given handler. stop() unregisters that callback. Each
 * callback compares itself with the stored field, so events from a callback that has been stopped
 * or replaced are ignored.
 */
package tv.luma.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.widget.ImageButton;

final class NetworkStatus {
    private final ConnectivityManager connectivity;
    private final ImageButton button;
    private final Handler handler;
    /**
     * Non-null only between a successful start() and the next stop(); the callbacks also use it as
     * an identity check.
     */
    private ConnectivityManager.NetworkCallback callback;

    NetworkStatus(Context context, ImageButton button, Handler handler) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.button = button;
        this.handler = handler;
    }

    void start() {
        // A second start() while running does nothing, and without a ConnectivityManager the
        // button is never updated.
        if (callback != null || connectivity == null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Once stop() clears or replaces the field, events still queued on the handler for
                // this callback are dropped.
                if (callback == this) show(capabilities);
            }
            @Override public void onLost(Network network) {
                if (callback == this) show(null);
            }
        };
        try {
            // Paints the button from the current active network before any callback event arrives.
            show(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()));
            connectivity.registerDefaultNetworkCallback(callback, handler);
        } catch (SecurityException | IllegalArgumentException ignored) {
            // Clearing the field on failure lets a later start() try again; the button shows the
            // disconnected state meanwhile.
            callback = null;
            show(null);
        }
    }

    void stop() {
        ConnectivityManager.NetworkCallback old = callback;
        // The field is cleared before unregistering, so any event already queued fails the
        // identity check in the callback.
        callback = null;
        if (old != null)
            try {
                connectivity.unregisterNetworkCallback(old);
            } catch (IllegalArgumentException ignored) {
            }
    }

    private void show(NetworkCapabilities capabilities) {
        boolean connected = capabilities != null;
        boolean ethernet = connected && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        boolean wifi = connected && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean internet = connected && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // For example, validated Wi-Fi reads "Wi-Fi connected", and unvalidated Ethernet reads
        // "Ethernet · No internet access".
        String label = !connected ? "Network disconnected"
                : ((wifi ? "Wi-Fi" : ethernet ? "Ethernet" : "Network") + (internet ? " connected" : " · No internet access"));
        button.setImageResource(!connected
                ? R.drawable.ic_wifi_off : ethernet ? R.drawable.ic_ethernet : R.drawable.ic_wifi);
        // Validated networks use the normal text colours, connected but unvalidated ones use gold,
        // and no network uses the muted colour.
        button.setImageTintList(internet
                ? Ui.textColors() : ColorStateList.valueOf(connected ? Ui.GOLD : Ui.MUTED));
        button.setContentDescription(label + " · Open network settings");
        button.setTooltipText(label);
    }
}
