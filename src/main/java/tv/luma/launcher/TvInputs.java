/*
 * Lists the visible physical passthrough inputs, such as HDMI ports, with labels and signal
 * states. It also finds an activity that can open one, and relays input-change events. list()
 * first collects the IDs of visible physical inputs, then keeps only those whose parent is not in
 * that set. The label falls back from the custom label to the default one, and the list is sorted
 * case-insensitively. start() registers at most one callback, and stop() removes it. A runtime
 * error from the system service gives an empty list, a null intent or no registration instead of
 * throwing.
 */
package tv.luma.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TvInputs {
    /**
     * Immutable row. state holds display text, not the framework constant.
     */
    static final class Source {
        final String id;
        final String label;
        final String state;

        Source(String id, String label, String state) {
            this.id = id;
            this.label = label;
            this.state = state;
        }
    }

    private final Context context;
    private final TvInputManager manager;
    private TvInputManager.TvInputCallback callback;

    TvInputs(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (TvInputManager) this.context.getSystemService(Context.TV_INPUT_SERVICE);
    }

    List<Source> list() {
        ArrayList<Source> sources = new ArrayList<>();
        // Devices without the TV input service get an empty list.
        if (manager == null) return sources;
        try {
            List<TvInputInfo> inputs = manager.getTvInputList();
            Set<String> connected = new HashSet<>();
            for (TvInputInfo input : inputs) {
                if (physical(input) && !input.isHidden(context)) connected.add(input.getId());
            }
            // Skip child inputs whose parent is already listed.
            for (TvInputInfo input : inputs) {
                // When a parent input and its child are both visible physical inputs, only the
                // parent is listed. A null parent ID never matches, so top-level inputs pass.
                if (!connected.contains(input.getId()) || connected.contains(input.getParentId())) continue;
                CharSequence label = input.loadCustomLabel(context);
                if (label == null || label.length() == 0) label = input.loadLabel(context);
                // Inputs with no usable label are dropped.
                if (label == null || label.length() == 0) continue;
                int state = manager.getInputState(input.getId());
                sources.add(new Source(input.getId(), label.toString(), state == TvInputManager.INPUT_STATE_DISCONNECTED ? "No signal" : state == TvInputManager.INPUT_STATE_CONNECTED_STANDBY ? "Standby" : "Connected"));
            }
            sources.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
        } catch (RuntimeException ignored) {
            sources.clear();
        }
        return sources;
    }

    private static boolean physical(TvInputInfo input) {
        // Physical means a passthrough input that is neither a tuner nor TYPE_OTHER.
        return input.isPassthroughInput() && input.getType() != TvInputInfo.TYPE_OTHER && input.getType() != TvInputInfo.TYPE_TUNER;
    }

    /**
     * Returns the first resolved activity whose filter declares the channel item type, that is
     * exported and enabled, and whose required permission this app holds. Otherwise it returns
     * null. Setting the component pins the launch to that activity.
     */
    Intent nativeIntent(Source source) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(TvContract.buildChannelUriForPassthroughInput(source.id), "vnd.android.cursor.item/channel");
        PackageManager packageManager = context.getPackageManager();
        try {
            for (ResolveInfo resolved : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER)) {
                ActivityInfo activity = resolved.activityInfo;
                if (resolved.filter == null || !resolved.filter.hasDataType("vnd.android.cursor.item/channel")) continue;
                if (!activity.exported || !activity.enabled) continue;
                if (activity.permission != null && packageManager.checkPermission(activity.permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) continue;
                return intent.setComponent(new ComponentName(activity.packageName, activity.name));
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Every event only runs changed, so the caller is expected to call list() again. callback is
     * stored only if registration succeeded, so a failed start can be retried.
     */
    void start(Runnable changed, Handler handler) {
        if (manager == null || callback != null) return;
        TvInputManager.TvInputCallback created = new TvInputManager.TvInputCallback() {
            @Override
            public void onInputAdded(String inputId) {
                changed.run();
            }

            @Override
            public void onInputRemoved(String inputId) {
                changed.run();
            }

            @Override
            public void onInputUpdated(String inputId) {
                changed.run();
            }

            @Override
            public void onInputStateChanged(String inputId, int state) {
                changed.run();
            }
        };
        try {
            manager.registerCallback(created, handler);
            callback = created;
        } catch (RuntimeException ignored) {
        }
    }

    void stop() {
        if (callback == null) return;
        try {
            manager.unregisterCallback(callback);
        } catch (RuntimeException ignored) {
        }
        // Cleared even when unregistering throws, so start() can register again.
        callback = null;
    }
}
