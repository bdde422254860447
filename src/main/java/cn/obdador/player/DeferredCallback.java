/*
 * Delivers update-check and download results from UpdateManager to a listener and drops stale
 * ones. The constructor stores the manager, request id, error, info, listener and kind. run acts
 * only when the stored request id still equals the manager's requestCounter; it then calls
 * notifyState and the listener. Kind 0 reports a finished download and kind 1 a version check; any
 * other kind does nothing.
 */
package cn.obdador.player;

import support.UpdateResultListener;

/**
 * kind decides how target, data, payload and callback are cast. The constructor takes kind from
 * the caller.
 */
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;
    public final Object data;
    public final Object payload;
    public final Object callback;

    /**
     * The parameters are typed, but the fields are plain Objects. run casts listener to
     * CallbackDispatcher for kind 0 and UpdateResultListener for kind 1, so a listener that
     * doesn't match its kind throws ClassCastException.
     */
    public DeferredCallback(UpdateManager checker, int requestId, String error, UpdateInfo info, Object listener, int kind) {
        this.kind = kind;
        this.target = checker;
        this.value = requestId;
        this.data = error;
        this.payload = info;
        this.callback = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                UpdateManager checker = (UpdateManager) target;
                String error = (String) data;
                UpdateInfo info = (UpdateInfo) payload;
                CallbackDispatcher listener = (CallbackDispatcher) callback;
                // Staleness check. If a newer request has bumped requestCounter since this was
                // posted, nothing is reported; for example, a result posted with 3 is dropped once
                // the counter reads 4.
                int requestId = checker.requestCounter.get();
                if (value == requestId) {
                    // On success this reports state 7 with info.sizeBytes and passes apkFile. On
                    // error it reports state 8 with 0 bytes and the error text, and the file
                    // argument is null. info must be non-null when error is null.
                    checker.notifyState(error == null ? 7 : 8, info, error == null ? info.sizeBytes : 0L,
                            error == null ? "\u5b89\u88c5\u5305\u5df2\u51c6\u5907\u597d" : error);
                    listener.onDownloaded(error == null ? checker.apkFile : null, error);
                }
                return;
            }
            case 1: {
                UpdateManager checker = (UpdateManager) target;
                String error = (String) data;
                UpdateInfo info = (UpdateInfo) payload;
                UpdateResultListener listener = (UpdateResultListener) callback;
                int requestId = checker.requestCounter.get();
                if (value == requestId) {
                    // State: error gives 8 with null info, no error and no info gives 3, and info
                    // present gives 4. Only this kind tolerates a null listener.
                    checker.notifyState(error != null ? 8 : info == null ? 3 : 4, error == null ? info : null, 0L,
                            error != null ? error
                            : info == null ? "\u5df2\u662f\u6700\u65b0\u7248\u672c" : "\u53d1\u73b0\u65b0\u7248\u672c");
                    if (listener != null) {
                        listener.onResult(error != null ? null : info, error);
                    }
                }
                return;
            }
        }
    }
}
