/*
 * Drives the offline download jobs end to end through real activities and the download service
 * under Robolectric, against the stub server held by the shared base class. Each test starts a
 * screen from an intent, clicks the view or dialog item that carries a given label, and then
 * collects what the app sent. Activity intents are read from the shadow of the activity that
 * started them. Service intents are handed to one OfflineDownloadService through
 * runServiceIntents. Completion is read from the store's download index through awaitState, so
 * every test relies on setUp having reset the store and installed a validated, unmetered network.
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
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/** The offline download jobs as the screens run them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest extends DownloadTestSupport {
    // ---- jobs ----

    /** Detail → episode chooser → download screen → HLS quality → service → file from the stub. */
    @Test
    public void detailChooserDownloadsChosenHlsQualityThroughTheService() throws Exception {
        // The first anime card the stub's catalog returns; its id must come back unchanged in the
        // pending download's card_id.
        JSONObject card = firstCard(app.database(), "anime");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("card", card.toString())).setup().get();
        View button = awaitView(detail, "下载到本机");
        // The road is set before the click because the chooser copies roadIndex into the pending
        // download, which is why the test later expects road 1 rather than the default.
        detail.roadIndex = 1; // the second line serves HLS
        button.performClick();
        // Choosing item 0 in the episode dialog is what starts the download screen, so the next
        // started activity must be DownloadActivity.
        shadowOf(awaitDialog("选择下载剧集")).clickOnItem(0);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        // The screen gets its job as a JSON string in the "download" extra; its id is the download
        // id the service will later store.
        JSONObject pending = new JSONObject(started.getStringExtra("download"));
        assertEquals(card.getString("id"), pending.getString("card_id"));
        assertEquals(1, pending.getInt("road"));

        // The download screen is built from the exact intent the detail screen sent, so it works
        // on the same pending JSON.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, started).setup().get();
        AlertDialog quality = awaitDialog("下载画质");
        // Item 0 of the quality dialog carries the label that must later reappear in the request's
        // stored metadata as "quality".
        assertEquals("90p · HLS", quality.getListView().getAdapter().getItem(0).toString());
        shadowOf(quality).clickOnItem(0);
        // The service start is posted, not immediate, so the main looper runs until an intent is
        // queued; 20 s bounds the stub server's playlist fetch.
        await(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        assertEquals("已加入离线下载", ShadowToast.getTextOfLatestToast());
        // Delivers the queued intents to the service; without this the download would never be
        // added to the manager.
        assertTrue(runServiceIntents().contains("ADD_DOWNLOAD"));

        // Looks the download up by the id from the pending JSON, so a mismatch between the
        // screen's id and the request id would time out here.
        Download done = awaitState(pending.getString("id"), Download.STATE_COMPLETED);
        assertTrue(done.getBytesDownloaded() > 0);
        assertEquals("90p · HLS", DownloadHelper.parseJson(done.request).getString("quality"));
        // A non-empty streamKeys list shows the request names particular HLS renditions instead of
        // fetching every rendition of the playlist.
        assertFalse(done.request.streamKeys.isEmpty());
        assertNotNull(awaitView(activity, "已完成"));
    }

    /** The player's download action opens the download screen for the episode it plays. */
    @Test
    public void playerDownloadActionOpensTheDownloadScreenForItsEpisode() throws Exception {
        JSONObject card = firstCard(app.database(), "movie");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("card", card.toString())).setup().get();
        awaitView(detail, "正片").performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        // Created only: the download action needs the episode the screen opened, not playback.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).create().get();
        // The action run here must start the download screen, because the next started activity is
        // read straight away with no looper idling.
        new PlayerActionTask(player, 10).run();
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        JSONObject pending = new JSONObject(started.getStringExtra("download"));
        assertEquals(card.getString("id"), pending.getString("card_id"));
        // Road and episode are compared with the player's own fields, so the download screen opens
        // on whatever episode the player opened, not on fixed values.
        assertEquals(player.roadIndex, pending.getInt("road"));
        assertEquals(player.episodeIndex, pending.getInt("episode"));
    }

    @Test
    public void emptyListSaysSo() throws Exception {
        // No rows are added and no factory is created first, so the list is read from a freshly
        // reset store.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNotNull(awaitView(activity, "暂无下载"));
    }

    /**
     * The list: per-row state and progress text, pause, resume, delete with confirmation, and the
     * relay retry of a failed direct download, each handing the right command to the service.
     */
    @Test
    public void listRowsPauseResumeDeleteAndRetryThroughRelay() throws Exception {
        // resetStore left preparedIndex null, so createFactory must run before the next lines
        // write rows into it.
        DownloadHelper.createFactory(app);
        ApiClient api = app.database();
        DownloadRequest paused = mp4Request(api, "paused");
        DownloadRequest failed = mp4Request(api, "failed");
        // The stored metadata is read back, given transport "direct", and put into a new request,
        // because a built DownloadRequest cannot have its data changed.
        JSONObject failedMeta = DownloadHelper.parseJson(failed).put("transport", "direct");
        // Same id and URI as before, so the relay retry later replaces this very download rather
        // than adding a second one.
        failed = new DownloadRequest.Builder("failed", failed.uri).setMimeType("video/mp4")
                .setData(failedMeta.toString().getBytes(StandardCharsets.UTF_8)).build();
        // The list is newest first, so the stopped row comes before the failed one.
        DownloadHelper.preparedIndex.putDownload(new Download(paused, Download.STATE_STOPPED, 5, 6, 1000, 1, 0));
        // Arguments are request, state, start time, update time, content length, stop reason and
        // failure reason; this row has an unknown length (-1) and failure reason 1, which the row
        // is expected to show as an interrupted download.
        DownloadHelper.preparedIndex.putDownload(new Download(failed, Download.STATE_FAILED, 3, 4, -1, 0, 1));

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Two rows fit on one page, so the header reads page 1 of 1 with a total of 2.
        assertNotNull(awaitView(activity, "本机下载 · 共 2 项 · 第 1 / 1 页"));
        assertNotNull(find(activity, "已暂停 · "));
        assertNotNull(find(activity, "下载失败 · "));
        assertNotNull(find(activity, "下载中断"));

        // Resume: space check, lookup, then stop reason 0 and resume for the stopped row.
        find(activity, "继续").performClick();
        // Resuming first checks free space and looks the download up off the main thread, so the
        // service intent shows up only after the looper has run.
        await(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        // getNextStartedService removes the intent from the queue, so the second call on the
        // following line returns the next intent in order.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "SET_STOP_REASON", resume.getAction());
        assertEquals("paused", resume.getStringExtra("content_id"));
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, resume.getIntExtra("stop_reason", -1));
        assertEquals(ACTION + "RESUME_DOWNLOADS", shadowOf(app).getNextStartedService().getAction());

        // Delete asks first, then removes through the service.
        find(activity, "删除").performClick();
        AlertDialog confirm = awaitDialog("删除本机下载？");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The remove is sent only after the positive button of the confirmation is pressed;
        // cancelling would leave the queue empty and this wait would time out.
        await(() -> shadowOf(app).peekNextStartedService() != null, 10_000);
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "REMOVE_DOWNLOAD", remove.getAction());
        // The delete targets "paused" because the stopped row is first on the newest-first page,
        // and find returns the first matching button.
        assertEquals("paused", remove.getStringExtra("content_id"));

        // A failed direct download can be fetched again through the relay.
        find(activity, "改用服务器中转").performClick();
        awaitDialog("改用服务器中转？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog quality = awaitDialog("下载画质");
        shadowOf(quality).clickOnItem(0);
        // The old download is removed first; once it is gone the new request is added.
        List<String> actions = new ArrayList<>();
        // addAll returns false when a poll finds no intents, which skips the contains check;
        // actions builds up over the polls until the resume command arrives.
        await(() -> actions.addAll(runServiceIntents()) && actions.contains("RESUME_DOWNLOADS"), 20_000);
        // The order matters: the new request reuses the id "failed", so adding it before the old
        // download was gone would collide with the stale entry.
        assertEquals(List.of("REMOVE_DOWNLOAD", "ADD_DOWNLOAD", "RESUME_DOWNLOADS"), actions);
        // The same id reaches the completed state, now fetched through the relay as the transport
        // check below confirms.
        Download again = awaitState("failed", Download.STATE_COMPLETED);
        assertEquals("relay", DownloadHelper.parseJson(again.request).getString("transport"));
    }

    /** A finished download plays in the player from the store's cache alone. */
    @Test
    public void finishedDownloadPlaysOfflineFromTheList() throws Exception {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Waiting for the empty list makes sure the screen has loaded once, so the later row comes
        // from its refresh and not from the first load.
        awaitView(activity, "暂无下载");
        DownloadRequest request = mp4Request(app.database(), "offline-1");
        // The last argument asks for a foreground start; the intent is only queued until
        // runServiceIntents delivers it.
        DownloadService.sendAddDownload(app, OfflineDownloadService.class, request, true);
        DownloadService.sendResumeDownloads(app, OfflineDownloadService.class, true);
        runServiceIntents();
        awaitState("offline-1", Download.STATE_COMPLETED);

        awaitView(activity, "播放").performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The player gets the download id in the "offline" extra rather than a URL, so it has to
        // play from the store's cache.
        assertEquals("offline-1", play.getStringExtra("offline"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // States 3 and 4 are Player.STATE_READY and STATE_ENDED, so the loop waits until the
        // cached media has actually been prepared.
        await(() -> player.player != null && player.player.getPlaybackState() >= 3, 30_000);
        assertNull(player.player.getPlayerError());
        assertNotNull(find(player, "本机离线 · 原画 · MP4"));
    }

    /** Below 100 MiB free the download stops with reason 3, the row says why, and resuming is refused. */
    @Test
    public void lowDiskGuardPausesTheDownloadAndShowsWhy() throws Exception {
        File files = app.getFilesDir();
        // The wrapper changes only getFilesDir, so every other lookup through the context still
        // reaches the real application.
        Context lowSpace = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return new File(files.getPath()) {
                    @Override
                    public long getUsableSpace() {
                        // 100L << 20 is 104,857,600 bytes, exactly 100 MiB, which the guard treats
                        // as too little and stops the download.
                        return 100L << 20;
                    }
                };
            }
        };
        // The factory and the index come from the real application; only the helper instance below
        // sees the low-space context.
        DownloadHelper.createFactory(app);
        // Replacing the singleton makes the service and the screen use the helper that reads the
        // faked free space.
        DownloadHelper.instance = new DownloadHelper(lowSpace);
        DownloadService.sendAddDownload(app, OfflineDownloadService.class, mp4Request(app.database(), "low-disk"), true);
        DownloadService.sendResumeDownloads(app, OfflineDownloadService.class, true);
        runServiceIntents();
        // Stop reason 3 is the value the guard uses, as distinct from 1 for a user pause and 2 for
        // the system time limit.
        assertEquals(3, awaitState("low-disk", Download.STATE_STOPPED).stopReason);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNotNull(awaitView(activity, "空间不足，已暂停"));
        find(activity, "继续").performClick();
        // The refusal is reported by a toast only once the space check has run off the main
        // thread, so the test polls the latest toast text.
        await(() -> "存储空间不足，请至少保留 100 MB 空闲空间".equals(ShadowToast.getTextOfLatestToast()), 20_000);
        // With no started service queued, the guard blocked the resume before any command reached
        // the service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
