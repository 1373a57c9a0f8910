/*
 * Builds the launcher home screen in code and connects it to helper objects. A SceneView backdrop,
 * a top bar, a row of TV input cards, Plex media rows, a message line and a right-hand settings
 * panel all share one FrameLayout. Slow work (wallpaper decoding, Plex calls, downloads, update
 * checks) runs on a cached thread pool and posts its results back through a main-looper Handler.
 * That Handler also drives the idle timer that adds the screensaver view. Each settings row stores
 * a refresh runnable in one shared list; a row click writes preferences, reapplies the backdrop
 * appearance and reruns every refresh runnable, so all rows re-read their values.
 */
package tv.luma.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The home screen: backdrop, top bar, TV inputs, Plex rows and the settings panel. Settings live
 * in the "luma" preferences and apply to the live views at once.
 */
public final class MainActivity extends Activity {
    /**
     * Idle time before the screensaver appears: 5 × 60,000 = 300,000 ms, restarted on resume and
     * by every key event.
     */
    static final long IDLE_MS = 5 * 60_000L;
    /**
     * Pause between Plex PIN checks in signIn.
     */
    static final long PIN_POLL_MS = 2000;
    /**
     * Scene names are stored as they are in the "scene" preference and double as the Scene row's
     * labels.
     */
    static final String[] SCENES = {"alpine", "aurora", "gradient"};
    /**
     * Accent colours the Accent row cycles through; the stored colour is matched by exact value,
     * and ACCENT_NAMES holds its label at the same index.
     */
    static final int[] ACCENTS = {0xff5b4125, 0xff1f5f6b, 0xff4b3a78, 0xff6b2430};
    static final String[] ACCENT_NAMES = {"Amber", "Teal", "Violet", "Red"};
    /**
     * Request code for the video document picker, matched again in onActivityResult.
     */
    static final int DOCUMENT = 1;

    /**
     * Main-thread handler: background tasks post their UI work here, and it holds the idle timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Worker pool for background(), image loads and the wallpaper decode; onDestroy shuts it down
     * with interruption.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Refresh runnables of every settings row, in creation order; refreshRows runs them all.
     */
    private final List<Runnable> rows = new ArrayList<>();
    private SharedPreferences prefs, updates;
    private FrameLayout root;
    private SceneView scene;
    private NetworkStatus network;
    private TvInputs inputs;
    private PlexClient plex;
    private SaverMedia media;
    private LinearLayout inputRow, plexBox;
    private ScrollView panel;
    private TextView message;
    private SaverView saver;
    /**
     * swallowUp makes the key-up after a saver-dismissing key-down be consumed as well;
     * downloading is true while a video download runs and turns that row into a cancel action.
     */
    private boolean swallowUp, downloading;
    private final Runnable idle = this::showSaver;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("luma", MODE_PRIVATE);
        updates = getSharedPreferences("updates", MODE_PRIVATE);
        inputs = new TvInputs(this);
        plex = new PlexClient(this);
        media = new SaverMedia(this);
        root = new FrameLayout(this);
        scene = new SceneView(this);
        root.addView(scene, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Applied before the home views exist, so the backdrop starts with the stored settings and
        // without animating the accent.
        applyAppearance(false);
        // The wallpaper is decoded on the pool and handed to the scene on the main thread.
        io.execute(() -> { Bitmap wallpaper = SceneView.decodeWallpaper(this); handler.post(() -> scene.setWallpaper(wallpaper)); });

        LinearLayout home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 40);
        home.setPadding(pad, Ui.dp(this, 28), pad, Ui.dp(this, 20));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_luma);
        bar.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
        TextView name = Ui.text(this, "Luma", 22, Ui.WHITE);
        Ui.medium(name);
        name.setPadding(Ui.dp(this, 12), 0, 0, 0);
        bar.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Icon 0 leaves the image unset here; NetworkStatus receives this button.
        ImageButton networkButton = button(bar, 0, "Network");
        network = new NetworkStatus(this, networkButton, handler);
        networkButton.setOnClickListener(v -> open(new Intent(Settings.ACTION_WIRELESS_SETTINGS), "Network settings"));
        // Requests focus on the first child of the input row, if the row has any children.
        button(bar, R.drawable.ic_input, "TV inputs").setOnClickListener(v -> { if (inputRow.getChildCount() > 0) inputRow.getChildAt(0).requestFocus(); });
        button(bar, R.drawable.ic_settings, "Settings").setOnClickListener(v -> togglePanel());
        home.addView(bar);

        home.addView(heading("Inputs"));
        inputRow = new LinearLayout(this);
        HorizontalScrollView inputScroll = new HorizontalScrollView(this);
        inputScroll.addView(inputRow);
        home.addView(inputScroll);
        plexBox = new LinearLayout(this);
        plexBox.setOrientation(LinearLayout.VERTICAL);
        home.addView(plexBox);
        message = Ui.text(this, "", 14, Ui.GOLD);
        message.setPadding(0, Ui.dp(this, 16), 0, 0);
        home.addView(message);
        ScrollView homeScroll = new ScrollView(this);
        homeScroll.addView(home);
        root.addView(homeScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        panel = new ScrollView(this);
        panel.setBackground(Ui.round(0xf0101726, 0));
        // The settings list is built once; the row values stay current through refreshRows.
        panel.addView(settings());
        panel.setVisibility(View.GONE);
        // The panel is 420 dp wide, pinned to the right edge over the home content, and starts
        // hidden.
        root.addView(panel, new FrameLayout.LayoutParams(Ui.dp(this, 420), MATCH_PARENT, Gravity.END));
        setContentView(root);
        // Runs after plexBox exists because it fills that box; UpdateJob.schedule is called again
        // whenever the interval row changes.
        refreshPlex();
        UpdateJob.schedule(this);
    }

    @Override protected void onResume() {
        super.onResume();
        scene.resume();
        network.start();
        plex.resume();
        // The inputs helper calls refreshInputs on changes through the handler; the explicit call
        // after it rebuilds the row at once.
        inputs.start(this::refreshInputs, handler);
        refreshInputs();
        // Starts the idle countdown, which onPause removes.
        handler.postDelayed(idle, IDLE_MS);
    }

    @Override protected void onPause() {
        // The idle timer is dropped and any screensaver removed before the helpers stop, so the
        // saver is not left attached while paused.
        handler.removeCallbacks(idle);
        hideSaver();
        inputs.stop();
        network.stop();
        plex.cancel();
        scene.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        scene.shutdown();
        media.cancel();
        // shutdownNow interrupts running tasks, such as a sleeping Plex PIN poll.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every larger level make the Plex client drop its images.
        if (level >= TRIM_MEMORY_RUNNING_LOW) plex.releaseImages();
    }

    /** Any key restarts the idle timer. While the screensaver shows, a key only dismisses it. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        handler.removeCallbacks(idle);
        handler.postDelayed(idle, IDLE_MS);
        // Setting swallowUp makes the matching key-up get consumed too, so it does not reach a
        // home view once the saver is gone.
        if (saver != null && event.getAction() == KeyEvent.ACTION_DOWN) { hideSaver(); swallowUp = true; return true; }
        if (swallowUp && event.getAction() == KeyEvent.ACTION_UP) { swallowUp = false; return true; }
        // Any other event while the saver is up is consumed as well; otherwise normal dispatch
        // runs.
        return saver != null || super.dispatchKeyEvent(event);
    }

    void showSaver() {
        // This guard keeps a second idle timeout or the Preview row from stacking another saver.
        if (saver != null) return;
        saver = new SaverView(this);
        root.addView(saver, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Focus moves to the saver, although key events still pass through dispatchKeyEvent first.
        saver.requestFocus();
    }

    void hideSaver() {
        if (saver == null) return;
        // Detaching runs SaverView.stop().
        root.removeView(saver);
        saver = null;
    }

    private ImageButton button(ViewGroup parent, int icon, String description) {
        ImageButton button = new ImageButton(this);
        if (icon != 0) button.setImageResource(icon);
        button.setImageTintList(Ui.textColors());
        button.setContentDescription(description);
        Ui.glass(button, 22);
        int size = Ui.dp(this, 44);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = Ui.dp(this, 10);
        parent.addView(button, params);
        return button;
    }

    private TextView heading(String value) {
        TextView view = Ui.text(this, value, 15, Ui.MUTED);
        Ui.medium(view);
        view.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 10));
        return view;
    }

    /** A focusable glass card with a title and an optional second line. */
    private LinearLayout card(ViewGroup parent, int widthDp, String title, String subtitle) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        Ui.glass(card, 12);
        int pad = Ui.dp(this, 12);
        card.setPadding(pad, pad, pad, pad);
        TextView top = Ui.text(this, title, 16, Ui.WHITE);
        // The title's colour follows the card's focus and pressed state because it duplicates the
        // parent's state.
        top.setTextColor(Ui.textColors());
        top.setDuplicateParentStateEnabled(true);
        top.setSingleLine(true);
        card.addView(top);
        if (subtitle != null) {
            TextView bottom = Ui.text(this, subtitle, 12, Ui.MUTED);
            bottom.setSingleLine(true);
            bottom.setPadding(0, Ui.dp(this, 6), 0, 0);
            card.addView(bottom);
        }
        // Width is given in dp and converted by Ui.dp; cards sit 12 dp apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, widthDp), WRAP_CONTENT);
        params.rightMargin = Ui.dp(this, 12);
        parent.addView(card, params);
        return card;
    }

    /**
     * Each call replaces the single status line shown below the rows.
     */
    void say(String value) { message.setText(value); }

    private void open(Intent intent, String what) {
        // A missing handler app or a refused launch becomes a message instead of an exception.
        try { startActivity(intent); } catch (ActivityNotFoundException | SecurityException error) { say(what + " is not available."); }
    }

    /** Runs work off the UI thread and reports its failure message on it. */
    private void background(String what, Task task) {
        // A failure goes to the message line with its message, or the exception's simple class
        // name when the message is null; refreshRows then resets rows such as the download one.
        io.execute(() -> {
            try { task.run(); }
            catch (Exception error) { handler.post(() -> { say(what + ": " + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName())); refreshRows(); }); }
        });
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which background() catches.
     */
    interface Task { void run() throws Exception; }

    void refreshInputs() {
        // The row is rebuilt from scratch each time, so removed inputs disappear and state lines
        // update.
        inputRow.removeAllViews();
        List<TvInputs.Source> sources = inputs.list();
        if (sources.isEmpty()) inputRow.addView(Ui.text(this, "No TV inputs found.", 14, Ui.MUTED));
        for (TvInputs.Source source : sources)
            card(inputRow, 200, source.label, source.state).setOnClickListener(v -> {
                // nativeIntent returns null when it finds no app for the input, and that case gets
                // its own message.
                Intent intent = inputs.nativeIntent(source);
                if (intent == null) say("No app can open " + source.label + ".");
                else open(intent, source.label);
            });
    }

    // Appearance.

    private void applyAppearance(boolean animated) {
        // Dim is stored as a whole percent and passed on as a fraction, so 24 becomes 0.24.
        scene.configure(prefs.getString("scene", "alpine"), prefs.getInt("dim", 24) / 100f);
        // animated is true after a row click and false during onCreate.
        scene.accent(prefs.getInt("accent", ACCENTS[0]), animated);
        scene.setMotion(prefs.getBoolean("motion", true));
        scene.setMemorySaver(prefs.getBoolean("memorySaver", false));
    }

    private LinearLayout settings() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 24);
        list.setPadding(pad, pad, pad, pad);
        list.addView(heading("Appearance"));
        choice(list, "Scene", "scene", SCENES, SCENES, "alpine");
        number(list, "Backdrop dim", "dim", new int[]{0, 24, 40, 60}, 24, "%");
        // An accent missing from ACCENTS gives index -1, which shows as the first name; a click
        // then stores (-1 + 1) % 4 = 0, Amber's colour. From Teal, at index 1, a click stores
        // Violet.
        row(list, "Accent", () -> ACCENT_NAMES[Math.max(0, index(ACCENTS, prefs.getInt("accent", ACCENTS[0])))], () ->
                prefs.edit().putInt("accent", ACCENTS[(index(ACCENTS, prefs.getInt("accent", ACCENTS[0])) + 1) % ACCENTS.length]).apply());
        toggle(list, "Motion", "motion", true);
        toggle(list, "Memory saver", "memorySaver", false);

        list.addView(heading("Screensaver"));
        // A null value supplier means the row shows only its label.
        row(list, "Preview screensaver", null, this::showSaver);
        choice(list, "Mode", "saverMode", new String[]{"scenic", "art", "video"}, new String[]{"Scenic", "Museum art", "Video"}, "scenic");
        choice(list, "Framing", "saverFraming", new String[]{"auto", "fit", "fill"}, new String[]{"Auto", "Fit", "Fill"}, "auto");
        number(list, "Dim", "saverDim", new int[]{0, 20, 40, 60}, 0, "%");
        toggle(list, "Captions", "saverCaptions", true);
        toggle(list, "Clock", "saverClock", false);
        toggle(list, "Shuffle", "saverShuffle", true);
        number(list, "Interval", "saverInterval", new int[]{15, 30, 60, 120}, 30, " s");
        // Only the chosen key is stored; the rows below set up each source: the picked file URI,
        // the stream address and the downloaded video.
        choice(list, "Video source", "saverVideoSource", new String[]{"local", "document", "stream"}, new String[]{"Downloaded", "Video file", "Stream"}, "local");
        toggle(list, "Video sound", "saverVideoAudio", false);
        row(list, "Video file", () -> prefs.getString("saverVideoUri", "None"), () -> {
            // Opens the system picker for one openable video; the choice returns through
            // onActivityResult with request code DOCUMENT.
            try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), DOCUMENT); }
            catch (ActivityNotFoundException error) { say("The document picker is not available."); }
        });
        row(list, "Stream address", () -> prefs.getString("saverVideoUrl", "None"), () -> ask("Stream address", prefs.getString("saverVideoUrl", ""), this::setStream));
        // While downloading, the row reads "Cancel" and a click cancels; otherwise it shows the
        // saved size in whole megabytes (157,286,400 bytes / 1024 / 1024 = 150 MB), or None at 0
        // bytes.
        row(list, "Download nature video", () -> downloading ? "Cancel" : media.videoBytes() > 0 ? media.videoBytes() / 1024 / 1024 + " MB saved" : "None", this::downloadVideo);
        row(list, "Download museum art", () -> media.entries("art").size() + " pictures", this::downloadArt);

        list.addView(heading("Plex"));
        row(list, "Connect Plex", () -> plex.configured() ? plex.server() : "Not connected", this::signIn);
        // Also clears the backdrop's media art and rebuilds the Plex box, which then shows the
        // connect card.
        row(list, "Disconnect Plex", null, () -> { plex.disconnect(); scene.setMediaArt(null); refreshPlex(); say("Plex disconnected."); });

        list.addView(heading("Updates"));
        row(list, "Check interval", () -> updates.getInt("hours", 24) == 0 ? "Off" : updates.getInt("hours", 24) + " h", () -> {
            int[] hours = {0, 6, 12, 24, 48};
            // Steps through 0, 6, 12, 24 and 48 hours and wraps from 48 to 0; an unlisted stored
            // value gives index -1 and so also lands on 0, shown as Off. The job is then
            // rescheduled.
            updates.edit().putInt("hours", hours[(index(hours, updates.getInt("hours", 24)) + 1) % hours.length]).apply();
            UpdateJob.schedule(this);
        });
        row(list, "Feed address", () -> updates.getString("feed", "None"), () -> ask("Update feed address", updates.getString("feed", ""),
                value -> { updates.edit().putString("feed", value).apply(); refreshRows(); }));
        row(list, "Check now", () -> "Version " + new Updater(this).installedCode(), () -> {
            say("Checking for updates…");
            // The check runs on the pool; afterwards a "session" key in the updates preferences
            // selects the installing message, otherwise it reports up to date. A failure is shown
            // by background().
            background("Update", () -> { new Updater(this).check(false); handler.post(() -> { say(updates.contains("session") ? "Installing update…" : "Luma is up to date."); refreshRows(); }); });
        });
        // The click does nothing itself, but the shared click handler still refreshes every row.
        row(list, "Last error", () -> updates.getString("error", "None"), () -> { });
        return list;
    }

    /**
     * Linear search returning the first matching index or -1; callers turn -1 into the first
     * entry.
     */
    private static int index(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    private void row(LinearLayout list, String label, Supplier<String> value, Runnable click) {
        TextView view = Ui.text(this, label, 15, Ui.WHITE);
        view.setTextColor(Ui.textColors());
        view.setFocusable(true);
        view.setSingleLine(true);
        Ui.glass(view, 10);
        int pad = Ui.dp(this, 12);
        view.setPadding(pad, pad, pad, pad);
        // The text is rebuilt from the supplier on each refresh, with two spaces after the colon,
        // the format the tests match.
        Runnable refresh = () -> view.setText(value == null ? label : label + ":  " + value.get());
        rows.add(refresh);
        refresh.run();
        // Every row click reapplies the appearance and refreshes all rows, so rows that read keys
        // changed by another row also stay current.
        view.setOnClickListener(v -> { click.run(); applyAppearance(true); refreshRows(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 8);
        list.addView(view, params);
    }

    private void refreshRows() { for (Runnable row : rows) row.run(); }

    private void choice(LinearLayout list, String label, String key, String[] values, String[] names, String fallback) {
        // Shows the name at the stored value's index, or the first name for an unknown value; a
        // click stores the next value and wraps at the end, so scene goes alpine → aurora →
        // gradient → alpine.
        row(list, label, () -> names[Math.max(0, Arrays.asList(values).indexOf(prefs.getString(key, fallback)))], () ->
                prefs.edit().putString(key, values[(Arrays.asList(values).indexOf(prefs.getString(key, fallback)) + 1) % values.length]).apply());
    }

    private void number(LinearLayout list, String label, String key, int[] values, int fallback, String unit) {
        // Shows the raw stored number plus its unit; a click moves to the next listed value, for
        // example dim 24 → 40, with 60 wrapping to 0.
        row(list, label, () -> prefs.getInt(key, fallback) + unit, () ->
                prefs.edit().putInt(key, values[(index(values, prefs.getInt(key, fallback)) + 1) % values.length]).apply());
    }

    private void toggle(LinearLayout list, String label, String key, boolean fallback) {
        // Flips the stored boolean, starting from the fallback when nothing is stored yet.
        row(list, label, () -> prefs.getBoolean(key, fallback) ? "On" : "Off", () -> prefs.edit().putBoolean(key, !prefs.getBoolean(key, fallback)).apply());
    }

    void togglePanel() {
        boolean show = panel.getVisibility() != View.VISIBLE;
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
        // Rows are refreshed on opening so values changed elsewhere, such as by downloads, appear;
        // focus then moves into the panel.
        if (show) { refreshRows(); panel.requestFocus(); }
    }

    private void ask(String title, String value, Consumer<String> done) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        new AlertDialog.Builder(this).setTitle(title).setView(field)
                .setPositiveButton("Save", (dialog, which) -> done.accept(field.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    // Screensaver sources and downloads.

    void setStream(String url) {
        // SaverMedia.validateUrl checks the address on the pool, and it is stored only if that
        // call does not throw; a rejection appears as a "Stream address:" message.
        background("Stream address", () -> {
            SaverMedia.validateUrl(url);
            handler.post(() -> { prefs.edit().putString("saverVideoUrl", url).apply(); say("Stream address saved."); refreshRows(); });
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (request != DOCUMENT || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // A persistable read grant keeps the URI readable after restarts; if the grant is refused,
        // nothing is stored.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException error) { say("That file cannot be kept."); return; }
        prefs.edit().putString("saverVideoUri", uri.toString()).apply();
        refreshRows();
    }

    private void downloadVideo() {
        // A click while downloading cancels through SaverMedia and clears the flag at once.
        if (downloading) { media.cancel(); downloading = false; say("Download cancelled."); return; }
        String url = prefs.getString("saverVideoUrl", "");
        // An empty stream address means the built-in nature video address.
        String address = url.isEmpty() ? SaverMedia.NATURE_URL : url;
        downloading = true;
        // The job id is taken on the main thread before the work starts and is passed to the
        // download.
        int job = media.newJob();
        background("Video download", () -> {
            try {
                // Progress lines are posted to the message line as they arrive.
                media.downloadVideo(address, job, line -> handler.post(() -> say(line)));
                handler.post(() -> {
                    // The saver credit is a fixed source name for the built-in address, or the
                    // host of the custom one.
                    prefs.edit().putString("saverVideoCredit", url.isEmpty() ? "U.S. National Park Service" : Uri.parse(address).getHost()).apply();
                    say("Video saved for the screensaver.");
                });
            } finally { handler.post(() -> { downloading = false; refreshRows(); }); }
        });
    }

    private void downloadArt() {
        // There is no in-progress flag here, so each click starts a new job; the final count is
        // read after the download returns.
        int job = media.newJob();
        background("Museum art", () -> {
            media.downloadArt(job, line -> handler.post(() -> say(line)));
            handler.post(() -> { say("Museum art saved: " + media.entries("art").size() + " pictures."); refreshRows(); });
        });
    }

    // Plex.

    void signIn() {
        background("Plex", () -> {
            // The PIN is created on the pool, and its code is shown for entry on the Plex link
            // page.
            PlexClient.Pin pin = plex.createPin();
            handler.post(() -> say("Go to plex.tv/link and enter " + pin.code));
            // expires is in seconds, so a value of 900 sets the deadline 900,000 ms from now.
            long end = System.currentTimeMillis() + pin.expires * 1000L;
            String token;
            // checkPin returns null until the code is linked; polling stops with an error once the
            // deadline passes, and an interrupt during the sleep ends the task through
            // background().
            while ((token = plex.checkPin(pin)) == null) {
                if (System.currentTimeMillis() > end) throw new IOException("The code expired. Try again.");
                Thread.sleep(PIN_POLL_MS);
            }
            List<PlexClient.Server> servers = plex.servers(token);
            if (servers.isEmpty()) throw new IOException("No Plex server found on this account.");
            // A single server connects without asking.
            if (servers.size() == 1) { connect(servers.get(0)); return; }
            String[] names = new String[servers.size()];
            for (int i = 0; i < names.length; i++) names[i] = servers.get(i).name;
            // With several servers, a chooser opens on the main thread and the picked server
            // connects on the pool.
            handler.post(() -> new AlertDialog.Builder(this).setTitle("Choose a Plex server")
                    .setItems(names, (dialog, which) -> background("Plex", () -> connect(servers.get(which)))).show());
        });
    }

    private void connect(PlexClient.Server server) throws Exception {
        // Runs on the calling pool thread; only the UI updates are posted.
        plex.connect(server);
        handler.post(() -> { say("Connected to " + server.name + "."); refreshPlex(); refreshRows(); });
    }

    void refreshPlex() {
        plexBox.removeAllViews();
        // When no server is configured, a heading and a connect card replace the box at once.
        if (!plex.configured()) {
            plexBox.addView(heading("Plex"));
            card(plexBox, 260, "Connect Plex", "Sign in to show your library").setOnClickListener(v -> signIn());
            return;
        }
        // The old rows stay in place until the library loads; the box is then cleared and
        // refilled.
        background("Plex", () -> {
            PlexClient.Library library = plex.library();
            handler.post(() -> {
                // Checked again because a disconnect may have happened while the library was
                // loading.
                if (!plex.configured()) return;
                plexBox.removeAllViews();
                mediaRow("Continue watching", library.continueWatching);
                mediaRow("Recently added", library.recent);
            });
        });
    }

    private void mediaRow(String title, List<PlexClient.Media> items) {
        // An empty list adds nothing, not even a heading.
        if (items.isEmpty()) return;
        plexBox.addView(heading(title));
        LinearLayout row = new LinearLayout(this);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        plexBox.addView(scroll);
        for (PlexClient.Media item : items) {
            LinearLayout card = card(row, 240, item.title, item.subtitle);
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The thumbnail goes in at index 0, above the title that card() added.
            card.addView(thumb, 0, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 120)));
            if (item.progress > 0) {
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                // Progress is a fraction scaled to 0–1000, so 0.375 gives 375.
                bar.setProgress(Math.round(item.progress * 1000));
                card.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 4)));
            }
            // The tag marks this as a Plex card for the focus-loss check below.
            card.setTag(item);
            // The thumbnail is fetched on the pool with the false flag and set on the main thread.
            io.execute(() -> { Bitmap image = plex.image(item.thumb, false); handler.post(() -> thumb.setImageBitmap(image)); });
            card.setOnFocusChangeListener((view, focused) -> {
                // On focus, the art loads with the true flag and reaches the backdrop only if the
                // card still has focus when it arrives, so art from a card already left is not
                // shown.
                if (focused) io.execute(() -> { Bitmap art = plex.image(item.art, true); handler.post(() -> { if (view.hasFocus()) scene.setMediaArt(art); }); });
                // Cleared once focus has moved off every card.
                else handler.post(() -> { View now = getCurrentFocus(); if (now == null || !(now.getTag() instanceof PlexClient.Media)) scene.setMediaArt(null); });
            });
        }
    }
}
