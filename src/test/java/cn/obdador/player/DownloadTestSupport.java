/*
 * Base class for the download tests: it holds the stub server rule, resets the download singletons
 * before and after each test, and installs a connected, validated Wi-Fi network in setUp. The
 * helpers poll the main looper with a moving clock (await), fetch from the stub API, search the
 * view tree or the latest dialog for a label, deliver queued service intents to one service
 * controller, and build an MP4 relay request with JSON metadata. Download state is always read
 * from the manager's index, because downloads that have finished leave the manager's current list.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up of the download tests: the stub server, a fresh store per test, screen and service helpers. */
public abstract class DownloadTestSupport {
    /**
     * One stub server per test class, shared by every test in it.
     */
    @ClassRule public static final StubServerRule STUB = new StubServerRule();

    /**
     * The prefix media3 puts before its download service actions; runServiceIntents strips this
     * same text to give short action names.
     */
    static final String ACTION = "androidx.media3.exoplayer.downloadService.action.";

    DuskApp app;
    /**
     * Created on the first delivered intent and reused, so every command reaches the same service
     * instance; destroyed in tearDown.
     */
    ServiceController<OfflineDownloadService> service;
    /**
     * Increases with each delivered command, so every startCommand gets a new start id as a real
     * service would.
     */
    int startId;

    @Before
    public void setUp() {
        // Runs before the application is fetched, because singletons left by an earlier test would
        // otherwise hold the previous test's files.
        resetStore();
        app = (DuskApp) RuntimeEnvironment.getApplication();
        // Granting notification permission lets the foreground download service post its
        // notification without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An unmetered, validated network: media3 waits for validation, the app asks first on metered ones.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network just set, so connectivity checks see
        // internet and validation on that same network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The store is a process singleton; every test starts with a fresh one over its own files. */
    @After
    public void tearDown() {
        // Destroying the service first stops it from using the manager that resetStore releases
        // next.
        if (service != null) service.destroy();
        resetStore();
    }

    /** Also run first: a test of another screen may have left the singletons behind. */
    static void resetStore() {
        // media3 keeps its per-service manager helpers in static state; clearing them makes the
        // next service bind to the fresh manager.
        DownloadService.clearDownloadManagerHelpers();
        PlayerActivity.activityRef.clear();
        // Releasing the manager and the cache before dropping the references frees their files for
        // the next store.
        if (DownloadHelper.instance != null) DownloadHelper.instance.downloadManager.release();
        if (DownloadHelper.preparedCache != null) DownloadHelper.preparedCache.release();
        DownloadHelper.instance = null;
        DownloadHelper.preparedCache = null;
        DownloadHelper.preparedIndex = null;
        // Clearing the init flag and pending requests means a new store starts from scratch rather
        // than waiting on an init from an earlier test.
        DownloadHelper.initRunning = false;
        DownloadHelper.pendingRequests.clear();
    }

    /** Runs the main looper, letting its clock move on (delayed posts fire), until the condition holds. */
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The deadline uses wall-clock time, while idleFor moves the looper's fake clock, so
            // delayed posts can fire long before real time runs out.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives worker threads time to post results back.
            Thread.sleep(10);
        }
    }

    static JSONObject get(ApiClient api, String path) throws Exception {
        // The callback fills these arrays because a lambda can only change captured state that is
        // effectively final.
        Object[] result = new Object[2];
        boolean[] done = {false};
        api.get(path, null, (json, error, code) -> {
            result[0] = json;
            result[1] = error;
            done[0] = true;
        });
        await(() -> done[0], 20_000);
        // The error string is also the assertion message, so a failed stub call shows its error.
        assertNull((String) result[1], result[1]);
        return (JSONObject) result[0];
    }

    static JSONObject firstCard(ApiClient api, String category) throws Exception {
        return get(api, "/mp4player/api/catalog?category=" + category).getJSONArray("items").getJSONObject(0);
    }

    static List<View> findAll(View root, String text) {
        List<View> found = new ArrayList<>();
        // Matches on contains, so a search for part of a label finds longer texts that hold it.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), text));
        }
        return found;
    }

    static View find(BaseActivity activity, String text) {
        // A view showing exactly the text wins over one that only contains it.
        List<View> found = findAll(activity.getWindow().getDecorView(), text);
        // For example, a search for "继续" returns a button whose text is exactly that before a
        // longer text that only contains it.
        for (View view : found) if (((TextView) view).getText().toString().equals(text)) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    static View awaitView(BaseActivity activity, String text) throws InterruptedException {
        await(() -> {
            // Measure and lay out by hand on each poll so list views create their rows; without a
            // layout pass Robolectric shows no children.
            activity.findViewById(android.R.id.content).measure(0, 0);
            // The 6000-pixel height lets a full page of rows be laid out at once.
            activity.findViewById(android.R.id.content).layout(0, 0, 1080, 6000);
            return find(activity, text) != null;
        }, 20_000);
        return find(activity, text);
    }

    static AlertDialog awaitDialog(String title) throws InterruptedException {
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The title has to match as well, since an earlier dialog may still be the latest one
            // shown.
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
        }, 30_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Hands every intent the app sent to the download service to one running service. */
    List<String> runServiceIntents() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Drains the queue, so intents sent by the activities reach the service in the order they
        // were sent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(OfflineDownloadService.class.getName(), intent.getComponent().getClassName());
            // The first intent creates the service, and later ones go to that same instance
            // through withIntent.
            if (service == null) service = Robolectric.buildService(OfflineDownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            actions.add(intent.getAction().replace("androidx.media3.exoplayer.downloadService.action.", ""));
        }
        return actions;
    }

    /** Waits for the download's state as the store's index records it (finished ones leave the manager's list). */
    static Download awaitState(String id, int state) throws InterruptedException {
        Download[] last = new Download[1];
        await(() -> {
            try {
                last[0] = DownloadHelper.instance.downloadManager.getDownloadIndex().getDownload(id);
            } catch (java.io.IOException e) {
                // An index read failure ends the test at once instead of polling until the
                // timeout.
                throw new AssertionError(e);
            }
            return last[0] != null && last[0].state == state;
        }, 60_000);
        return last[0];
    }

    static DownloadRequest mp4Request(ApiClient api, String id) throws Exception {
        JSONObject card = firstCard(api, "movie");
        // Asks the stub for road 0, episode 0 of the first movie; its relay_url is both the
        // request URI and the stored media_url.
        JSONObject playback = get(api, "/mp4player/api/playback?id=" + ApiClient.urlEncode(card.getString("id")) + "&road=0&episode=0");
        // The metadata JSON is the request's data; DownloadHelper.parseJson reads it back, as the
        // tests do for "quality" and "transport".
        JSONObject meta = new JSONObject().put("id", id).put("card_id", card.getString("id")).put("title", card.getString("title"))
                .put("transport", "relay").put("format", "mp4").put("media_url", playback.getString("relay_url")).put("quality", "原画 · MP4");
        return new DownloadRequest.Builder(id, Uri.parse(playback.getString("relay_url"))).setMimeType("video/mp4")
                .setData(meta.toString().getBytes(StandardCharsets.UTF_8)).build();
    }

}
