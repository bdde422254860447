/*
 * Dispatches player-screen actions by integer id. Each instance binds one PlayerActivity and one
 * actionId, and run() switches on that id to act on the activity's state. Several cases build
 * menus whose entries are new PlayerActionTask instances or callback objects, so picking an entry
 * re-enters run() with another id. Most cases just call activity methods, while the quality,
 * settings, display and picture-in-picture cases first assemble their options or parameters here.
 * Ids outside 0 to 20 fall through to the default branch.
 */
package cn.obdador.player;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.Rational;
import android.widget.FrameLayout;

import java.util.Locale;

import androidx.core.view.ViewCompat;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

/** 播放页 lambda/Runnable 统一停放在此 */
public final class PlayerActionTask implements Runnable {
    /**
     * Fixed at construction and read on every run(); an id with no matching case reaches the
     * default branch.
     */
    public final int actionId;
    public final PlayerActivity activity;

    public PlayerActionTask(PlayerActivity activity, int taskId) {
        this.actionId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0:
                // 播放速度按钮点击
                PlayerActivity a = activity;
                a.cancelAutoHide();
                final ExoPlayer speedPlayer = a.player;
                if (speedPlayer != null) {
                    final String[] speedLabels = new String[]{"0.75×", "1.0×", "1.25×", "1.5×", "2.0×"};
                    final float[] speedValues = new float[]{0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                    int cur = -1;
                    // Exact float comparison against the stored speed, so 1.25 gives cur 2; a
                    // playbackSpeed matching none of the five values leaves cur at -1.
                    for (int i = 0; i < speedValues.length; i++)if (speedValues[i] == a.playbackSpeed) cur = i;
                    // Both arrays go to the callback with the same indexing, so index 3 pairs
                    // "1.5×" with 1.5f.
                    a.showAnchoredMenu(a.speedButton, speedLabels, cur, new PlayerOptionCallback(a, speedPlayer, speedValues, speedLabels, 1));
                }
                break;
            case 1:
                // 全屏按钮点击
                activity.toggleFullscreen();
                break;
            case 2:
                // 返回按钮点击
                activity.finish();
                break;
            case 3:
                // Labels and actions are built in lockstep so label i always belongs to action i;
                // the optional entries are added or skipped as pairs.
                final java.util.ArrayList<String> spLabels = new java.util.ArrayList<>();
                final java.util.ArrayList<Runnable> spActions = new java.util.ArrayList<>();
                spLabels.add("字幕");
                spActions.add(new PlayerActionTask(activity, 16));
                spLabels.add("音轨");
                spActions.add(new PlayerActionTask(activity, 17));
                // The picture-in-picture entry appears only on API 26+ with the system feature,
                // the same test case 18 repeats before entering.
                if (Build.VERSION.SDK_INT >= 26 && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    spLabels.add("画中画小窗");
                    spActions.add(new PlayerActionTask(activity, 18));
                }
                // Line choice is offered only when offlineId is empty.
                if (activity.offlineId.isEmpty()) {
                    spLabels.add("播放线路");
                    spActions.add(new PlayerActionTask(activity, 19));
                }
                spLabels.add("播放诊断");
                spActions.add(new PlayerActionTask(activity, 20));
                activity.showOptionsPanel("播放设置", spLabels.toArray(new String[0]), -1, new CallbackDispatcher(spActions, 9));
                break;
            case 4:
                // 重试按钮点击
                activity.resetAndRetry();
                break;
            case 5:
                // 更新播放器高度
                activity.updatePlayerHeight();
                break;
            case 6:
                // 播放器区域点击
                PlayerActivity PlayerActivity = activity;
                PlayerActivity.cancelAutoHide();
                PlayerActivity.togglePlayPause();
                break;
            case 7:
                PlayerActivity nextAct = activity;
                nextAct.cancelAutoHide();
                final org.json.JSONArray nextList = nextAct.currentEpisodes();
                // Advances within the current road only: with 10 episodes and episodeIndex 9, 10 <
                // 10 fails and the toast is shown; a null episode list also ends in the toast.
                if (nextList != null && nextAct.episodeIndex + 1 < nextList.length()) {
                    nextAct.selectEpisode(nextAct.roadIndex, nextAct.episodeIndex + 1);
                    // Returns so the last-episode toast below is skipped.
                    return;
                }
                nextAct.showToast("已经是最后一集");
                break;
            case 8:
                final PlayerActivity a2 = activity;
                final ExoPlayer p2 = a2.player;
                if (p2 == null) return;
                final Tracks tracks = p2.getCurrentTracks();
                // The three lists stay index-aligned: entry 0 is the automatic choice with a null
                // option and preference, and each supported track adds one label, one
                // VideoFormatInfo and one override.
                final java.util.ArrayList<String> labels = new java.util.ArrayList<>();
                final java.util.ArrayList<Object> options = new java.util.ArrayList<>();
                final java.util.ArrayList<Object> prefs = new java.util.ArrayList<>();
                labels.add("自动");
                options.add(null);
                prefs.add(null);
                int current = -1;
                final TrackSelectionParameters parameters = p2.getTrackSelectionParameters();
                // With no stored preference, automatic starts as current, though a matching
                // override found below still replaces that index.
                if (a2.videoPreference == null) current = 0;
                for (final Tracks.Group group : tracks.getGroups()) {
                	// Only groups whose getMediaTrackGroup().type is 2 are listed.
                	if (group.getMediaTrackGroup().type != 2) continue;
                    for (int i = 0; i < group.length; i++) {
                        // Unsupported tracks get no entry at all.
                        if (!group.isTrackSupported(i)) continue;
                        final Format format = group.getTrackFormat(i);
                        final TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                        // A track is current when the player's override for its group equals an
                        // override naming just this track.
                        if (override.equals(parameters.overrides.get(group.getMediaTrackGroup()))) {
                            current = labels.size();
                        }
                        // Example: height 1080 and bitrate 4500000 give "1080P · 4.5 Mbps"; a zero
                        // bitrate drops the suffix; a height of 0 or less gives "原画".
                        labels.add(format.height > 0
                        		? format.height + "P"
                        				+ (format.bitrate > 0 ? " · "
                        						+ String.format(Locale.ROOT, "%.1f Mbps", format.bitrate / 1_000_000f)
										: "")
                        		: "原画");
                        options.add(new VideoFormatInfo(format));
                        prefs.add(override);
                    }
                }
                // A stored preference that matched no listed track leaves current at -1, so the
                // automatic label is rewritten to say the earlier choice is unavailable.
                if (a2.videoPreference != null && current < 0) labels.set(0, "自动 · 原选择暂不可用");
                a2.showAnchoredMenu(a2.qualityButton, labels.toArray(new String[0]),
                		current, new PlayerOptionCallback(a2, p2, options, prefs, 0));
                break;
            case 9:
                // 显示设置按钮点击
                PlayerActivity displayAct = activity;
                // The display sheet opens only in fullscreen, outside picture-in-picture, in
                // landscape orientation and when canInteract() allows it; otherwise the tap does
                // nothing.
                if (!displayAct.fullscreen || displayAct.isInPip() || displayAct.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !displayAct.canInteract()) return;
                // Both generation values are captured at open time and handed to DisplayRequest
                // together.
                final int displayGen = displayAct.openSheet();
                final int displayRequestGeneration = displayAct.requestGeneration;
                final android.view.ViewGroup displayHost = displayAct.displayHost;
                final TrackKey displayKey = displayAct.displayPreference;
                final DisplaySettingsOverlay displayOverlay = new DisplaySettingsOverlay(displayAct, displayKey, new DisplayRequest(displayAct, displayGen, displayRequestGeneration));
                displayHost.addView(displayOverlay, new FrameLayout.LayoutParams(-1, -1));
                ViewCompat.setAccessibilityPaneTitle(displayOverlay.panel, displayAct.getString(R.string.display_title));
                displayOverlay.panel.requestFocus();
                displayAct.menuOverlay = displayOverlay;
                // The guard above means fullscreen is true here, so this only corrects an overlay
                // whose landscape flag is false and relayouts it.
                boolean displayLandscape = displayAct.fullscreen;
                if (displayOverlay.landscape != displayLandscape) {
                    displayOverlay.landscape = displayLandscape;
                    displayOverlay.requestLayout();
                }
                // Drops any pending hideOverlayTask post on mainHandler, so that task does not run
                // just after the sheet opens.
                displayAct.mainHandler.removeCallbacks(displayAct.hideOverlayTask);
                break;
            case 10:
                final PlayerActivity downloadPlayer = activity;
                // The download starts only when checkAccountValid() returns true.
                if (downloadPlayer.checkAccountValid())
                    DownloadHelper.startDownload(downloadPlayer, downloadPlayer.card, downloadPlayer.detail, downloadPlayer.roadIndex, downloadPlayer.episodeIndex);
                break;
            case 11:
                activity.startActivity(new Intent(activity, DownloadActivity.class));
                break;
            case 12:
                // 选集排序按钮点击
                activity.descending = !activity.descending;
                // Flipping the order restarts paging at page 0.
                activity.pageIndex = 0;
                activity.renderDetail();
                break;
            case 13:
                // 线路按钮点击
                final org.json.JSONArray roads = activity.detail == null ? null : activity.detail.optJSONArray("roads");
                if (roads == null) return;
                final String[] roadLabels = new String[roads.length()];
                for (int i = 0; i < roads.length(); i++) {
                    final org.json.JSONObject road = roads.optJSONObject(i);
                    final org.json.JSONArray episodes = road == null ? null : road.optJSONArray("episodes");
                    // Each label is the road's name or "线路 n" (1-based) plus its episode count: a
                    // road named "A" with 12 episodes yields "A · 12 集 / 版本", and a missing road
                    // at index 2 yields "线路 3 · 0 集 / 版本".
                    roadLabels[i] = (road == null ? "线路 " + (i + 1) : road.optString("name", "线路 " + (i + 1))) + " · " + (episodes == null ? 0 : episodes.length())
							+ " 集 / 版本";
                }
                // The current roadIndex is marked as selected, and roads goes to
                // RoadChoiceListener with the same indexing as the labels.
                activity.showOptionsPanel("播放线路", roadLabels, activity.roadIndex, new RoadChoiceListener(activity, roads));
                break;
            case 14:
                // 换片源按钮点击
                PlayerActivity sourceAct = activity;
                sourceAct.showToast("返回搜索，选择其他来源");
                sourceAct.finish();
                break;
            case 15:
                // 上一页按钮点击
                PlayerActivity pageAct = activity;
                // Decrements only above 0, so on page 0 the tap does nothing.
                if (pageAct.pageIndex > 0) { pageAct.pageIndex--; pageAct.renderDetail(); }
                break;
            case 16:
                PlayerActivity subTitleClick = activity;
                subTitleClick.showTrackMenu(3);
                break;
            case 17:
                PlayerActivity audioClick = activity;
                audioClick.showTrackMenu(1);
                break;
            case 18:
                PlayerActivity pipClick = activity;
                // Repeats the menu's capability check, since running id 18 does not depend on that
                // menu having filtered it.
                if (Build.VERSION.SDK_INT < 26 || !pipClick.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    pipClick.showToast("此设备不支持画中画小窗");
                    return;
                }
                // Requires playback to have started, a player to be present and no error to be
                // showing.
                if (!pipClick.started || pipClick.player == null || pipClick.showingError) {
                    pipClick.showToast("视频就绪后可进入小窗");
                    return;
                }
                pipClick.cancelAutoHide();
                pipClick.clearOverlays();
                // The requested orientation is saved before entering, and enteringPip is raised
                // before the request; both failure paths below lower it again.
                pipClick.orientationBeforePip = pipClick.getRequestedOrientation();
                pipClick.enteringPip = true;
                try {
                    CompatHelper.noop();
                    final PictureInPictureParams.Builder pipBuilder = CompatHelper.newPipParamsBuilder();
                    final ExoPlayer pipPlayer = pipClick.player;
                    final VideoSize videoSize = pipPlayer.getVideoSize();
                    final int videoHeight = videoSize.height;
                    // Aspect is width times pixel ratio over height, clamped to 0.41841003..2.39,
                    // with 1.7777778 when height is 0. For example, 720×1280 with square pixels
                    // gives 0.5625, later 563/1000, and 100×1000 clamps to 0.41841003, whose ×1000
                    // rounds to 418 before the floor applies.
                    final float aspect = Math.max(0.41841003f, Math.min(2.39f, videoHeight > 0 ? videoSize.width * videoSize.pixelWidthHeightRatio / videoHeight : 1.7777778f));
                    // Rounded to thousandths, so 1.7777778 becomes 1778/1000; the floor of 419
                    // keeps the rounded tallest ratio inside the limit.
                    CompatHelper.setPipAspectRatio(pipBuilder, new Rational(Math.max(419, Math.round(aspect * 1000f)), 1000));
                    final Rect sourceRect = new Rect();
                    // The source rect is set only when some part of playerView is visible on
                    // screen.
                    if (pipClick.playerView.getGlobalVisibleRect(sourceRect))
                    	CompatHelper.setPipSourceRect(pipBuilder, sourceRect);
                    // These builder options exist only from API 31, hence the separate check.
                    if (Build.VERSION.SDK_INT >= 31)
                    	pipBuilder.setAutoEnterEnabled(false).setSeamlessResizeEnabled(true);
                    // A false return means the system refused, so enteringPip is reset and the
                    // user is told to check the permission.
                    if (!pipClick.enterPictureInPictureMode(pipBuilder.build())) {
                        pipClick.enteringPip = false;
                        pipClick.showToast("系统未允许小窗，请检查画中画权限");
                    }
                } catch (IllegalArgumentException | IllegalStateException error) {
                    pipClick.enteringPip = false;
                    pipClick.showToast("暂时无法进入小窗，请返回播放器后重试");
                }
                break;
            case 19:
                PlayerActivity roadAct = activity;
                roadAct.showLineMenu();
                break;
            case 20:
                activity.showDiagnostics();
                break;
            default:
                // 隐藏控制条
                if (activity.player != null && activity.player.isPlaying() && !activity.scrubbing && !activity.showingError && !activity.hasOverlay()) {
                    activity.showControls(false);
                }
                break;
        }
    }
}
