/*
 * Checks the narrower rules the download screen and service depend on: the stop reason each kind
 * of pause leaves, the cache key built per download, paging of the list, replay of a reload asked
 * for during a load, and the waiting-for-network row. Most tests put rows straight into the index
 * prepared by DownloadHelper.createFactory, which must be called first, and then open
 * DownloadActivity to read how the rows are shown. Shared setup, waiting and service delivery come
 * from DownloadTestSupport.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the download jobs rest on: stop reasons, the cache key, page loading. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends DownloadTestSupport {

    /**
     * Builds a bare download row without the network: both start and update time are startTime, so
     * the newest-first order follows startTime; the length is unknown (-1) and the failure reason
     * is 0.
     */
    static Download row(String id, int state, long startTime, int stopReason) throws Exception {
        // The metadata holds only an id and a title, which is enough for the list to render a row.
        byte[] data = new JSONObject().put("id", id).put("title", id).toString().getBytes(StandardCharsets.UTF_8);
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse("https://media-service.example/mp4player/api/media?f=mp4&t=" + id))
                .setMimeType("video/mp4").setData(data).build();
        return new Download(request, state, startTime, startTime, -1, stopReason, 0);
    }

    /** Android's time limit stops running downloads with reason 2; user pauses keep reason 1. */
    @Test
    public void serviceTimeoutStopsDownloadsWithReasonTwoAndTheListSaysSo() throws Exception {
        DownloadHelper.createFactory(app);
        // Start time 2 against 1 makes the queued row newer, so it sorts first in the list.
        DownloadHelper.preparedIndex.putDownload(row("queued", Download.STATE_QUEUED, 2, 0));
        DownloadHelper.preparedIndex.putDownload(row("user-paused", Download.STATE_STOPPED, 1, 1));
        OfflineDownloadService timedOut = Robolectric.buildService(OfflineDownloadService.class).create().get();
        // onTimeout must not run before the manager has loaded its index, or the queued row would
        // not be there to stop.
        await(() -> DownloadHelper.instance.downloadManager.isInitialized(), 10_000);
        // Service.onTimeout(startId, foregroundServiceType) is the callback Android gives when a
        // data-sync foreground service reaches its time limit; here it is called directly.
        timedOut.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertEquals(2, awaitState("queued", Download.STATE_STOPPED).stopReason);
        // The user-paused row keeps reason 1, so the timeout only changes downloads that were not
        // already stopped.
        assertEquals(1, awaitState("user-paused", Download.STATE_STOPPED).stopReason);
        // Downloads are paused on the manager as a whole as well, so a later resume has to clear
        // that too.
        assertTrue(DownloadHelper.instance.downloadManager.getDownloadsPaused());

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNotNull(awaitView(activity, "系统已暂停，点击继续"));
        // The user-paused row keeps its own label, showing that the two stop reasons are told
        // apart in the list.
        assertNotNull(find(activity, "已暂停 · "));
    }

    /** Downloads are cached under their own id, so the same media in two downloads never mixes. */
    @Test
    public void cacheKeyIsDownloadIdThenKeyOrUri() throws Exception {
        DownloadRequest request = row("a|1", Download.STATE_QUEUED, 0, 0).request;
        // The request id "a|1" itself contains the separator, so the test shows the id is used
        // whole as a prefix rather than split.
        CallbackDispatcher keys = new CallbackDispatcher(request, 4);
        Uri uri = Uri.parse("https://media-service.example/mp4player/api/media?f=ts&n=0");
        // With no key on the DataSpec the key is id, "|", then the full URI.
        assertEquals("a|1|" + uri, keys.buildCacheKey(new DataSpec(uri)));
        // When the DataSpec has its own key, that key replaces the URI after the id prefix.
        assertEquals("a|1|seg-0", keys.buildCacheKey(new DataSpec.Builder().setUri(uri).setKey("seg-0").build()));
    }

    /** Pages of 40, newest first, a page past the end reads the last one; the footer pages on. */
    @Test
    public void pagesHoldFortyNewestFirstAndTheFooterPagesOn() throws Exception {
        DownloadHelper.createFactory(app);
        // Rows d1 to d45 get start times 1 to 45, so newest first puts d45 first.
        for (int i = 1; i <= 45; i++) DownloadHelper.preparedIndex.putDownload(row("d" + i, Download.STATE_STOPPED, i, 1));
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // 45 rows at 40 a page make 2 pages.
        awaitView(activity, "本机下载 · 共 45 项 · 第 1 / 2 页");
        PagedResult first = (PagedResult) new PlayerCallback2(0, 2, DownloadHelper.instance).run();
        assertEquals(40, first.items.size());
        assertEquals("d45", ((Download) first.items.get(0)).request.id);
        // The first page holds d45 down to d6, which is 40 rows; d5 to d1 are left for page 2.
        assertEquals("d6", ((Download) first.items.get(39)).request.id);
        // Page index 7 is past the end, so it reads the last page instead: page index 1 with the 5
        // rows d5 to d1, the fifth being d1.
        PagedResult past = (PagedResult) new PlayerCallback2(7, 2, DownloadHelper.instance).run();
        assertEquals(1, past.page);
        assertEquals(45, past.total);
        assertEquals("d1", ((Download) past.items.get(4)).request.id);

        find(activity, "下一页").performClick();
        assertNotNull(awaitView(activity, "第 2 / 2 页"));
        // Page 2 shows 5 rows, so tasks holds one entry per row on the current page and the page-1
        // rows are gone.
        assertEquals(5, activity.tasks.size());
    }

    /** A reload asked for while a page is loading runs once that page is in. */
    @Test
    public void reloadAskedForDuringALoadIsReplayed() throws Exception {
        DownloadHelper.createFactory(app);
        DownloadHelper.preparedIndex.putDownload(row("first", Download.STATE_STOPPED, 1, 1));
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        awaitView(activity, "共 1 项");
        // Starts a load whose result is posted back to the main looper, which is not run here, so
        // the screen still counts the load as running.
        activity.loadPage(false);
        // The page is read on the worker while the main looper stands still.
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls the worker pool until it is idle, with a 10 s deadline, so the first read has
        // finished before the new row is added.
        while (TaskExecutor.executor.getActiveCount() > 0 || !TaskExecutor.executor.getQueue().isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // Added after the first read, so only a second read can count it.
        DownloadHelper.preparedIndex.putDownload(row("second", Download.STATE_STOPPED, 2, 1));
        // Asked for while the first load is still undelivered, this reload must be held and
        // replayed once that load's result arrives.
        activity.loadPage(false);
        // Running the looper delivers the first result and then the replayed load; only the replay
        // can report 2 rows.
        assertNotNull(awaitView(activity, "共 2 项"));
    }

    /** A queued download waiting for the network says so, and pausing it stops it with reason 1. */
    @Test
    public void waitingDownloadShowsWhyAndPausesWithReasonOne() throws Exception {
        // A null active network leaves media3 with its requirements unmet, so the queued row stays
        // waiting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DownloadHelper.createFactory(app);
        DownloadHelper.preparedIndex.putDownload(row("waiting", Download.STATE_QUEUED, 1, 0));
        DownloadService.sendResumeDownloads(app, OfflineDownloadService.class, true);
        runServiceIntents();
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNotNull(awaitView(activity, "等待网络 · "));
        find(activity, "暂停").performClick();
        // Pausing sends the command at once on the click, so the intent is read without waiting.
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "SET_STOP_REASON", pause.getAction());
        assertEquals(1, pause.getIntExtra("stop_reason", -1));
    }
}
