package analytics;

import app.media.source.MediaPeriodId;

import common.Timeline;
import common.Window;

/**
 * A playback session, identified by its window index and, for ads, its media period.
 */
public final class PendingEventSubscription {

  public final PlaybackSessionManager owner;

  public final String sessionId;
  public int windowIndex;
  public MediaPeriodId mediaPeriodId;
  public long lastEventSequence;
  public boolean created;
  public boolean finished;

  public PendingEventSubscription(
      PlaybackSessionManager owner,
      String sessionId,
      int windowIndex,
      MediaPeriodId mediaPeriod) {
    this.owner = owner;
    this.sessionId = sessionId;
    this.windowIndex = windowIndex;
    // -1 marks a session with no period, and isRelevant then rejects every event that has one.
    this.lastEventSequence = mediaPeriod == null ? -1 : mediaPeriod.windowSequenceNumber;
    // Only ad periods are kept. Content sessions are matched by window and sequence alone.
    if (mediaPeriod != null && mediaPeriod.isAd()) {
      this.mediaPeriodId = mediaPeriod;
    }
  }

  /**
   * Returns whether the specified {@code eventTime} lies beyond this session, in another window or
   * after its media period.
   *
   * @param eventTime The {@link EventTime} to check.
   * @return Whether the event lies beyond this session.
   */
  public final boolean isRelevant(EventTime eventTime) {
    MediaPeriodId eventMediaPeriodId = eventTime.mediaPeriodId;
    Timeline eventTimeline = eventTime.timeline;
    if (eventMediaPeriodId == null) {
      // Without a period, an event counts only when it lies in a different window.
      return windowIndex != eventTime.windowIndex;
    }
    if (lastEventSequence == -1) {
      return false;
    } else if (eventMediaPeriodId.windowSequenceNumber > lastEventSequence) {
      return true;
    } else if (mediaPeriodId == null) {
      return false;
    }

    int firstWindowIndex = mediaPeriodId.adGroupIndex;
    int firstPeriodIndex = eventTimeline.getIndexOfPeriod(eventMediaPeriodId.periodUid);
    int currentPeriodIndex = eventTimeline.getIndexOfPeriod(mediaPeriodId.periodUid);
    // Reject events from windows/periods which are before the first one we got.
    if (eventMediaPeriodId.windowSequenceNumber < mediaPeriodId.windowSequenceNumber
        || firstPeriodIndex < currentPeriodIndex) {
      return false;
    }

    // Reached only with equal period indices, since a smaller one returned above.
    if (firstPeriodIndex <= currentPeriodIndex) {
      if (eventMediaPeriodId.isAd()) {
        // Check ads.
        int adGroupIndex = eventMediaPeriodId.adGroupIndex;
        int adIndexInAdGroup = eventMediaPeriodId.adIndexInAdGroup;
        int currentAdGroupIndex = mediaPeriodId.adGroupIndex;
        int currentAdIndexInAdGroup = mediaPeriodId.adIndexInAdGroup;
        // Example: for a session ad (1,0), an event ad (1,1) or (2,0) returns true, while (1,0) or
        // (0,5) returns false.
        if (adGroupIndex <= currentAdGroupIndex
            && (adGroupIndex != currentAdGroupIndex || adIndexInAdGroup <= currentAdIndexInAdGroup)) {
          return false;
        }
      } else {
        // Example: for session ad group 2, content whose next group is 2 returns false, and
        // content whose next group is -1 returns true.
        if (eventMediaPeriodId.nextAdGroupIndex != -1
            && eventMediaPeriodId.nextAdGroupIndex <= firstWindowIndex) {
          // The reported event is before an ad period.
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Updates the window index based on an incoming timeline update.
   *
   * @return Whether the session's window, and its media period if there is one, are still found in
   *     the new timeline.
   */
  public final boolean updateWindowIndex(Timeline previousTimeline, Timeline newTimeline) {
    // windowIndex is overwritten even when the result is -1.
    windowIndex = computeWindowIndex(previousTimeline, newTimeline, windowIndex);
    if (windowIndex == -1) {
      return false;
    }
    // Ad sessions also need their period to still exist in the new timeline.
    return mediaPeriodId == null || newTimeline.getIndexOfPeriod(mediaPeriodId.periodUid) != -1;
  }

  /**
   * Uses the previous and the updated timeline to determine the updated window index of the session
   * described by {@code windowIndex}.
   *
   * @param previousTimeline The previous timeline.
   * @param newTimeline The updated timeline.
   * @param windowIndex A window index to be updated, for example the first window of a session.
   * @return The updated window index, or -1 if the window couldn't be found in the new timeline.
   */
  private int computeWindowIndex(
      Timeline previousTimeline, Timeline newTimeline, int windowIndex) {
    // A window beyond the old timeline has nothing to map from. It is kept only if it fits the new
    // timeline.
    if (windowIndex >= previousTimeline.getWindowCount()) {
      return windowIndex < newTimeline.getWindowCount() ? windowIndex : -1;
    }
    // These scratch objects belong to the owner, and their contents are overwritten here.
    Window window = this.owner.window;
    previousTimeline.loadWindow(windowIndex, window);
    // The first period of the old window that is still present decides the new window. Example:
    // old window 1 spans periods 2 to 3; period 2 is gone and period 3 sits in new window 0, so 0
    // is returned.
    for (int j = window.firstPeriodIndex; j <= window.lastPeriodIndex; j++) {
      int periodIndex = newTimeline.getIndexOfPeriod(previousTimeline.getUidOfPeriod(j));
      if (periodIndex != -1) {
        return newTimeline
            .getPeriod(periodIndex, this.owner.period, false)
            .windowIndex;
      }
    }
    return -1;
  }

}
