/*
 * Serves media reads either through an on-disk cache or straight from a network source built by
 * the factory. open checks that the playback account has not changed and decides whether the
 * request may be cached. If it may, open derives a hashed cache key, removes expired entries and
 * installs a CacheDataSource as the upstream. Cache-side I/O errors make open, or a later read,
 * drop the cache path and continue from a plain factory source. Transfer listeners are recorded
 * and re-attached each time the upstream is replaced, and the account is checked again before
 * every read.
 */
package cn.obdador.player;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class CachedDataSource implements DataSource {
    public final DataSource.Factory factory;
    public final CallbackDispatcher holder;
    public final MediaCodecAdapterFactory accountProvider;
    public final String cacheName;
    public final Map headers;
    public final String accountId;
    public final ByteCounter cacheStorage;
    /**
     * Set once the cache-backed upstream is installed in open; it decides whether cache errors are
     * absorbed in open, read and close.
     */
    public boolean cacheOpened;
    /**
     * The network side of the cache path; it is non-null only while that path is active, and
     * getUri prefers its URI.
     */
    public CachingDataSource cacheReader;
    public DataSource upstream;
    /**
     * Holds every listener added so far; setUpstream replays them onto each new upstream, so they
     * keep getting events after a switch to the direct source.
     */
    public final ArrayList pendingListeners;
    public DataSpec dataSpec;
    /**
     * Counts bytes returned by read since the last open; a mid-read fallback uses it as the offset
     * to reopen from.
     */
    public long position;

    public CachedDataSource(DataSource.Factory factory, CallbackDispatcher holder, MediaCodecAdapterFactory accountProvider, String cacheName, TreeMap headers, String accountId, ByteCounter cacheStorage) {
        this.pendingListeners = new ArrayList();
        this.factory = factory;
        this.holder = holder;
        this.accountProvider = accountProvider;
        this.cacheName = cacheName;
        this.headers = headers;
        this.accountId = accountId;
        this.cacheStorage = cacheStorage;
    }

    @Override
    public final long open(DataSpec requestInfo) throws IOException {
        // Fails before any state is reset if the stored user has changed, closing the current
        // upstream first.
        this.checkAccount();
        this.dataSpec = requestInfo;
        this.position = 0L;
        this.cacheOpened = false;
        this.cacheReader = null;
        Pair signature = this.accountProvider.buildSignature();
        // The signature's second element must equal the account this source was built for; its
        // first element goes into the cache key below.
        if (!Objects.equals(this.accountId, (String) signature.second)) {
            throw new IOException("Playback account changed");
        }
        RequestFactory requestFactory = (RequestFactory) this.holder.target;
        MediaCache mediaCache;
        String endpoint;
        // A cache is used only when the RequestFactory's cancelled flag is set and its endpoint is
        // non-empty; otherwise mediaCache stays null and open goes straight to the direct source.
        if (requestFactory.cancelled && (endpoint = requestFactory.endpoint) != null && !endpoint.isEmpty()) {
            mediaCache = requestFactory.parser.cache.cache;
        } else {
            mediaCache = null;
        }
        // Only GET requests (httpMethod 1) with no body, an https URI and DataSpec flag 1 clear
        // are eligible.
        if (mediaCache != null && requestInfo.httpMethod == 1 && requestInfo.httpBody == null && "https".equalsIgnoreCase(requestInfo.uri.getScheme()) && !requestInfo.isFlagSet(1)) {
            String path = requestInfo.uri.getPath();
            String lowerPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
            // Playlists, manifests, keys and subtitles are never cached here
            if (!lowerPath.endsWith(".m3u8") && !lowerPath.endsWith(".mpd") && !lowerPath.endsWith(".key") && !lowerPath.endsWith(".vtt") && !lowerPath.endsWith(".srt")) {
                String signatureKey = (String) signature.first;
                Map properties = this.headers;
                StringBuilder stringBuilder = new StringBuilder("v1\n");
                stringBuilder.append(signatureKey);
                stringBuilder = stringBuilder.append('\n').append(this.cacheName).append('\n').append(requestInfo.uri).append('\n').append(requestInfo.httpMethod).append('\n');
                String key = requestInfo.key;
                if (key == null) {
                    key = "";
                }
                stringBuilder.append(key);
                // A case-insensitive sorted map merges instance and request headers, and a request
                // header replaces a same-named one in any case. Header order and case therefore
                // don't change the key, and names are lowercased, e.g. "Range"="x" becomes
                // "\nrange:x".
                TreeMap treeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                treeMap.putAll(properties);
                treeMap.putAll(requestInfo.httpRequestHeaders);
                for (Map.Entry entry : (Set<Map.Entry>) treeMap.entrySet()) {
                    stringBuilder.append('\n').append(((String) entry.getKey()).toLowerCase(Locale.ROOT)).append(':').append((String) entry.getValue());
                }
                // The hash of this text is the single cache key used for every part of this
                // request.
                String cacheKey = NetUtils.sha256Hex(stringBuilder.toString());
                try {
                    // The expiry check and the removal run under the cache lock, so no other code
                    // holding mediaCache.lock runs between them.
                    synchronized (mediaCache.lock) {
                        byte[] expiresBytes = mediaCache.simpleCache.getContentMetadata(cacheKey).get("custom_obdador_expires", (byte[]) null);
                        // Expiry is stored as an 8-byte big-endian epoch-millisecond long; a
                        // missing value becomes -1, which the check below treats as expired.
                        long expiresAt = expiresBytes != null ? ByteBuffer.wrap(expiresBytes).getLong() : -1L;
                        // Drop cached content that has expired or carries no expiry
                        if (expiresAt <= System.currentTimeMillis()) {
                            mediaCache.simpleCache.removeResource(cacheKey);
                        }
                    }
                    // cacheReader fetches from the network behind the cache, and CacheWriteSink
                    // stores what it fetches into mediaCache.
                    this.cacheReader = new CachingDataSource(this.factory.createDataSource(), mediaCache, signature, this.accountProvider);
                    ByteCounter owner = this.cacheStorage;
                    // Flag 2 is CacheDataSource's FLAG_IGNORE_CACHE_ON_ERROR; cacheStorage is
                    // passed as its event listener, and FixedCacheKeyFactory maps the request to
                    // cacheKey.
                    this.setUpstream(new CacheDataSource(mediaCache.simpleCache, this.cacheReader, new FileDataSource(), new CacheWriteSink(mediaCache, this.cacheReader), 2, owner, new FixedCacheKeyFactory(cacheKey, 1)));
                    this.cacheOpened = true;
                    return this.upstream.open(requestInfo);
                } catch (IOException ioe) {
                    // A non-cache error from the cache source's own open propagates. A cache
                    // error, or any failure before cacheOpened was set, falls back to the direct
                    // source.
                    if (!CacheSupport.isCacheError(ioe) && this.cacheOpened) {
                        throw ioe;
                    }
                    // Releases whatever part of the cache path was built, ignoring close errors,
                    // before falling through.
                    DataSource dataSource = this.upstream;
                    if (dataSource != null) {
                        try {
                            dataSource.close();
                        }
                        catch (IOException ignored) {}
                    }
                    this.upstream = null;
                    this.cacheOpened = false;
                    this.cacheReader = null;
                }
            }
        }
        // The direct path serves ineligible requests and fallbacks; the account is checked again
        // before the network open.
        this.checkAccount();
        this.setUpstream(this.factory.createDataSource());
        return this.upstream.open(requestInfo);
    }

    @Override
    public final void close() throws IOException {
        // upstream and dataSpec are cleared before closing, so the source counts as closed even if
        // close throws.
        DataSource dataSource = this.upstream;
        this.upstream = null;
        this.dataSpec = null;
        if (dataSource != null) {
            try {
                dataSource.close();
            }
            catch (IOException ioe) {
                // Cache errors are swallowed only while the cache path is active; others propagate
                // and leave cacheOpened unchanged.
                if (!this.cacheOpened || !CacheSupport.isCacheError(ioe)) {
                    throw ioe;
                }
            }
        }
        this.cacheOpened = false;
    }

    @Override
    public final Map getResponseHeaders() {
        DataSource dataSource = this.upstream;
        // Returns an empty map when no source is open.
        return dataSource == null ? Collections.EMPTY_MAP : dataSource.getResponseHeaders();
    }

    /**
     * Installs a new upstream and attaches every recorded listener to it; both the cache path and
     * the direct path go through here.
     */
    public final void setUpstream(DataSource dataSource) {
        this.upstream = dataSource;
        ArrayList list = this.pendingListeners;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            dataSource.addTransferListener((TransferListener) list.get(i));
        }
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        // Recorded first so that later upstreams get it too, then attached to the current upstream
        // if one is open.
        this.pendingListeners.add(transferListener);
        DataSource dataSource = this.upstream;
        if (dataSource != null) {
            dataSource.addTransferListener(transferListener);
        }
    }

    @Override
    public final Uri getUri() {
        // Prefers the cache reader's network URI when it is known; otherwise uses the current
        // upstream's URI, or null when closed.
        CachingDataSource cachingDataSource = this.cacheReader;
        Uri uri = cachingDataSource == null ? null : cachingDataSource.upstream.getUri();
        if (uri != null) {
            return uri;
        }
        DataSource dataSource = this.upstream;
        return dataSource == null ? null : dataSource.getUri();
    }

    public final void checkAccount() throws IOException {
        // Compares the bound account with the user id now resolved from the app database. On
        // mismatch it closes the upstream without reporting errors, nulls it and throws.
        if (!Objects.equals(this.accountId, JsonStore.resolveUserId(((DuskApp) this.accountProvider.context).database()))) {
            DataSource dataSource = this.upstream;
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
            this.upstream = null;
            throw new IOException("Playback account changed");
        }
    }

    @Override
    public final int read(byte[] array, int offset, int length) throws IOException {
        if (this.upstream == null) {
            throw new IOException("Source not open");
        }
        // The account is checked on every read, not only at open.
        this.checkAccount();
        int read;
        try {
            read = this.upstream.read(array, offset, length);
        }
        catch (IOException cause) {
            // Only cache errors on the cache path are recovered; everything else propagates.
            if (!this.cacheOpened || !CacheSupport.isCacheError(cause)) {
                throw cause;
            }
            DataSource upstream = this.upstream;
            if (upstream != null) {
                try {
                    upstream.close();
                }
                catch (IOException ignored) {}
            }
            this.upstream = null;
            // The account is checked again before reads switch to the network.
            this.checkAccount();
            this.cacheOpened = false;
            this.cacheReader = null;
            // Continue from the current position without the cache
            this.setUpstream(this.factory.createDataSource());
            final DataSource freshUpstream = this.upstream;
            final DataSpec dataSpec = this.dataSpec;
            final long position = this.position;
            final long specLength = dataSpec.length;
            // Reopens just after the last delivered byte, with offsets relative to dataSpec:
            // length 1000 with position 400 asks for offset 400, length 600. An unset length (-1)
            // stays -1.
            freshUpstream.open(dataSpec.subrange(position, (specLength == -1L) ? -1L : (specLength - position)));
            read = this.upstream.read(array, offset, length);
        }
        // End of input (-1) and zero-byte reads leave position unchanged.
        if (read > 0) {
            this.position += read;
        }
        return read;
    }
}
