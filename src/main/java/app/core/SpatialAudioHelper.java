/*
 * Bundles four unrelated helpers whose Object fields change type with the constructor: matrix
 * scratch space with a TimedValueQueue, a track output wrapper, a Spatializer watcher, and a
 * context with handlers and a PlaybackBridge. Each method casts the fields for one mode only, so
 * it must be called on an instance built by the matching constructor. In wrapper mode, type 3
 * tracks go through cached DecodingTrackOutput instances, and release marks them ended.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.async.Assertions;
import async.HandlerFactory;
import async.HandlerWrapper;
import async.TimedValueQueue;

import exec.HandlerExecutor;

import extract.MediaClock;
import extract.SeekIndex;
import extract.TrackOutputProvider;

import media.HelperTask;
import app.media.LoadControlState;
import media.PlaybackBridge;

import selection.SelectorHost;
import selection.SpatializerStateListener;

import util.AudioUtils;

public final class SpatialAudioHelper implements TrackOutputProvider {
    public final Object callback;
    public final Object delegate;
    public boolean enabled;
    public final Object sink;

    public SpatialAudioHelper() {
        this.delegate = new float[16];
        this.callback = new float[16];
        this.sink = new TimedValueQueue();
    }

    public SpatialAudioHelper(final TrackOutputProvider delegate, final ExtractorFactory callback) {
        this.delegate = delegate;
        this.callback = callback;
        this.sink = new SparseArray();
    }

    // Writes into the first matrix a rotation about the y axis taken from the second one.
    public static void computeMatrix(final float[] array, final float[] array2) {
        Matrix.setIdentityM(array, 0);
        final float n = array2[10];
        final float n2 = array2[8];
        // Normalises elements 10 and 8 by their combined length, so values 3 and 4 become 0.6 and
        // 0.8.
        final float sqrt = (float)Math.sqrt(n * n + n2 * n2);
        array[0] = array2[10] / sqrt;
        array[2] = array2[8] / sqrt;
        array[8] = -array2[8] / sqrt;
        array[10] = array2[10] / sqrt;
    }

    @Override
    public MediaClock createTrackOutput(int n, int n2) {
        final SparseArray sparseArray = (SparseArray)this.sink;
        final TrackOutputProvider provider = (TrackOutputProvider)this.delegate;
        // Any type other than 3 goes straight to the delegate and sets enabled, which release
        // later checks.
        if (n2 != 3) {
            this.enabled = true;
            return provider.createTrackOutput(n, n2);
        }
        // A type 3 wrapper is created once per id and cached, so later calls with the same id
        // return the same instance.
        final DecodingTrackOutput existing = (DecodingTrackOutput)sparseArray.get(n);
        if (existing != null) {
            return (MediaClock)existing;
        }
        final DecodingTrackOutput created = new DecodingTrackOutput(provider.createTrackOutput(n, n2), (ExtractorFactory)this.callback);
        sparseArray.put(n, (Object)created);
        return (MediaClock)created;
    }

    public void setEnabled(final boolean b) {
        final HandlerWrapper handler = (HandlerWrapper)this.sink;
        // Posts HelperTask 0 to enable or 1 to disable only when the value changes. enabled is
        // updated right after posting, before the task runs.
        if (b == this.enabled) {
            return;
        }
        if (b) {
            handler.post(new HelperTask(this, 0));
            this.enabled = true;
        }
        else {
            handler.post(new HelperTask(this, 1));
            this.enabled = false;
        }
    }

    public SpatialAudioHelper(final Context context, final SelectorHost selectorHost, final Boolean disabled) {
        AudioManager manager = null;
        if (context != null) {
            manager = AudioUtils.getAudioManager(context);
        }
        // Without a context or an AudioManager, or when disabled is true, every field stays null
        // and enabled false. A null disabled counts as not disabled.
        if (manager != null && (disabled == null || !disabled)) {
            final Spatializer spatializer = manager.getSpatializer();
            this.delegate = spatializer;
            // Set from whether the immersive audio level is non-zero at construction.
            this.enabled = (spatializer.getImmersiveAudioLevel() != 0);
            final SpatializerStateListener sink = new SpatializerStateListener(selectorHost);
            this.sink = sink;
            final Looper looper = Looper.myLooper();
            // The constructor must run on a thread with a Looper, since state changes are
            // delivered on it through the handler-backed executor.
            Assertions.checkNotNull(looper);
            final Handler handler = new Handler(looper);
            this.callback = handler;
            spatializer.addOnSpatializerStateChangedListener(new HandlerExecutor(handler), sink);
        }
        else {
            this.delegate = null;
            this.enabled = false;
            this.callback = null;
            this.sink = null;
        }
    }

    @Override
    public void release() {
        final SparseArray sparseArray = (SparseArray)this.sink;
        ((TrackOutputProvider)this.delegate).release();
        // Only if a non-type-3 track was created are all cached wrappers marked tracksEnded.
        if (this.enabled) {
            for (int i = 0; i < sparseArray.size(); ++i) {
                ((DecodingTrackOutput)sparseArray.valueAt(i)).tracksEnded = true;
            }
        }
    }

    @Override
    public void setParameters(final SeekIndex seekIndex) {
        ((TrackOutputProvider)this.delegate).setParameters(seekIndex);
    }

    public SpatialAudioHelper(final Context context, final Looper looper, final Looper looper2, final LoadControlState loadControlState, final HandlerFactory handlerFactory) {
        this.delegate = context.getApplicationContext();
        this.sink = handlerFactory.createHandler(looper, null);
        // sink gets a handler on the first looper, while the bridge gets one on the second.
        this.callback = new PlaybackBridge(this, handlerFactory.createHandler(looper2, null), loadControlState);
    }
}
