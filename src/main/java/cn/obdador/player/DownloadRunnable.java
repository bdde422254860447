/*
 * Runs one of two background jobs for an update package, chosen by the constructor that built it:
 * re-checking a package already on disk, or downloading a new one, then verifying it and moving it
 * into place. Both jobs report through UpdateManager.postStateChange, tagged with the generation
 * they were created with. The download path compares that generation with
 * UpdateManager.requestCounter before and after each slow step. When a newer request has taken
 * over, it stops without reporting. The part file is deleted in the finally block on every exit,
 * so a package is kept only at apkFile.
 */
package cn.obdador.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadRunnable implements Runnable {
    /**
     * Picks the job in run(): 0 re-checks an existing package and any other value downloads. Only
     * the constructors set it.
     */
    public final int mode;
    public final UpdateManager installer;
    /**
     * Value of requestCounter when this job was created. A later mismatch means a newer request
     * has replaced this one.
     */
    public final int generation;
    public final UpdateInfo request;

    /**
     * Download constructor, which sets mode 1. The int comes before the UpdateInfo, and that order
     * is what tells it apart from the verify constructor at the end of the class.
     */
    public DownloadRunnable(UpdateManager updateChecker, int num, UpdateInfo updateInfo) {
        this.mode = 1;
        this.installer = updateChecker;
        this.generation = num;
        this.request = updateInfo;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                UpdateManager updateChecker = this.installer;
                UpdateInfo updateInfo = this.request;
                int num = this.generation;
                try {
                    // Any exception from verifyAndInstall goes to the catch below, which clears
                    // the verified state and posts state 8.
                    updateChecker.verifyAndInstall(updateInfo, num);
                    updateChecker.postStateChange(num, 7, updateInfo, updateInfo.sizeBytes, "安装包已准备好");
                    return;
                } catch (Exception e) {
                    updateChecker.clearVerified();
                    updateChecker.postStateChange(num, 8, updateInfo, 0L, "已下载的文件无法使用，请重新下载");
                    return;
                }
            default:
                UpdateManager checker = this.installer;
                int num2 = this.generation;
                UpdateInfo updateInfo2 = this.request;
                // Stale before any work starts: return without touching files or posting a state.
                if (num2 != checker.requestCounter.get()) {
                    return;
                }
                try {
                    // Clears any earlier verified state before the part file is overwritten.
                    checker.clearVerified();
                    File parentFile = checker.partFile.getParentFile();
                    if (parentFile == null || (!parentFile.isDirectory() && !parentFile.mkdirs())) {
                        throw new IOException("无法创建下载文件");
                    }
                    // Require 8 MiB of headroom beyond the package size.
                    if (parentFile.getUsableSpace() < updateInfo2.sizeBytes + 8388608L) {
                        throw new IOException("存储空间不足，请清理后重试");
                    }
                    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                    requestBuilder.url(updateInfo2.apkUrl);
                    // Asks for an uncompressed body, so the declared length and the bytes read are
                    // those of the package itself.
                    requestBuilder.header("Accept-Encoding", "identity");
                    requestBuilder.header("User-Agent", "ObdaDor-Android/" + checker.versionName);
                    okhttp3.Request httpRequest = requestBuilder.build();
                    okhttp3.Call call = checker.httpClient.newCall(httpRequest);
                    // Exposes the running call on the manager's listener field until the finally
                    // block sets it back to null.
                    checker.listener = call;
                    // A newer download superseded this one before it started.
                    if (num2 != checker.requestCounter.get()) {
                        call.cancel();
                        return;
                    }
                    try (okhttp3.Response response = call.execute()) {
                        okhttp3.ResponseBody responseBody = response.body();
                        // Only an exact 200 with a body is accepted. Any other status, 206
                        // included, fails the download.
                        if (response.code() != 200 || responseBody == null) {
                            throw new IOException("下载失败，请稍后重试");
                        }
                        // A negative contentLength means the server declared no length, so this
                        // check is skipped. Size and hash are still checked by copyAndVerify,
                        // which receives sizeBytes and sha256. Example: a declared length of
                        // 10,000,000 against a sizeBytes of 10,000,001 fails here.
                        if (responseBody.contentLength() >= 0L && responseBody.contentLength() != updateInfo2.sizeBytes) {
                            throw new IOException("安装包大小不符，请重新下载");
                        }
                        // A one-element array gives DownloadProgressListener a mutable holder for
                        // the byte count.
                        long[] progress = {0L};
                        try (InputStream source = responseBody.byteStream()) {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(checker.partFile)) {
                                PlayerAppUtils.copyAndVerify(source, fileOutputStream, updateInfo2.sizeBytes, updateInfo2.sha256, new StaleSessionCheck(checker, num2, 1), new DownloadProgressListener(checker, updateInfo2, progress, num2));
                                // Syncs the written bytes to storage before the file is verified
                                // and renamed.
                                fileOutputStream.getFD().sync();
                            }
                        }
                    }
                    if (num2 != checker.requestCounter.get()) {
                        return;
                    }
                    // State 6 announces the verification phase, once the stale check has passed.
                    checker.postStateChange(num2, 6, updateInfo2, updateInfo2.sizeBytes, "正在验证安装包与签名…");
                    // Any exception from verifyApk ends in the catch below.
                    checker.installer.verifyApk(checker.partFile, updateInfo2);
                    if (num2 != checker.requestCounter.get()) {
                        return;
                    }
                    File parentFile2 = checker.apkFile.getParentFile();
                    // renameTo reports failure by returning false rather than throwing, so that
                    // result is turned into an IOException here.
                    if (parentFile2 == null || (!parentFile2.isDirectory() && !parentFile2.mkdirs()) || !checker.partFile.renameTo(checker.apkFile)) {
                        throw new IOException("无法保存安装包，请重试");
                    }
                    if (num2 != checker.requestCounter.get()) {
                        // A newer request arrived during the rename, so the verified state is
                        // cleared and this package is not reported.
                        checker.clearVerified();
                        return;
                    }
                    // commit() writes synchronously, so the manifest is stored before state 7 is
                    // posted.
                    checker.prefs.edit().putString("verified_manifest", updateInfo2.json).commit();
                    checker.postStateChange(num2, 7, updateInfo2, updateInfo2.sizeBytes, "安装包已准备好");
                } catch (Exception e2) {
                    // Errors from a superseded download are not posted, so they cannot overwrite
                    // the newer request's status.
                    if (num2 == checker.requestCounter.get()) {
                        checker.postStateChange(num2, 8, updateInfo2, 0L, UpdateManager.messageOrDefault(e2, "下载失败，请检查网络后重试"));
                    }
                } finally {
                    checker.listener = null;
                    // After a successful rename the part file no longer exists, so this removes
                    // only what failures or early returns left behind.
                    if (checker.partFile.exists()) {
                        checker.partFile.delete();
                    }
                }
                return;
        }
    }

    /**
     * Verify constructor, which sets mode 0 and takes the UpdateInfo before the int.
     */
    public DownloadRunnable(UpdateManager updateChecker, UpdateInfo updateInfo, int num) {
        this.mode = 0;
        this.installer = updateChecker;
        this.request = updateInfo;
        this.generation = num;
    }
}
