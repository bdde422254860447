/*
 * Downloads, verifies and installs an app update package for an AppUpdater. The token is compared
 * with requestSequence before each step, so a superseded request stops without posting further
 * progress. Mode 1 streams the package to partFile with size and hash checks, runs the verifier,
 * renames partFile to apkFile, stores the manifest in preferences and posts state 7. Every exit
 * clears installTask and deletes any leftover partFile. Mode 0 only installs a package that is
 * already verified.
 */
package app.download;

import app.http.HttpBody;
import app.http.HttpClient;
import app.http.HttpResponse;
import app.httpbuilder.RequestBuilder;
import app.httpcall.HttpCall;
import app.httprequest.HttpRequest;
import app.streams.AudioUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Mode 0 installs an already verified package; mode 1 downloads and verifies it first. */
public final class PackageInstallTask implements Runnable {
    public final AppUpdater installer;
    public final int mode;
    public final int token;
    public final UpdateInfo packageInfo;

    /**
     * Argument order selects the mode: (installer, info, token) gives mode 0, and (installer,
     * token, info) gives mode 1.
     */
    public PackageInstallTask(AppUpdater installer, UpdateInfo packageInfo, int token) {
        this.mode = 0;
        this.installer = installer;
        this.packageInfo = packageInfo;
        this.token = token;
    }

    public PackageInstallTask(AppUpdater installer, int token, UpdateInfo packageInfo) {
        this.mode = 1;
        this.installer = installer;
        this.token = token;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AppUpdater installer = this.installer;
                UpdateInfo info = this.packageInfo;
                int token = this.token;
                try {
                    // On success posts state 7 with the full size. Any exception clears the
                    // verified update and posts state 8 with 0 bytes instead.
                    installer.installVerified(info, token);
                    installer.postState(token, 7, info, info.sizeBytes, "安装包已准备好");
                } catch (Exception ignored) {
                    installer.clearVerifiedUpdate();
                    installer.postState(token, 8, info, 0L, "已下载的文件无法使用，请重新下载");
                }
                break;
            }
            default:
                AppUpdater installer = this.installer;
                int token = this.token;
                UpdateInfo info = this.packageInfo;
                // A token that is already stale when the task runs skips the whole download and
                // posts nothing.
                if (token == installer.requestSequence.get()) {
                    try {
                        // Any previously verified package is discarded before a new download
                        // starts.
                        installer.clearVerifiedUpdate();
                        // partFile's directory must exist or be creatable. It then needs room for
                        // the package plus 8 MiB, for example 58 MiB free for a 50 MiB package.
                        File parent = installer.partFile.getParentFile();
                        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                            throw new IOException("无法创建下载文件");
                        }
                        // Keep 8 MiB free beyond the package size.
                        if (parent.getUsableSpace() < info.sizeBytes + 8388608L) {
                            throw new IOException("存储空间不足，请清理后重试");
                        }

                        RequestBuilder builder = new RequestBuilder();
                        builder.url(info.apkUrl);
                        // Identity encoding asks for an uncompressed body, so the bytes received
                        // are the file whose length and sha256 are checked.
                        builder.header("Accept-Encoding", "identity");
                        builder.header("User-Agent", "ExampleVendor-Android/" + installer.installedVersionName);
                        HttpRequest request = builder.build();
                        HttpClient client = installer.httpClient;
                        HttpCall call = new HttpCall(client, request);
                        // The call is stored while it runs; the finally block resets it to null on
                        // every exit.
                        installer.installTask = call;

                        // If the token went stale while the call was being built, the call is
                        // cancelled instead of executed.
                        if (token != installer.requestSequence.get()) {
                            call.cancel();
                        } else {
                            try (HttpResponse response = call.execute()) {
                                HttpBody body;
                                if (response.code != 200 || (body = response.body) == null) {
                                    throw new IOException("下载失败，请稍后重试");
                                }
                                // The length is compared only when the server reports one. An
                                // unknown length, -1, skips this check and leaves size checking to
                                // copyVerified.
                                if (body.contentLength() >= 0L && response.body.contentLength() != info.sizeBytes) {
                                    throw new IOException("安装包大小不符，请重新下载");
                                }

                                // A one-element array lets the lambda update the last reported
                                // byte count, since captured locals must be effectively final.
                                long[] downloaded = {0};
                                try (InputStream input = response.body.source().inputStream();
                                     FileOutputStream output = new FileOutputStream(installer.partFile)) {
                                    // copyVerified receives the expected size and sha256, a check
                                    // that turns true once the token is superseded, and a callback
                                    // taking bytes done d and total t.
                                    AudioUtils.copyVerified(input, output,
                                            info.sizeBytes, info.sha256,
                                            () -> token != installer.requestSequence.get(),
                                            (d, t) -> {
                                                long delta = d - downloaded[0];
                                                // Progress is posted when at least 1 MiB has passed
                                                // since the last post or t equals sizeBytes, and
                                                // only while the token is current. The percentage is
                                                // capped at 99: d of 25 MiB with t of 50 MiB gives
                                                // 49, and d equal to t gives 99.
                                                if ((delta >= 1048576L || t == info.sizeBytes)
                                                        && token == installer.requestSequence.get()) {
                                                    downloaded[0] = d;
                                                    installer.postState(token, 6, info, d,
                                                            "正在下载安装包 " +
                                                                    (int) Math.min(99.0D, (double) d * 99.0D /
                                                                            (double) t) + "%");
                                                }
                                            });
                                    // Forces the written bytes to storage before the file is
                                    // verified and renamed.
                                    output.getFD().sync();
                                }
                            }
                            // A request superseded during the download returns quietly; the
                            // finally block still deletes partFile.
                            if (token != installer.requestSequence.get()) {
                                return;
                            }
                            installer.postState(token, 6, info, info.sizeBytes, "正在验证安装包与签名…");
                            // Any exception from verification goes to the catch below, so an
                            // unverified file is never renamed.
                            installer.verifier.verify(installer.partFile, info);
                            if (token != installer.requestSequence.get()) {
                                return;
                            }
                            // In this class apkFile is produced only by renaming a partFile that
                            // passed verification.
                            File apkParent = installer.apkFile.getParentFile();
                            if (apkParent == null || (!apkParent.isDirectory() && !apkParent.mkdirs()) ||
                                    !installer.partFile.renameTo(installer.apkFile)) {
                                throw new IOException("无法保存安装包，请重试");
                            }
                            if (token != installer.requestSequence.get()) {
                                // Superseded after the rename, so the verified update is cleared
                                // and no manifest is stored.
                                installer.clearVerifiedUpdate();
                                return;
                            }
                            // commit() writes synchronously, so the manifest is saved before state
                            // 7 is posted.
                            installer.prefs.edit()
                                    .putString("verified_manifest", info.rawJson)
                                    .commit();
                            installer.postState(token,
                                    7, info, info.sizeBytes, "安装包已准备好");
                        }
                    } catch (Exception exception) {
                        // Failures are reported only for the current token, using the exception's
                        // user message or the network fallback.
                        if (token == installer.requestSequence.get()) {
                            installer.postState(token, 8, info, 0L,
                                    AppUpdater.userMessageOr(exception,
                                            "下载失败，请检查网络后重试"));
                        }
                    } finally {
                        installer.installTask = null;
                        // After a successful rename partFile no longer exists, so only interrupted
                        // or failed downloads leave a file to delete here.
                        if (installer.partFile.exists()) {
                            installer.partFile.delete();
                        }
                    }
                }
                break;
        }
    }
}
