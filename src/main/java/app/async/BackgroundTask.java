/*
 * Runs one job chosen by kind, casting target and payload to that job's types. Kind 0 marks the
 * unreleased entries of a listener set as pending, records the generation in their flags and hands
 * each to an ItemListener, for MessageHandler kind 0 to flush later. Kind 1 forwards generation
 * and payload to a forwarder's receiver. Kind 2 fetches update metadata over HTTP, validates it
 * and posts the result to the main handler. Any other kind, set to 3 by the ScrollView
 * constructor, scrolls the profile view.
 */
package app.async;

import android.widget.ScrollView;

import cn.obdador.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import app.media.ResultRunnable;

import app.download.AppUpdater;
import app.download.UpdateInfo;

import analytics.AnalyticsEvent;

import app.dispatch.EventForwarder;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.net.builder.HttpRequestBuilder;
import app.net.call.HttpCall;
import app.net.request.HttpRequest;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Meaning depends on kind: a flag value (-1 skips it), a request sequence number compared with
     * the updater's counter, or a scroll offset in pixels.
     */
    public final int generation;

    public BackgroundTask(Object target, int generation, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.payload = payload;
    }

    public BackgroundTask(MainActivity target, ScrollView payload, int generation) {
        kind = 3;
        this.target = target;
        this.payload = payload;
        this.generation = generation;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                CopyOnWriteArraySet entries = (CopyOnWriteArraySet) target;
                int generation = this.generation;
                ItemListener listener = (ItemListener) payload;
                for (RunnableClickListener entry : (CopyOnWriteArraySet<RunnableClickListener>)
                        entries) {
                    if (!entry.released) {
                        // A generation of -1 still marks the entry pending and notifies the
                        // listener, but adds no flag.
                        if (generation != -1) {
                            entry.flags.add(generation);
                        }
                        entry.pending = true;
                        listener.onItem(entry.listener);
                    }
                }
                return;
            }
            case 1: {
                EventForwarder owner = (EventForwarder) target;
                int generation = this.generation;
                Object payload = this.payload;
                owner.receiver.deliver(generation, payload);
                return;
            }
            case 2: {
                AppUpdater owner = (AppUpdater) target; int generation = this.generation; AnalyticsEvent event = (AnalyticsEvent) payload;
                // Drops the job when a newer check has bumped requestSequence since this task was
                // queued.
                if (generation != owner.requestSequence.get()) return;
                UpdateInfo info = null; String errorMessage = null;
                try {
                    HttpRequestBuilder builder = new HttpRequestBuilder();
                    builder.url("https://updates.example/apps/player/update.json");
                    builder.header("Accept", "application/json");
                    builder.header("Cache-Control", "no-cache");
                    builder.header("User-Agent", "SamplePlayer-Android/" + owner.installedVersionName);
                    HttpRequest request = builder.build();
                    HttpClient client = owner.httpClient;
                    HttpCall call = new HttpCall(client, request);
                    // Exposes the in-flight call on the owner while it runs; the finally block
                    // clears it whatever the outcome.
                    owner.installTask = call;
                    call.timeout.set(25L, TimeUnit.SECONDS);
                    // Second staleness check after the call exists but before it runs, cancelling
                    // it so no request goes out for an outdated check.
                    if (generation != owner.requestSequence.get()) { call.cancel(); return; }
                    try (HttpResponse response = call.execute()) {
                        if (response.code != 200 || response.body == null) throw new IOException("暂时无法检查更新，请稍后重试");
                        ByteArrayOutputStream payloadCopy = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
                        try (InputStream input = response.body.source().inputStream()) {
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Caps the body at 32768 bytes before writing: with 30720 bytes
                                // buffered, a 4096-byte read gives 34816 and throws.
                                if (payloadCopy.size() + read > 32768) throw new IOException("更新信息过大");
                                payloadCopy.write(buffer, 0, read);
                            }
                        }
                        info = UpdateInfo.parse(payloadCopy.toString(StandardCharsets.UTF_8.name()));
                    }
                    if (!info.packageName.equals(owner.packageName)) throw new IOException("当前安装渠道不支持此更新");
                    if (info.minSdk > owner.sdkVersion) throw new IOException("新版本需要 Android API " + info.minSdk + " 或更高版本");
                    // Only a higher versionCode than a known positive installed one counts;
                    // otherwise info becomes null with no error, meaning nothing to install.
                    if (!(info.versionCode > owner.installedVersionCode && owner.installedVersionCode > 0)) info = null;
                } catch (Exception e) {
                    // Any failure, including the status, package and API level checks, becomes a
                    // message from userMessageOr with the given text as fallback.
                    errorMessage = AppUpdater.userMessageOr(e, "无法连接更新服务，请检查网络后重试");
                } finally {
                    owner.installTask = null;
                }
                // Reached unless a staleness check returned early, so the main thread gets the
                // error, the info or neither, along with the generation.
                owner.mainHandler.post(new ResultRunnable(owner, generation, errorMessage, info, event, 2));
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target; ScrollView scroll = (ScrollView) payload; int generation = this.generation;
                int mode = MainActivity.mode;
                // Scrolls only when the activity is active, on the matching section, and this view
                // is still its profileScroll instance, so a replaced view is left alone.
                if (activity.isActive() && activity.section.equals("我的") && (activity.profileScroll == scroll)) scroll.scrollTo(0, generation);
                return;
            }
        }
    }
}
