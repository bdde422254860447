/*
 * Robolectric tests that drive PlayerActivity against a stub server shared by the whole class.
 * Helpers fetch search and detail JSON from the stub through the app's database client, write it
 * to a private play file, and launch the activity through a single static ActivityController. They
 * then step the main looper on the fake clock until a condition holds, while short real sleeps
 * give background threads time to progress. The @After hook tears down whichever controller is
 * still live. A test that opens a second player must call finish first so the static slot is free.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

/** The player screen against the stub server, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Being a class rule, the stub server is set up once around all tests in this class rather
     * than per test.
     */
    @ClassRule public static final StubServerRule STUB = new StubServerRule();
    /**
     * Holds the one live activity; launch overwrites it, and finish, close and the first test null
     * it after destroying so teardown never runs twice.
     */
    static ActivityController<PlayerActivity> controller;

    /**
     * Dropping MediaCodecUtil's cached decoder lists forces codec queries to run again, so
     * decoders registered by addFakeDecoder are seen and earlier tests' results are not reused.
     */
    @Before public void clearCodecs() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @After public void close() {
        // The null check covers tests that already destroyed their controller; the calls follow
        // the lifecycle order pause, stop, destroy.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    static DuskApp app() {
        return (DuskApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper on the fake clock in 10 ms steps until done, max 20 s wall. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s of real time (20_000_000_000 ns), independent of how far the fake
        // clock has moved.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Advances the paused main looper's clock by 10 ms and runs every task that falls due
            // in that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The fake clock does not move other threads, so this real 1 ms pause lets network or
            // loader threads deliver their results.
            Thread.sleep(1);
        }
    }

    static JSONObject get(String path) throws Exception {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // A reply with no JSON is stored as an empty object, so the wait still ends; callers then
        // fail on the missing keys instead of timing out.
        app().database().get(path, null, (json, error, code) -> reply.set(json == null ? new JSONObject() : json));
        StubServerRule.await(() -> reply.get() != null, 20_000);
        return reply.get();
    }

    /** The stub's card and detail for the first title of a search. */
    static JSONObject[] title(String category, String source, String query) throws Exception {
        // Takes the first search hit; an empty items array makes getJSONObject(0) throw and fails
        // the test.
        JSONObject card = get("/mp4player/api/search?category=" + category + "&source=" + ApiClient.urlEncode(source)
                + "&q=" + ApiClient.urlEncode(query)).getJSONArray("items").getJSONObject(0);
        // Index 0 is the card and index 1 the detail, the layout open writes into the play file.
        return new JSONObject[]{card, get("/mp4player/api/detail?id=" + ApiClient.urlEncode(card.getString("id")))};
    }

    static void finish() {
        controller.pause().stop().destroy();
        controller = null;
    }

    static PlayerActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens the player as the detail screen does: a play file plus road and episode. */
    static PlayerActivity open(JSONObject[] title, int road, int episode) throws Exception {
        // A random name keeps each launch reading its own file, even when the same title is opened
        // twice in one test.
        String file = "play-" + UUID.randomUUID() + ".json";
        try (FileOutputStream out = app().openFileOutput(file, 0)) {
            // The file body is {"card": …, "detail": …} encoded as UTF-8.
            out.write(new JSONObject().put("card", title[0]).put("detail", title[1]).toString().getBytes(StandardCharsets.UTF_8));
        }
        return launch(new Intent(app(), PlayerActivity.class).putExtra("file", file)
                .putExtra("road", road).putExtra("episode", episode));
    }

    static void awaitReady(PlayerActivity activity) throws InterruptedException {
        // && binds tighter than ||, so an error ends the wait even when no player was ever
        // created.
        idleUntil(() -> activity.showingError || activity.player != null
                && activity.player.getPlaybackState() == Player.STATE_READY);
        // The loading text is the failure message, so a failed launch reports what the screen
        // said.
        assertFalse(activity.loadingText.getText().toString(), activity.showingError);
    }

    static void awaitError(PlayerActivity activity, String message) throws InterruptedException {
        idleUntil(() -> activity.showingError);
        assertEquals(message, activity.loadingText.getText().toString());
    }

    static <T extends View> T tagged(View root, String tag) {
        return root.findViewWithTag(tag);
    }

    static void click(View root, String tag) {
        View view = tagged(root, tag);
        assertNotNull(tag, view);
        // performClick returns true only when a click listener ran, so this also checks the view
        // is wired.
        assertTrue(tag, view.performClick());
    }

    static TextView button(View root, String text) {
        // Depth-first search on exact text: the root is tested before its children, the first
        // match in child order wins, and null means no match.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A fake decoder (Robolectric's ShadowMediaCodec), so the track is supported and selected. */
    static void addFakeDecoder(String mime) {
        // Registers a decoder for one MIME type so the player treats that track as supported and
        // can select it.
        boolean video = MimeTypes.isVideo(mime);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        // Video decoders advertise 1920×1080, flexible YUV 4:2:0 and H.264 Baseline and High
        // profiles at level 6.2.
        if (video) {
            format.setInteger(MediaFormat.KEY_WIDTH, 1920);
            format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            CodecProfileLevel level = new CodecProfileLevel();
            level.profile = CodecProfileLevel.AVCProfileHigh;
            level.level = CodecProfileLevel.AVCLevel62;
            CodecProfileLevel baseline = new CodecProfileLevel();
            baseline.profile = CodecProfileLevel.AVCProfileBaseline;
            baseline.level = CodecProfileLevel.AVCLevel62;
            caps.setProfileLevels(new CodecProfileLevel[]{baseline, level});
        }
        // The name includes the MIME type, so adding one audio and one video decoder does not
        // collide.
        String name = "fake.decoder." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(false).setCapabilities(caps.build()).build());
        // Both buffers are 64 KiB; the video codec copies each input to output, while the audio
        // codec consumes the whole input and emits 2048 zero bytes.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                video ? (in, out) -> out.put(in) : (in, out) -> { in.position(in.limit()); out.put(new byte[2048]); }));
    }

    static boolean touch(PlayerActivity activity, int action, float x, float y, long downTime) {
        // The event time is now and the down time is supplied, so a move or up can share the
        // down's start; metaState is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // The event goes straight to the activity's touch helper rather than through view
        // dispatch, and its return value is passed back.
        return activity.controlHelper.onTouch(activity.playerView, event);
    }

    @Test
    public void playsFromDetailAndKeepsResumePositionAndHistory() throws Exception {
        JSONObject[] movie = title("movie", "moonci", "竹林学院");
        PlayerActivity activity = open(movie, 0, 0);
        awaitReady(activity);
        assertEquals("mp4", activity.streamType);
        assertTrue(activity.resolvedUrl.startsWith("https://media-service.example/mp4player/api/media?"));
        idleUntil(() -> activity.player.getCurrentPosition() > 500);
        // The saved values are read right after onPause, so the assertions rely on pausing having
        // written them.
        controller.pause();
        long saved = activity.jsonStore.prefs.getLong("position:" + activity.historyKey(), -1);
        assertTrue("saved " + saved, saved > 0);
        JSONObject watch = activity.jsonStore.findInHistory(movie[0]).getJSONObject("watch");
        // The history entry must name the first episode of the first road, matching the road 0,
        // episode 0 passed to open.
        assertEquals(movie[1].getJSONArray("roads").getJSONObject(0).getJSONArray("episodes")
                .getJSONObject(0).getString("episodeKey"), watch.getString("episodeKey"));
        assertTrue(watch.getLong("positionMs") > 0);
        // Torn down by hand and nulled so the reopen below owns the controller and @After does not
        // destroy twice.
        controller.stop().destroy();
        controller = null;
        PlayerActivity again = open(movie, 0, 0);
        // Checked straight after launch: the resume position is read from the per-episode key, not
        // the history-key one.
        assertEquals(activity.jsonStore.prefs.getLong("episode-position:" + watch.getString("episodeKey"), -1),
                again.resumePosition);
        assertTrue(again.resumePosition > 0);
    }

    @Test
    public void resolvesAnimeAndPlaylistsAndShowsTheAnswersErrors() throws Exception {
        // Road 1, episode 2 of this anime title is expected to resolve to an HLS stream.
        PlayerActivity anime = open(title("anime", "MXdm", "灯塔学院"), 1, 2);
        awaitReady(anime);
        assertEquals("hls", anime.streamType);
        finish();
        // Launches from a playlist URL and title instead of a play file.
        PlayerActivity playlist = launch(new Intent(app(), PlayerActivity.class)
                .putExtra("playlist", "https://videos.example.org/list/clip.mp4").putExtra("title", "clip"));
        awaitReady(playlist);
        // The history key is "m3u:" plus the hex of the URL's String.hashCode.
        assertEquals("m3u:" + Integer.toHexString("https://videos.example.org/list/clip.mp4".hashCode()), playlist.historyKey());
        finish();
        PlayerActivity web = open(title("anime", "7sefun", "白夜物语"), 0, 0);
        awaitError(web, "此来源暂不支持直接播放，请更换来源");
        assertNull(web.player);
        // Callbacks are fed by hand with the current generation, so each answer is applied as if
        // it were the live request.
        new PlayerCallback(web, web.requestGeneration).onResponse(new JSONObject().put("mode", "native")
                .put("format", "mp4").put("relay_url", "https://elsewhere.example.net/v.mp4"), null, 200);
        assertEquals("片源返回了不支持的地址，请更换来源", web.loadingText.getText().toString());
        // A 401 error shows its text plus a retry hint and also raises a login-expired toast.
        new PlayerCallback(web, web.requestGeneration).onResponse(null, "请先登录", 401);
        assertEquals("请先登录\n可重试或更换来源", web.loadingText.getText().toString());
        assertEquals("登录已过期，请返回登录", ShadowToast.getTextOfLatestToast());
        // One below the current generation marks an outdated request; its 500 answer must leave
        // the screen text unchanged.
        int stale = web.requestGeneration - 1;
        new PlayerCallback(web, stale).onResponse(null, "stale", 500);
        assertEquals("请先登录\n可重试或更换来源", web.loadingText.getText().toString());
    }

    @Test
    public void trackSpeedMenusAndLongPressBoost() throws Exception {
        // Without these decoders no audio, video or text track could be selected, and the override
        // assertions below would fail.
        addFakeDecoder(MimeTypes.AUDIO_AAC);
        addFakeDecoder(MimeTypes.VIDEO_H264);
        PlayerActivity activity = open(title("movie", "moonci", "竹林学院"), 1, 0);
        awaitReady(activity);
        View root = activity.getWindow().getDecorView();
        // After action task 8 runs, the test expects displayOverlay to be set, with option 2
        // labelled from 180P.
        new PlayerActionTask(activity, 8).run();
        assertNotNull(activity.displayOverlay);
        assertTrue(((TextView) tagged(root, "player-quick-option-2")).getText().toString().startsWith("180P"));
        click(root, "player-quick-option-1");
        assertNotNull(activity.videoPreference);
        assertFalse(activity.player.getTrackSelectionParameters().overrides.isEmpty());
        // After action task 17, the first menu option sets audio preference mode 2, and the
        // overrides grow to two.
        new PlayerActionTask(activity, 17).run();
        assertNotNull(activity.gestureOverlay);
        click(root, "player-menu-option-1");
        assertEquals(2, activity.audioPreference.mode);
        idleUntil(() -> activity.player.getTrackSelectionParameters().overrides.size() == 2);
        // After action task 16, option 2 is the Chinese subtitle entry; choosing it must lead to a
        // selected text track.
        new PlayerActionTask(activity, 16).run();
        assertEquals("中文 · Chinese", ((TextView) tagged(root, "player-menu-option-2")).getText().toString());
        click(root, "player-menu-option-2");
        idleUntil(() -> activity.player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
        activity.clearOverlays();
        new PlayerActionTask(activity, 0).run();
        click(root, "player-quick-option-3");
        assertEquals(1.5f, activity.player.getPlaybackParameters().speed, 0f);
        assertEquals("1.5×", activity.speedButton.getText().toString());
        // Goes fullscreen and gives the window focus before playing, so the long press below runs
        // on a focused, playing player.
        activity.toggleFullscreen();
        controller.windowFocusChanged(true);
        activity.player.play();
        idleUntil(() -> activity.player.isPlaying());
        long down = SystemClock.uptimeMillis();
        assertTrue(touch(activity, MotionEvent.ACTION_DOWN, 40, 40, down));
        // Holding the finger down with no up event raises speed to 2×, but only as the fake clock
        // advances inside idleUntil.
        idleUntil(() -> activity.player.getPlaybackParameters().speed == 2f);
        assertTrue(activity.controlHelper.wasShowing);
        touch(activity, MotionEvent.ACTION_UP, 40, 40, down);
        // Releasing returns to the speed picked from the menu, 1.5×, not to 1×.
        assertEquals(1.5f, activity.player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void tapDoubleTapSeekBrightnessAndVolumeGestures() throws Exception {
        PlayerActivity activity = open(title("movie", "moonci", "竹林学院"), 0, 0);
        awaitReady(activity);
        View video = activity.playerView;
        // The gestures below use the view's size, so it must already be laid out.
        assertTrue(video.getHeight() > 0);
        boolean visible = activity.controlsVisible;
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, 100, 60, t);
        touch(activity, MotionEvent.ACTION_UP, 100, 60, t);
        // Idling 400 ms lets a pending single-tap action run; the test expects the controls'
        // visibility to flip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(!visible, activity.controlsVisible);
        boolean playing = activity.player.getPlayWhenReady();
        t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, 100, 60, t);
        // A second tap at the same spot 50 ms later counts as a double tap, expected to toggle
        // playWhenReady.
        touch(activity, MotionEvent.ACTION_UP, 100, 60, t);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        long t2 = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, 100, 60, t2);
        touch(activity, MotionEvent.ACTION_UP, 100, 60, t2);
        assertEquals(!playing, activity.player.getPlayWhenReady());
        new PlayerSeekListener(activity).onScrubStart(activity.seekBar, 0);
        assertTrue(activity.scrubbing);
        new PlayerSeekListener(activity).onScrubStop(activity.seekBar, 1200, false);
        // After scrubbing stops at 1200 ms, the position must land within 100 ms of it.
        assertEquals(1200, activity.player.getCurrentPosition(), 100);
        float h = video.getHeight();
        t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, 10, h * 0.5f, t);
        // A swipe near the left edge from mid-height up to 5% of the height is expected to raise
        // window brightness above 0.5.
        touch(activity, MotionEvent.ACTION_MOVE, 10, h * 0.05f, t);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue("brightness " + brightness, brightness > 0.5f);
        touch(activity, MotionEvent.ACTION_UP, 10, h * 0.05f, t);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Setting the music volume to 2 first makes an increase measurable.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        t = SystemClock.uptimeMillis();
        // The same upward swipe 10 px from the right edge is expected to raise the music volume.
        touch(activity, MotionEvent.ACTION_DOWN, video.getWidth() - 10, h * 0.5f, t);
        touch(activity, MotionEvent.ACTION_MOVE, video.getWidth() - 10, h * 0.05f, t);
        touch(activity, MotionEvent.ACTION_UP, video.getWidth() - 10, h * 0.05f, t);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
    }

    @Test
    @Config(qualifiers = "land")
    public void displaySettingsFullscreenEpisodesAndFavorite() throws Exception {
        JSONObject[] show = title("tv", "速播", "长河人家");
        PlayerActivity activity = open(show, 0, 0);
        View root = activity.getWindow().getDecorView();
        assertTrue(activity.fullscreen);
        new PlayerActionTask(activity, 9).run();
        assertNotNull(activity.menuOverlay);
        click(root, "display-ratio-wide");
        click(root, "display-scale-zoom");
        ((CompoundButton) tagged(root, "display-avoid-cutout")).setChecked(true);
        // All three display choices persist in the "playback-display" preferences: ratio 1, scale
        // 1 and avoid_cutout true.
        assertEquals(1, activity.getSharedPreferences("playback-display", 0).getInt("ratio", 0));
        assertEquals(1, activity.getSharedPreferences("playback-display", 0).getInt("scale", 0));
        assertTrue(activity.getSharedPreferences("playback-display", 0).getBoolean("avoid_cutout", false));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.playerView.aspectRatioLayout.getResizeMode());
        click(root, "display-reset");
        assertEquals(0, activity.displayPreference.left);
        activity.toggleFullscreen();
        assertFalse(activity.fullscreen);
        // Leaving fullscreen requests portrait, which shows the episode list.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(button(activity.episodeList, "第 60 集"));
        button(activity.episodeList, "下一组").performClick();
        assertEquals(1, activity.pageIndex);
        button(activity.episodeList, "第 64 集").performClick();
        // Labels are 1-based and indexes 0-based: 第 64 集 becomes index 63, and action task 7 moves
        // it on to 64.
        assertEquals(63, activity.episodeIndex);
        new PlayerActionTask(activity, 7).run();
        assertEquals(64, activity.episodeIndex);
        new PlayerActionTask(activity, 13).run();
        click(root, "player-menu-option-1");
        // After action task 13, option 1 switches to road 1.
        assertEquals(1, activity.roadIndex);
        // The group picker button reads 2 / 3 组, and option 2 in its menu selects page index 2.
        button(activity.episodeList, "2 / 3 组  ▾").performClick();
        click(root, "player-menu-option-2");
        assertEquals(2, activity.pageIndex);
        button(activity.episodeList, "第 130 集").performClick();
        new PlayerActionTask(activity, 7).run();
        // Choosing episode 130 and then action task 7 only toasts that this is the last episode.
        assertEquals("已经是最后一集", ShadowToast.getTextOfLatestToast());
        button(activity.episodeList, "收藏").performClick();
        assertTrue(activity.jsonStore.isFavorite(show[0]));
    }

    @Test
    public void lineChoiceFallbackRetryAndDiagnostics() throws Exception {
        PlayerActivity activity = open(title("movie", "moonci", "竹林学院"), 0, 0);
        awaitReady(activity);
        View root = activity.getWindow().getDecorView();
        activity.routeLabel.performClick();
        click(root, "player-menu-option-1");
        // Option 1 in the line menu stores network preference 1, relabels the route button and
        // re-resolves the media URL on the direct host.
        assertEquals(1, PlayerAppUtils.getNetworkPreference(activity));
        assertEquals("手机直连  ▾", activity.routeLabel.getText().toString());
        assertTrue(activity.resolvedUrl.startsWith("https://media-direct.example/mp4player/api/media?"));
        // Waits for the re-resolved stream to be ready again before changing the line back.
        awaitReady(activity);
        activity.routeLabel.performClick();
        // The second option is chosen before closing; the fallback case below expects the 自动
        // behaviour described in its comment.
        click(root, "player-menu-option-2");
        finish();
        // In 自动 a direct address that cannot be reached falls back to the relay on its error.
        PlayerActivity fallback = open(title("movie", "moonci", "长街之歌"), 0, 0);
        idleUntil(() -> fallback.relayFallbackUsed);
        // sourceInfo keeps both addresses: second is the unreachable direct one, first the relay
        // URL now in use.
        assertTrue(fallback.sourceInfo.second.toString().startsWith("https://unlisted-cdn.example/"));
        assertEquals(fallback.sourceInfo.first, fallback.resolvedUrl);
        awaitReady(fallback);
        activity = fallback;
        root = activity.getWindow().getDecorView();
        // After action task 20, the menu body lists the diagnostics, including the relay line; the
        // action button copies that exact text to the clipboard.
        new PlayerActionTask(activity, 20).run();
        TextView body = tagged(root, "player-menu-body");
        assertTrue(body.getText().toString().contains("线路：服务器中转"));
        click(root, "player-menu-action");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(body.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After action task 19, the gesture overlay shows the line menu's title.
        new PlayerActionTask(activity, 19).run();
        assertEquals("播放线路", ((TextView) tagged(activity.gestureOverlay, "player-menu-title")).getText().toString());
    }

    @Test
    public void playbackCacheFillsAndItsDialogShowsAndClearsIt() throws Exception {
        PlayerActivity activity = open(title("movie", "moonci", "竹林学院"), 0, 0);
        awaitReady(activity);
        // Once the timeline shows on-demand media, later reads through the player's own data
        // source factory (a reload after a seek) are stored, then served from the cache.
        idleUntil(() -> activity.dataSource.cancelled);
        // Creates the shared cache before the reads so they have a store to write into.
        NetUtils.getInstance(activity).getCache();
        for (int pass = 0; pass < 2; pass++) {
            DataSource source = activity.dataSource.createDataSource();
            source.open(new DataSpec(Uri.parse(activity.resolvedUrl)));
            byte[] buffer = new byte[8192];
            // The empty loop drains the source to end of input, making every byte pass through the
            // cache.
            while (source.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) { }
            source.close();
        }
        TimeRange usage = new CacheSnapshotter(NetUtils.getInstance(activity), 1).snapshot();
        // Both the cache snapshot's startMs and the player source's byte counter must pass 16384.
        assertTrue("cached " + usage.startMs, usage.startMs > 16384);
        assertTrue(activity.dataSource.bytesRead.get() > 16384);
        PlaybackCacheDialog dialog = new PlaybackCacheDialog(activity);
        Button clear = dialog.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // The usage line fills in asynchronously and ends in MiB once counted; the status line
        // shows the 256 MiB limit.
        idleUntil(() -> dialog.usageText.getText().toString().endsWith("MiB"));
        assertEquals("片段上限 256 MiB", dialog.statusText.getText().toString());
        assertTrue(clear.isEnabled());
        clear.performClick();
        // Clearing runs asynchronously; afterwards the button stays disabled and a fresh snapshot
        // reports 0.
        idleUntil(() -> dialog.statusText.getText().toString().startsWith("已清理"));
        assertFalse(clear.isEnabled());
        assertEquals(0, new CacheSnapshotter(NetUtils.getInstance(activity), 1).snapshot().startMs);
    }
}
