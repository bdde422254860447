/*
 * One class serves four unrelated callback interfaces. The two Object fields and code mean
 * different things depending on which method runs, and each method casts them to the types its
 * constructor's caller supplied. accept turns a finished future into a result code, b forwards a
 * position change to a listener, d converts a legacy queue description into a media item and adds
 * it, and e applies loaded detail data to DetailActivity. Calling a method on an instance built
 * for another one throws ClassCastException.
 */
package cn.obdador.player;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class MultiCallback implements ApiCallback, h0.n_2, s2.l0_2, h0.i_2 {
    /**
     * Passed through unchanged: forwarded to listener calls in b, to s2.e1_2.m in accept and to
     * a1.r0_2 in d, and compared with loadToken in e.
     */
    public final int code;
    public final Object first;
    public final Object second;

    /**
     * Constructor used for b, with the code and the old and new positions.
     */
    public MultiCallback(int i, e0.x0_2 oldPosition, e0.x0_2 newPosition) {
        this.code = i;
        this.first = oldPosition;
        this.second = newPosition;
    }

    @Override
    public final void accept(Object obj) {
        s2.b0_2 sessionStub = (s2.b0_2) this.first;
        s2.s_2 controller = (s2.s_2) this.second;
        Future future = (i3.y_2) obj;
        s2.p1 result;
        try {
            // get() blocks until the future finishes, then rethrows a cancellation or the failure
            // wrapped in ExecutionException.
            result = (s2.p1) future.get();
            h0.e_2.d(result, "SessionResult must not be null");
        } catch (CancellationException e) {
            h0.b_2.p("MediaSessionStub", "Session operation cancelled", e);
            result = new s2.p1(1);
        } catch (ExecutionException | InterruptedException e2) {
            Throwable error = e2;
            h0.b_2.p("MediaSessionStub", "Session operation failed", error);
            result = new s2.p1(error.getCause() instanceof UnsupportedOperationException ? -6 : -1);
        }
        s2.e1_2.m(sessionStub, controller, this.code, result);
    }

    @Override
    public final void b(Object obj) {
        e0.x0_2 oldPosition = (e0.x0_2) this.first;
        e0.x0_2 newPosition = (e0.x0_2) this.second;
        e0.w0_2 listener = (e0.w0_2) obj;
        // c runs before H, and both receive the same code.
        listener.c(this.code);
        listener.H(this.code, oldPosition, newPosition);
    }

    @Override
    public final void d(s2.s_2 controller) {
        s2.m0_2 legacyStub = (s2.m0_2) this.first;
        t2.n_2 description = (t2.n_2) this.second;
        // TextUtils.isEmpty is true for null or an empty string, so no item is added without an
        // id.
        if (TextUtils.isEmpty(description.i)) {
            h0.b_2.o("MediaSessionLegacyStub", "onAddQueueItem(): Media ID shouldn't be empty");
            return;
        }
        String mediaId = description.i;
        e0.w_2 clippingBuilder = new e0.w_2();
        List list = Collections.EMPTY_LIST;
        e0.b0_2 liveConfigBuilder = new e0.b0_2();
        // mediaId cannot be null past the isEmpty check, so id always equals it.
        String id = mediaId == null ? "" : mediaId;
        int folderType = 0;
        a1.d_2 requestMetadataBuilder = new a1.d_2(7, false);
        requestMetadataBuilder.j = description.p;
        e0.e0_2 requestMetadata = new e0.e0_2(requestMetadataBuilder);
        CharSequence title = description.j;
        e0.k0_2 metadataBuilder = new e0.k0_2();
        metadataBuilder.f = description.k;
        metadataBuilder.g = description.l;
        metadataBuilder.m = description.n;
        Bundle bundle = null;
        metadataBuilder.i = s2.l_2.c(null);
        Bitmap bitmap = description.m;
        if (bitmap != null) {
            byte[] byteArray;
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                // PNG is lossless, so the quality argument 0 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byteArray = stream.toByteArray();
            } catch (IOException e) {
                h0.b_2.p("LegacyConversions", "Failed to convert iconBitmap to artworkData", e);
                byteArray = null;
            }
            metadataBuilder.k = byteArray == null ? null : (byte[]) byteArray.clone();
            metadataBuilder.l = Integer.valueOf(3);
        }
        Bundle extras = description.o;
        if (extras != null) {
            // Works on a copy, so the keys removed below stay in description.o.
            bundle = new Bundle(extras);
        }
        // Only raw values 1 through 6 are kept; 0 or any other value leaves folderType at 0.
        // Example: raw 4 gives 4, raw 9 gives 0. The key is removed so it is not carried into the
        // leftover extras.
        if (bundle != null && bundle.containsKey("android.media.extra.BT_FOLDER_TYPE")) {
            long rawFolderType = bundle.getLong("android.media.extra.BT_FOLDER_TYPE");
            if (rawFolderType != 0L) {
                if (rawFolderType == 1L) {
                    folderType = 1;
                } else if (rawFolderType == 2L) {
                    folderType = 2;
                } else if (rawFolderType == 3L) {
                    folderType = 3;
                } else if (rawFolderType == 4L) {
                    folderType = 4;
                } else if (rawFolderType == 5L) {
                    folderType = 5;
                } else if (rawFolderType == 6L) {
                    folderType = 6;
                }
            }
            metadataBuilder.p = folderType;
            bundle.remove("android.media.extra.BT_FOLDER_TYPE");
        }
        metadataBuilder.q = Boolean.FALSE;
        if (bundle != null && bundle.containsKey("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT")) {
            // The long value is narrowed to int.
            metadataBuilder.G = (int) bundle.getLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT");
            bundle.remove("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT");
        }
        if (bundle != null && bundle.containsKey("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST")) {
            ArrayList<String> stringArrayList = bundle.getStringArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST");
            // This key is not removed, so it also stays in the extras attached below.
            metadataBuilder.I = e3.i0_2.j(e3.i0_2.j(stringArrayList));
        }
        // An override title becomes the main title, and the description's own title moves to field
        // e.
        if (bundle != null && bundle.containsKey("androidx.media3.mediadescriptioncompat.title")) {
            metadataBuilder.a = bundle.getCharSequence("androidx.media3.mediadescriptioncompat.title");
            metadataBuilder.e = title;
            bundle.remove("androidx.media3.mediadescriptioncompat.title");
        } else {
            metadataBuilder.a = title;
        }
        // Leftover extras are attached only when some keys remain.
        if (bundle != null && !bundle.isEmpty()) {
            metadataBuilder.H = bundle;
        }
        metadataBuilder.r = Boolean.TRUE;
        e0.l0_2 mediaMetadata = new e0.l0_2(metadataBuilder);
        e0.i0_2 mediaItem = new e0.i0_2(id, new e0.y_2(clippingBuilder), null, new e0.c0_2(liveConfigBuilder), mediaMetadata, requestMetadata);
        // Submits a one-item list for this controller. Completion is handed to a1.r0_2 along with
        // the code and runs on i3.r_2.INSTANCE.
        i3.y_2 future = legacyStub.g.l(controller, e3.i0_2.n(mediaItem));
        a1.r0_2 callback = new a1.r0_2(legacyStub, controller, this.code);
        future.a(new x2.c_2(future, callback), i3.r_2.INSTANCE);
    }

    @Override
    public final void e(JSONObject jSONObject, String str, int i) {
        DetailActivity detailActivity = (DetailActivity) this.first;
        JSONObject card = (JSONObject) this.second;
        int defaultFlag = DetailActivity.DEFAULT_FLAG;
        // Results are dropped when the activity is inactive or a newer load has changed loadToken.
        if (detailActivity.isActive() && this.code == detailActivity.loadToken) {
            if (!detailActivity.isOwnerValid()) {
                detailActivity.finish();
                return;
            }
            detailActivity.loadingSource = false;
            // A non-null str is treated as failure: the current card stays, and the notice names
            // its source.
            if (str != null) {
                detailActivity.sourceNotice = detailActivity.loadingMessage + "加载失败，仍保留" + detailActivity.card.optString("source") + " · 可重试或选择其他来源";
                detailActivity.updateSourceUi();
                return;
            }
            // On success the road index and episode page both reset to 0 before the view is
            // rebuilt.
            detailActivity.card = DetailActivity.stripVariants(card);
            detailActivity.detail = jSONObject;
            detailActivity.resumeDisabled = false;
            detailActivity.roadIndex = 0;
            detailActivity.episodePage = 0;
            detailActivity.mergeCard(jSONObject);
            detailActivity.sourceNotice = "";
            detailActivity.buildDetailView();
            detailActivity.searchAlternatives();
        }
    }

    /**
     * Constructor used for e: the activity, the load token and the card that was being loaded.
     */
    public MultiCallback(DetailActivity detailActivity, int i, JSONObject jSONObject) {
        this.first = detailActivity;
        this.code = i;
        this.second = jSONObject;
    }

    /**
     * Constructor used for accept and d, with the two objects first and the code last.
     */
    public MultiCallback(Object obj, Object obj2, int i) {
        this.first = obj;
        this.second = obj2;
        this.code = i;
    }
}
