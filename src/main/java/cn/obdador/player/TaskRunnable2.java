/*
 * Carries out one deferred step for the account, update or avatar screens, selected by kind. Kind
 * 0 shows a message page if the request is still current. Kinds 1 and 2 verify an install package
 * or read an image, then post their outcome as a new task to the mainHandler held by the manager
 * or view model.
 */
package cn.obdador.player;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONObject;

/**
 * One runnable whose fields mean different things per kind. Each typed constructor sets the kind
 * that matches its argument types. Kinds other than 0, 1 and 2 do nothing.
 */
public final class TaskRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Serves as the request index for kind 0, the version for kind 1 and the ticket for kind 2.
     */
    public final int index;
    public final Object payload;
    public final Object extra;

    public TaskRunnable2(UpdateManager target, UpdateInfo payload, int index, CallbackDispatcher extra) {
        kind = 1;
        this.target = target;
        this.payload = payload;
        this.index = index;
        this.extra = extra;
    }

    public TaskRunnable2(AvatarEditorViewModel target, ContentResolver payload, Uri extra, int index) {
        kind = 2;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.index = index;
    }

    public TaskRunnable2(Object target, int index, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        int kind = this.kind;
        int index = this.index;
        Object extra = this.extra;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0: {
                AccountActivity activity = (AccountActivity) target;
                String token = (String) payload;
                JSONObject data = (JSONObject) extra;
                // A request that is no longer current is dropped and the page stays unchanged.
                if (activity.isCurrentRequest(token, index)) {
                    activity.messageJson = data;
                    activity.page = "message";
                    activity.renderPage();
                }
                break;
            }
            case 1: {
                final UpdateManager manager = (UpdateManager) target;
                final UpdateInfo info = (UpdateInfo) payload;
                final int version = this.index;
                final CallbackDispatcher callback = (CallbackDispatcher) extra;
                String warning = null;
                try {
                    // On any exception, its message or a default text becomes the warning and
                    // clearVerified is called; on success warning stays null.
                    manager.verifyAndInstall(info, version);
                } catch (Exception exception) {
                    warning = UpdateManager.messageOrDefault(exception, "安装包校验失败，请重新下载");
                    manager.clearVerified();
                }
                // The outcome is posted whether or not verification threw, carrying either null or
                // the warning.
                manager.mainHandler.post(new DeferredCallback(manager, version, warning, info, callback, 0));
                break;
            }
            case 2: {
                AvatarEditorViewModel viewModel = (AvatarEditorViewModel) target;
                ContentResolver resolver = (ContentResolver) payload;
                Uri uri = (Uri) extra;
                int ticket = this.index;
                Handler handler = viewModel.mainHandler;
                // try-with-resources closes the stream on success and on failure; a null stream
                // from openInputStream is treated as unreadable.
                try (java.io.InputStream input = resolver.openInputStream(uri)) {
                    if (input == null) {
                        throw new java.io.IOException("图片无法读取");
                    }
                    byte[] image = AvatarEditorViewModel.readBytes(input);
                    android.graphics.Bitmap bitmap = AvatarEditorViewModel.decodeImage(image);
                    // The ticket is posted along with the decoded bitmap, as it is on the failure
                    // path.
                    handler.post(new androidx.activity.DeferredTask(viewModel, ticket, bitmap, 2));
                } catch (Exception | OutOfMemoryError error) {
                    handler.post(new StateUpdateTask(viewModel, ticket, "无法读取图片，请选择较小的静态照片", 1));
                }
                break;
            }
        }
    }
}
