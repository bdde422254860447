package cn.obdador.player;

import androidx.media3.datasource.DataSource;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/** Creates data sources that share this factory's counter. */
public final class RequestFactory implements DataSource.Factory {
    public final DataSource.Factory client;
    public final CacheSnapshotter parser;
    public final MediaCodecAdapterFactory encoder;
    public final TreeMap headers;
    public final AtomicLong bytesRead = new AtomicLong();
    public final String endpoint;
    public final String sourceId;
    public volatile boolean cancelled;

    public RequestFactory(DataSource.Factory client, CacheSnapshotter parser, MediaCodecAdapterFactory encoder,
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
     * single bytesRead instance rather than a counter of its own.
     */
    @Override public final DataSource createDataSource() {
        CallbackDispatcher stats = new CallbackDispatcher(this, 8);
        ByteCounter source = new ByteCounter(Objects.requireNonNull(bytesRead));
        return new CachedDataSource(client, stats, encoder, endpoint, headers, sourceId, source);
    }
}
