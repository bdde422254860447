package analytics;

import app.media.source.MediaPeriodId;

import common.Timeline;

import java.util.Objects;

/**
 * An event's timestamp and playback position.
 */
public final class EventTime {

    /**
     * The realtime at which the event occurred, in milliseconds since boot.
     */
    public final long realtimeMs;
    /**
     * The timeline at the time of the event.
     */
    public final Timeline timeline;
    /**
     * The window index in the timeline this event belongs to, or the prospective window index if the
     * timeline is not yet known and empty.
     */
    public final int windowIndex;
    /**
     * The {@link MediaPeriodId} of the media period this event belongs to, or {@code null} if the
     * event is not associated with a specific media period.
     */
    public final MediaPeriodId mediaPeriodId;
    /**
     * The playback position at the time of the event, in milliseconds, or 0 if not applicable.
     */
    public final long eventPositionMs;
    /**
     * The current timeline at the time of the event.
     */
    public final Timeline currentTimeline;
    /**
     * The current window index in the timeline at the time of the event, or the prospective window
     * index if the timeline is not yet known and empty.
     */
    public final int currentWindowIndex;
    /**
     * The media period identifier for the media period currently being played, or {@code null} if the
     * event is not associated with a specific media period.
     */
    public final MediaPeriodId currentMediaPeriodId;
    /**
     * The playback position at the time of the event, in milliseconds, or 0 if not applicable.
     */
    public final long currentPositionMs;
    /**
     * The total buffered duration around the current position at the time of the event, in
     * milliseconds, or 0 if not applicable.
     */
    public final long totalBufferedDurationMs;

    /**
     * @param realtimeMs The realtime at which the event occurred, in milliseconds since boot.
     * @param timeline The timeline at the time of the event.
     * @param windowIndex The window index in the timeline this event belongs to, or the prospective
     *     window index if the timeline is not yet known and empty.
     * @param mediaPeriodId The {@link MediaPeriodId} of the media period this event belongs to,
     *     or {@code null} if the event is not associated with a specific media period.
     * @param eventPositionMs The playback position at the time of the event, in milliseconds, or 0 if
     *     not applicable.
     * @param currentTimeline The current timeline at the time of the event.
     * @param currentWindowIndex The current window index in the timeline at the time of the event, or
     *     the prospective window index if the timeline is not yet known and empty.
     * @param currentMediaPeriodId The media period identifier for the media period currently being
     *     played, or {@code null} if the event is not associated with a specific media period.
     * @param currentPositionMs The playback position at the time of the event, in milliseconds, or 0
     *     if not applicable.
     * @param totalBufferedDurationMs The total buffered duration around the current position at the
     *     time of the event, in milliseconds, or 0 if not applicable.
     */
    public EventTime(
         long realtimeMs,
         Timeline timeline,
        int windowIndex,
        MediaPeriodId mediaPeriodId,
        long eventPositionMs,
         Timeline currentTimeline,
        int currentWindowIndex,
        MediaPeriodId currentMediaPeriodId,
        long currentPositionMs,
        long totalBufferedDurationMs) {
        // Stored as given with no checks. Any reference field may be null, and mediaPeriodId is
        // null when the event has no period.
        this.realtimeMs = realtimeMs;
        this.timeline = timeline;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
        this.eventPositionMs = eventPositionMs;
        this.currentTimeline = currentTimeline;
        this.currentWindowIndex = currentWindowIndex;
        this.currentMediaPeriodId = currentMediaPeriodId;
        this.currentPositionMs = currentPositionMs;
        this.totalBufferedDurationMs = totalBufferedDurationMs;
    }

    /**
     * Value equality over all ten fields. A field added to the class must also be added here and
     * to hashCode, or equal objects could hash differently.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This is an exact class match. Because the class is final, it behaves like instanceof
        // except for the null case handled here.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventTime eventTime = (EventTime) o;
        // Primitives are compared first as the cheap test. Objects.equals lets a null period or
        // timeline equal another null.
        return realtimeMs == eventTime.realtimeMs
                && windowIndex == eventTime.windowIndex
                && eventPositionMs == eventTime.eventPositionMs
                && currentWindowIndex == eventTime.currentWindowIndex
                && currentPositionMs == eventTime.currentPositionMs
                && totalBufferedDurationMs == eventTime.totalBufferedDurationMs
                && Objects.equals(timeline, eventTime.timeline)
                && Objects.equals(mediaPeriodId, eventTime.mediaPeriodId)
                && Objects.equals(currentTimeline, eventTime.currentTimeline)
                && Objects.equals(currentMediaPeriodId, eventTime.currentMediaPeriodId);
    }

    @Override
    public final int hashCode() {
        // Boxes each primitive explicitly. It covers the same ten fields as equals, which is what
        // keeps the two consistent.
        return Objects.hash(
                Long.valueOf(realtimeMs),
                timeline,
                Integer.valueOf(windowIndex),
                mediaPeriodId,
                Long.valueOf(eventPositionMs),
                currentTimeline,
                Integer.valueOf(currentWindowIndex),
                currentMediaPeriodId,
                Long.valueOf(currentPositionMs),
                Long.valueOf(totalBufferedDurationMs));
    }
}
