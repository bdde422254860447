/*
 * Checks three player rules against a real PlayerActivity and ExoPlayer under Robolectric. The
 * first is how a stored audio or subtitle choice is matched to the current tracks and turned into
 * TrackSelectionParameters. The second is how a video choice whose track is gone is refused, and
 * the third is how network retries and 401 responses are handled. The player tests share the
 * activity controller kept in PlayerActivityTest, so each test opens through its helpers and
 * close() tears it down afterwards. Retry timing is checked by idling the main looper for exact
 * durations on either side of each expected delay.
 */
package cn.obdador.player;

import static cn.obdador.player.PlayerActivityTest.awaitReady;
import static cn.obdador.player.PlayerActivityTest.idleUntil;
import static cn.obdador.player.PlayerActivityTest.open;
import static cn.obdador.player.PlayerActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules the player's jobs rest on: track overrides, retry backoff, 401 re-resolve. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * Makes sure the stub API server is listening before any test here opens the activity, since
     * opening resolves the title through it.
     */
    @ClassRule public static final StubServerRule STUB = new StubServerRule();

    /**
     * Walks the shared controller through pause, stop and destroy in lifecycle order, then clears
     * it, so the next test's open starts from a new activity and player.
     */
    @After public void close() {
        if (PlayerActivityTest.controller != null) PlayerActivityTest.controller.pause().stop().destroy();
        PlayerActivityTest.controller = null;
    }

    /**
     * Only id, sample type, language and channel count are set; label and roles stay at their
     * defaults, so two formats with equal language differ only by channel count.
     */
    static Format audio(String id, String language, int channels) {
        return new Format.Builder().setId(id).setSampleMimeType("audio/mp4a-latm").setLanguage(language)
                .setChannelCount(channels).build();
    }

    /**
     * Marks every format handled except the last, which is reported unsupported, and selects none;
     * at least one format is needed, since the last index is always written.
     */
    static Tracks tracks(int type, Format... formats) {
        TrackGroup group = new TrackGroup(formats);
        int[] support = new int[formats.length];
        java.util.Arrays.fill(support, C.FORMAT_HANDLED);
        support[formats.length - 1] = C.FORMAT_UNSUPPORTED_TYPE;
        return new Tracks(ImmutableList.of(new Tracks.Group(group, false, support, new boolean[formats.length])));
    }

    @Test
    public void storedTrackChoicesMatchOnlyOneSupportedTrack() {
        TrackInfo japanese = new TrackInfo(1, 2, audio("a", "ja", 2));
        // Same language, label and roles: the channel count decides; the unsupported last track is skipped.
        Tracks tracks = tracks(1, audio("x", "ja", 6), audio("y", "ja", 2), audio("a", "ja", 2));
        // Of x (6 channels), y (2) and a (2, unsupported), only y matches the stored stereo track,
        // so the override picks index 1 even though a carries the stored id.
        TrackSelectionOverride match = japanese.findMatch(tracks);
        assertNotNull(match);
        assertEquals(ImmutableList.of(1), match.trackIndices);
        // Two equally good candidates give no match rather than a guess.
        assertNull(japanese.findMatch(tracks(1, audio("p", "ja", 2), audio("q", "ja", 2), audio("r", "ja", 2))));
        // The only Japanese track is last and so unsupported, and English does not match, so there
        // is no supported candidate and no override.
        assertNull(japanese.findMatch(tracks(1, audio("p", "en", 2), audio("q", "ja", 2))));
        TrackSelectionParameters base = new TrackSelectionParameters.Builder(RuntimeEnvironment.getApplication()).build();
        assertTrue(japanese.apply(base, tracks).overrides.containsValue(match));
        // A text choice built with 1 and no format makes apply disable text tracks (type 3).
        assertTrue(new TrackInfo(3, 1, null).apply(base, tracks).disabledTrackTypes.contains(3));
        TrackInfo missingSubtitle = new TrackInfo(3, 2, new Format.Builder().setLanguage("fr").build());
        // A stored French subtitle with no text track present also ends with the text type
        // disabled, not left to automatic selection.
        assertTrue(missingSubtitle.apply(base, tracks).disabledTrackTypes.contains(3));
        // A 0 choice for audio applied over the Japanese parameters removes that override and
        // leaves audio enabled.
        TrackSelectionParameters automatic = new TrackInfo(1, 0, null).apply(japanese.apply(base, tracks), tracks);
        assertTrue(automatic.overrides.isEmpty());
        assertFalse(automatic.disabledTrackTypes.contains(1));
    }

    @Test
    public void aVideoChoiceForATrackNoLongerPresentIsRefused() throws Exception {
        PlayerActivity activity = open(title("movie", "moonci", "竹林学院"), 0, 0);
        awaitReady(activity);
        ExoPlayer player = activity.player;
        TrackGroup gone = new TrackGroup(new Format.Builder().setSampleMimeType("video/avc").setHeight(720).build());
        ArrayList<VideoFormatInfo> formats = new ArrayList<>(Collections.singletonList(new VideoFormatInfo(gone.getFormat(0))));
        ArrayList<TrackSelectionOverride> overrides = new ArrayList<>(Collections.singletonList(new TrackSelectionOverride(gone, 0)));
        // The override points at a group the player does not have, so selectVideoTrack shows a
        // toast and keeps neither the preference nor an override.
        PlayerActivity.selectVideoTrack(activity, player, formats, overrides, 0);
        assertEquals("此画质已不可用，请重新选择", ShadowToast.getTextOfLatestToast());
        assertNull(activity.videoPreference);
        assertTrue(player.getTrackSelectionParameters().overrides.isEmpty());
        // With a null override at the same index the choice is accepted, and the very same format
        // object becomes videoPreference.
        overrides.set(0, null);
        PlayerActivity.selectVideoTrack(activity, player, formats, overrides, 0);
        assertSame(formats.get(0), activity.videoPreference);
    }

    @Test
    public void networkRetriesBackOffAndAn401ReResolvesOnce() throws Exception {
        PlayerActivity activity = open(title("movie", "moonci", "竹林学院"), 0, 0);
        awaitReady(activity);
        // Remembers the generation before any re-resolve, to show later that a 401 sends a new
        // request.
        int resolved = activity.requestGeneration;
        // The first retry releases the player at once and shows the reconnect message while it
        // waits.
        assertTrue(activity.retryWithBackoff(false));
        assertNull(activity.player);
        assertEquals("网络波动，正在重新连接…", activity.loadingText.getText().toString());
        // At 990 ms the player is still gone, and 20 ms later (1010 ms) it is rebuilt, so the
        // first delay is one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertNull(activity.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNotNull(activity.player);
        // The second retry waits three seconds: the player is still gone at 2990 ms and back at
        // 3010 ms.
        assertTrue(activity.retryWithBackoff(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2990));
        assertNull(activity.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNotNull(activity.player);
        // A third retry is refused, so network errors get two retries in all.
        assertFalse(activity.retryWithBackoff(false));
        awaitReady(activity);
        // The first 401 shows the address-update message, and the player is rebuilt after a newer
        // request generation.
        expire(activity);
        assertEquals("正在更新播放地址…", activity.loadingText.getText().toString());
        idleUntil(() -> activity.player != null);
        assertTrue(activity.requestGeneration > resolved);
        awaitReady(activity);
        // A second 401 is not re-resolved again: the text for error code 2 is shown and the
        // activity enters its error state.
        expire(activity);
        assertEquals(ViewPosition.describeError(2), activity.loadingText.getText().toString());
        assertTrue(activity.showingError);
    }

    /** The relay answers 401 for the media: ActionRunnable classifies it as an expired address. */
    static void expire(PlayerActivity activity) {
        // A 401 response with empty headers and an empty body, tied to a request for a media URI.
        IOException status = new HttpDataSource.InvalidResponseCodeException(401, "Unauthorized", null,
                Collections.emptyMap(), new DataSpec.Builder().setUri("https://media-service.example/").build(), new byte[0]);
        // Wraps the response as a bad-HTTP-status playback error, the form ExoPlayer uses to
        // report such a response.
        PlaybackException error = new PlaybackException("expired", status, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        // Runs the handler directly on the test thread, with a listener bound to the activity's
        // current player and data source.
        new ActionRunnable(new PlayerEventListener(activity, activity.player, activity.dataSource), activity.player, error, 3).run();
    }
}
