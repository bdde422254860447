/*
 * Turns player and media source callbacks into analytics events. Each callback builds an
 * EventTime, records it as the latest time for a numeric event flag, and hands a per-event
 * dispatcher to a ListenerSet. getEventTime combines the event's own timeline, window and period
 * with a snapshot of the player's current timeline, window, period, position and buffered
 * duration. Player-state callbacks are timed against the tracker's playing period, output changes
 * such as size, volume and audio session against its buffering period, and media source callbacks
 * against the window and period they report. setPlayer must run first, because each path that
 * builds an event time dereferences the player and casts it to MediaEngine.
 */
package analytics;

import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import app.async.Assertions;
import app.async.Clock;
import app.async.DownloadConstants;
import app.async.HandlerWrapper;
import app.async.ItemListener;
import app.async.ListenerSet;

import app.core.ActionDispatcher;

import app.media.DiscontinuityDispatcher;
import app.media.EngineException;
import app.media.MediaEngine;
import app.media.SizeChangeDispatcher;

import app.media.source.LoadEventInfo;
import app.media.source.MediaLoadData;
import app.media.source.MediaPeriodId;
import app.media.source.MediaSourceEventListener;

import collect.ImmutableCollections;
import collect.ImmutableMapping;

import common.BundleFactory;
import common.CommandSet;
import common.DecodedOutput;
import common.EventFlags;
import common.EventListener;
import common.MediaItem;
import common.MediaItemHolder;
import common.MediaPeriodInfo;
import common.MetadataSnapshot;
import common.Period;
import common.PlaybackEvent;
import common.PlaybackParams;
import common.Player;
import common.PositionInfo;
import common.Timeline;
import common.TrackSelectionArray;
import common.VideoSize;
import common.Window;

import java.io.IOException;
import java.util.List;

import sessions.SessionEventListener;

import text.CueGroup;

import tracking.PeriodQueueTracker;

/**
 * Data collector which is used as the analytics listener for the player. This class gathers various
 * types of metrics from the player.
 *
 * <p>Metrics about what events happened (see {@link AnalyticsListener} methods) are reported with an
 * {@link EventTime} and an event flag.
 */
public final class AnalyticsCollector
    implements
    EventListener,
    MediaSourceEventListener,
    SessionEventListener {

    /**
     * The application clock.
     */
    public final Clock clock;
    /**
     * Window reused when computing event positions.
     */
    public final Window window;
    /**
     * Tracks the queue of media periods, their timelines and the current media period.
     */
    public final PeriodQueueTracker mediaPeriodTracker;
    /**
     * Period reused when looking up the window of a media period.
     */
    public final Period period;
    /**
     * The latest event time for each event flag.
     */
    public final SparseArray eventTimes;
    /**
     * The player whose events are collected.
     */
    public Player player;
    /**
     * Cleared on a position discontinuity with reason 1.
     */
    public boolean pendingReset;
    /**
     * Handler created for the player's looper.
     */
    public HandlerWrapper handler;
    /**
     * This list includes all registered listeners to receive analytics events.
     */
    public ListenerSet listeners;

    /**
     * Creates an analytics collector.
     *
     * @param clock A {@link Clock} used to generate timestamps.
     */
    public AnalyticsCollector(Clock clock) {
        // Acts as a null check: a null clock fails here with NullPointerException before any field
        // is assigned.
        clock.getClass();
        this.clock = clock;
        // Read for its class initialization only.
        String defaultName = DownloadConstants.defaultName;
        // Listeners are bound to the calling thread's looper, or to the main looper when this
        // thread has none; setPlayer later rebuilds the set on the player's looper.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        BundleFactory events = new BundleFactory(28);
        this.listeners = new ListenerSet(looper, clock, events);
        this.period = new Period();
        this.window = new Window();
        // The tracker is handed the same reusable Period object that this collector passes to its
        // own period lookups.
        this.mediaPeriodTracker = new PeriodQueueTracker(this.period);
        this.eventTimes = new SparseArray();
    }

    /**
     * Returns a new {@link EventTime} for the specified timeline, window index and media period id.
     *
     * <p>If the timeline is not the current timeline and is not empty, the default position of the
     * window is used as the event position.
     *
     * @param timeline The timeline to create an {@link EventTime} for.
     * @param windowIndex The window index that the {@link EventTime} should point to.
     * @param mediaPeriodId The media period id of the media source which to create an {@link
     *     EventTime} for, or {@code null} to create an {@link EventTime} that isn't tied to
     *     a specific media source. It is dropped if the timeline is empty.
     * @return The {@link EventTime}.
     */
    public final EventTime getEventTime(
        final Timeline timeline,
        final int windowIndex,
        MediaPeriodId mediaPeriodId
    ) {
        // An empty timeline cannot place a period, so the id is dropped and the event is treated
        // as not tied to a media source.
        if (timeline.isEmpty()) {
            mediaPeriodId = null;
        }
        // This only null-checks the clock; the timestamp itself comes from
        // SystemClock.elapsedRealtime, in milliseconds since boot.
        this.clock.getClass();
        long realtimeMs =
            SystemClock.elapsedRealtime();
        // The event counts as being in the player's timeline only when the timeline equals the
        // current one and the window index equals the current window index; both conditions are
        // required.
        boolean isInTimeline =
            timeline.equals(((MediaEngine) this.player).getCurrentTimeline())
                && windowIndex == ((MediaEngine) this.player).getCurrentWindowIndex();
        long eventPositionMs = 0;
        // For an ad period, the player's position is used only while that exact ad plays. For
        // example, with ad group 1, ad 0, the player must report ad group 1 and ad index 0 in the
        // same timeline and window; if it reports ad 1 of that group, the position stays 0.
        if (mediaPeriodId != null && mediaPeriodId.isAd()) {
            boolean isPlayingAd =
                isInTimeline
                    && ((MediaEngine) this.player).getCurrentAdGroupIndex()
                    == mediaPeriodId.adGroupIndex
                    && ((MediaEngine) this.player).getCurrentAdIndexInAdGroup()
                    == mediaPeriodId.adIndexInAdGroup;
            if (isPlayingAd) {
                eventPositionMs =
                    ((MediaEngine) this.player).getCurrentPosition();
            }
        } else if (isInTimeline) {
            // Content in the current window takes the content position from the engine's playback
            // info, read after the application-thread check, rather than the raw current position.
            MediaEngine playingEngine = (MediaEngine) this.player;
            playingEngine.verifyApplicationThread();
            eventPositionMs =
                playingEngine.getContentPosition(playingEngine.playbackInfo);
        } else if (!timeline.isEmpty()) {
            // For a different, non-empty timeline the window's default start position, converted
            // from microseconds, is used; an empty timeline leaves the position at 0.
            eventPositionMs =
                DownloadConstants.usToMs(timeline.getWindow(windowIndex, this.window, 0L).defaultPositionUs);
        }

        // From here on the values describe where the player is now, independent of the event's own
        // timeline, window and period; the current period id comes from the tracker, not from the
        // player.
        MediaPeriodId currentMediaPeriodId =
            (MediaPeriodId) this.mediaPeriodTracker.currentPeriodId;
        Timeline currentTimeline = ((MediaEngine) this.player).getCurrentTimeline();
        int currentWindowIndex = ((MediaEngine) this.player).getCurrentWindowIndex();
        long currentPositionMs = ((MediaEngine) this.player).getCurrentPosition();
        MediaEngine engine = (MediaEngine) this.player;
        engine.verifyApplicationThread();
        // The buffered duration is read from the engine's playback info after another
        // application-thread check and is converted from microseconds.
        long totalBufferedDurationMs =
            DownloadConstants.usToMs(engine.playbackInfo.totalBufferedDurationUs);
        return new EventTime(
            realtimeMs,
            timeline,
            windowIndex,
            mediaPeriodId,
            eventPositionMs,
            currentTimeline,
            currentWindowIndex,
            currentMediaPeriodId,
            currentPositionMs,
            totalBufferedDurationMs
        );
    }

    /**
     * Returns an {@link EventTime} for a specific {@link MediaPeriodId}.
     *
     * @param mediaPeriodId The {@link MediaPeriodId} for which to return the {@link EventTime}.
     * @return An {@link EventTime} for the specified {@link MediaPeriodId}.
     */
    public final EventTime getEventTimeForPeriod(MediaPeriodId mediaPeriodId) {
        // Fails with NullPointerException if setPlayer has not been called yet.
        this.player.getClass();
        Timeline knownTimeline = null;
        // A period id is usable only if the tracker has recorded a timeline for it. Null ids and
        // ids missing from periodTimelines fall through to the player's current window.
        if (mediaPeriodId != null) {
            knownTimeline =
                (Timeline) ((ImmutableMapping) this.mediaPeriodTracker.periodTimelines)
                    .get(mediaPeriodId);
        }
        if (mediaPeriodId != null && knownTimeline != null) {
            // The window index comes from the period's entry in its recorded timeline, so an event
            // for a queued period points at that period's window rather than the one now playing.
            int periodIndex =
                knownTimeline.getPeriodByUid(mediaPeriodId.periodUid, this.period).windowIndex;
            return this.getEventTime(knownTimeline, periodIndex, mediaPeriodId);
        }
        // Fallback path: the player's current window is used. If that index is out of range, for
        // example index 2 in a timeline with 2 windows, the empty timeline replaces it, and the
        // event never carries a period id.
        int windowIndex =
            ((MediaEngine) this.player).getCurrentWindowIndex();
        knownTimeline =
            ((MediaEngine) this.player).getCurrentTimeline();
        boolean isInKnownTimeline = windowIndex < knownTimeline.getWindowCount();
        if (!isInKnownTimeline) {
            knownTimeline = Timeline.EMPTY;
        }

        return this.getEventTime(knownTimeline, windowIndex, null);
    }

    /**
     * Returns an {@link EventTime} for a media source event in the given window.
     *
     * @param windowIndex The window index of the event.
     * @param mediaPeriodId The media period of the event, or {@code null}.
     * @return The {@link EventTime}.
     */
    public final EventTime getMediaPeriodEventTime(int windowIndex, MediaPeriodId mediaPeriodId) {
        this.player.getClass();
        // A reported period that has a recorded timeline is timed like any tracked period. An
        // unknown period keeps the callback's window index with Timeline.EMPTY, and getEventTime
        // drops the id if that timeline reports itself empty.
        if (mediaPeriodId != null) {
            Timeline timeline =
                (Timeline) ((ImmutableMapping) this.mediaPeriodTracker.periodTimelines)
                    .get(mediaPeriodId);
            boolean isInAllowedPeriod = timeline != null;
            if (isInAllowedPeriod) {
                return this.getEventTimeForPeriod(mediaPeriodId);
            } else {
                return this.getEventTime(Timeline.EMPTY, windowIndex, mediaPeriodId);
            }
        } else {
            // Without a period id, the callback's window index is checked against the player's
            // current timeline, with the same out-of-range fallback to the empty timeline as in
            // getEventTimeForPeriod.
            Timeline knownTimeline =
                ((MediaEngine) this.player).getCurrentTimeline();
            boolean isInKnownTimeline = windowIndex < knownTimeline.getWindowCount();
            if (!isInKnownTimeline) {
                knownTimeline = Timeline.EMPTY;
            }
            return this.getEventTime(knownTimeline, windowIndex, null);
        }
    }

    /**
     * @return An {@link EventTime} for the currently playing {@link MediaPeriodId}.
     */
    public final EventTime getCurrentPlaybackEventTime() {
        // A null playing period id makes getEventTimeForPeriod fall back to the player's current
        // window.
        return this.getEventTimeForPeriod((MediaPeriodId)
            this.mediaPeriodTracker.currentPeriodId
        );
    }

    /**
     * @return An {@link EventTime} for the currently buffering {@link MediaPeriodId}.
     */
    public final EventTime getBufferingEventTime() {
        // A null buffering period id takes the same fallback to the player's current window.
        return this.getEventTimeForPeriod((MediaPeriodId)
            this.mediaPeriodTracker.bufferingPeriodId
        );
    }

    /**
     * Stores the event time for the flag and sends the event to the listeners.
     *
     * @param eventTime The event time.
     * @param eventFlag The event flag.
     * @param eventListenable The event to send to each listener.
     */
    public final void sendEvent(
        EventTime eventTime,
        final int eventFlag,
        ItemListener eventListenable
    ) {
        // Only the latest EventTime per flag is kept: a later event with the same flag replaces
        // it. The time is stored before the event is handed to the listener set.
        this.eventTimes.put(eventFlag, eventTime);
        this.listeners.sendEvent(eventFlag, eventListenable);
    }

    /**
     * @param player The {@link MediaEngine} using this collector.
     * @param looper The {@link Looper} used to listener events and callbacks.
     */
    public final void setPlayer(MediaEngine player, Looper looper) {
        // A player may be attached once, or replaced only while the tracker's period queue is
        // empty; otherwise checkState throws.
        Assertions.checkState(
            this.player == null
                || ((ImmutableCollections) this.mediaPeriodTracker.queue).isEmpty()
        );
        player.getClass();
        this.player = player;
        // The handler is created by the clock on the given looper.
        this.handler = this.clock.createHandler(looper, null);
        // The listener set is rebuilt on the new looper with an EventCallback bound to this
        // collector and player. The registered listeners, the clock and the thread-check setting
        // carry over from the old set, so listeners added before setPlayer are kept.
        ListenerSet oldListeners = this.listeners;
        EventCallback handler_ = new EventCallback(this, player);
        Clock clock_ = oldListeners.clock;
        this.listeners =
            new ListenerSet(
                oldListeners.listeners,
                looper,
                clock_,
                handler_,
                oldListeners.threadChecks
            );
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // Output-side changes like this one are timed against the buffering period rather than the
        // playing period.
        EventTime eventTime =
            this.getBufferingEventTime();
        SizeChangeDispatcher consumer =
            new SizeChangeDispatcher(eventTime, videoSize);
        this.sendEvent(eventTime, 25, consumer);
    }

    @Override
    public final void onUpstreamDiscarded(
        int windowIndex,
        MediaPeriodId mediaPeriodId,
        MediaLoadData mediaLoadData
    ) {
        // Media source callbacks use flags 1000 to 1005: load started 1000, completed 1001,
        // canceled 1002, error 1003, downstream format change 1004 and upstream discard 1005.
        EventTime eventTime = this.getMediaPeriodEventTime(windowIndex, mediaPeriodId);
        EventConsumer consumer = new EventConsumer(22);
        this.sendEvent(eventTime, 1005, consumer);
    }

    @Override
    public final void onShuffleModeChanged(boolean enabled) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        EventConsumer consumer = new EventConsumer(27);
        this.sendEvent(eventTime, 9, consumer);
    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
        EventTime eventTime =
            this.getBufferingEventTime();
        EventConsumer consumer = new EventConsumer(4);
        this.sendEvent(eventTime, 24, consumer);
    }

    @Override
    public final void onTracksChanged(TrackSelectionArray tracks) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer = new BundleFactory(25);
        this.sendEvent(eventTime, 2, consumer);
    }

    @Override
    public final void onPlaybackEvent(PlaybackEvent playbackEvent) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        EventConsumer consumer = new EventConsumer(11);
        this.sendEvent(eventTime, 14, consumer);
    }

    @Override
    public final void onLoadStarted(
        int windowIndex,
        MediaPeriodId mediaPeriodId,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData,
        int retryCount
    ) {
        EventTime eventTime = this.getMediaPeriodEventTime(windowIndex, mediaPeriodId);
        EventConsumer consumer = new EventConsumer(5);
        this.sendEvent(eventTime, 1000, consumer);
    }

    @Override
    public final void onPlayerError(MetadataSnapshot mediaMetadata) {
        EventTime eventTime;
        // An EngineException that names a media period is timed against that period. Any other
        // error, or one without a period id, uses the playing period.
        if (mediaMetadata instanceof EngineException) {
            EngineException metadata =
                (EngineException) mediaMetadata;
            MediaPeriodId mediaPeriodId = metadata.mediaPeriodId;
            if (mediaMetadata instanceof EngineException && mediaPeriodId != null) {
                eventTime = this.getEventTimeForPeriod(mediaPeriodId);
            } else {
                eventTime =
                    this.getCurrentPlaybackEventTime();
            }
        } else {
            eventTime =
                this.getCurrentPlaybackEventTime();
        }

        // The dispatcher receives the event time and the error object itself, so listeners can see
        // which error occurred.
        ActionDispatcher consumer =
            new ActionDispatcher(eventTime, mediaMetadata, 11);
        this.sendEvent(eventTime, 10, consumer);
    }

    @Override
    public final void onLoadCompleted(
        int windowIndex,
        MediaPeriodId mediaPeriodId,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData
    ) {
        EventTime eventTime = this.getMediaPeriodEventTime(windowIndex, mediaPeriodId);
        EventConsumer consumer = new EventConsumer(15);
        this.sendEvent(eventTime, 1001, consumer);
    }

    @Override
    public final void onIsPlayingChanged(boolean mediaMetadata) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer = new BundleFactory(19);
        this.sendEvent(eventTime, 7, consumer);
    }

    @Override
    public final void onCueGroup(CueGroup s1) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        EventConsumer consumer = new EventConsumer(3);
        this.sendEvent(eventTime, 27, consumer);
    }

    @Override
    public final void onOutput(DecodedOutput o0) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer =
            new BundleFactory(18);
        this.sendEvent(eventTime, 28, consumer);
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean y0) {
        EventTime eventTime =
            this.getBufferingEventTime();
        EventConsumer consumer = new EventConsumer(28);
        this.sendEvent(eventTime, 23, consumer);
    }

    @Override
    public final void onAudioSessionIdChanged(int v0) {
        EventTime eventTime =
            this.getBufferingEventTime();
        EventConsumer consumer = new EventConsumer(17);
        this.sendEvent(eventTime, 21, consumer);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int reason) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer =
            new BundleFactory(21);
        this.sendEvent(eventTime, 6, consumer);
    }

    @Override
    public final void onTimelineChanged(int timeline) {
        // Fails with NullPointerException if no player is attached.
        Player player = this.player;
        player.getClass();
        PeriodQueueTracker mediaPeriodTracker =
            this.mediaPeriodTracker;
        // The current period is recomputed from the queue and the playing period before the
        // tracker takes the new timeline. The event time is built only after both updates, so it
        // sees the refreshed tracker state.
        mediaPeriodTracker.currentPeriodId =
            PeriodQueueTracker.findCurrentPeriodId(
                player,
                (ImmutableCollections) mediaPeriodTracker.queue,
                (MediaPeriodId) mediaPeriodTracker.playingPeriodId,
                (Period) mediaPeriodTracker.period
            );
        PeriodQueueTracker objects = this.mediaPeriodTracker;
        Timeline timeline_ = ((MediaEngine) player).getCurrentTimeline();
        objects.updateTimeline(timeline_);
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        MultiplexedHandler consumer = new MultiplexedHandler(2);
        this.sendEvent(eventTime, 0, consumer);
    }

    @Override
    public final void onCommandsChanged(CommandSet commands) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        MultiplexedHandler consumer = new MultiplexedHandler(1);
        this.sendEvent(eventTime, 13, consumer);
    }

    @Override
    public final void onLoadCanceled(
        int windowIndex,
        MediaPeriodId mediaPeriodId,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData
    ) {
        EventTime eventTime = this.getMediaPeriodEventTime(windowIndex, mediaPeriodId);
        EventConsumer consumer = new EventConsumer(13);
        this.sendEvent(eventTime, 1002, consumer);
    }

    @Override
    public final void onLoadError(
        int windowIndex,
        MediaPeriodId mediaPeriodId,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData,
        IOException error,
        boolean wasCanceled
    ) {
        EventTime eventTime = this.getMediaPeriodEventTime(windowIndex, mediaPeriodId);
        // Besides the event time, the dispatcher carries the load info, the load data, the
        // IOException and whether the load was canceled.
        ActionDispatcher consumer =
            new ActionDispatcher(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
        this.sendEvent(eventTime, 1003, consumer);
    }

    @Override
    public final void onRepeatModeChanged(int value) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        EventConsumer consumer = new EventConsumer(20);
        this.sendEvent(eventTime, 8, consumer);
    }

    @Override
    public final void onPlayerErrorChanged(MetadataSnapshot mediaMetadata) {
        EventTime eventTime;
        if (mediaMetadata instanceof EngineException) {
            MediaPeriodId mediaPeriodId =
                ((EngineException) mediaMetadata).mediaPeriodId;
            // The period choice is the same as in onPlayerError; only the dispatcher differs, and
            // the event is stored under the same flag 10.
            if (mediaMetadata instanceof EngineException && mediaPeriodId != null) {
                eventTime = this.getEventTimeForPeriod(mediaPeriodId);
            } else {
                eventTime =
                    this.getCurrentPlaybackEventTime();
            }
        } else {
            eventTime =
                this.getCurrentPlaybackEventTime();
        }

        BundleFactory consumer =
            new BundleFactory(23);
        this.sendEvent(eventTime, 10, consumer);
    }

    @Override
    public final void onMediaItemHolderChanged(MediaItemHolder m1) {
        EventTime eventTime =
            this.getBufferingEventTime();
        BundleFactory consumer = new BundleFactory(17);
        this.sendEvent(eventTime, 20, consumer);
    }

    @Override
    public final void onIsLoadingChanged(boolean metadata) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        EventConsumer consumer = new EventConsumer(21);
        this.sendEvent(eventTime, 3, consumer);
    }

    @Override
    public final void onRenderedFirstFrame() {
    }

    @Override
    public final void onMediaItemTransition(
        MediaItem mediaItem,
        final int region
    ) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        MultiplexedHandler consumer =
            new MultiplexedHandler(3);
        this.sendEvent(eventTime, 1, consumer);
    }

    @Override
    public final void onCues(List cueGroup) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory param = new BundleFactory(27);
        this.sendEvent(eventTime, 27, param);
    }

    @Override
    public final void onPlayerStateChanged(
        final int mediaItemIndex,
        boolean contentUri
    ) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer =
            new BundleFactory(16);
        this.sendEvent(eventTime, -1, consumer);
    }

    @Override
    public final void onPlayWhenReadyChanged(final int property, boolean param) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer =
            new BundleFactory(24);
        this.sendEvent(eventTime, 5, consumer);
    }

    @Override
    public final void onVolumeChanged(final float i3) {
        EventTime eventTime =
            this.getBufferingEventTime();
        EventConsumer consumer =
            new EventConsumer(24);
        this.sendEvent(eventTime, 22, consumer);
    }

    @Override
    public final void onMediaPeriodInfoChanged(MediaPeriodInfo info) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        EventConsumer consumer =
            new EventConsumer(6);
        this.sendEvent(eventTime, 19, consumer);
    }

    @Override
    public final void onPlaybackStateChanged(final int reason) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer =
            new BundleFactory(29);
        this.sendEvent(eventTime, 4, consumer);
    }

    @Override
    public final void onDownstreamFormatChanged(
        final int windowIndex,
        MediaPeriodId mediaPeriodId,
        MediaLoadData mediaLoadData
    ) {
        EventTime eventTime = this.getMediaPeriodEventTime(windowIndex, mediaPeriodId);
        // The dispatcher receives the event time and the reported load data.
        EventCallback consumer =
            new EventCallback(eventTime, mediaLoadData);
        this.sendEvent(eventTime, 1004, consumer);
    }

    @Override
    public final void onPositionDiscontinuity(
        int reason,
        PositionInfo oldPosition,
        PositionInfo newPosition
    ) {
        // Only reason 1 clears pendingReset; other reasons leave it unchanged.
        if (reason == 1) {
            this.pendingReset = false;
        }

        Player engine = this.player;
        engine.getClass();
        PeriodQueueTracker mediaPeriodTracker =
            this.mediaPeriodTracker;
        // The current period is recomputed before the event time is built, so the event reflects
        // the period after the discontinuity rather than before it.
        mediaPeriodTracker.currentPeriodId =
            PeriodQueueTracker.findCurrentPeriodId(
                engine,
                (ImmutableCollections) mediaPeriodTracker.queue,
                (MediaPeriodId) mediaPeriodTracker.playingPeriodId,
                (Period) mediaPeriodTracker.period
            );
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        // The dispatcher carries the reason together with both the old and the new position.
        DiscontinuityDispatcher consumer =
            new DiscontinuityDispatcher(eventTime, reason, oldPosition, newPosition);
        this.sendEvent(eventTime, 11, consumer);
    }

    @Override
    public final void onEvents(EventFlags param1) { }

    @Override
    public final void onPlaybackParamsChanged(PlaybackParams playbackParams) {
        EventTime eventTime =
            this.getCurrentPlaybackEventTime();
        BundleFactory consumer =
            new BundleFactory(15);
        this.sendEvent(eventTime, 12, consumer);
    }
}
