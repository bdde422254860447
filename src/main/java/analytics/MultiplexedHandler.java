/*
 * Serves several callback roles in one class, with the kind fixed at construction choosing what
 * apply returns. apply maps stream wrappers and media periods to immutable lists of track ids by
 * nesting a kind-15 handler that reads each SampleRange's id; it also extracts a component's
 * simple class name and cue fields. lookup resolves a host name and fails if any resolved address
 * does not pass c0_2.u. The remaining callbacks only null-check or cast their argument, or read a
 * static field.
 */
package analytics;

import androidx.lifecycle.c0_2;

import app.async.Action;
import app.async.ItemListener;
import app.core.Cue;
import app.download.ProgressListener;
import app.download.ProgressTracker;
import app.media.source.MediaPeriod;
import app.media.source.SourceTrack;

import arrays.ArrayUtils;

import callbacks.ValueConsumer;

import checks.Preconditions;

import collect.ImmutableCollections;
import collect.ListTransforms;

import common.SampleRange;

import components.Component;

import defaults.DownloadDefaults;

import dns.HostResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import results.ResultValue;

import streams.StreamWrapper;

import transforms.ValueFunction;

/** Implements several callback interfaces; the behaviour is chosen by {@code kind}. */
public final class MultiplexedHandler
    implements
    ItemListener,
    ValueConsumer,
    ProgressListener,
    Action,
    ValueFunction,
    HostResolver {
    final private int kind;
    public MultiplexedHandler(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(
        final Object input
    ) {
        switch (this.kind) {
            case 5:
                final StreamWrapper wrapper_ = (StreamWrapper) input;
                // assertPrepared runs before the wrapper's track groups are read.
                wrapper_.assertPrepared();
                // Each group is mapped through a kind-15 handler to its id, and the result is
                // copied into an immutable collection.
                return ImmutableCollections.copyOf(ListTransforms.transform(
                    wrapper_.trackGroups.groups,
                    new MultiplexedHandler(15)
                ));
            case 12:
                final Component component_ = (Component) input;
                return component_.getClass().getSimpleName();
            case 13:
                final MediaPeriod period_ = (MediaPeriod) input;
                return ImmutableCollections.copyOf(ListTransforms.transform(
                    period_.getTrackGroups().groups,
                    new MultiplexedHandler(15)
                ));
            case 15:
                return ((SampleRange) input).id;
            case 19:
                final Cue cue1_ = (Cue) input;
                return cue1_.primary;
            case 20:
                final Cue cue2_ = (Cue) input;
                return cue2_.secondary;
            default:
                // Any kind without its own case casts the input to ResultValue and returns it
                // unchanged, so an input of any other type throws ClassCastException.
                return (ResultValue) input;
        }
    }

    @Override
    public void accept(final Object item) {
        final SourceTrack track = (SourceTrack) item;
        // Only null-checks the track's output: a null output throws NullPointerException.
        track.output.getClass();
    }

    @Override
    public void onItem(final Object item) {
        final AnalyticsListener listener = (AnalyticsListener) item;
        listener.getClass();
    }

    @Override
    public void onProgress(final long ignored) { }

    @Override
    public void execute() {
        // Reading the field initializes its class; the value is not used.
        ProgressTracker tracker = DownloadDefaults.progressTracker;
    }

    @Override
    public java.util.List<InetAddress> lookup(String hostname) {
        try {
            Preconditions.checkNotNullParameter(hostname, "hostname");
            List<InetAddress> addresses;
            try {
                InetAddress[] byName = InetAddress.getAllByName(hostname);
                Preconditions.checkNotNullValue(byName, "getAllByName(hostname)");
                addresses = ArrayUtils.toList(byName);
            } catch (NullPointerException e) {
                // A NullPointerException raised during resolution or by the null check becomes an
                // UnknownHostException, with the original exception kept as its cause.
                UnknownHostException unknownHostException = new UnknownHostException(
                        "Broken system behaviour for dns lookup of " + hostname);
                unknownHostException.initCause(e);
                throw unknownHostException;
            }

            // Every resolved address must pass c0_2.u. The first one that does not aborts the
            // whole lookup with UnknownHostException, so no partial list is ever returned.
            for (InetAddress inetAddress : addresses)
                if (!c0_2.u(inetAddress)) {
                    throw new UnknownHostException("Media address is not public");
                }

            return addresses;
        } catch (Throwable throwable) {
            // Checked exceptions such as UnknownHostException pass through sneakyThrow unchanged,
            // even though lookup declares no checked exception.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
