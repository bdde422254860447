package cn.obdador.player;

import a1.AddressChecks;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/** Creates data sources that share this factory's counter. */
public final class RequestFactory implements k0.h_2 {
    public final AddressChecks client;
    public final CacheSnapshotter parser;
    public final MediaCodecAdapterFactory encoder;
    public final TreeMap headers;
    public final AtomicLong nextId = new AtomicLong();
    public final String endpoint;
    public final String sourceId;
    public volatile boolean cancelled;

    public RequestFactory(AddressChecks client, CacheSnapshotter parser, MediaCodecAdapterFactory encoder,
                   String token, TreeMap headers, String userId) {
        this.client = client;
        this.parser = parser;
        this.encoder = encoder;
        this.endpoint = token;
        this.headers = headers;
        this.sourceId = userId;
    }

    /**
     * Each call builds a new source and stats dispatcher, but every source receives this factory's
     * single nextId instance rather than a counter of its own.
     */
    @Override public final k0.i_2 h() {
        CallbackDispatcher stats = new CallbackDispatcher(this, 8);
        ByteCounter source = new ByteCounter(Objects.requireNonNull(nextId));
        return new CachedDataSource(client, stats, encoder, endpoint, headers, sourceId, source);
    }
}
