package tv.luma.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the device's package installer session (set in robolectric.properties). Robolectric's
 * own commit reports at once with no status; a device reports later, with the status in the
 * extras, which finish() gives here for the latest committed session.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerStandIn extends ShadowPackageInstaller.ShadowSession {
    private static final Deque<IntentSender> committed = new ArrayDeque<>();

    @Implementation @Override protected void commit(IntentSender receiver) { synchronized (committed) { committed.push(receiver); } }

    public static boolean committed() { synchronized (committed) { return !committed.isEmpty(); } }

    public static void finish(int session, int status) throws Exception {
        IntentSender receiver;
        synchronized (committed) { receiver = committed.pop(); }
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null, null);
    }
}
