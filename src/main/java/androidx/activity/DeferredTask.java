/*
 * Runs one of eight deferred jobs on whatever thread executes it, with the job chosen by kind and
 * its inputs taken from target, index and argument. In several jobs index is a request or
 * generation number compared with the target's current one, so work that a newer request has
 * replaced is dropped (cases 1, 2, 5). Case 1 does a blocking network check and hands its outcome
 * back through manager.mainHandler. Case 3 only queues a lookup on TaskExecutor. The other cases
 * act directly on views, overlays or the result registry.
 */
package androidx.activity;

import tasks.DownloadLookup;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.util.Pair;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import cn.obdador.player.AvatarEditorViewModel;
import cn.obdador.player.ActionCallback;
import cn.obdador.player.DownloadActivity;
import cn.obdador.player.DownloadHelper;
import cn.obdador.player.IntResultCallback;
import cn.obdador.player.MainActivity;
import cn.obdador.player.MainScrollListener;
import cn.obdador.player.PlayerMenuOverlay;
import cn.obdador.player.QuickOverlay;
import cn.obdador.player.TaskExecutor;
import cn.obdador.player.UpdateInfo;
import cn.obdador.player.UpdateManager;
import cn.obdador.player.DeferredCallback;
import cn.obdador.player.VideoPageCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;


/**
 * One Runnable type for several tasks: kind picks the case, and each case casts target and
 * argument to its own types, so a kind paired with the wrong objects fails with
 * ClassCastException only when run.
 */
public final class DeferredTask implements Runnable {

	// Selects which task run() performs.
	public final int kind;
	/**
	 * The object the job acts on; its type depends on kind.
	 */
	public final Object target;
	/**
	 * Meaning depends on kind: request code, request or generation number, scroll offset, seconds
	 * or page.
	 */
	public final int index;
	public final Object argument;

	@Override
	public final void run() {
		switch (this.kind) {

		case 0: {
			// Reports a failed IntentSender launch as result code 0 (RESULT_CANCELED), with the
			// exception in an intent extra, so the requester gets the failure through the normal
			// result path.
			androidx.activity.result.ActivityResultRegistry registry = (androidx.activity.result.ActivityResultRegistry) this.target;
			int index = this.index;
			IntentSender.SendIntentException exception = (IntentSender.SendIntentException) this.argument;

			registry.dispatchResult(index, 0,

					new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").

							putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)

					);

			return;

		}

		case 1: {

			UpdateManager manager = (UpdateManager) this.target;
			int index = this.index;
			Object callback = this.argument;

			// Stale before starting: a newer check bumped requestCounter, so nothing is fetched or
			// posted.
			if (index != manager.requestCounter.get())
				return;

			UpdateInfo info = null;
			String errorMessage;

			try {

				try {

					Request.Builder builder = new Request.Builder();

					builder.url("https://media-service.example/apps/obdador/update.json");
					builder.header("Accept", "application/json");
					builder.header("Cache-Control", "no-cache");
					builder.header("User-Agent", "Nightfall-Android/" + manager.versionName);

					Request request = builder.build();

					Call call = manager.httpClient.newCall(request);

					// Keeps the in-flight call on the manager until the finally block clears it.
					manager.listener =
							call;

					// The 25-second limit covers the whole call, connect through body read.
					call.timeout().timeout(25L, TimeUnit.SECONDS);

					// A newer check was started meanwhile; drop this one.
					if (index != manager.requestCounter.get()) {

						call.cancel();

						return;

					}

					// The try-with-resources closes the response; a non-200 status or missing body
					// becomes an IOException, which the outer catch turns into errorMessage.
					try (Response response = call.execute()) {
						if (response.code() != 200 || response.body() == null)
							throw new IOException("暂时无法检查更新，请稍后重试");

						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] array = new byte[4096];

						try (InputStream inputStream = response.body().byteStream()) {
							int read;
							while ((read = inputStream.read(array)) != -1) {
								// Caps the body at 32768 bytes; with 30000 buffered and a
								// 4096-byte read, 34096 exceeds the cap and fails before writing.
								if (buffer.size() + read > 32768)
									throw new IOException("更新信息过大");
								buffer.write(array, 0, read);
							}
						}

						info = UpdateInfo.parse(buffer.toString(StandardCharsets.UTF_8.name()));
					}

					if (!info.packageName.equals(manager.packageName))
						throw new IOException("当前安装渠道不支持此更新");

					if (info.minSdk > manager.sdkVersion)

						throw new IOException("新版本需要 Android API " + info.minSdk + " 或更高版本");

					// Only report versions newer than a known installed version.
					if (info.versionCode <= manager.versionCode || manager.versionCode <= 0) {
						// No update, not an error: an installed code of 12 against a remote 12, or
						// an installed code of 0, leaves info null.
						info = null;
					}

					errorMessage = null;

				} catch (Exception exception1) {

					// Any failure, runtime exceptions included, ends here; messageOrDefault gets
					// the exception and the fallback text.
					errorMessage = UpdateManager.messageOrDefault(exception1, "无法连接更新服务，请检查网络后重试");

				}

			} finally {
				// Also runs on the early return after cancel, so listener never keeps a finished
				// call.
				manager.listener = null;
			}

			// Success and failure both go back through mainHandler; errorMessage null with info
			// null means no newer version.
			manager.mainHandler.post(new DeferredCallback(manager, index, errorMessage, info, callback, 1));
			return;

		}

		case 2: {
			AvatarEditorViewModel imageEditorViewModel = (AvatarEditorViewModel) this.target;
			int index = this.index;

			Bitmap bitmap = (Bitmap) this.argument;

			// A decode from an older generation is recycled so its pixels are freed; the current
			// one is stored and state set before the listener is notified.
			if (index != imageEditorViewModel.generation) {

				bitmap.recycle();

			} else {

				imageEditorViewModel.bitmap = bitmap;
				imageEditorViewModel.state = 3;

				imageEditorViewModel.notifyListener();

			}

			return;

		}

		case 3: {

			DownloadActivity activity = (DownloadActivity) this.target;
			String string = (String) this.argument;
			int index = this.index;

			DownloadHelper helper = activity.downloader;

			// The lookup's outcome is delivered to this callback, tied to the activity and index.
			var value = new ActionCallback(activity, index, 0);

			TaskExecutor.submit("find", new DownloadLookup(helper, string, 3), value);

			return;

		}

		case 4: {

			MainActivity activity = (MainActivity) this.target;

			ScrollView scrollView = (ScrollView) this.argument;
			int scrollY = this.index;

			// Restores the scroll offset only if the activity is active, the section is still 我的
			// and profileScroll is still this view.
			if (activity.isActive()) {

				if (activity.section.equals("我的")) {

					ScrollView scrollView1 = activity.profileScroll;

					if (scrollView1 == scrollView)

						scrollView.scrollTo(0, scrollY);

				}
			}

			return;

		}

		case 5: {

			MainScrollListener onScrollListener = (MainScrollListener) this.target;

			RecyclerView recyclerView = (RecyclerView) this.argument;
			int generation = this.index;

			MainActivity activity2 = (MainActivity) onScrollListener.owner;

			// Loads the next catalog page once the list cannot scroll further down, but only for
			// the current recycler and generation and the default catalog view.
			if (activity2.isActive()) {

				if (activity2.catalogRecycler == recyclerView) {
					if (activity2.generation == generation) {

						MainActivity activity1 = ((MainActivity) activity2);

						if (MainActivity.isDefaultCatalogView(activity1))

							if (!recyclerView.canScrollVertically(1))

								activity1.loadCatalogPage(

										false);

					}
				}
			}

			return;

		}

		case 6: {
			PlayerMenuOverlay menuPopup = (PlayerMenuOverlay) this.target;

			IntResultCallback intResultCallback = (IntResultCallback) this.argument;
			int timeSeconds = this.index;

			// An overlay that is already dismissed does nothing; otherwise it is dismissed before
			// the seconds are reported, and a null callback just dismisses.
			if (!menuPopup.dismissed) {

				menuPopup.dismiss();

				if (intResultCallback != null)
					intResultCallback.onResult(timeSeconds);

			}

			return;

		}

		case 7: {
			QuickOverlay overlay = (QuickOverlay) this.target;

			int index = this.index;
			VideoPageCallback callback = (VideoPageCallback) this.argument;

			if (!overlay.dismissed) {

				// Dismisses before reporting the chosen index.
				overlay.dismiss();

				callback.onResult(index);

			}

			return;

		}

		}

	}

	public DeferredTask(Object target, int index, Object argument, int kind) {
		this.kind = kind;
		this.target = target;
		this.index = index;
		this.argument = argument;
	}

	/**
	 * Same fields as the other constructor; only the order of index and argument differs.
	 */
	public DeferredTask(Object target, Object argument, int index, int kind) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
		this.index = index;
	}
}
