/*
 * Runs one video playback screen. It builds the whole view tree in code, gets a playable address
 * from the server (or a local download), builds an ExoPlayer over either an OkHttp-backed
 * RequestFactory or a read-only download cache, and keeps controls, history and diagnostics in
 * step with that player. Any change of episode, route, account or error state follows the same
 * order: savePlaybackState, then cancelPendingLoad, then releasePlayer, before a new load starts.
 * Callbacks capture two counters and compare them later: requestGeneration for loads and
 * overlayToken for overlays, so stale replies and dismissals are ignored. Only one of the sheet,
 * the anchored popup and the display menu is open at a time, because each opener calls
 * clearOverlays first.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;

import app.download.PlayerClickListener;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import okhttp3.OkHttpClient;

import support.AddressChecks;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerActivity extends BaseActivity {
    /**
     * Weak handle to the most recently created player screen. onCreate finishes an older live
     * screen through it, and onDestroy clears it only while it still points at this instance, so a
     * newer screen's entry is kept.
     */
    public static WeakReference<PlayerActivity> activityRef = new WeakReference<>(null);

    /**
     * Tag passed to the session.get calls in requestPlaybackUrl. cancelAll on it drops every
     * in-flight address request at once; it runs before each new request and in cancelPendingLoad.
     */
    public final Owner requestOwner = new Owner(4);
    public final PlaybackMetrics2 playbackStats = new PlaybackMetrics2(new ClockSource(1));
    /**
     * Retry counters kept in a ViewPosition. left counts network retries (0..2, used by
     * retryWithBackoff) and top counts address refreshes (restored clamped to 0..1). Both go to 0
     * on a manual retry or an episode change and survive recreation through the saved-state
     * bundle.
     */
    public final ViewPosition retryState = new ViewPosition();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both come from the play-*.json file named by the file extra, and
     * detail.roads[road].episodes[episode] drives the episode grid, the titles and the anime
     * resolve id. They stay null for playlist and offline playback.
     */
    public JSONObject card;
    public JSONObject detail;
    public String fileName;
    /**
     * These strings are never null, since onCreate turns missing extras into "". A non-empty
     * offlineId means local download playback, a non-empty playlistUrl means a playlist link, and
     * with both empty the catalogue card/detail is played.
     */
    public String playlistUrl = "";
    public String offlineId = "";
    public String title = "";
    /**
     * Account id captured at creation, or restored from saved state. savePosition, onPause and
     * checkAccountValid compare it with the current session user, so progress is only written for
     * the account that opened the video.
     */
    public String playbackOwner;
    public String resolvedUrl = "";
    public String streamType = "";
    public int roadIndex;
    public int episodeIndex;
    /**
     * Zero-based group of 60 episode buttons, counted in display order. In descending mode it is
     * derived from count-1-episodeIndex rather than from episodeIndex.
     */
    public int pageIndex;
    /**
     * Incremented on every new load and every cancel. Load callbacks, reconnect tasks and sheet
     * actions capture it and take effect only while it still matches.
     */
    public int requestGeneration;
    public long loadStartMs;
    public int lineType;
    public int orientationBeforePip;
    public boolean fullscreen;
    public boolean fullscreenChosen;
    /**
     * Snapshot of play/pause, speed and position taken by savePlaybackState. startPlayback applies
     * it to each new player, and onSaveInstanceState carries it across recreation.
     */
    public boolean playWhenReady = true;
    public float playbackSpeed = 1.0F;
    public boolean descending = false;
    public long resumePosition;

    /**
     * True between onStart and onStop. startPlayback, requestPlaybackUrl and canInteract do
     * nothing while it is false, and checkAccountValid clears it when the account changes.
     */
    public boolean started = false;
    public boolean finishing;
    /**
     * While set, onConfigurationChanged does not derive fullscreen from a new orientation. onStop,
     * onResume and both picture-in-picture transitions clear it.
     */
    public boolean skipNextRotation;
    public boolean inPip;
    public int lastOrientation;
    public boolean scrubbing = false;
    public boolean controlsVisible = true;
    public boolean showingError = false;
    /**
     * Re-entry guard for applyTrackPreferences: it is true only while that method is pushing new
     * selection parameters into the player.
     */
    public boolean applyingTrack;
    /**
     * Set when a video quality override is applied, and reset when startPlayback builds a new
     * player.
     */
    public boolean switchingSource;
    public boolean directConnect;
    /**
     * Once set, automatic mode (lineType 0) stops choosing the direct address. resetAndRetry and
     * selectEpisode clear it, and it is kept across recreation.
     */
    public boolean relayFallbackUsed;
    /**
     * Marks the current address as stale. requestPlaybackUrl sets it and scheduleReconnect ORs in
     * its own flag. While it is set, onStart asks for a new address instead of reusing
     * resolvedUrl.
     */
    public boolean needsAddressRefresh;
    /**
     * 0 means no terminal error; any other value is the kind last passed to showErrorState. It is
     * saved as kind-1, with -1 for none, and onCreate restores only saved values 0..9.
     */
    public int terminalErrorKind;
    /**
     * elapsedRealtime taken in onStop. onStart uses it to measure how long the screen was in the
     * background.
     */
    public long backgroundedAt;

    public VideoFormatInfo videoPreference;
    /**
     * TrackInfo modes as used by showTrackMenu: 0 is automatic, 1 turns subtitles off, and 2 pins
     * a specific track format. Both preferences default to automatic for their type (1 audio, 3
     * text).
     */
    public TrackInfo audioPreference = new TrackInfo(1, 0, null);
    public TrackInfo textPreference = new TrackInfo(3, 0, null);
    public TrackKey displayPreference;

    public JsonStore jsonStore;
    public ExoPlayer player;
    public AspectRatioController playerView;
    public TouchGestureController controlHelper;
    /**
     * Reconnect task posted by scheduleReconnect. cancelPendingLoad removes it so it cannot fire
     * after a newer load has started.
     */
    public PlaybackResumeRunnable pendingReconnect;
    /**
     * Handle for the pending offline readiness request started by loadLocalVideo; it is cancelled
     * before a new one starts and in cancelPendingLoad.
     */
    public CancellableAction loadToken;
    /**
     * Network data source factory of the current player, or null for offline playback. Its
     * bytesRead counter feeds cacheBytes in updateProgress and releasePlayer.
     */
    public RequestFactory dataSource;
    public AddressChecks sourceInfo;
    public DownloadHelper offlineStore;
    public Download offlineItem;
    public MediaSession cacheSession;
    public OkHttpClient directHttpClient;
    /**
     * Two clients: directHttpClient is used when directConnect is set, relayHttpClient otherwise.
     * The relay client is the session client with no overall call timeout.
     */
    public OkHttpClient relayHttpClient;

    public LinearLayout topBar;
    public LinearLayout episodeList;
    public LinearLayout statusBar;
    public LinearLayout bottomBar;
    public FrameLayout playerHostFrame;
    public FrameLayout controlsLayer;
    public EdgeShadowView edgeChrome;
    public FrameLayout displayHost;
    public ShadeOverlayView scrim;

    public TextView titleView;
    public TextView routeLabel;
    public TextView statusRow;
    public TextView countLabel;
    public TextView routeButton;
    public TextView moreButton;
    public ConstrainedLinearLayout loadingBubble;
    public LoadingSpinnerView loadingIndicator;
    public TextView loadingText;
    public Button retryButton;
    public DefaultTimeBar seekBar;
    public ProgressBarView bufferBar;
    public TextView timeLabel;
    public TextView speedButton;
    public TextView qualityButton;
    public TextView pictureButton;
    public ControlIconView fullscreenButton;
    public ControlIconView playPauseButton;
    public ControlIconView nextEpisodeButton;
    public ChipFlowLayout responsiveButtons;
    public DisplaySettingsOverlay menuOverlay;
    public PlayerMenuOverlay gestureOverlay;
    public QuickOverlay displayOverlay;
    public View activityOverlay;
    public WindowInsetsApplier playerHost;
    /**
     * Keyed by view identity, it holds each covered view's previous importance-for-accessibility,
     * so restoreAccessibility can put back the exact earlier value.
     */
    public final IdentityHashMap<View, Integer> hiddenAccessibility = new IdentityHashMap<>();
    public CharSequence savedStateDescription;
    /**
     * Incremented by clearOverlays. Overlay callbacks capture it, and clearIfCurrent and
     * isCurrentRequest ignore any callback whose captured value no longer matches.
     */
    public int overlayToken;
    public ScrollView scroll;
    /**
     * onStart posts hideControlsTask once after 5 s and progressTask right away. showControls
     * posts hideOverlayTask 4.5 s after controls are shown while playing. onStop and onDestroy
     * remove them.
     */
    public final PlayerTicker hideControlsTask = new PlayerTicker(this, 0);
    public final PlayerTicker progressTask = new PlayerTicker(this, 1);
    public final PlayerActionTask hideOverlayTask = new PlayerActionTask(this, 21);
    /** elapsedRealtime when buffering began, 0 while not buffering. */
    public long bufferStartTime;
    /** Set while a picture-in-picture request is being made. */
    public boolean enteringPip;
    public boolean offlineFailed;

    /**
     * Floors to whole seconds, and negative input clamps to 0. Example: 3,725,000 ms is 3725 s and
     * prints as 1:02:05; 65,000 ms prints as 01:05. Locale.ROOT keeps ASCII digits.
     */
    public static String formatTime(long positionMs) {
        long seconds = Math.max(0L, positionMs / 1000L);
        if (seconds >= 3600L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * lineType follows showLineMenu: 0 is automatic, 1 is direct only, and any other value is
     * relay. Direct is used only when info.second is present, and in automatic mode only until
     * relayFallbackUsed is set. In direct-only mode with no direct entry, this clears resolvedUrl,
     * shows an error and returns false; callers must not start playback then.
     */
    public final boolean resolveLineState() {
        AddressChecks info = sourceInfo;
        // Example: with lineType 0, both addresses present and no fallback yet, direct is true;
        // once relayFallbackUsed is set, the same call selects info.first.
        boolean direct = info != null
                && (lineType == 0 || lineType == 1)
                && info.second != null
                && (lineType != 0 || !relayFallbackUsed);
        directConnect = direct;
        if (lineType == 1 && !direct) {
            resolvedUrl = "";
            routeLabel.setText("直连不可用 · 点击切换");
            showStatus("此线路暂不支持安全直连，请切换为自动或服务器中转", false, true);
            return false;
        }
        // Precondition: outside direct-only mode, sourceInfo must be non-null here, because the
        // relay branch reads info.first directly.
        resolvedUrl = (String) (direct ? info.second : info.first);
        updateRouteLabel();
        return true;
    }

    public final void toggleFullscreen() {
        // Any gesture in progress is reset and overlays are closed before the mode flips.
        // fullscreenChosen then stops onConfigurationChanged from overriding the user's choice
        // from the device orientation.
        cancelAutoHide();
        if (displayOverlay != null) clearOverlays();
        fullscreenChosen = true;
        fullscreen = !fullscreen;
        updateLayout();
        // SENSOR_LANDSCAPE lets either landscape side be used. Leaving fullscreen locks the screen
        // to portrait.
        setRequestedOrientation(fullscreen
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public final void cancelAutoHide() {
        // Before onCreate has built controlHelper this does nothing.
        if (controlHelper != null) controlHelper.resetGesture();
    }

    public static void selectVideoTrack(PlayerActivity activity, ExoPlayer activePlayer,
                                        ArrayList<VideoFormatInfo> formats,
                                        ArrayList<TrackSelectionOverride> overrides,
                                        int selectedIndex) {
        // Ignores a choice made from a menu built for a player that has since been released or
        // replaced.
        if (activity.player != activePlayer) return;
        // A null override at selectedIndex means automatic quality: the existing video overrides
        // are cleared below and none is set.
        VideoFormatInfo selectedFormat = formats.get(selectedIndex);
        TrackSelectionOverride override = overrides.get(selectedIndex);
        if (override != null) {
            ImmutableList<Integer> trackIndexes = override.trackIndices;
            Tracks availableTracks = activePlayer.getCurrentTracks();
            Tracks.Group targetGroup = null;
            // A stored override is accepted only if it names exactly one track, its group is still
            // present in the current tracks with type 2, and the index is in range and passes the
            // same group.isTrackSupported(i) test showTrackMenu uses to list a track. Otherwise the previous
            // preference stays and a toast asks for a new choice.
            boolean validOverride = trackIndexes.size() == 1;
            int targetTrackIndex = validOverride ? (Integer) trackIndexes.get(0) : -1;
            // Video groups are matched by TrackGroup equality against the stored override, and the
            // first equal group of type 2 (video) wins.
            for (Object item : availableTracks.getGroups()) {
                Tracks.Group group = (Tracks.Group) item;
                if (group.getMediaTrackGroup().type == 2 && group.getMediaTrackGroup().equals(override.mediaTrackGroup)) {
                    targetGroup = group;
                    break;
                }
            }
            validOverride = validOverride
                    && targetGroup != null
                    && targetTrackIndex >= 0
                    && targetTrackIndex < targetGroup.length
                    && targetGroup.isTrackSupported(targetTrackIndex);
            // On rejection neither videoPreference nor switchingSource changes, so playback goes
            // on with the earlier selection.
            if (!validOverride) {
                activity.showToast("此画质已不可用，请重新选择");
                return;
            }
        }
        activity.videoPreference = selectedFormat;
        activity.switchingSource = true;
        ExoPlayer videoRequester = activePlayer;
        TrackSelectionParameters videoParams = videoRequester.getTrackSelectionParameters();
        TrackSelectionParameters.Builder trackBuilder = videoParams.buildUpon();
        // Clearing every video override first means that at most one video override is in effect
        // after the update.
        trackBuilder.clearOverridesOfType(2);
        if (override != null) {
            trackBuilder.setOverrideForType(override);
        }
        videoRequester.setTrackSelectionParameters(trackBuilder.build());
    }

    public final void applyTrackPreferences(Tracks tracks) {
        // Does nothing without a player, while already applying, or when the tracks are empty. The
        // audio preference is folded in first, then the text preference, both against the same
        // tracks.
        if (player != null && !applyingTrack && !tracks.getGroups().isEmpty()) {
            TrackSelectionParameters current = player.getTrackSelectionParameters();
            TrackSelectionParameters updated = textPreference.apply(audioPreference.apply(current, tracks), tracks);
            // The parameters are written only when they actually change, which avoids a needless
            // track reselection. The finally block resets applyingTrack even if
            // setTrackSelectionParameters throws.
            if (!updated.equals(current)) {
                applyingTrack = true;
                try {
                    player.setTrackSelectionParameters(updated);
                } finally {
                    applyingTrack = false;
                }
            }
        }
    }

    /**
     * trackType 1 lists audio and 3 lists subtitles. Every track that passes
     * group.isTrackSupported(i) becomes one entry, numbered from 1 across all matching groups.
     */
    public final void showTrackMenu(int trackType) {
        // The player is captured once, so TrackChoiceListener gets this exact instance and the
        // menu's choices stay tied to it.
        ExoPlayer current = player;
        if (current == null) {
            showToast("视频就绪后可选择轨道");
            return;
        }
        Tracks tracks = current.getCurrentTracks();
        ArrayList<PendingRequest> options = new ArrayList<>();
        UnmodifiableListIterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            if (group.getMediaTrackGroup().type == trackType) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) {
                        Format format = group.getTrackFormat(i);
                        TrackInfo preference = new TrackInfo(trackType, 2, format);
                        TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                        int number = options.size() + 1;
                        // Label parts are joined with " · " in this order: the trimmed format
                        // label; the language display name unless it equals the label ignoring
                        // case; a numbered fallback when both are missing; the channel count for
                        // audio; then commentary, audio-description and forced flags.
                        ArrayList<String> parts = new ArrayList<>();
                        String label = format.label;
                        int roleFlags = format.roleFlags;
                        int channels = format.channelCount;
                        if (label == null) {
                            label = "";
                        }
                        String trimmed = label.trim();
                        if (!trimmed.isEmpty()) {
                            parts.add(trimmed);
                        }
                        String language = format.language;
                        if (language == null) {
                            language = "";
                        }
                        // "und" is the ISO 639 code for an undetermined language and is treated
                        // the same as no language.
                        if (!language.isEmpty() && !language.equals("und")) {
                            String displayName = Locale.forLanguageTag(language).getDisplayName(Locale.getDefault());
                            if (!displayName.isEmpty() && !displayName.equalsIgnoreCase(trimmed)) {
                                parts.add(displayName);
                            }
                        }
                        if (parts.isEmpty()) {
                            parts.add((trackType == 3 ? "字幕 " : "音轨 ") + number + "（未标注语言）");
                        }
                        if (trackType == 1 && channels > 0) {
                            // Example: 1 channel shows the mono label, 2 the stereo label, and 6
                            // shows "6" followed by the channel suffix.
                            parts.add(channels == 1 ? "单声道" : channels == 2 ? "立体声" : channels + " 声道");
                        }
                        // Media3 flag values: role 8 is commentary, role 0x200 describes video
                        // (audio description), and selection flag 2 marks a forced track.
                        if ((roleFlags & 8) != 0) {
                            parts.add("解说");
                        }
                        if ((roleFlags & 0x200) != 0) {
                            parts.add("音频描述");
                        }
                        if ((format.selectionFlags & 2) != 0) {
                            parts.add("强制字幕");
                        }
                        options.add(new PendingRequest(preference, override, TextUtils.join(" · ", parts)));
                    }
                }
            }
        }
        boolean subtitles = trackType == 3;
        String audioTitle = "音轨";
        if (options.isEmpty()) {
            showMessagePanel(subtitles ? "字幕" : audioTitle,
                    subtitles
                            ? "当前片源没有可选字幕轨。画面内嵌字幕无法单独关闭。"
                            : "当前片源没有可选音轨。", null, null);
            return;
        }
        // Menu order: index 0 is automatic, index 1 is off for subtitles only, then one entry per
        // listed track. selected starts from the stored mode (1 gives 1, 0 gives 0, 2 gives -1)
        // and moves to a track entry when the stored preference still matches an override in the
        // current tracks.
        TrackInfo preference = subtitles ? textPreference : audioPreference;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<TrackInfo> choices = new ArrayList<>();
        labels.add("自动");
        choices.add(new TrackInfo(trackType, 0, null));
        if (subtitles) {
            labels.add("关闭字幕");
            choices.add(new TrackInfo(3, 1, null));
        }
        int mode = preference.mode;
        int selected = mode == 1 ? 1 : mode == 0 ? 0 : -1;
        TrackSelectionOverride activeOverride = preference.findMatch(tracks);
        for (PendingRequest option : options) {
            if (activeOverride != null && activeOverride.equals(option.response)) {
                selected = labels.size();
            }
            labels.add(option.logicalId);
            choices.add(option.request);
        }
        // A pinned track (mode 2) that no longer matches anything adds a note to the title, and
        // then no entry is selected.
        showOptionsPanel((subtitles ? "字幕" : audioTitle)
                        + (preference.mode == 2 && activeOverride == null ? " · 原选择暂不可用" : ""),
                labels.toArray(new String[0]), selected, new TrackChoiceListener(this, current, choices, subtitles));
    }

    public final void showLineMenu() {
        // Offline playback has no route to choose, so this button opens diagnostics directly.
        if (!offlineId.isEmpty()) {
            showDiagnostics();
            return;
        }
        // labels run relay, direct, automatic, so the checked index maps lineType 0 to 2, 1 to 1
        // and any other value to 0. The diagnostics entry is added only to items; the listener
        // receives just the three route labels.
        String[] labels = {"服务器中转", "手机直连", "自动（直连优先，失败后中转）"};
        String[] items = Arrays.copyOf(labels, 4);
        items[3] = "播放诊断";
        int line = lineType;
        showOptionsPanel("播放线路", items, line == 0 ? 2 : line == 1 ? 1 : 0,
                new PlaybackRouteListener(this, labels));
    }

    public final void showOptionsPanel(String heading, String[] options, int selected, IntResultCallback listener) {
        // Panels open only while started, resumed, not in picture-in-picture, with displayHost
        // built and the same account.
        if (!canInteract()) {
            return;
        }
        // openSheet closes any other overlay, which increments overlayToken, and returns the new
        // token. The selection and dismiss callbacks capture that token and requestGeneration so
        // late events can be recognised as stale.
        int token = openSheet();
        int generation = requestGeneration;
        FrameLayout host = displayHost;
        VideoPageCallback selection = new VideoPageCallback(this, token, generation, listener, 2);
        DeferredAction dismiss = new DeferredAction(this, token, 3);
        // The options array is cloned, so later changes by the caller do not affect the sheet, and
        // null becomes an empty list.
        PlayerMenuOverlay sheet = new PlayerMenuOverlay(this, heading, options == null ? new String[0] : options.clone(),
                selected, selection, null, null, null, dismiss);
        host.addView(sheet, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = sheet.panel;
        ViewCompat.setAccessibilityPaneTitle(panel, heading);
        panel.requestFocus();
        gestureOverlay = sheet;
        boolean full = fullscreen;
        if (sheet.fullscreen != full) {
            sheet.fullscreen = full;
            sheet.requestLayout();
        }
        // No auto-hide runs while a sheet is open; showControls re-arms it after the sheet closes.
        mainHandler.removeCallbacks(hideOverlayTask);
    }

    public final void showMessagePanel(String heading, String message, String actionLabel, Runnable action) {
        if (!canInteract()) {
            return;
        }
        int token = openSheet();
        int generation = requestGeneration;
        FrameLayout host = displayHost;
        // action may be null. The confirm wrapper holds the token and generation, so the action
        // can be checked against the current sheet and load before it runs.
        DeferredAction2 confirm = new DeferredAction2(this, action, token, generation);
        DeferredAction dismiss = new DeferredAction(this, token, 4);
        PlayerMenuOverlay sheet = new PlayerMenuOverlay(this, heading, null, -1, null, message, actionLabel, confirm, dismiss);
        host.addView(sheet, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = sheet.panel;
        ViewCompat.setAccessibilityPaneTitle(panel, heading);
        panel.requestFocus();
        gestureOverlay = sheet;
        boolean full = fullscreen;
        if (sheet.fullscreen != full) {
            sheet.fullscreen = full;
            sheet.requestLayout();
        }
        mainHandler.removeCallbacks(hideOverlayTask);
    }

    public final void showAnchoredMenu(TextView anchor, String[] options, int selected, IntResultCallback listener) {
        if (!canInteract() || anchor == null) {
            return;
        }
        // Tapping the anchor of the popup that is already open closes it instead of reopening it.
        if (displayOverlay != null && activityOverlay == anchor) {
            clearOverlays();
            return;
        }
        // clearOverlays runs first. It restores the previous popup's accessibility state and
        // increments overlayToken, and only then is the new state recorded and the token read for
        // this popup's callbacks.
        cancelAutoHide();
        clearOverlays();
        scheduleHide();
        // Hide everything behind the popup from accessibility until it closes
        View[] covered = {topBar, playerView, edgeChrome, bufferBar, statusBar, scroll};
        for (View view : covered) {
            if (view != null) {
                hiddenAccessibility.put(view, view.getImportantForAccessibility());
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
        activityOverlay = anchor;
        // The anchor's previous state description is kept here and put back by
        // restoreAccessibility.
        savedStateDescription = ViewCompat.getStateDescription(anchor);
        ViewCompat.setStateDescription(anchor, "已展开");
        int token = overlayToken;
        int generation = requestGeneration;
        FrameLayout layer = controlsLayer;
        VideoPageCallback selection = new VideoPageCallback(this, token, generation, listener, 1);
        DeferredAction dismiss = new DeferredAction(this, token, 2);
        QuickOverlay popup = new QuickOverlay(this, layer, anchor,
                options == null ? new String[0] : options.clone(), selected, selection, dismiss);
        layer.addView(popup, new FrameLayout.LayoutParams(-1, -1));
        // The other children of the popup's host are hidden too. Their earlier values are kept on
        // the popup in savedImportance, separate from hiddenAccessibility.
        for (int i = 0; i < popup.overlayHost.getChildCount(); i++) {
            View child = popup.overlayHost.getChildAt(i);
            if (child != popup) {
                popup.savedImportance.add(new ViewPosition2(child, child.getImportantForAccessibility()));
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
        popup.panel.requestFocus();
        displayOverlay = popup;
        boolean full = fullscreen;
        if (popup.fullscreen != full) {
            popup.fullscreen = full;
            popup.requestLayout();
        }
        mainHandler.removeCallbacks(hideOverlayTask);
    }

    public final void showDiagnostics() {
        // updateProgress runs first so that cacheBytes and bufferedAheadMs are current before they
        // are read.
        updateProgress();
        PlaybackMetrics2 stats = playbackStats;
        long rebufferTotal = stats.rebufferTotalMs;
        long ongoingRebuffer;
        // A negative rebufferStartedAt means no stall is in progress; otherwise the running stall
        // is counted up to now. Example: a total of 1200 ms plus a stall that began 300 ms ago
        // gives 1500 ms.
        if (stats.rebufferStartedAt < 0L) {
            ongoingRebuffer = 0L;
        } else {
            ongoingRebuffer = Math.max(0L, SystemClock.elapsedRealtime() - stats.rebufferStartedAt);
        }
        long rebufferMs = rebufferTotal + ongoingRebuffer;
        StringBuilder events = new StringBuilder();
        for (String event : (ArrayDeque<String>) stats.events) {
            if (events.length() > 0) {
                events.append('\n');
            }
            events.append(event);
        }
        // route values come from updateRouteLabel: 2 is offline, 1 is direct and 0 is relay.
        // Several network lines below print fixed text instead when route is 2.
        int route = stats.route;
        StringBuilder report = new StringBuilder("\u4ec5\u672c\u6b21\u64ad\u653e\u5668\u5185\u5b58\u8bb0\u5f55\uff1b\u4e0d\u542b\u7247\u540d\u3001\u8d26\u53f7\u3001\u5730\u5740\u6216\u8bf7\u6c42\u5934\uff0c\u4e0d\u81ea\u52a8\u4e0a\u4f20\u3002\n\n\u7ebf\u8def\uff1a")
                .append(route == 2 ? "\u672c\u673a\u79bb\u7ebf"
                        : route == 1 ? "\u624b\u673a\u76f4\u8fde" : "\u670d\u52a1\u5668\u4e2d\u8f6c")
                .append("\n\u6700\u8fd1\u89e3\u6790\uff1a").append(PlaybackMetrics2.formatMs(stats.resolveMs))
                .append("\n\u6700\u8fd1\u51c6\u5907\u81f3\u5c31\u7eea\uff1a").append(PlaybackMetrics2.formatMs(stats.readyMs))
                .append("\n\u6700\u8fd1\u51c6\u5907\u81f3\u9996\u4e2a\u89c6\u9891\u5e27\uff1a").append(PlaybackMetrics2.formatMs(stats.firstFrameMs))
                .append("\n\u91cd\u7f13\u51b2\uff1a").append(stats.rebufferCount).append(" \u6b21 / ").append(rebufferMs)
                .append(" ms\uff08\u4e0d\u542b\u8d77\u64ad\u548c\u4e3b\u52a8\u62d6\u52a8\uff09")
                .append(stats.rebufferStartedAt >= 0L
                        ? "\n\u5f53\u524d\u91cd\u7f13\u51b2\u4ecd\u5728\u8fdb\u884c\uff0c\u65f6\u957f\u7edf\u8ba1\u81f3\u590d\u5236\u65f6\u523b"
                        : "").append("\n\u5f53\u524d\u7f13\u51b2\u4f59\u91cf\uff1a");
        Locale locale = Locale.ROOT;
        // Example: a bufferedAheadMs of 2300 prints as 2.3. cacheBytes is divided by 1,048,576 to
        // give MiB, so 3,145,728 bytes prints as 3.00.
        report.append(String.format(locale, "%.1f \u79d2", stats.bufferedAheadMs / 1000.0))
                .append("\n\u672c\u8f6e\u51c6\u5907\u5df2\u8bb0\u5f55\u7f13\u5b58\u8bfb\u53d6\uff1a")
                .append(stats.route == 2 ? "\u79bb\u7ebf\u64ad\u653e"
                        : String.format(locale, "%.2f MiB", stats.cacheBytes / 1.048576E06)
                        .concat("\uff08\u5a92\u4f53\u8bfb\u53d6\u7ed3\u675f\u65f6\u6c47\u603b\uff09"))
                .append("\n\u6700\u8fd1\u5a92\u4f53\u4f20\u8f93\u6837\u672c\uff1a")
                .append(stats.route == 2 ? "\u672c\u673a\u7f13\u5b58\uff0c\u4e0d\u8ba1\u7f51\u7edc\u541e\u5410"
                        : PlaybackMetrics2.formatRate(stats.sampleThroughput))
                .append("\n\u6837\u672c\u7a97\u53e3\uff1a").append(stats.sampleWindowMs).append(" ms / ").append(stats.sampleBytes)
                .append(" bytes\n\u6837\u672c\u8ddd\u4eca\uff1a");
        String notApplicable = "\u4e0d\u9002\u7528";
        String sampleAge;
        // A negative sampleAt means no transfer sample has been reported yet; otherwise the
        // sample's age is shown, floored at 0.
        if (stats.route == 2) {
            sampleAge = "\u4e0d\u9002\u7528";
        } else if (stats.sampleAt < 0L) {
            sampleAge = "\u5c1a\u672a\u62a5\u544a";
        } else {
            sampleAge = PlaybackMetrics2.formatMs(Math.max(0L, SystemClock.elapsedRealtime() - stats.sampleAt));
        }
        report.append(sampleAge).append("\n\u5a92\u4f53\u5e26\u5bbd\u4f30\u8ba1\uff1a")
                .append(stats.route != 2 ? PlaybackMetrics2.formatRate(stats.bandwidthEstimate) : notApplicable)
                .append("\n\uff08Media3 \u6700\u8fd1\u4e00\u6b21\u5a92\u4f53\u52a0\u8f7d\u6837\u672c\uff1b\u4e0d\u542b\u89e3\u6790 API\uff0c\u4e0d\u4ee3\u8868\u6574\u7247\u5e73\u5747\uff09\n\u5f53\u524d\u89c6\u9891\u8f68\u7801\u7387\uff1a")
                .append(PlaybackMetrics2.formatRate(stats.videoBitrate))
                .append("\uff08\u4e0d\u542b\u97f3\u9891\u4e0e\u4f20\u8f93\u5f00\u9500\uff09\n\u89c6\u9891\u8f68\uff1a")
                .append(stats.videoWidth).append(" \u00d7 ").append(stats.videoHeight).append(" / ").append(stats.videoMime)
                .append("\n\u89e3\u7801\u5668\uff1a").append(stats.decoderName).append("\n\u5df2\u62a5\u544a\u4e22\u5e27\uff1a")
                .append(stats.droppedFrames)
                .append("\uff08\u672c\u9875\u9762\u7d2f\u8ba1\uff0c\u4e0d\u80fd\u5355\u72ec\u5224\u65ad\u89e3\u7801\u74f6\u9888\uff09\n\u6700\u8fd1\u9519\u8bef\u7c7b\u522b\uff1a");
        // Category numbers match those given to recordError; startPlayback, for example, records 9
        // for a setup failure. 0 means no error has been recorded.
        int category = stats.errorCategory;
        String categoryName;
        if (category == 0) {
            categoryName = "\u65e0";
        } else {
            switch (category) {
                case 1:
                    categoryName = "NETWORK";
                    break;
                case 2:
                    categoryName = "EXPIRED";
                    break;
                case 3:
                    categoryName = "AUTH";
                    break;
                case 4:
                    categoryName = "NOT_FOUND";
                    break;
                case 5:
                    categoryName = "DECODER";
                    break;
                case 6:
                    categoryName = "FORMAT";
                    break;
                case 7:
                    categoryName = "DRM";
                    break;
                case 8:
                    categoryName = "OFFLINE";
                    break;
                case 9:
                    categoryName = "OTHER";
                    break;
                case 10:
                    categoryName = "STORAGE";
                    break;
                default:
                    throw null;
            }
        }
        String summary = report.append(categoryName)
                .append("\n\n\u6700\u8fd1\u4e8b\u4ef6\uff08\u6700\u591a 48 \u6761\uff0c\u65f6\u95f4\u4ece\u672c\u6b21\u9875\u9762\u5f00\u59cb\uff09\uff1a\n")
                .append((Object) events).toString();
        // The same summary string is shown in the panel and handed to the panel's action.
        showMessagePanel("\u64ad\u653e\u8bca\u65ad", summary, "\u590d\u5236\u6458\u8981", new PanelAction(this, summary, 7));
    }

    public final void loadLocalVideo() {
        // Any earlier readiness request is cancelled, and the generation is incremented so only
        // this request's PlayerCallback counts as current.
        if (loadToken != null) loadToken.cancel();
        int generation = ++requestGeneration;
        showStatus("正在读取本机视频…", true, false);
        loadToken = DownloadHelper.requestReady(this,
                new PlayerCallback(this, generation));
    }

    /**
     * With no player, a press only retries, and only when an error is showing. The value 4 is the
     * one savePosition records as completed; a press in that state takes its own branch instead of
     * the getPlayWhenReady() toggle.
     */
    public final void togglePlayPause() {
        if (player == null) {
            if (showingError) resetAndRetry();
            return;
        }
        if (player.getPlaybackState() == 4) {
            // Seeking to 0 before play restarts a finished video from the beginning.
            player.seekTo(0L);
            player.play();
        } else if (player.getPlayWhenReady()) {
            player.pause();
        } else {
            player.play();
        }
        scheduleHide();
    }

    public final String cacheKey() {
        // Example: a catalogue card gives ["source","category",key-or-id,road,episode] as a JSON
        // string, and "key" is preferred over "id". Playlists, cards without either id, and a null
        // card all give "".
        if (playlistUrl.isEmpty() && card != null) {
            String stableId = card.optString("key", card.optString("id"));
            if (stableId.isEmpty()) {
                return "";
            }
            return new JSONArray()
                    .put(card.optString("source"))
                    .put(card.optString("category"))
                    .put(stableId)
                    .put(roadIndex)
                    .put(episodeIndex)
                    .toString();
        }
        return "";
    }

    public final void startPlayback() {
        PlaybackMetrics2 stats = playbackStats;
        // Guards: only while started, for the same account, with a resolved address, and when no
        // player exists. Callers must call releasePlayer first to rebuild the player.
        if (!started || !checkAccountValid() || resolvedUrl.isEmpty() || player != null) {
            return;
        }
        try {
            showStatus("正在缓冲…", true, false);
            DataSource.Factory sourceFactory;
            RequestFactory playbackDataSource;
            if (!offlineId.isEmpty()) {
                DownloadHelper store = offlineStore;
                // If the download store or item is not ready yet, the offline item is loaded
                // first; its callback is expected to come back here.
                if (store == null || offlineItem == null) {
                    loadLocalVideo();
                    return;
                }
                CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory();
                sourceFactory = cacheFactory;
                cacheFactory.setCache(store.cache);
                // A null write sink makes the cache read-only, so playback never writes into the
                // downloaded data.
                cacheFactory.setCacheWriteDataSinkFactory(null);
                cacheFactory.setCacheKeyFactory(new FixedCacheKeyFactory(offlineId, 0));
                playbackDataSource = null;
            } else {
                String userAgent = "ObdaDor-Android/2.5.9";
                // For direct connections the source's own headers are sent, and its User-Agent is
                // used when present; relay requests always use the built-in agent.
                if (directConnect && sourceInfo != null) {
                    userAgent = (String) ((Map) sourceInfo.third).getOrDefault("User-Agent", "ObdaDor-Android/2.5.9");
                }
                OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(directConnect ? directHttpClient : relayHttpClient);
                factory.setUserAgent(userAgent);
                HashMap<String, String> values = new HashMap<>();
                if (directConnect && sourceInfo != null) {
                    factory.setDefaultRequestProperties((Map) sourceInfo.third);
                    values.putAll((Map) sourceInfo.third);
                }
                values.put("User-Agent", userAgent);
                String cacheKey = cacheKey();
                String owner = playbackOwner;
                PlaybackCache playbackCache = NetUtils.getInstance(this);
                playbackCache.scheduleCacheInit();
                Context applicationContext = getApplicationContext();
                // Case-insensitive ordering, so a header such as "user-agent" from the source and
                // the "User-Agent" put above end up as one entry.
                TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                headers.putAll(values);
                MediaCodecAdapterFactory localSource = new MediaCodecAdapterFactory(applicationContext);
                playbackDataSource = new RequestFactory(
                        factory,
                        new CacheSnapshotter(playbackCache, 0),
                        localSource,
                        cacheKey,
                        headers,
                        owner);
                sourceFactory = playbackDataSource;
            }
            // Kept so updateProgress and releasePlayer can read bytesRead; it is null for offline
            // playback.
            dataSource = playbackDataSource;
            loadStartMs = SystemClock.elapsedRealtime();
            switchingSource = false;
            stats.onPrepare();
            DefaultLoadControl loadControl = BufferConfig.createForDevice(this, !offlineId.isEmpty()).createLoadControl();
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(sourceFactory);
            builder.setMediaSourceFactory(mediaSourceFactory);
            builder.setLoadControl(loadControl);
            player = builder.build();
            // Media3 constants: content type 3 is movie and usage 1 is media. The true argument
            // lets the player manage audio focus, and becoming-noisy handling pauses when audio
            // output is unplugged.
            player.setAudioAttributes(new AudioAttributes.Builder().setContentType(3).setUsage(1).build(), true);
            ExoPlayer createdPlayer = player;
            createdPlayer.setHandleAudioBecomingNoisy(true);
            playerView.setPlayer(player);
            cacheSession = PlayerAppUtils.createPlayerSession(this, player);
            ExoPlayer listenedPlayer = player;
            listenedPlayer.addListener(new PlayerEventListener(this, listenedPlayer, playbackDataSource));
            listenedPlayer.addAnalyticsListener(new PlayerStatsListener(this, listenedPlayer));

            String url = resolvedUrl;
            Uri uri = url == null ? null : Uri.parse(url);
            // The MIME hint is the HLS type for "hls" and video/mp4 for "mp4". For anything else
            // it is null, and Media3 infers the format from the URI.
            String mimeType = streamType.equals("hls")
                    ? "application/x-mpegURL" : streamType.equals("mp4")
                    ? "video/mp4" : null;
            MediaItem media;
            if (!offlineId.isEmpty()) {
                media = DownloadHelper.toMediaItem(offlineItem);
            } else {
                media = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();
            }
            MediaItem.Builder mediaBuilder = media.buildUpon();
            MediaMetadata.Builder titleBuilder = new MediaMetadata.Builder();
            titleBuilder.setTitle(title.isEmpty() ? "视频播放" : title);
            titleBuilder.setSubtitle(currentEpisodeTitle());
            mediaBuilder.setMediaMetadata(titleBuilder.build());
            MediaItem titledMedia = mediaBuilder.build();

            ExoPlayer configuredPlayer = player;
            TrackSelectionParameters params = configuredPlayer.getTrackSelectionParameters();
            Tracks noTracks = Tracks.EMPTY;
            // Track preferences are applied against empty tracks because none are known before
            // prepare; applyTrackPreferences folds them against real tracks later.
            configuredPlayer.setTrackSelectionParameters(textPreference.apply(audioPreference.apply(params, noTracks), noTracks));
            player.setMediaItems(ImmutableList.of(titledMedia));
            // Position and speed are set before prepare, so loading starts at resumePosition with
            // the saved rate.
            player.seekTo(resumePosition);
            player.setPlaybackSpeed(playbackSpeed);
            player.prepare();
            player.setPlayWhenReady(playWhenReady);
            scheduleHide();
        } catch (Exception failure) {
            stats.recordError(9, 0, 0);
            showErrorState(!offlineId.isEmpty() ? 8 : 9);
        }
    }

    /**
     * Detaches the session and the player, and keeps the final byte count for diagnostics. The
     * player field and the view are cleared before release() runs, so any code reading player during
     * the release sees null. Exceptions while closing the session are swallowed, so the player is
     * still released.
     */
    public final void releasePlayer() {
        cancelAutoHide();
        clearOverlays();
        // playbackStats.onRelease is called before the player goes away, and loadStartMs is reset
        // so no new load appears to be in progress.
        playbackStats.onRelease();
        loadStartMs = 0L;
        MediaSession mediaSession = cacheSession;
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (Exception ignored) {
            }
            cacheSession = null;
        }
        if (player != null) {
            ExoPlayer releasingPlayer = player;
            player = null;
            playerView.setPlayer(null);
            releasingPlayer.release();
        }
        // player is already null at this point, so videoFormat is null and the quality button
        // returns to its default label.
        ExoPlayer current = player;
        Format videoFormat;
        if (current == null) {
            videoFormat = null;
        } else {
            videoFormat = current.getVideoFormat();
        }
        refreshQualityLabel(videoFormat);
        RequestFactory source = dataSource;
        if (source != null) {
            // The final byte count is kept for diagnostics after the source is dropped.
            playbackStats.cacheBytes = Math.max(0L, source.bytesRead.get());
            dataSource = null;
        }
        if (playerView != null) playerView.setKeepScreenOn(false);
    }

    public final void refreshQualityLabel(Format format) {
        if (qualityButton == null) {
            return;
        }
        int height;
        String label;
        // Example: a format 1080 pixels high shows "1080P" with a "current" content description. A
        // null format or a height of 0 or less shows the default label.
        if (format != null && (height = format.height) > 0) {
            label = height + "P";
        } else {
            label = "画质";
        }
        qualityButton.setText(label);
        qualityButton.setContentDescription(!label.equals("画质") ? "画质，当前 ".concat(label) : label);
    }

    public final void resetAndRetry() {
        // Manual retry: state is saved before the player is released so the position survives.
        // Then retry counters, the terminal error and the fallback flags are cleared, so the
        // preferred line is tried again with a fresh address.
        savePlaybackState();
        cancelPendingLoad();
        releasePlayer();
        retryState.left = 0;
        retryState.top = 0;
        terminalErrorKind = 0;
        relayFallbackUsed = false;
        needsAddressRefresh = false;
        resolvedUrl = "";
        requestPlaybackUrl();
    }

    public final void showErrorState(int kind) {
        // The position is saved before release, and terminalErrorKind is set after it, so onStart
        // shows this error again instead of reloading.
        savePlaybackState();
        cancelPendingLoad();
        releasePlayer();
        terminalErrorKind = kind;
        showStatus(ViewPosition.describeError(kind), false, true);
    }

    public final void requestPlaybackUrl() {
        if (!started || !checkAccountValid()) return;
        if (!offlineId.isEmpty()) {
            loadLocalVideo();
            return;
        }
        Owner requestToken = requestOwner;
        // Older address requests are cancelled and sourceInfo cleared, so resolveLineState cannot
        // use an address left over from a previous request.
        requestToken.cancelAll();
        sourceInfo = null;
        needsAddressRefresh = true;
        loadStartMs = 0L;
        // The PlayerCallback carries this generation; a reply that arrives after another load or
        // cancel no longer matches.
        int generation = ++requestGeneration;
        PlaybackMetrics2 stats = playbackStats;
        stats.resolveStartedAt = SystemClock.elapsedRealtime();
        stats.logEvent(1);
        showStatus("正在连接片源…", true, false);
        statusRow.setText("等待缓冲");
        scheduleHide();
        PlayerCallback callback = new PlayerCallback(this, generation);
        // Three endpoints: playlists are POSTed, anime episodes are resolved by episode id, and
        // everything else is requested by card id plus road and episode indexes. Precondition:
        // card is non-null when playlistUrl is empty.
        if (!playlistUrl.isEmpty()) {
            session.post("/mp4player/api/playlist-playback", ApiClient.jsonOf("url", playlistUrl),
                    callback);
            return;
        }
        if ("anime".equals(card.optString("category"))) {
            // A missing road, episode or id in detail throws, and that is reported as error kind 9
            // without sending a request.
            try {
                String episodeId = detail.getJSONArray("roads")
                        .getJSONObject(roadIndex)
                        .getJSONArray("episodes")
                        .getJSONObject(episodeIndex)
                        .getString("id");
                session.get("/mp4player/api/resolve?id=" + ApiClient.urlEncode(episodeId),
                        requestToken, callback);
                return;
            } catch (Exception ignored) {
                showErrorState(9);
                return;
            }
        }
        String url = "/mp4player/api/playback?id="
                + ApiClient.urlEncode(card.optString("id"))
                + "&road=" + roadIndex
                + "&episode=" + episodeIndex;
        session.get(url, requestToken,
                callback);
    }

    public final boolean retryWithBackoff(boolean refreshAddress) {
        ViewPosition policy = retryState;
        int attempt = policy.left;
        long delay;
        // Example: attempt 0 waits 1000 ms, attempt 1 waits 3000 ms, and from the third call on it
        // returns false without scheduling, so the caller must handle the failure.
        if (attempt >= 2) {
            delay = -1L;
        } else {
            policy.left = attempt + 1;
            delay = (new long[]{1000L, 3000L})[attempt];
        }
        if (delay < 0) return false;
        scheduleReconnect(delay, refreshAddress);
        return true;
    }

    public final void scheduleReconnect(long delayMs, boolean refreshAddress) {
        savePlaybackState();
        cancelPendingLoad();
        releasePlayer();
        // ORed in, so a pending refresh request is not lost when a later retry does not ask for
        // one.
        needsAddressRefresh |= refreshAddress;
        // This generation is read after cancelPendingLoad has incremented it, so the reconnect
        // task is current only until another load or cancel happens.
        int generation = requestGeneration;
        playbackStats.logEvent(11, refreshAddress ? 1L : 0L, delayMs);
        showStatus(refreshAddress ? "正在更新播放地址…"
                : "网络波动，正在重新连接…", true, false);
        PlaybackResumeRunnable task = pendingReconnect = new PlaybackResumeRunnable(this, generation, refreshAddress);
        mainHandler.postDelayed(task, delayMs);
    }

    public final void savePlaybackState() {
        if (!checkAccountValid()) return;
        if (player != null) {
            // A finished video (state 4) is saved at position 0, so the next open starts over.
            resumePosition = player.getPlaybackState() != 4
                    ? Math.max(0L, player.getCurrentPosition()) : 0L;
            playWhenReady = player.getPlayWhenReady();
            // While controlHelper.wasShowing is set, the player's current speed is not copied and
            // playbackSpeed keeps its earlier value.
            if (controlHelper == null || !controlHelper.wasShowing)
                playbackSpeed = player.getPlaybackParameters().speed;
            savePosition(resumePosition);
        }
    }

    public final void savePosition(long positionMs) {
        // Offline progress goes into its own preferences file keyed by offlineId and skips the
        // history logic below.
        if (!offlineId.isEmpty()) {
            getSharedPreferences("offline-progress", MODE_PRIVATE)
                    .edit().putLong(offlineId, positionMs).apply();
            return;
        }
        // Nothing is written once the session user differs from the account that opened this
        // screen.
        if (!Objects.equals(playbackOwner, JsonStore.resolveUserId(session))) return;
        jsonStore.prefs.edit().putLong("position:" + historyKey(), Math.max(0L, positionMs)).apply();
        // History entries are written only for catalogue items with a known duration, and only
        // when ready (3), ended (4) or past position 0, so a fresh load does not overwrite history
        // with zeros.
        if (!playlistUrl.isEmpty() || card == null) return;
        if (player == null || player.getDuration() <= 0L) return;
        if (player.getPlaybackState() != 3 && player.getPlaybackState() != 4 && player.getCurrentPosition() <= 0L) return;
        JsonStore store = jsonStore;
        JSONObject episode = PlayerAppUtils.findEpisode(detail, roadIndex, episodeIndex);
        long position = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        boolean completed = player.getPlaybackState() == 4;
        JSONObject entry = PlayerAppUtils.sanitizeWorkCard(card);
        if (entry == null) return;
        String episodeKey = episode == null ? "" : episode.optString("episodeKey");
        if (!PlayerAppUtils.isEpisodeKey(episodeKey)) {
            episodeKey = "";
        }
        // Clamp to 30 days so corrupt durations cannot poison the history entry
        long safeDuration = Math.max(0L, Math.min(2592000000L, duration));
        // Example: a duration of 5,400,000 ms with a position of 6,000,000 ms stores positionMs
        // 5,400,000; a negative duration stores 0 for both.
        long safePosition = Math.max(0L, Math.min(safeDuration, position));
        try {
            JSONObject watch = new JSONObject().put("episodeKey", episodeKey)
                    .put("episodeName", episode == null ? "" : episode.optString("name"))
                    .put("positionMs", safePosition).put("durationMs", safeDuration).put("completed", completed)
                    .put("updatedAt", System.currentTimeMillis());
            synchronized (store.lock) {
                JSONObject existing = store.findInHistory(entry);
                JSONObject previous = existing == null ? null : existing.optJSONObject("watch");
                // An identical episode, name, position, duration and completed flag returns early
                // without touching preferences or queueing a sync.
                if (previous != null && previous.optString("episodeKey").equals(episodeKey)
                        && previous.optString("episodeName").equals(watch.optString("episodeName"))
                        && previous.optLong("positionMs") == safePosition
                        && previous.optLong("durationMs") == safeDuration
                        && previous.optBoolean("completed") == completed) {
                    return;
                }
                entry.put("watch", watch).put("libraryUpdatedAt", System.currentTimeMillis());
                SharedPreferences.Editor editor = store.prefs.edit();
                // The history write, the per-episode position and the sync queue entry go into one
                // editor under store.lock and are applied together.
                editor.putString("history", JsonStore.mergeItemInto(store.readArrayPref("history"), entry, false).toString());
                if (!episodeKey.isEmpty()) {
                    // A completed episode stores 0, so reopening it starts from the beginning.
                    editor.putLong("episode-position:".concat(episodeKey), completed ? 0L : Math.max(0L, position));
                }
                store.enqueueSync(editor, "history", entry, false);
                editor.apply();
            }
            store.notifyChanged(false);
        } catch (JSONException ignored) {
        }
    }

    public final String historyKey() {
        // Example: a playlist key is "m3u:" plus the hex of the URL's hashCode; a catalogue key is
        // the item key followed by ":road:episode".
        if (!playlistUrl.isEmpty()) return "m3u:" + Integer.toHexString(playlistUrl.hashCode());
        if (card == null) return "";
        return JsonStore.itemKey(card) + ":" + roadIndex + ":" + episodeIndex;
    }

    public final long loadSavedPosition() {
        if (playlistUrl.isEmpty()) {
            String key = historyKey();
            SharedPreferences prefs = jsonStore.prefs;
            JSONObject episode = PlayerAppUtils.findEpisode(detail, roadIndex, episodeIndex);
            String episodeKey = episode == null ? "" : episode.optString("episodeKey");
            // A valid episodeKey takes priority over the road/episode key; it gives 0 when detail
            // no longer has that episode's position.
            if (PlayerAppUtils.isEpisodeKey(episodeKey)) {
                if (PlayerAppUtils.findEpisodePosition(detail, episodeKey) == null) {
                    return 0L;
                }
                return prefs.getLong("episode-position:" + episodeKey, 0L);
            }
            return prefs.getLong("position:" + key, 0L);
        }
        return jsonStore.prefs.getLong("position:" + historyKey(), 0L);
    }

    public final void selectEpisode(int road, int episode) {
        if (!checkAccountValid()) {
            return;
        }
        // Choosing the current episode only shows the controls.
        if (road == roadIndex && episode == episodeIndex) {
            scheduleHide();
            return;
        }
        // The old episode's position is saved before the indexes change, and counters and fallback
        // flags are reset so the new episode starts with a clean retry state.
        savePlaybackState();
        cancelPendingLoad();
        releasePlayer();
        retryState.left = 0;
        retryState.top = 0;
        terminalErrorKind = 0;
        relayFallbackUsed = false;
        needsAddressRefresh = false;
        roadIndex = road;
        episodeIndex = episode;
        // Example: descending with 100 episodes and episode 10 gives (99-10)/60 = 1, the second
        // group.
        pageIndex = (descending && currentEpisodes() != null ? currentEpisodes().length() - 1 - episodeIndex : episodeIndex) / 60;
        resumePosition = loadSavedPosition();
        playWhenReady = true;
        resolvedUrl = "";
        renderDetail();
        requestPlaybackUrl();
    }

    public final void updateLayout() {
        if (playerHostFrame == null) return;
        boolean pipMode = isInPip();
        boolean full = fullscreen;
        // orientation 2 is landscape. The picture button appears only in landscape fullscreen
        // outside picture-in-picture, and an open display menu is closed when it hides.
        boolean showPicture = full && !isInPip() && getResources().getConfiguration().orientation == 2;

        pictureButton.setVisibility(showPicture ? View.VISIBLE : View.GONE);
        if (!showPicture && menuOverlay != null) clearOverlays();
        topBar.setVisibility(!full && !pipMode ? View.VISIBLE : View.GONE);
        statusBar.setVisibility(!full && !pipMode ? View.VISIBLE : View.GONE);
        scroll.setVisibility(!full && !pipMode ? View.VISIBLE : View.GONE);
        rootLayout.setBackgroundColor(!full && !pipMode
                ? bgColor : Color.BLACK);
        controlsLayer.setVisibility(pipMode ? View.GONE : View.VISIBLE);

        ControlIconView toggle = fullscreenButton;
        toggle.iconType = full ? 4 : 3;
        toggle.setContentDescription(full ? "退出全屏" : "全屏");
        toggle.invalidate();
        applyDisplayPrefs();
        updatePlayerHeight();

        // In picture-in-picture, overlays, controls, the buffer bar and the loading bubble are all
        // hidden and the spinner stopped. The method returns before the system bars are touched.
        if (pipMode) {
            clearOverlays();
            showControls(false);
            bufferBar.setVisibility(View.GONE);
            loadingBubble.setVisibility(View.GONE);
            LoadingSpinnerView spinner = loadingIndicator;
            spinner.running = false;
            spinner.updateAnimation();
            spinner.invalidate();
            return;
        }
        Window window = getWindow();
        WindowInsetsControllerCompat windowBars = new WindowInsetsControllerCompat(window, rootLayout);
        // Light status and navigation icons are used only in the non-fullscreen, light theme.
        // Fullscreen hides the system bars, and they reappear briefly on a swipe.
        windowBars.setAppearanceLightStatusBars(!full && !darkMode);
        windowBars.setAppearanceLightNavigationBars(!full && !darkMode);
        getWindow().setStatusBarColor(full ? Color.BLACK : bgColor);
        getWindow().setNavigationBarColor(!full ? bgColor : Color.BLACK);
        if (full) {
            windowBars.hide(WindowInsetsCompat.Type.systemBars());
            windowBars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            windowBars.show(WindowInsetsCompat.Type.systemBars());
        }
        // showStatus is called again so the loading bubble and spinner follow the new mode; an
        // error keeps its text.
        if (showingError) {
            showStatus(loadingText.getText().toString(), false, true);
        } else if (player != null && player.getPlaybackState() == 2) {
            showStatus("正在缓冲…", true, false);
        }
        scheduleHide();
    }

    public final void applyDisplayPrefs() {
        AspectRatioController video = playerView;
        if (video == null) return;
        TrackKey preferences = displayPreference;
        if (preferences == null) return;
        // Returns early before onCreate sets playerView and displayPreference.
        video.setDisplayPreferences(preferences);
        playerView.setPictureInPictureDisplay(isInPip());
        WindowInsetsApplier host = playerHost;
        if (host != null) {
            LinearLayout root = rootLayout;
            FrameLayout controls = controlsLayer;
            AspectRatioController videoView = playerView;
            boolean full = fullscreen;
            boolean pip = isInPip();
            boolean avoidCutout = displayPreference.flag;
            LayoutChangeListener2 listener = host.layoutListener;
            View previousRoot = host.rootLayout;
            // When the root view changes, the layout listener moves to the new root and the cached
            // insets are dropped.
            if (previousRoot != root) {
                if (previousRoot != null) {
                    previousRoot.removeOnLayoutChangeListener(listener);
                }
                host.rootLayout = root;
                host.insetsCompat = null;
                if (root != null) {
                    root.addOnLayoutChangeListener(listener);
                }
            }
            host.topFrame = controls;
            host.bottomView = videoView;
            host.fullscreen = full;
            host.hidden = pip;
            host.keepBottom = avoidCutout;
            Window window = host.window;
            int sdk = Build.VERSION.SDK_INT;
            // Cutout modes 1 (short edges, API 28+) and 3 (always, API 30+) let fullscreen video
            // draw into the cutout area; other states use host.cutoutMode.
            if (sdk >= 28) {
                int cutoutMode;
                if (full && !pip) {
                    cutoutMode = sdk >= 30 ? 3 : 1;
                } else {
                    cutoutMode = host.cutoutMode;
                }
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (attributes.layoutInDisplayCutoutMode != cutoutMode) {
                    attributes.layoutInDisplayCutoutMode = cutoutMode;
                    window.setAttributes(attributes);
                }
            }
            // Inset sources in order: the root's current insets, else the last cached ones, else
            // zero margins (plus zero root padding in fullscreen or picture-in-picture). A fresh
            // inset pass is then requested.
            if (root != null) {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
                if (insets != null) {
                    host.applyWindowInsets(root, insets);
                } else {
                    WindowInsetsCompat lastInsets = host.insetsCompat;
                    if (lastInsets != null) {
                        host.applyWindowInsets(root, lastInsets);
                    } else {
                        Insets none = Insets.ZERO;
                        WindowInsetsApplier.applyMargins(host.topFrame, none);
                        WindowInsetsApplier.applyMargins(host.bottomView, none);
                        WindowInsetsApplier.applyMargins(host.overlayFrame, none);
                        if (full || pip) {
                            WindowInsetsApplier.applyPadding(root, none);
                        }
                    }
                }
                ViewCompat.requestApplyInsets(root);
            }
        }
        // The scrim and each open overlay are told about a fullscreen change, and each one is laid
        // out again only when its flag actually differs.
        ShadeOverlayView shade = scrim;
        if (shade != null && shade.fullscreen != fullscreen) {
            shade.fullscreen = fullscreen;
            shade.update();
        }
        DisplaySettingsOverlay menu = menuOverlay;
        if (menu != null && menu.landscape != fullscreen) {
            menu.landscape = fullscreen;
            menu.requestLayout();
        }
        PlayerMenuOverlay sheet = gestureOverlay;
        if (sheet != null && sheet.fullscreen != fullscreen) {
            sheet.fullscreen = fullscreen;
            sheet.requestLayout();
        }
        QuickOverlay popup = displayOverlay;
        if (popup != null && popup.fullscreen != fullscreen) {
            popup.fullscreen = fullscreen;
            popup.requestLayout();
        }
    }

    public final void renderDetail() {
        if (episodeList == null) return;
        // The whole list is rebuilt from scratch on every call, so button states always reflect
        // the current indexes and order.
        episodeList.removeAllViews();
        if (titleView != null) {
            titleView.setText(this.title
                    + (currentEpisodeTitle().isEmpty() ? "" : " · " + currentEpisodeTitle()));
        }
        // A null card means playlist or offline playback without catalogue data: only a title and
        // a type line are shown.
        if (card == null) {
            TextView title = createTextView(20, textColor, this.title.isEmpty() ? "网络视频" : this.title);
            title.setTypeface(null, Typeface.BOLD);
            episodeList.addView(title);
            addSpacer(8);
            episodeList.addView(createTextView(13, hintColor,
                    offlineId.isEmpty() ? "网络播放列表" : "本机视频"));
            addSpacer(20);
        } else {
            LinearLayout info = createRow();
            info.setGravity(Gravity.TOP);
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(roundedBackground(surfaceColor, 6));
            thumb.setClipToOutline(true);
            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(68), dp(98));
            thumbParams.setMargins(0, 0, dp(14), 0);
            info.addView(thumb, thumbParams);
            if (offlineId.isEmpty()) {
                PosterLoader.loadCover(thumb, card, detail,
                        dp(68), dp(98));
            } else {
                thumb.setImageResource(R.drawable.brand_original_hd);
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            LinearLayout meta = createColumn();
            TextView title = createTextView(20, textColor, this.title);
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title);
            String subline;
            if (detail == null) subline = sourceName();
            else {
                ArrayList<String> metaParts = new ArrayList<>();
                for (String key : new String[]{"year", "region", "genre"}) {
                    String value = detail.optString(key).trim();
                    if (!value.isEmpty()) metaParts.add(value);
                }
                if (!sourceName().isEmpty()) metaParts.add(sourceName());
                subline = TextUtils.join(" · ", metaParts);
            }
            TextView sub = createTextView(12, hintColor, subline);
            sub.setPadding(0, dp(8), 0, dp(10));
            meta.addView(sub);
            JsonStore store = jsonStore;
            Button favorite = createButton(
                    store.isFavorite(card) ? "已收藏" : "收藏",
                    new PlayerActionTask(this, 5), false);
            favorite.setOnClickListener(new FavoriteClickListener(
                    this, store, favorite, 1));
            ViewGroup actions = createRow();
            actions.addView(favorite, new LinearLayout.LayoutParams(dp(82), dp(34)));
            if (offlineId.isEmpty()) {
                Button download = createButton("下载本集",
                        new PlayerActionTask(this, 10), false);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(92), dp(34));
                layout.leftMargin = dp(8);
                actions.addView(download, layout);
            }
            meta.addView(actions);
            info.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            episodeList.addView(info);
            addSpacer(14);
            String description = detail == null ? "" : detail.optString("description");
            if (!description.isEmpty()) {
                String plainDescription = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                        .toString().trim();
                TextView summary = createTextView(13, hintColor, plainDescription);
                summary.setLineSpacing(dp(3), 1);
                summary.setMaxLines(3);
                summary.setEllipsize(TextUtils.TruncateAt.END);
                summary.setOnClickListener(new ExpandClickListener(summary, 1));
                episodeList.addView(summary);
                addSpacer(20);
            }
        }

        View divider = new View(this);
        // The divider uses hintColor's RGB with alpha 0x30.
        divider.setBackgroundColor(0x30000000 | (hintColor & 0x00FFFFFF));
        episodeList.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        addSpacer(14);

        // The offline layout ends after the download shortcut, and the next-episode button is
        // disabled.
        if (!offlineId.isEmpty()) {
            episodeList.addView(createTextView(16, textColor,
                    "离线观看" + (!currentEpisodeTitle().isEmpty() ? " · " + currentEpisodeTitle() : "")));
            if (offlineItem == null) {
                addSpacer(8);
                episodeList.addView(createTextView(13, hintColor, "正在读取下载信息…"));
            }
            addSpacer(16);
            episodeList.addView(createButton("查看全部下载", new PlayerActionTask(this, 11), false),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            nextEpisodeButton.setEnabled(false);
            return;
        }
        JSONArray roads = detail == null ? null : detail.optJSONArray("roads");
        if (roads == null || roads.length() == 0) {
            episodeList.addView(createTextView(16, textColor, "播放操作"));
            addSpacer(10);
            episodeList.addView(createButton("重新加载视频", new PlayerActionTask(this, 4), false),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
            nextEpisodeButton.setEnabled(false);
            return;
        }
        // Clamped so an index from the intent or saved state that is out of range still shows a
        // valid road.
        roadIndex = Math.max(0, Math.min(roadIndex, roads.length() - 1));

        LinearLayout header = createRow();
        TextView heading = createTextView(17, textColor, "选集");
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(40), 1));
        TextView order = createActionText(descending ? "正序 ↑" : "倒序 ↓", new PlayerActionTask(this, 12));
        order.setTextColor(dividerColor);
        header.addView(order, new LinearLayout.LayoutParams(dp(70), dp(40)));
        episodeList.addView(header);

        LinearLayout sourceBar = createRow();
        JSONObject road = roads.optJSONObject(roadIndex);
        String roadName = road == null ? "线路 1" : road.optString("name", "线路 " + (roadIndex + 1));
        routeButton = createActionText(sourceName() + " · "
                + roadName + "  ▾", new PlayerActionTask(this, 13));
        routeButton.setGravity(Gravity.CENTER_VERTICAL);
        routeButton.setTextColor(hintColor);
        sourceBar.addView(routeButton, new LinearLayout.LayoutParams(0, dp(38), 1));
        TextView changeSource = createActionText("换个来源", new PlayerActionTask(this, 14));
        changeSource.setTextColor(dividerColor);
        sourceBar.addView(changeSource, new LinearLayout.LayoutParams(dp(82), dp(38)));
        episodeList.addView(sourceBar);

        JSONArray episodes = currentEpisodes();
        int episodeCount = episodes == null ? 0 : episodes.length();
        countLabel = createTextView(12, hintColor,
                episodeCount + " 集 / 版本 · " + currentEpisodeTitle());
        countLabel.setPadding(0, 0, 0, dp(10));
        episodeList.addView(countLabel);
        // Next episode is enabled only when episodeIndex+1 exists, counted in data order whatever
        // the display order.
        nextEpisodeButton.setEnabled(episodeIndex + 1 < episodeCount);

        int pageSize = 60;
        // Example: 125 episodes make 3 groups of 60, and pageIndex is clamped to 0..2. The pager
        // appears only when there is more than one group.
        int pageCount = Math.max(1, (episodeCount + pageSize - 1) / pageSize);
        pageIndex = Math.min(pageIndex, pageCount - 1);
        if (pageCount > 1) {
            ViewGroup pager = createRow();
            Button previousPage = createButton("上一组",
                    new PlayerActionTask(this, 15), false);
            previousPage.setEnabled(pageIndex > 0);
            pager.addView(previousPage, new LinearLayout.LayoutParams(dp(80), dp(38)));
            TextView pageLabel = createTextView(13, dividerColor,
                    (pageIndex + 1) + " / " + pageCount + " 组  ▾");
            pageLabel.setGravity(Gravity.CENTER);
            pageLabel.setOnClickListener(new EpisodeGroupClickListener(
                    this, pageCount, episodeCount));
            pager.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(38), 1));
            Button nextPage = createButton("下一组",
                    new DeferredAction(this, pageCount, 0), false);
            nextPage.setEnabled(pageIndex + 1 < pageCount);
            pager.addView(nextPage, new LinearLayout.LayoutParams(dp(80), dp(38)));
            episodeList.addView(pager);
            addSpacer(10);
        }

        int columns = 3;
        int start = pageIndex * pageSize;
        int end = Math.min(episodeCount, start + pageSize);
        LinearLayout rowView = null;
        // Each group starts at a multiple of 60, which is also a multiple of 3, so i % 3 gives the
        // column within the group's grid.
        for (int i = start; i < end; i++) {
            int column = i % columns;
            if (column == 0) {
                rowView = createRow();
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
                rowParams.bottomMargin = dp(8);
                episodeList.addView(rowView, rowParams);
            }
            // In descending mode the list is walked from the end, so button i shows episode
            // count-1-i.
            int realIndex = descending ? episodeCount - 1 - i : i;
            JSONObject episode = episodes.optJSONObject(realIndex);
            Button button = createButton(
                    episode == null ? "第 " + (realIndex + 1) + " 集"
                            : episode.optString("name", "第 " + (realIndex + 1) + " 集"),
                    new DeferredAction(this, realIndex, 1),
                    realIndex == episodeIndex);
            button.setMaxLines(2);
            LinearLayout.LayoutParams episodeParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (column < columns - 1) episodeParams.rightMargin = dp(8);
            rowView.addView(button, episodeParams);
        }
        if (rowView != null) {
            // Trailing cells are filled with blank weighted views so the last buttons keep the
            // same width. Example: 125 episodes, group 3 has 5 buttons, so the last row gets 2
            // buttons and 1 spacer.
            int remaining = (end - start) % columns;
            if (remaining != 0) {
                for (int i = remaining; i < columns; i++) {
                    LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
                    if (i < columns - 1) spacerParams.rightMargin = dp(8);
                    rowView.addView(new View(this), spacerParams);
                }
            }
        }
    }

    public final JSONArray currentEpisodes() {
        // Gives null if detail, the road list, the road or its episode array is missing.
        JSONArray roads = detail == null ? null : detail.optJSONArray("roads");
        JSONObject road = roads == null ? null : roads.optJSONObject(roadIndex);
        return road == null ? null : road.optJSONArray("episodes");
    }

    public final String currentEpisodeTitle() {
        JSONArray episodes = currentEpisodes();
        JSONObject episode = episodes == null ? null : episodes.optJSONObject(episodeIndex);
        // Episodes without a name get a numbered fallback; a missing episode gives "".
        return episode == null ? "" : episode.optString("name", "第 " + (episodeIndex + 1) + " 集");
    }

    public final String sourceName() {
        if (card == null) return "网络视频";
        // The card's source is preferred, then detail's, then "".
        return card.optString("source", detail == null ? "" : detail.optString("source"));
    }

    public final void updateProgress() {
        if (seekBar == null) return;
        PlaybackMetrics2 stats = playbackStats;
        RequestFactory source = dataSource;
        if (source != null) stats.cacheBytes = Math.max(0L, source.bytesRead.get());
        long duration = player == null ? 0L : player.getDuration();
        // -9223372036854775807 is Media3's unset time, and it is treated like a negative duration,
        // as 0.
        long safeDuration = duration == -9223372036854775807L || duration < 0L ? 0L : duration;
        long position = player == null ? resumePosition : Math.max(0L, player.getCurrentPosition());
        // buffered is never below position, so ahead is never negative.
        long buffered = player == null ? 0L : Math.max(position, player.getBufferedPosition());
        long ahead = buffered - position;
        stats.bufferedAheadMs = Math.max(0L, Math.max(0L, ahead));
        seekBar.setDuration(safeDuration);
        seekBar.setBufferedPosition(buffered);
        seekBar.setEnabled(player != null && player.isCurrentMediaItemSeekable() && safeDuration > 0L);
        // While the user drags the seek bar, the thumb and time label are not moved.
        if (!scrubbing) {
            seekBar.setPosition(position);
            updateTimeLabel(position);
        }
        ProgressBarView bar = bufferBar;
        bar.total = Math.max(0L, safeDuration);
        bar.played = Math.max(0L, position);
        bar.buffered = Math.max(bar.played, buffered);
        bar.invalidate();
        if (player != null && !showingError) {
            long bufferedSeconds = Math.max(0L, ahead / 1000L);
            String bufferState = player.getPlaybackState() == 2 ? "缓冲中" : "已缓冲";
            statusRow.setText(bufferState + " " + bufferedSeconds + " 秒");
        }
        if (player != null) {
            ControlIconView button = playPauseButton;
            int icon = player.isPlaying() ? 1 : 0;
            String description = player.isPlaying() ? "暂停" : "播放";
            button.iconType = icon;
            button.setContentDescription(description);
            button.invalidate();
        }
    }

    public final void updateTimeLabel(long position) {
        if (timeLabel == null) return;
        long duration = player == null ? 0L : player.getDuration();
        timeLabel.setText(formatTime(position) + " / "
                + (duration > 0L ? formatTime(duration) : "--:--"));
    }

    public final void updatePlayerHeight() {
        if (playerHostFrame == null) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerHostFrame.getLayoutParams();
        boolean immersive = fullscreen || isInPip();
        int rootWidth = rootLayout.getWidth() - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight();
        int width = rootWidth > 0 ? rootWidth : getResources().getDisplayMetrics().widthPixels;
        // Compact height is 16:9 of the usable width, for example 1080 px wide gives 608. It is
        // raised to fit 94 dp plus the button row's last height. In fullscreen or
        // picture-in-picture the frame uses weight 1 instead.
        int compactHeight = immersive ? 0 : Math.round(width * 9f / 16f);
        if (!immersive && responsiveButtons != null && responsiveButtons.lastHeight > 0) {
            compactHeight = Math.max(compactHeight, dp(94) + responsiveButtons.lastHeight);
        }
        float playerWeight = immersive ? 1f : 0f;
        if (params.height != compactHeight || params.weight != playerWeight) {
            params.height = compactHeight;
            params.weight = playerWeight;
            playerHostFrame.setLayoutParams(params);
        }
        updateScrubberOffset();
    }

    public final void updateScrubberOffset() {
        // Skipped until controlsLayer has been laid out with a non-zero height.
        if (loadingBubble == null || bottomBar == null || controlsLayer == null || controlsLayer.getHeight() == 0) return;
        float baseline = controlsLayer.getHeight() - bottomBar.getHeight() - dp(4);
        // The bubble is moved up at least 16 dp, and further if needed to stay 4 dp above the
        // bottom bar, but never so far that its top goes above 4 dp from the layer's top.
        float target = Math.min(-dp(16), baseline - loadingBubble.getBottom());
        loadingBubble.setTranslationY(Math.max(dp(4) - loadingBubble.getTop(), target));
    }

    public final void showStatus(String message, boolean loading, boolean error) {
        showingError = error;
        if (!TextUtils.equals(loadingText.getText(), message)) loadingText.setText(message);
        LoadingSpinnerView spinner = loadingIndicator;
        // The spinner animates only while loading, started and not in picture-in-picture; its
        // visibility follows loading alone.
        spinner.running = loading && started && !isInPip();
        spinner.updateAnimation();
        spinner.invalidate();
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(error ? View.VISIBLE : View.GONE);
        loadingText.setPadding(loading ? dp(10) : 0, 0, dp(4), 0);
        loadingBubble.setPadding(dp(12), error ? dp(4) : dp(8), error ? dp(4) : dp(12), error ? dp(4) : dp(8));
        loadingBubble.setVisibility(!isInPip() && (loading || error) ? View.VISIBLE : View.GONE);
        updateScrubberOffset();
        // An error forces the controls visible so the retry button can be reached.
        if (error) {
            showControls(true);
            statusRow.setText("连接失败");
        }
    }

    public final void showControls(boolean showWithoutOverlay) {
        // Controls show when asked or while an overlay is open, and never in picture-in-picture.
        // The thin buffer bar is visible exactly when the controls are hidden outside
        // picture-in-picture.
        boolean show = (showWithoutOverlay || hasOverlay()) && !isInPip();
        controlsVisible = show;
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        bottomBar.setVisibility(visibility);
        titleView.setVisibility(visibility);
        moreButton.setVisibility(visibility);
        edgeChrome.setVisibility(visibility);
        bufferBar.setVisibility(show || isInPip() ? View.INVISIBLE : View.VISIBLE);
        updateEdgeChrome();
        mainHandler.removeCallbacks(hideOverlayTask);
        // The 4.5 s hide is armed only while playing with no overlay open; any earlier timer was
        // removed just above.
        if (show && !hasOverlay() && player != null && player.isPlaying()) {
            mainHandler.postDelayed(hideOverlayTask, 4500L);
        }
    }

    public final void updateEdgeChrome() {
        // Shadow heights reach from the top to 20 dp below the title, and from the bottom bar's
        // top to 16 dp past it. Gradients are rebuilt only when a height changes.
        if (edgeChrome == null || controlsLayer == null || playerHostFrame.getHeight() == 0) return;
        EdgeShadowView chrome = edgeChrome;
        int topInset = Math.max(0, dp(20) + (titleView.getHeight() + controlsLayer.getTop()));
        int bottomInset = Math.max(0,
                dp(16) + (playerHostFrame.getHeight() - controlsLayer.getTop() - bottomBar.getTop()));
        if (chrome.topShadowHeight != topInset || chrome.bottomShadowHeight != bottomInset) {
            chrome.topShadowHeight = topInset;
            chrome.bottomShadowHeight = bottomInset;
            chrome.updateGradients();
            chrome.invalidate();
        }
    }

    public final void scheduleHide() {
        // Shows the controls; showControls re-arms the hide timer when playing.
        if (bottomBar != null) showControls(true);
    }

    public final int openSheet() {
        cancelAutoHide();
        clearOverlays();
        scheduleHide();
        // Everything under rootLayout is hidden from accessibility while the sheet is open;
        // restoreAccessibility sets it back to auto.
        rootLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        ShadeOverlayView shade = scrim;
        if (shade.fullscreen != fullscreen) {
            shade.fullscreen = fullscreen;
            shade.update();
        }
        scrim.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideOverlayTask);
        // clearOverlays above has already incremented overlayToken, so this is the new token.
        return overlayToken;
    }

    public final void restoreAccessibility() {
        for (Map.Entry<View, Integer> entry : hiddenAccessibility.entrySet()) {
            entry.getKey().setImportantForAccessibility(entry.getValue());
        }
        hiddenAccessibility.clear();
        if (activityOverlay != null) {
            ViewCompat.setStateDescription(activityOverlay, savedStateDescription);
        }
        activityOverlay = null;
        savedStateDescription = null;
        if (scrim != null) {
            scrim.setVisibility(View.GONE);
        }
        if (rootLayout != null) {
            rootLayout.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        // Controls are shown again only while the screen is active and not in picture-in-picture.
        if (started && isActive() && !isInPip()) {
            scheduleHide();
        }
    }

    public final void clearOverlays() {
        // The token is incremented and the fields nulled before dismiss runs, so dismiss callbacks
        // that end in clearIfCurrent see an old token and do nothing.
        overlayToken += 1;
        DisplaySettingsOverlay menu = menuOverlay;
        PlayerMenuOverlay gesture = gestureOverlay;
        QuickOverlay display = displayOverlay;
        menuOverlay = null;
        gestureOverlay = null;
        displayOverlay = null;
        if (menu != null) menu.dismiss();
        if (gesture != null) gesture.dismiss();
        if (display != null) display.dismiss();
        restoreAccessibility();
    }

    public final void clearIfCurrent(int token) {
        // Called when an overlay closes itself; a stale token means a newer overlay owns the
        // fields and they stay as they are.
        if (token != overlayToken) return;
        menuOverlay = null;
        gestureOverlay = null;
        displayOverlay = null;
        restoreAccessibility();
    }

    public final boolean canInteract() {
        return started && isActive() && !isInPip()
                && displayHost != null && checkAccountValid();
    }

    /**
     * Direct play is possible only in automatic mode, while the direct line is in use, before any
     * relay fallback, and with sourceInfo.first present.
     */
    public final boolean canPlayDirect() {
        return offlineId.isEmpty() && started && lineType == 0
                && directConnect && !relayFallbackUsed
                && sourceInfo != null
                && sourceInfo.first != null;
    }

    public final boolean hasOverlay() {
        return menuOverlay != null || gestureOverlay != null
                || displayOverlay != null;
    }

    /**
     * A sheet or popup choice counts only if the same overlay is still open, no load has started
     * or been cancelled since it opened, and the screen can interact.
     */
    public final boolean isCurrentRequest(int token, int generation) {
        return token == overlayToken
                && generation == requestGeneration && canInteract();
    }

    public final boolean checkAccountValid() {
        // Offline playback is never tied to an account.
        if (!offlineId.isEmpty() || Objects.equals(playbackOwner,
                JsonStore.resolveUserId(session))) {
            return true;
        }
        // finishing makes the shutdown run once: the screen stops, the player is released and the
        // activity finishes, and later calls only return false.
        if (!finishing) {
            finishing = true;
            started = false;
            cancelPendingLoad();
            releasePlayer();
            showToast("账号已变化，请重新打开视频");
            finish();
        }
        return false;
    }

    public final void cancelPendingLoad() {
        // The generation is incremented so every callback captured before this point becomes
        // stale.
        requestGeneration += 1;
        requestOwner.cancelAll();
        if (pendingReconnect != null) {
            mainHandler.removeCallbacks(pendingReconnect);
            pendingReconnect = null;
        }
        if (loadToken != null) {
            loadToken.cancel();
            loadToken = null;
        }
    }

    @Override
    public final void applyInsets(View view, WindowInsetsCompat windowInsets) {
        if (playerHost == null) {
            super.applyInsets(view, windowInsets);
            return;
        }
        // Once playerHost exists, insets go to it instead of the base handling.
        playerHost.applyWindowInsets(view, windowInsets);
    }

    public final boolean isInPip() {
        // inPip follows onPictureInPictureModeChanged, and the system check also covers the time
        // before that callback arrives.
        return inPip || Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileName = getIntent().getStringExtra("file");
        playlistUrl = getIntent().getStringExtra("playlist");
        if (playlistUrl == null) playlistUrl = "";
        title = getIntent().getStringExtra("title");
        if (title == null) title = "";
        offlineId = getIntent().getStringExtra("offline");
        if (offlineId == null) offlineId = "";
        String ownerAtCreation = JsonStore.resolveUserId(session);
        // A restored owner wins over the current user, so checkAccountValid below finishes a
        // recreated screen whose account has changed.
        playbackOwner = savedInstanceState == null
                ? ownerAtCreation
                : savedInstanceState.getString("playbackOwner", ownerAtCreation);
        jsonStore = new JsonStore(this, playbackOwner);
        orientationBeforePip = savedInstanceState == null
                ? getRequestedOrientation()
                : savedInstanceState.getInt("orientationBeforePip",
                        getRequestedOrientation());
        if (!checkAccountValid()) return;
        roadIndex = getIntent().getIntExtra("road", 0);
        episodeIndex = getIntent().getIntExtra("episode", 0);
        if (!offlineId.isEmpty()) {
            title = "离线视频";
            roadIndex = 0;
            episodeIndex = 0;
        } else if (playlistUrl.isEmpty()) {
            try {
                // Only names of the form play-<hex/dashes>.json are opened. Any read or parse
                // failure, or a missing card or detail, shows a toast and finishes.
                if (fileName == null || !fileName.matches("play-[a-f0-9-]+\\.json")) throw new Exception();
                try (InputStream stream = openFileInput(fileName)) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        buffer.write(chunk, 0, read);
                    }
                    JSONObject stored = new JSONObject(buffer.toString("UTF-8"));
                    card = stored.getJSONObject("card");
                    detail = stored.getJSONObject("detail");
                    title = card.optString("title");
                }
            } catch (Exception ignored) {
                showToast("播放信息已失效，请重新选择影片");
                finish();
                return;
            }
        }

        // Only one player screen may hold the playback session at a time
        PlayerActivity active = activityRef.get();
        // An instance that is only being recreated for a configuration change is left alone.
        if (active != null && active != this && !active.isDestroyed() && !active.isChangingConfigurations()) {
            active.savePlaybackState();
            active.cancelPendingLoad();
            active.releasePlayer();
            active.finish();
        }
        activityRef = new WeakReference<>(this);

        if (savedInstanceState != null) {
            roadIndex = savedInstanceState.getInt("road", roadIndex);
            episodeIndex = savedInstanceState.getInt("episode", episodeIndex);
            resumePosition = savedInstanceState.getLong("position");
            playWhenReady = savedInstanceState.getBoolean("playing", true);
            playbackSpeed = savedInstanceState.getFloat("speed", 1f);
            Bundle videoState = savedInstanceState.getBundle(
                    "videoPreference");
            videoPreference = videoState == null
                    ? null : new VideoFormatInfo(videoState);
        } else {
            // With no saved state, the position comes from offline progress or the history keys.
            resumePosition = !offlineId.isEmpty()
                    ? getSharedPreferences("offline-progress", MODE_PRIVATE).getLong(offlineId, 0L)
                    : loadSavedPosition();
        }
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState.getBundle("audioPreference");
            // A saved bundle whose type does not match is replaced by the automatic preference.
            audioPreference = state != null && state.getInt("type") == 1
                    ? new TrackInfo(state) : new TrackInfo(1, 0, null);
            state = savedInstanceState.getBundle("textPreference");
            textPreference = state != null && state.getInt("type") == 3
                    ? new TrackInfo(state) : new TrackInfo(3, 0, null);
        }

        lastOrientation = getResources().getConfiguration().orientation;
        // On first creation fullscreen follows the current orientation; after recreation the saved
        // flag is used.
        fullscreen = savedInstanceState == null
                ? lastOrientation == Configuration.ORIENTATION_LANDSCAPE
                : savedInstanceState.getBoolean("fullscreen", false);
        fullscreenChosen = savedInstanceState != null
                && savedInstanceState.getBoolean("fullscreenChosen");
        if (savedInstanceState != null) {
            int networkRetries = savedInstanceState.getInt(
                    "networkRetries");
            int addressRefreshes = savedInstanceState.getInt(
                    "addressRefreshes");
            // Restored counters are clamped to the ranges retryWithBackoff and the refresh logic
            // use.
            retryState.left = Math.max(0, Math.min(2, networkRetries));
            retryState.top = Math.max(0, Math.min(1, addressRefreshes));
            relayFallbackUsed = savedInstanceState.getBoolean("relayFallback");
            int savedKind = savedInstanceState.getInt(
                    "terminalKind", -1);
            // Saved kinds 0..9 map back to 1..10; -1 or anything else leaves no terminal error.
            if (savedKind >= 0
                    && savedKind < 10) {
                terminalErrorKind = savedKind + 1;
            }
        }
        lineType = PlayerAppUtils.getNetworkPreference(this);
        Map<String, ?> displaySettings = getSharedPreferences("playback-display", Context.MODE_PRIVATE).getAll();
        Object ratio = displaySettings.get("ratio");
        Object scale = displaySettings.get("scale");
        Object avoidCutout = displaySettings.get("avoid_cutout");
        // Values of the wrong type in the display preferences fall back to 0 and false.
        displayPreference = new TrackKey(ratio instanceof Integer ? (Integer) ratio : 0,
                scale instanceof Integer ? (Integer) scale : 0, Boolean.TRUE.equals(avoidCutout));
        playerHost = new WindowInsetsApplier(getWindow());
        directHttpClient = MediaUrls.newDirectClient();
        OkHttpClient.Builder clientBuilder = session.client.newBuilder();
        // A call timeout of 0 disables OkHttp's whole-call limit for relay media requests; the
        // other timeouts come from the session client.
        clientBuilder.callTimeout(0L, TimeUnit.SECONDS);
        relayHttpClient = clientBuilder.build();
        pageIndex = episodeIndex / 60;
        initRoot();

        // Layer order: rootLayout at the bottom, then the click-to-dismiss scrim, then
        // displayHost, which hosts the full-screen sheets.
        FrameLayout screenRoot = new FrameLayout(this);
        ViewGroup previousParent = (ViewGroup) rootLayout.getParent();
        if (previousParent != null) previousParent.removeView(rootLayout);
        screenRoot.addView(rootLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrim = new ShadeOverlayView(this);
        scrim.setTag("player-sheet-scrim");
        scrim.setVisibility(View.GONE);
        scrim.setOnClickListener(new PlayerActivityClickListener(this, 0));
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        screenRoot.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        displayHost = new FrameLayout(this);
        displayHost.setTag("player-display-host");
        screenRoot.addView(displayHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(screenRoot);
        playerHost.overlayFrame = displayHost;

        topBar = createRow();
        topBar.setPadding(dp(8), 0, dp(8), 0);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_original_hd);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        brandParams.setMargins(dp(8), 0, dp(8), 0);
        topBar.addView(brand, brandParams);
        TextView heading = createTextView(16, textColor, "播放详情");
        heading.setTypeface(null, Typeface.BOLD);
        topBar.addView(heading, new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView closeButton = createActionText("关闭", new PlayerActionTask(this, 2));
        closeButton.setTextColor(hintColor);
        topBar.addView(closeButton, new LinearLayout.LayoutParams(dp(52), dp(48)));
        rootLayout.addView(topBar);

        playerHostFrame = new FrameLayout(this);
        playerHostFrame.setBackgroundColor(Color.BLACK);
        rootLayout.addView(playerHostFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

        AspectRatioController video = new AspectRatioController(this);
        video.displayPreferences = DefaultInstanceHolder.DEFAULT_INSTANCE;
        // The aspect frame is looked up inside the controller's own layout by Media3's
        // content-frame id before updateLayout runs.
        video.aspectRatioLayout = (AspectRatioFrameLayout) video.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        video.updateLayout();
        playerView = video;
        video.setDisplayPreferences(displayPreference);
        // Media3's built-in controller and buffering spinner are turned off; this screen draws its
        // own.
        playerView.setUseController(false);
        playerView.setShowBuffering(0);
        playerHostFrame.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        edgeChrome = new EdgeShadowView(this);
        edgeChrome.setTag("player-edge-chrome");
        playerHostFrame.addView(edgeChrome, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controlsLayer = new FrameLayout(this);
        controlsLayer.setTag("player-safe-controls");
        playerHostFrame.addView(controlsLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView = createTextView(13, -657414, "");
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(14), 0, dp(56), 0);
        controlsLayer.addView(titleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44), Gravity.TOP));
        moreButton = createActionText("⋯", new PlayerActionTask(this, 3));
        moreButton.setTag("player-more");
        moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        moreButton.setContentDescription("更多播放设置：字幕、音轨、小窗与诊断");
        controlsLayer.addView(moreButton, new FrameLayout.LayoutParams(
                dp(48), dp(44), Gravity.TOP | Gravity.END));
        PlayerAppUtils.styleRippleView(moreButton);
        loadingBubble = new ConstrainedLinearLayout(this);
        loadingBubble.setTranslationY(-dp(16));
        loadingBubble.setGravity(Gravity.CENTER_VERTICAL);
        loadingBubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        loadingBubble.setBackground(roundedBackground(-870966752, 12));
        loadingIndicator = new LoadingSpinnerView(this, -11825176);
        loadingBubble.addView(loadingIndicator, new LinearLayout.LayoutParams(dp(24), dp(24)));
        loadingText = createTextView(13, -657414, "正在连接片源…");
        loadingText.setMaxWidth(dp(230));
        loadingText.setMaxLines(2);
        loadingText.setEllipsize(TextUtils.TruncateAt.END);
        loadingText.setPadding(dp(10), 0, dp(4), 0);
        loadingText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        loadingBubble.addView(loadingText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        retryButton = createButton("重试", new PlayerActionTask(this, 4), true);
        retryButton.setContentDescription("重新加载视频");
        retryButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(dp(88), dp(44));
        retryParams.setMargins(dp(8), 0, 0, 0);
        loadingBubble.addView(retryButton, retryParams);
        PlayerAppUtils.styleRippleView(retryButton);
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        bubbleParams.setMargins(dp(12), 0, dp(12), 0);
        controlsLayer.addView(loadingBubble, bubbleParams);
        loadingBubble.addOnLayoutChangeListener(new LayoutChangeListener(this, 4));

        bottomBar = createColumn();
        bottomBar.setPadding(dp(8), dp(12), dp(8), 0);
        seekBar = new DefaultTimeBar(this);
        seekBar.setContentDescription("播放进度，蓝色为已播放，浅灰色为已缓冲");
        seekBar.setPlayedColor(-11825176);
        seekBar.setBufferedColor(-4866618);
        seekBar.setUnplayedColor(-12433328);
        seekBar.setScrubberColor(-657414);
        seekBar.addListener(new PlayerSeekListener(this));
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26)));

        timeLabel = createTextView(11, -657414, "00:00 / 00:00");
        timeLabel.setSingleLine(true);
        timeLabel.setEllipsize(TextUtils.TruncateAt.END);
        responsiveButtons = new ChipFlowLayout(this, timeLabel,
                new PlayerActionTask(this, 5));
        responsiveButtons.setTag("player-responsive-buttons");
        playPauseButton = new ControlIconView(
                this, 0, "播放 / 暂停", new PlayerActionTask(this, 6));
        responsiveButtons.addView(playPauseButton);
        nextEpisodeButton = new ControlIconView(
                this, 2, "下一集", new PlayerActionTask(this, 7));
        responsiveButtons.addView(nextEpisodeButton);
        responsiveButtons.addView(timeLabel);
        qualityButton = createActionText("画质", new PlayerActionTask(this, 8));
        qualityButton.setTag("player-quality");
        qualityButton.setContentDescription("画质");
        responsiveButtons.addView(qualityButton);
        pictureButton = createActionText("画面", new PlayerActionTask(this, 9));
        pictureButton.setTag("player-picture");
        pictureButton.setContentDescription("画面设置：比例、缩放与挖孔适配");
        pictureButton.setVisibility(View.GONE);
        responsiveButtons.addView(pictureButton);
        speedButton = createActionText(
                playbackSpeed == 1f ? "倍速" : playbackSpeed + "×",
                new PlayerActionTask(this, 0));
        speedButton.setTag("player-speed");
        responsiveButtons.addView(speedButton);
        PlayerAppUtils.styleRippleView(qualityButton);
        PlayerAppUtils.styleRippleView(pictureButton);
        PlayerAppUtils.styleRippleView(speedButton);
        fullscreenButton = new ControlIconView(
                this, 3, "全屏", new PlayerActionTask(this, 1));
        responsiveButtons.addView(fullscreenButton);
        bottomBar.addView(responsiveButtons);
        controlsLayer.addView(bottomBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The 2 dp bar at the bottom of the frame shows progress while the main controls are
        // hidden.
        bufferBar = new ProgressBarView(this);
        playerHostFrame.addView(bufferBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(2), Gravity.BOTTOM));
        bufferBar.setVisibility(View.INVISIBLE);

        controlHelper = new TouchGestureController(this, playerView,
                controlsLayer, this);

        statusBar = createRow();
        statusBar.setPadding(dp(14), 0, dp(14), 0);
        statusBar.setBackgroundColor(surfaceColor);
        String networkLabel = "线路：".concat(lineType == 1 ? "手机直连"
                : lineType == 0 ? "自动（直连优先）" : "服务器中转");
        routeLabel = createTextView(12, dividerColor, networkLabel);
        routeLabel.setPadding(0, 0, dp(8), 0);
        routeLabel.setOnClickListener(new PlayerActivityClickListener(this, 1));
        routeLabel.setContentDescription("播放线路，点击切换");
        statusBar.addView(routeLabel, new LinearLayout.LayoutParams(0, dp(40), 1));
        statusRow = createTextView(12, hintColor, "等待缓冲");
        statusRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        statusRow.setOnLongClickListener(new PlayerLongClickListener(this));
        statusRow.setContentDescription("缓冲状态，长按查看播放诊断");
        statusBar.addView(statusRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        rootLayout.addView(statusBar);

        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        episodeList = createColumn();
        episodeList.setPadding(dp(16), dp(18), dp(16), dp(24));
        scroll.addView(episodeList);
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Layout listeners on root, controls, bottom bar and player frame are distinguished by
        // their kind argument.
        rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        controlsLayer.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        bottomBar.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));
        playerHostFrame.addOnLayoutChangeListener(new LayoutChangeListener(this, 3));

        // The list is rendered and the layout applied once the views exist. Offline mode sets its
        // route label now, since resolveLineState never runs for it.
        renderDetail();
        updateLayout();
        if (!offlineId.isEmpty()) updateRouteLabel();
        getOnBackPressedDispatcher().addCallback(this, new CallbackRegistry(this, 2));
    }

    public final void updateRouteLabel() {
        // Route codes: 2 offline, 1 direct, 0 relay. They are stored in the stats and logged as
        // event 9.
        int networkRoute = !offlineId.isEmpty() ? 2 : directConnect ? 1 : 0;
        PlaybackMetrics2 stats = playbackStats;
        stats.route = networkRoute;
        stats.logEvent(9, networkRoute);
        routeLabel.setText(!offlineId.isEmpty()
                ? "本机离线 · " + (offlineItem == null ? "正在读取"
                        : DownloadHelper.parseJson(offlineItem.request)
                        .optString("quality", "原画"))
                : (lineType == 0 ? "自动 · " : "")
                        + (directConnect ? "手机直连" : "服务器中转") + "  ▾");
    }

    public final TextView createTextView(int size, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    public final TextView createActionText(String text, Runnable action) {
        TextView view = createTextView(13, -657414, text);
        view.setGravity(Gravity.CENTER);
        view.setClickable(true);
        view.setFocusable(true);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x30FFFFFF), null, null));
        // The click listener wraps the action with this activity; kind 1 is for text actions and
        // createButton uses kind 0.
        view.setOnClickListener(new PlayerClickListener(this, action, 1));
        return view;
    }

    public final Button createButton(String text, Runnable action, boolean selected) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        button.setTextColor(selected ? -657414 : textColor);
        GradientDrawable fill = roundedBackground(
                selected ? -13473098 : surfaceColor, 7);
        // Unselected buttons get a hintColor outline at alpha 0x33; selected ones get a solid
        // accent fill and outline.
        fill.setStroke(dp(1), selected ? -11825176 : (0x33000000 | (hintColor & 0x00FFFFFF)));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(575377384), fill, null));
        button.setOnClickListener(new PlayerClickListener(this, action, 0));
        button.setSelected(selected);
        return button;
    }

    public final void addSpacer(int heightDp) {
        episodeList.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    // ── 生命周期 ──────────────────────────────────────────────────────────────

    @Override
    public final void onStart() {
        super.onStart();
        if (!checkAccountValid()) return;
        started = true;
        if (playerView == null) return;
        // stopped is 0 on the first start, otherwise the time since onStop.
        long stopped = backgroundedAt == 0L ? 0L
                : SystemClock.elapsedRealtime() - backgroundedAt;
        playbackStats.logEvent(13, stopped);
        // Without a player: a terminal error is shown again, and a new address is requested when
        // offline, when there is no address, when a refresh is flagged or after 60 s or more away.
        // Otherwise the player is rebuilt from the kept address.
        if (player == null) {
            if (terminalErrorKind != 0) {
                showStatus(ViewPosition.describeError(
                        terminalErrorKind), false, true);
            } else if (!offlineId.isEmpty() || resolvedUrl.isEmpty()
                    || needsAddressRefresh || stopped >= 60_000L) {
                resolvedUrl = "";
                requestPlaybackUrl();
            } else {
                startPlayback();
            }
        }
        // Callbacks are removed before posting so repeated starts never stack duplicate tasks.
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(progressTask);
        mainHandler.postDelayed(hideControlsTask, 5000L);
        mainHandler.post(progressTask);
    }

    @Override
    public final void onPause() {
        if (controlHelper != null) controlHelper.resetGesture();
        clearOverlays();
        savePlaybackState();
        // A sync is started only for catalogue items that still belong to this account.
        if (offlineId.isEmpty() && playlistUrl.isEmpty() && Objects.equals(
                playbackOwner, JsonStore.resolveUserId(session))) {
            ((DuskApp) getApplication()).downloadController().startSyncIfNeeded();
        }
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && controlHelper != null) {
            controlHelper.resetGesture();
        }
    }

    @Override
    public final void onStop() {
        started = false;
        skipNextRotation = false;
        backgroundedAt = SystemClock.elapsedRealtime();
        playbackStats.logEvent(12);
        clearOverlays();
        LoadingSpinnerView spinner = loadingIndicator;
        if (spinner != null) {
            spinner.running = false;
            spinner.updateAnimation();
            spinner.invalidate();
        }
        // Pending loads are cancelled first, then state is saved while the player still exists,
        // then the player is released; releasing first would lose position and speed.
        cancelPendingLoad();
        savePlaybackState();
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(progressTask);
        mainHandler.removeCallbacks(hideOverlayTask);
        releasePlayer();
        super.onStop();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (controlHelper != null) controlHelper.resetGesture();
        savePlaybackState();
        if (fileName != null && card != null && detail != null) {
            // card and detail are written back to the same file so a recreated screen can read
            // them in onCreate. Write failures are ignored.
            try (FileOutputStream output = openFileOutput(fileName, MODE_PRIVATE)) {
                output.write(new JSONObject().put("card", card).put("detail", detail)
                        .toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        outState.putString("playbackOwner", playbackOwner);
        outState.putInt("orientationBeforePip", orientationBeforePip);
        outState.putLong("position", resumePosition);
        outState.putBoolean("playing", playWhenReady);
        outState.putInt("road", roadIndex);
        outState.putInt("episode", episodeIndex);
        outState.putFloat("speed", playbackSpeed);
        outState.putBoolean("fullscreen", fullscreen);
        outState.putBoolean("fullscreenChosen", fullscreenChosen);
        outState.putBoolean("relayFallback", relayFallbackUsed);
        outState.putInt("networkRetries", retryState.left);
        outState.putInt("addressRefreshes",
                retryState.top);
        // Saved as kind-1, with -1 meaning none, which matches the decoding in onCreate.
        outState.putInt("terminalKind",
                terminalErrorKind == 0 ? -1
                        : terminalErrorKind - 1);
        if (videoPreference != null) {
            Bundle videoState = new Bundle();
            videoState.putInt("width", videoPreference.width);
            videoState.putInt("height", videoPreference.height);
            videoState.putInt("bitrate", videoPreference.bitrate);
            videoState.putString("mime", videoPreference.mimeType);
            outState.putBundle("videoPreference", videoState);
        }
        outState.putBundle("audioPreference", audioPreference.toBundle());
        outState.putBundle("textPreference", textPreference.toBundle());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        clearOverlays();
        WindowInsetsApplier hostListener = playerHost;
        if (hostListener != null) {
            View root = hostListener.rootLayout;
            if (root != null) {
                root.removeOnLayoutChangeListener(hostListener.layoutListener);
            }
            hostListener.rootLayout = null;
            hostListener.topFrame = null;
            hostListener.bottomView = null;
            hostListener.overlayFrame = null;
            hostListener.insetsCompat = null;
        }
        cancelPendingLoad();
        // Every remaining message and callback on the main handler is dropped before release.
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (activityRef.get() == this) activityRef.clear();
        // The play file is deleted only when the screen is really finishing, not when it is being
        // recreated.
        if (isFinishing() && fileName != null) deleteFile(fileName);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning from another activity clears skipNextRotation and re-applies the layout,
        // except in picture-in-picture.
        if (!isInPip() && playerHostFrame != null) { skipNextRotation = false; updateLayout(); }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (controlHelper != null) controlHelper.resetGesture();
        // The anchored popup is closed because its position depends on the old layout.
        if (displayOverlay != null) clearOverlays();
        super.onConfigurationChanged(newConfig);
        if (!skipNextRotation && !isInPip() && newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;
            // fullscreen follows orientation only while the user has not toggled it.
            if (!fullscreenChosen) fullscreen = lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        updateLayout();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean pip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(pip, newConfig);
        inPip = pip;
        if (pip) {
            skipNextRotation = false;
            cancelAutoHide();
            clearOverlays();
        } else {
            skipNextRotation = false;
            lastOrientation = newConfig.orientation;
            // On leaving picture-in-picture, the orientation saved before entering is requested
            // again if it differs.
            if (started && !isFinishing() && getRequestedOrientation() != orientationBeforePip) setRequestedOrientation(orientationBeforePip);
        }
        updateLayout();
    }

}
