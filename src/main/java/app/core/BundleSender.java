/*
 * Serves two unrelated callbacks, chosen by the constructor. With a DecodingTrackOutput owner,
 * accept turns a decoded RetryListener into a Bundle, writes its bytes as one sample and stamps it
 * with a computed time. With an EventTime owner, onItem adds value and flags into per-session
 * totals of a StatsCollector. Calling the method meant for the other owner type fails with a
 * ClassCastException.
 */
package app.core;

import analytics.EventTime;
import analytics.StatsCollector;

import android.os.Bundle;
import android.os.Parcel;

import app.async.Assertions;
import app.async.ByteReader;
import app.async.Consumer;
import app.async.ItemListener;

import common.MappingFunction;

import java.util.ArrayList;
import java.util.HashMap;

import source.PeriodId;

import y2.g0_2;

public final class BundleSender implements Consumer, ItemListener {
    public final long value;
    public final int flags;
    public final Object owner;

    /**
     * In this mode, value is added to the session's total and flags to the session's count.
     */
    public BundleSender(final EventTime eventTime, final int flags, final long value, final long n) {
        this.owner = eventTime;
        this.flags = flags;
        this.value = value;
    }

    public BundleSender(final DecodingTrackOutput owner, final long value, final int flags) {
        this.owner = owner;
        this.value = value;
        this.flags = flags;
    }

    @Override
    public void accept(final Object o) {
        final DecodingTrackOutput trackOutput = (DecodingTrackOutput)this.owner;
        final RetryListener retryListener = (RetryListener)o;
        Assertions.checkNotNull(trackOutput.format);
        final g0_2 items = retryListener.items;
        final long durationUs = retryListener.durationUs;
        // Each item is mapped to a Bundle through MappingFunction(3), keeping list order.
        final MappingFunction toBundle = new MappingFunction(3);
        final ArrayList list = new ArrayList(items.size());
        final int size = items.size();
        int i = 0;
        while (i < size) {
            final Object item = items.get(i);
            ++i;
            list.add((Bundle)toBundle.apply(item));
        }
        final Bundle bundle = new Bundle();
        // The list goes under key c and the duration under d. The Parcel is recycled right after
        // marshalling, so only the byte copy is used afterwards.
        bundle.putParcelableArrayList("c", list);
        bundle.putLong("d", durationUs);
        final Parcel obtain = Parcel.obtain();
        obtain.writeBundle(bundle);
        final byte[] marshall = obtain.marshall();
        obtain.recycle();
        final ByteReader fullyOwnedPeriod = trackOutput.scratch;
        fullyOwnedPeriod.getClass();
        // The whole byte array is written as sample data before writeMetadata describes a sample
        // of the same size.
        fullyOwnedPeriod.setData(marshall, marshall.length);
        trackOutput.output.writeData(fullyOwnedPeriod, marshall.length, 0);
        final long startTimeUs = retryListener.startTimeUs;
        long n = this.value;
        // With startTimeUs equal to Long.MIN_VALUE + 1, the stored value is used and the format
        // must have no subsample offset. Otherwise, an offset of Long.MAX_VALUE adds the start to
        // value, and any other offset gives start plus offset, ignoring value. Value 1,000 and
        // start 500 give 1,500, or 700 with offset 200.
        if (startTimeUs == -9223372036854775807L) {
            Assertions.checkState((trackOutput.format.subsampleOffsetUs == Long.MAX_VALUE));
        }
        else {
            final long offsetUs = trackOutput.format.subsampleOffsetUs;
            if (offsetUs == Long.MAX_VALUE) {
                n += startTimeUs;
            }
            else {
                n = startTimeUs + offsetUs;
            }
        }
        // Bit 0x1 is always added to the stored flags.
        trackOutput.output.writeMetadata(n, this.flags | 0x1, marshall.length, 0, null);
    }

    @Override
    public void onItem(final Object o) {
        final EventTime eventTime = (EventTime)this.owner;
        final StatsCollector stats = (StatsCollector)o;
        final HashMap counts = stats.countsBySession;
        final HashMap totals = stats.totalsBySession;
        final PeriodId mediaPeriodId = eventTime.mediaPeriodId;
        // Events without a period id change nothing. Missing map entries start at 0, so a first
        // call with value 5 and flags 1 stores a total of 5 and a count of 1.
        if (mediaPeriodId != null) {
            final String sessionId = stats.sessions.sessionIdFor(eventTime.timeline, mediaPeriodId);
            final Long n = (Long)totals.get((Object)sessionId);
            final Long n2 = (Long)counts.get((Object)sessionId);
            totals.put((Object)sessionId, (Object)(((n == null) ? 0L : (long)n) + this.value));
            counts.put((Object)sessionId, (Object)(((n2 == null) ? 0L : (long)n2) + this.flags));
        }
    }
}
