/*
 * Wraps a Media3 DataSource and decides on open whether the response may be stored in the media
 * cache, and until when. open refuses to proceed when the user id in cacheKeyInfo.second no longer
 * matches the database's current user, then opens upstream and derives a freshness lifetime from
 * the response headers. The outcome is left in cacheable and expiryTime; reads, close, headers and
 * transfer listeners pass straight to upstream. Any exception, checked or not, leaves open
 * unwrapped through rethrow.
 */
package cn.obdador.player;

import android.net.Uri;
import android.util.Pair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

public final class CachingDataSource implements DataSource {
    public final DataSource upstream;
    public final MediaCache cache;
    public final Pair cacheKeyInfo;
    public final MediaCodecAdapterFactory accountProvider;
    public Uri uri;
    public boolean cacheable;
    public long expiryTime;

    public CachingDataSource(
            DataSource upstream,
            MediaCache cache,
            Pair cacheKeyInfo,
            MediaCodecAdapterFactory accountProvider
    ) {
        this.upstream = upstream;
        this.cache = cache;
        this.cacheKeyInfo = cacheKeyInfo;
        this.accountProvider = accountProvider;
    }

    @Override
    public final long open(DataSpec spec) throws IOException {
        try {
            ClockSource provider = cache.provider;
            // cacheable is cleared before anything can throw, so a failed open leaves it false
            // rather than keeping an earlier true value.
            cacheable = false;
            uri = spec.uri;
            Pair keyInfo = cacheKeyInfo;
            MediaCodecAdapterFactory accountProvider = this.accountProvider;
            // The account check runs before upstream.open, so no request is made for an account
            // that has changed.
            if (!((String) keyInfo.second).equals(JsonStore.resolveUserId(((DuskApp) accountProvider.context).database())))
                throw new IOException("Playback account changed");

            long openedBytes = upstream.open(spec);
            Map headers = upstream.getResponseHeaders();

            // Freshness lifetime from Vary, Cache-Control, Expires, Age and Date; 0 means the response is not stored.
            provider.getClass();
            long now = System.currentTimeMillis();
            // ttlMillis stays 0, which means not cacheable, unless every header check below
            // passes.
            long ttlMillis = 0;
            boolean varyRejects = false;
            // A single * member in the joined Vary values disables storing.
            for (String vary : NetUtils.joinHeaderValues("Vary", headers).split(",")) {
                if (vary.trim().equals("*")) { varyRejects = true; break; }
            }
            if (!varyRejects) {
                String cacheControl = NetUtils.joinHeaderValues("Cache-Control", headers);
                // Without a max-age directive the lifetime defaults to 300 seconds.
                long maxAgeSeconds = 300;
                boolean maxAgeFound = false;
                boolean directiveError = false;
                for (String directive : cacheControl.split(",")) {
                    String[] parts = directive.trim().toLowerCase(Locale.ROOT).split("=", 2);
                    String name = parts[0].trim();
                    // no-store or no-cache anywhere in Cache-Control stops parsing and makes the
                    // response unstorable.
                    if (name.equals("no-store") || name.equals("no-cache")) {
                        directiveError = true; break;
                    }
                    if (name.equals("max-age")) {
                        if (parts.length != 2) { directiveError = true; break; }
                        String value = parts[1].trim();
                        // A quoted value such as "120" is unquoted before the digit check.
                        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                            value = value.substring(1, value.length() - 1);
                        // Only 1 to 10 ASCII digits are accepted, which keeps parseLong within
                        // range; a sign, decimal point or empty value rejects the response.
                        if (!value.matches("[0-9]{1,10}")) {
                            directiveError = true; break;
                        }
                        long maxAge = Long.parseLong(value);
                        // Repeated max-age directives keep the smallest, so max-age=600 followed
                        // by max-age=60 gives 60.
                        if (maxAgeFound) maxAge = Math.min(maxAgeSeconds, maxAge);
                        maxAgeFound = true;
                        maxAgeSeconds = maxAge;
                    }
                }
                // An Expires header with no max-age makes the response unstorable instead of being
                // parsed.
                if (!directiveError && !maxAgeFound
                        && !NetUtils.joinHeaderValues("Expires", headers).isEmpty()) {
                    directiveError = true;
                }
                if (!directiveError) {
                    String ageValue = NetUtils.joinHeaderValues("Age", headers);
                    long ages = 0;
                    if (!ageValue.isEmpty()) {
                        // Age is converted to milliseconds; a malformed value rejects the
                        // response.
                        if (!ageValue.matches("[0-9]{1,10}")) directiveError = true;
                        else ages = Long.parseLong(ageValue) * 1000;
                    }
                    String dateVal = NetUtils.joinHeaderValues("Date", headers);
                    if (!directiveError && !dateVal.isEmpty()) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        dateFormat.setLenient(false);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        ParsePosition pos = new ParsePosition(0);
                        Date date = dateFormat.parse(dateVal, pos);
                        // Date must parse as a complete string in the given GMT pattern, and
                        // trailing text rejects the response; the time elapsed since Date, never
                        // negative, replaces Age when it is larger.
                        if (date == null || pos.getIndex() != dateVal.length()) directiveError = true;
                        else ages = Math.max(ages, Math.max(0, now - date.getTime()));
                    }
                    if (!directiveError) {
                        // The lifetime is capped at six hours and then reduced by the age:
                        // max-age=600 with Age: 120 gives 600000 - 120000 = 480000 ms.
                        long maxLifetime = Math.min(6 * 3_600_000L, maxAgeSeconds * 1000L);
                        ttlMillis = Math.max(0, maxLifetime - ages);
                    }
                }
            }

            // Parameters are dropped and the media type is lower-cased, so 'Video/MP4; codecs=x'
            // becomes 'video/mp4'.
            String contentType = NetUtils.joinHeaderValues("Content-Type", upstream.getResponseHeaders())
                    .split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            // Storing requires at least 16384 bytes reported by upstream.open, a positive
            // lifetime, no mpegurl type, an unchanged signature in cacheKeyInfo.first, and a
            // video, audio or octet-stream type; an unknown length of -1 fails the size check.
            cacheable = openedBytes >= 16384L && ttlMillis > 0
                    && !contentType.contains("mpegurl")
                    && ((String) keyInfo.first).equals((String) accountProvider.buildSignature().first)
                    && (contentType.startsWith("video/") || contentType.startsWith("audio/")
                    || contentType.equals("application/octet-stream"));
            provider.getClass();
            long currentTime = System.currentTimeMillis();
            // expiryTime is set even when not cacheable; with ttlMillis 0 it equals the current
            // time.
            expiryTime = currentTime + Math.max(0, ttlMillis);
            return openedBytes;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
    }

    @Override
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final void close() throws IOException {
        upstream.close();
    }

    @Override
    public final Map getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
