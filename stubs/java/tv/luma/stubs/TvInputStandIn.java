package tv.luma.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device's TV input service, which Robolectric does not have. It holds the
 * passthrough inputs, their states and the input app that a run or test gives, serves them to
 * TvInputManager as the system service would, and reports each change to the registered callbacks.
 */
public final class TvInputStandIn {
    private final List<TvInputInfo> inputs = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    private final List<ITvInputManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    /** Registers the service; call it before the app first asks for TV_INPUT_SERVICE. */
    public static TvInputStandIn install() {
        TvInputStandIn service = new TvInputStandIn();
        ITvInputManager binder = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, (proxy, method, args) -> service.call(method, args));
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, binder);
        return service;
    }

    private Object call(Method method, Object[] args) {
        switch (method.getName()) {
            case "getTvInputList": return new ArrayList<>(inputs);
            case "getTvInputState": return states.getOrDefault(args[0], TvInputManager.INPUT_STATE_CONNECTED);
            case "registerCallback": callbacks.add((ITvInputManagerCallback) args[0]); return null;
            case "unregisterCallback": callbacks.remove(args[0]); return null;
        }
        // Any other binder method does nothing here and returns false, zero or null by its return
        // type, unlike the device's TV input service, which carries out calls such as creating
        // sessions or adding hardware devices.
        Class<?> type = method.getReturnType();
        return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
    }

    /** Adds a hardware passthrough input (type from TvInputInfo, such as TYPE_HDMI) and returns its id. */
    public String add(String label, int type, int state, String parentId) throws RemoteException {
        String id = "tv.luma.stubs/.Passthrough/HW" + (inputs.size() + 1);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "tv.luma.stubs";
        resolve.serviceInfo.name = "tv.luma.stubs.Passthrough";
        resolve.serviceInfo.applicationInfo = new ApplicationInfo();
        resolve.serviceInfo.applicationInfo.packageName = "tv.luma.stubs";
        // Written in the order TvInputInfo reads its parcel.
        Parcel parcel = Parcel.obtain();
        resolve.writeToParcel(parcel, 0);
        parcel.writeString(id);
        parcel.writeInt(type);
        parcel.writeByte((byte) 1);
        TextUtils.writeToParcel(label, parcel, 0);
        parcel.writeParcelable(null, 0);
        parcel.writeInt(0);
        for (int icon = 0; icon < 3; icon++) parcel.writeParcelable(null, 0);
        parcel.writeString(null);
        parcel.writeByte((byte) 0);
        parcel.writeByte((byte) 0);
        parcel.writeInt(0);
        parcel.writeParcelable(null, 0);
        parcel.writeByte((byte) 0);
        parcel.writeInt(0);
        parcel.writeString(parentId);
        parcel.writeBundle(null);
        parcel.setDataPosition(0);
        inputs.add(TvInputInfo.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        states.put(id, state);
        for (ITvInputManagerCallback callback : callbacks) callback.onInputAdded(id);
        for (ITvInputManagerCallback callback : callbacks) callback.onInputStateChanged(id, state);
        return id;
    }

    public void setState(String id, int state) throws RemoteException {
        states.put(id, state);
        for (ITvInputManagerCallback callback : callbacks) callback.onInputStateChanged(id, state);
    }

    /** Installs an exported activity that views passthrough channels, as a device's TV app does. */
    public static ComponentName addInputApp(Context context) {
        ComponentName component = new ComponentName("tv.luma.stubs.tvapp", "tv.luma.stubs.tvapp.Passthrough");
        ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        activity.exported = true;
        activity.enabled = true;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try { filter.addDataType("vnd.android.cursor.item/channel"); } catch (IntentFilter.MalformedMimeTypeException impossible) { throw new IllegalStateException(impossible); }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }
}
