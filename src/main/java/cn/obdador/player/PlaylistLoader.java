/*
 * Runs one playlist load on a worker thread: it opens input through the callback, reads at most 1
 * MiB, decodes it as UTF-8, parses title and URL pairs, and posts the list or an error to the
 * owner's main handler. Cancelling sets a flag that each step checks, cancels the pending futures,
 * and hands a half-done run to ioExecutor. Its loadPermits permit goes back through release.
 */
package cn.obdador.player;

import android.os.CancellationSignal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads an M3U playlist from the stream supplied by the callback, parses it and
 * posts the result on the main looper.
 */
public final class PlaylistLoader implements Runnable {
    public final PlaylistViewModel owner;
    public final CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * Guards release so the permit is returned at most once, whichever of run and cancel gets
     * there first.
     */
    public final AtomicBoolean released = new AtomicBoolean();
    public final PlaylistInput callback;
    public volatile boolean cancelled;
    public volatile boolean started;
    public volatile boolean finished;
    public volatile FileInputStream currentStream;
    public volatile Future downloadFuture;
    public volatile ScheduledFuture timeoutFuture;

    public PlaylistLoader(PlaylistViewModel owner, PlaylistInput callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final synchronized void cancel() {
        if (cancelled) return;
        cancelled = true;
        Future pending = downloadFuture;
        if (pending != null) {
            // cancel(true) interrupts the thread if the task is running, and removing it from
            // parseExecutor's queue drops it if it has not started.
            pending.cancel(true);
            if (pending instanceof Runnable) {
                PlaylistViewModel.parseExecutor.remove((Runnable) pending);
            }
        }
        ScheduledFuture timeout = timeoutFuture;
        if (timeout != null) timeout.cancel(false);
        // While run is in progress the permit is not released here, and run's finally also skips
        // release once cancelled is set; the remaining work goes to a mode 11 TaskRunnable.
        if (started && !finished) {
            PlaylistViewModel.ioExecutor.execute(new TaskRunnable(this, 11));
            return;
        }
        // Not started or already finished: release now, and if run already released, compareAndSet
        // makes this a no-op.
        release();
    }

    public final void checkCancelled() throws InterruptedIOException {
        // An interrupt from cancel(true) counts as well as the flag, and the resulting
        // InterruptedIOException ends run through its generic catch.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }

    public final ArrayList parseM3u(String content) throws IOException {
        ArrayList out = new ArrayList();
        // Every U+FEFF character is stripped, not only a leading byte-order mark.
        try (BufferedReader reader = new BufferedReader(new StringReader(content.replace("\uFEFF", "")))) {
            String line;
            String pendingTitle = "频道";
            while ((line = reader.readLine()) != null) {
                checkCancelled();
                line = line.trim();
                // For "#EXTINF:-1 group,News" the title is "News", taken after the first comma;
                // with no comma or an empty tail the default title is used, and titles are cut to
                // 160 characters.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : "频道";
                    if (pendingTitle.isEmpty()) pendingTitle = "频道";
                    if (pendingTitle.length() > 160) pendingTitle = pendingTitle.substring(0, 160);
                    continue;
                }
                // Other directives, blank lines and lines over 8192 characters are skipped without
                // touching the pending title.
                if (line.isEmpty() || line.startsWith("#") || line.length() > 8192) {
                    continue;
                }
                try {
                    URI uri = new URI(line);
                    String scheme = uri.getScheme();
                    // Only http or https URLs with a host and no user info are kept; a rejected
                    // URL line leaves the pending title for the next accepted one.
                    if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                            && uri.getHost() != null && uri.getUserInfo() == null) {
                        // The check runs before adding, so 1000 entries are accepted and the
                        // 1001st valid URL fails the whole parse.
                        if (out.size() >= 1000) {
                            throw new IoFailureException("列表超过 1000 项，请拆分文件后重试");
                        }
                        out.add(new String[] {pendingTitle, line});
                        // Reset so a URL without its own #EXTINF line gets the default title.
                        pendingTitle = "频道";
                    }
                } catch (URISyntaxException ignored) {
                    // Invalid candidate URL: skip it and continue scanning the M3U file.
                }
            }
            return out;
        }
    }

    public final void release() {
        if (released.compareAndSet(false, true)) {
            PlaylistViewModel.loadPermits.release();
        }
    }

    @Override
    public final void run() {
        started = true;
        ArrayList playlist = null;
        String error = null;
        try {
            checkCancelled();
            // try-with-resources allows a null stream, and a null stream is turned into the
            // generic read error just below.
            try (FileInputStream in = callback.openInput(cancelSignal)) {
                currentStream = in;
                checkCancelled();
                if (in == null) throw new IOException();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    checkCancelled();
                    // Checked before writing, so exactly 1,048,576 bytes is allowed: with
                    // 1,044,480 bytes held, a full 8192-byte read gives 1,052,672 and fails.
                    if (content.size() + read > 1048576) {
                        throw new IoFailureException("文件超过 1 MB，请减少列表内容后重试");
                    }
                    content.write(buffer, 0, read);
                }
                checkCancelled();
                // Decoding the whole buffer at once keeps multi-byte characters intact across read
                // boundaries.
                String text = new String(content.toByteArray(), StandardCharsets.UTF_8);
                playlist = parseM3u(text);
                if (playlist.isEmpty()) throw new IoFailureException("没有找到可用的 HTTP(S) 播放地址");
            }
        } catch (IoFailureException e) {
            error = e.getMessage();
        } catch (Exception ignored) {
            // Any failure other than IoFailureException, cancellation included, gets this generic
            // message.
            error = "无法读取列表，请选择本机可用的 M3U 文件";
        } finally {
            currentStream = null;
            finished = true;
            ScheduledFuture timeout = timeoutFuture;
            if (timeout != null) timeout.cancel(false);
            // Once cancelled, the permit is left to the cancel path.
            if (!cancelled) release();
        }
        // Posted even after cancellation, with error and playlist as they stand.
        owner.mainHandler.post(new ActionRunnable(this, error, playlist));
    }
}
