/*
 * Implements the PlaybackControl convenience operations by casting itself to PlayerSourceConfig.
 * That type supplies the timeline, item index, positions, repeat and shuffle state, and list
 * edits. Timeline queries fill the SkeletonView kept in holder and read the current window's
 * fields from it. The navigation and seek methods here end in the abstract seekToIndex, or in
 * checkState when there is nowhere to go. On an empty timeline the queries return null, false or
 * the unset time instead of reading a window.
 */
package player.base;

import callbacks.ActivityCallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import lists.PlaybackConfig;
import lists.RendererFactory;
import media.ItemSource;
import media.MediaTimeline;
import media.PlaybackControl;
import media.SkeletonView;
import media.SpeedParams;
import numeric.SaturatingMath;
import playback.PlayerSourceConfig;
import util.MediaUtil;

public abstract class BasePlayer implements PlaybackControl {
    /**
     * A scratch object chosen by the constructor: a SkeletonView for kind 1, a LinkedHashMap for
     * any other kind, or the given callback. The timeline methods cast it to SkeletonView, so they
     * need an instance built with kind 1.
     */
    public final Object holder;

    public BasePlayer(int kind) {
        switch (kind) {
            case 1:
                holder = new SkeletonView();
                return;
            default:
                holder = new LinkedHashMap<>();
                return;
        }
    }

    public BasePlayer(ActivityCallback activityCallback) {
        this.holder = activityCallback;
    }

    @Override
    public ItemSource getCurrentMediaItem() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        if (timeline.isEmpty()) {
            return null;
        }
        // windowAt fills the holder window and returns it, so the item is read straight from the
        // result.
        return timeline.windowAt(player.currentItemIndex(), (SkeletonView) this.holder, 0L).mediaItem;
    }

    @Override
    public long getDefaultPositionMs() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        if (timeline.isEmpty()) {
            // -9223372036854775807L is Long.MIN_VALUE + 1, which this class uses throughout as the
            // unset time.
            return -9223372036854775807L;
        }
        // Returns the current window's durationUs converted from microseconds to milliseconds.
        return MediaUtil.usToMs(timeline.windowAt(player.currentItemIndex(), (SkeletonView) this.holder, 0L).durationUs);
    }

    @Override
    public long getLiveOffset() {
        SkeletonView window = (SkeletonView) this.holder;
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        if (timeline.isEmpty()) {
            return -9223372036854775807L;
        }
        // A window with no start time cannot give a live offset.
        if (timeline.windowAt(player.currentItemIndex(), window, 0L).startTimeMs == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        // The offset is now (corrected by the window's epoch offset) minus the window start minus
        // the content position. For example, now 10000, start 2000 and position 7000 give 1000 ms
        // behind live.
        return MediaUtil.nowUnixTimeMs(window.epochOffsetMs) - window.startTimeMs - player.contentPosition();
    }

    @Override
    public int getBufferedPercent() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        long buffered = player.bufferedPosition();
        long duration = player.getDuration();
        if (buffered == -9223372036854775807L || duration == -9223372036854775807L) {
            return 0;
        }
        // A zero-length item counts as fully buffered, which avoids dividing by zero.
        if (duration == 0) {
            return 100;
        }
        String deviceInfo = MediaUtil.DEVICE_INFO;
        long scaled = SaturatingMath.multiply(buffered, 100);
        // If buffered*100 saturates, the code divides by duration/100 instead. Otherwise, for
        // example, 30000 buffered of 120000 gives 25, clamped to 0..100.
        return MediaUtil.constrain(android.support.v4.media.session.b_2.e((scaled == Long.MAX_VALUE || scaled == Long.MIN_VALUE) ? buffered / (duration / 100) : scaled / duration), 0, 100);
    }

    @Override
    public boolean isCurrentItemDynamic() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        return !timeline.isEmpty() && timeline.windowAt(player.currentItemIndex(), (SkeletonView) this.holder, 0L).dynamic;
    }

    @Override
    public boolean isCurrentItemLive() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        return !timeline.isEmpty() && timeline.windowAt(player.currentItemIndex(), (SkeletonView) this.holder, 0L).live;
    }

    @Override
    public boolean isPlaying() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        // Playing needs all three at once: state 3, play-when-ready on, and suppression reason 0.
        return player.playbackState() == 3 && player.playWhenReady() && player.suppressionReason() == 0;
    }

    public boolean hasNextWindow() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        int nextIndex;
        if (timeline.isEmpty()) {
            nextIndex = -1;
        } else {
            int currentIndex = player.currentItemIndex();
            player.verifyThread();
            int repeatMode = player.repeatMode;
            // Repeat mode 1 is replaced by 0 before the lookup, so the timeline answers as for
            // mode 0. A result of -1 means there is no neighbour.
            if (repeatMode == 1) {
                repeatMode = 0;
            }
            player.verifyThread();
            nextIndex = timeline.nextWindowIndex(currentIndex, repeatMode, player.shuffleEnabled);
        }
        return nextIndex != -1;
    }

    public boolean hasPreviousWindow() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        int nextIndex;
        if (timeline.isEmpty()) {
            nextIndex = -1;
        } else {
            int currentIndex = player.currentItemIndex();
            player.verifyThread();
            int repeatMode = player.repeatMode;
            if (repeatMode == 1) {
                repeatMode = 0;
            }
            player.verifyThread();
            nextIndex = timeline.previousWindowIndex(currentIndex, repeatMode, player.shuffleEnabled);
        }
        return nextIndex != -1;
    }

    @Override
    public void fastForward() {
        ((PlayerSourceConfig) this).verifyThread();
        // Commands 12 and 11 go to seekByOffset, which clamps the target to the item.
        seekByOffset(12, ((PlayerSourceConfig) this).seekForwardIncrementMs);
    }

    @Override
    public void rewind() {
        ((PlayerSourceConfig) this).verifyThread();
        // The back increment is negated so seekByOffset moves backward.
        seekByOffset(11, -((PlayerSourceConfig) this).seekBackIncrementMs);
    }

    @Override
    public void play() {
        ((PlayerSourceConfig) this).setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        ((PlayerSourceConfig) this).setPlayWhenReady(false);
    }

    @Override
    public void seekToDefaultPosition() {
        // The unset position asks seekToIndex for the item's default position.
        seekToIndex(((PlayerSourceConfig) this).currentItemIndex(), -9223372036854775807L, false);
    }

    @Override
    public void seekToMediaItem(int index) {
        seekToIndex(index, -9223372036854775807L, false);
    }

    @Override
    public void seekToWindow(int windowIndex, long positionMs) {
        seekToIndex(windowIndex, positionMs, false);
    }

    @Override
    public void seekToPreviousMediaItem() {
        // seekToNeighbour moves to the previous window.
        seekToNeighbour(6);
    }

    public void checkState() {
        ((PlayerSourceConfig) this).verifyThread();
    }

    @Override
    public boolean isCommandAvailable(int command) {
        ((PlayerSourceConfig) this).verifyThread();
        return ((PlayerSourceConfig) this).availableCommands.contains(command);
    }

    @Override
    public void removeMediaItem(int index) {
        ((PlayerSourceConfig) this).removeItems(index, index + 1);
    }

    /**
     * Integer.MAX_VALUE is passed as the end bound so the range reaches past the last item.
     */
    @Override
    public void clearMediaItems() {
        ((PlayerSourceConfig) this).removeItems(0, Integer.MAX_VALUE);
    }

    @Override
    public void setMediaItem(ItemSource mediaItem) {
        RendererFactory mediaSource = PlaybackConfig.listOf(mediaItem);
        ((PlayerSourceConfig) this).setItems(mediaSource);
    }

    /**
     * Clears every item first, then appends the new list at index Integer.MAX_VALUE.
     */
    @Override
    public void setMediaItems(List mediaItems) {
        ((PlayerSourceConfig) this).removeItems(0, Integer.MAX_VALUE);
        ((PlayerSourceConfig) this).addItems(Integer.MAX_VALUE, mediaItems);
    }

    @Override
    public void addMediaItem(int index, ItemSource mediaItem) {
        ((PlayerSourceConfig) this).addItems(index, Collections.singletonList(mediaItem));
    }

    @Override
    public void setMediaItemWithPosition(ItemSource mediaItem, long startPositionMs) {
        RendererFactory mediaSource = PlaybackConfig.listOf(mediaItem);
        ((PlayerSourceConfig) this).setItemsFrom(mediaSource, 0, startPositionMs);
    }

    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
        // Moving an item onto its own index does nothing.
        if (currentIndex != newIndex) {
            ((PlayerSourceConfig) this).moveItems(currentIndex, currentIndex + 1, newIndex);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        SpeedParams params = player.playbackParams();
        // Only the speed changes, and pitch keeps its current value.
        player.setPlaybackParams(new SpeedParams(speed, params.pitch));
    }

    @Override
    public void seekToNextWindow() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        int nextIndex;
        if (timeline.isEmpty()) {
            nextIndex = -1;
        } else {
            int currentIndex = player.currentItemIndex();
            player.verifyThread();
            int repeatMode = player.repeatMode;
            if (repeatMode == 1) {
                repeatMode = 0;
            }
            player.verifyThread();
            nextIndex = timeline.nextWindowIndex(currentIndex, repeatMode, player.shuffleEnabled);
        }
        // With no next window, only the state check runs. A next index equal to the current one
        // reseeks the current item with isRepeatingCurrentItem set to true.
        if (nextIndex == -1) {
            checkState();
        } else if (nextIndex == player.currentItemIndex()) {
            seekToIndex(player.currentItemIndex(), -9223372036854775807L, true);
        } else {
            seekToIndex(nextIndex, -9223372036854775807L, false);
        }
    }

    @Override
    public void seekToNextOrStop() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        // An empty timeline or a playing ad only runs the state check.
        if (player.currentTimeline().isEmpty() || player.isPlayingAd()) {
            checkState();
            return;
        }
        if (hasNextWindow()) {
            MediaTimeline timeline = player.currentTimeline();
            int nextIndex;
            if (timeline.isEmpty()) {
                nextIndex = -1;
            } else {
                int currentIndex = player.currentItemIndex();
                player.verifyThread();
                int repeatMode = player.repeatMode;
                if (repeatMode == 1) {
                    repeatMode = 0;
                }
                player.verifyThread();
                nextIndex = timeline.nextWindowIndex(currentIndex, repeatMode, player.shuffleEnabled);
            }
            if (nextIndex == -1) {
                checkState();
            } else if (nextIndex == player.currentItemIndex()) {
                seekToIndex(player.currentItemIndex(), -9223372036854775807L, true);
            } else {
                seekToIndex(nextIndex, -9223372036854775807L, false);
            }
        } else if (isCurrentItemLive() && isCurrentItemDynamic()) {
            // With no next item, a live dynamic item is reseeked to its default position. Any
            // other item only gets the state check.
            seekToIndex(player.currentItemIndex(), -9223372036854775807L, false);
        } else {
            checkState();
        }
    }

    @Override
    public void seekToPreviousWindow() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        if (player.currentTimeline().isEmpty() || player.isPlayingAd()) {
            checkState();
            return;
        }
        boolean hasPreviousWindow = hasPreviousWindow();
        // For a seekable or non-live item, it goes to the previous item only within
        // maxSeekToPreviousMs of the start. Otherwise it seeks the current item to 0.
        if (isCurrentItemSeekable() || !isCurrentItemLive()) {
            if (hasPreviousWindow) {
                long currentPosition = player.currentPosition();
                player.verifyThread();
                if (currentPosition <= player.maxSeekToPreviousMs) {
                    seekToNeighbour(7);
                    return;
                }
            }
            seekInternal(7, 0L);
            return;
        }
        // A live item that is not seekable goes to the previous item if one exists, and otherwise
        // stays where it is.
        if (hasPreviousWindow) {
            seekToNeighbour(7);
        } else {
            checkState();
        }
    }

    @Override
    public void seekToPosition(long positionMs) {
        seekInternal(5, positionMs);
    }

    public abstract void seekToIndex(int index, long positionMs, boolean isRepeatingCurrentItem);

    public void seekInternal(int seekCommand, long seekPositionMs) {
        // The seek command is not used, and the seek always stays within the current item.
        seekToIndex(((PlayerSourceConfig) this).currentItemIndex(), seekPositionMs, false);
    }

    public void seekByOffset(int offsetCommand, long offsetMs) {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        long currentPosition = player.currentPosition();
        long duration = player.getDuration();
        long positionMs = currentPosition + offsetMs;
        // The target is clamped to the item. For example, 95000 plus 15000 with duration 100000
        // becomes 100000, and 5000 minus 10000 becomes 0. An unset duration leaves only the lower
        // bound of 0.
        if (duration != -9223372036854775807L) {
            positionMs = Math.min(positionMs, duration);
        }
        seekInternal(offsetCommand, Math.max(positionMs, 0L));
    }

    @Override
    public boolean isCurrentItemSeekable() {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        // An empty timeline is never seekable.
        return !timeline.isEmpty() && timeline.windowAt(player.currentItemIndex(), (SkeletonView) this.holder, 0L).seekable();
    }

    /**
     * Whatever seekCommand is passed, this looks up the previous window. It then handles -1 and a
     * same-index result the same way seekToNextWindow does.
     */
    public void seekToNeighbour(int seekCommand) {
        PlayerSourceConfig player = (PlayerSourceConfig) this;
        MediaTimeline timeline = player.currentTimeline();
        int nextIndex;
        if (timeline.isEmpty()) {
            nextIndex = -1;
        } else {
            int currentIndex = player.currentItemIndex();
            player.verifyThread();
            int repeatMode = player.repeatMode;
            if (repeatMode == 1) {
                repeatMode = 0;
            }
            player.verifyThread();
            nextIndex = timeline.previousWindowIndex(currentIndex, repeatMode, player.shuffleEnabled);
        }
        if (nextIndex == -1) {
            checkState();
        } else if (nextIndex == player.currentItemIndex()) {
            seekToIndex(player.currentItemIndex(), -9223372036854775807L, true);
        } else {
            seekToIndex(nextIndex, -9223372036854775807L, false);
        }
    }
}
