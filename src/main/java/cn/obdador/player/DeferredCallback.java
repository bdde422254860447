package cn.obdador.player;

import android.os.RemoteException;
import android.util.Pair;

import logging.Logger;
import playback.SourceEventForwarder;
import session.ControllerHandle;
import session.ControllerTask;
import session.CustomCommand;
import session.SessionStub;
import sessioncompat.CallerInfo;
import sessioncompat.CompatImpl;
import support.ControllerRegistry;
import support.LoadData;
import support.LoadInfo;
import support.PeriodId;
import support.UpdateResultListener;

/**
 * kind decides how target, data, payload and callback are cast. The first constructor takes kind
 * from the caller; the other two fix it at 2 and 3.
 */
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;
    public final Object data;
    public final Object payload;
    public final Object callback;

    public DeferredCallback(UpdateChecker checker, int requestId, String error, UpdateInfo info, Object listener, int kind) {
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
                UpdateChecker checker = (UpdateChecker) target;
                String error = (String) data;
                UpdateInfo info = (UpdateInfo) payload;
                CallbackDispatcher listener = (CallbackDispatcher) callback;
                int requestId = checker.requestCounter.get();
                // A result is applied only if its id still equals the counter. A newer request
                // makes an older result a no-op.
                if (value == requestId) {
                    // On error the size is 0 and no package file is delivered.
                    checker.notifyState(error == null ? 7 : 8, info, error == null ? info.fileSize : 0L,
                            error == null ? "\u5b89\u88c5\u5305\u5df2\u51c6\u5907\u597d" : error);
                    listener.deliver(error == null ? checker.packageFile : null, error);
                }
                return;
            }
            case 1: {
                UpdateChecker checker = (UpdateChecker) target;
                String error = (String) data;
                UpdateInfo info = (UpdateInfo) payload;
                UpdateResultListener listener = (UpdateResultListener) callback;
                int requestId = checker.requestCounter.get();
                if (value == requestId) {
                    // The state depends on the error first, then on whether info is null. The
                    // listener may be null.
                    checker.notifyState(error != null ? 8 : info == null ? 3 : 4, error == null ? info : null, 0L,
                            error != null ? error
                            : info == null ? "\u5df2\u662f\u6700\u65b0\u7248\u672c" : "\u53d1\u73b0\u65b0\u7248\u672c");
                    if (listener != null) {
                        listener.onResult(error != null ? null : info, error);
                    }
                }
                return;
            }
            case 2: {
                SourceEventForwarder forwarder = (SourceEventForwarder) target;
                Pair pair = (Pair) data;
                LoadInfo loadInfo = (LoadInfo) payload;
                LoadData loadData = (LoadData) callback;
                // pair holds an Integer and a PeriodId. value is passed through as the last
                // argument.
                forwarder.owner.listener.dispatchLoadEvent((Integer) pair.first, (PeriodId) pair.second, loadInfo, loadData, value);
                return;
            }
            default: {
                SessionStub stub = (SessionStub) target;
                CustomCommand command = (CustomCommand) data;
                CallerInfo caller = (CallerInfo) payload;
                ControllerTask task = (ControllerTask) callback;
                ControllerRegistry controllers = stub.controllers;
                // Commands for a released session are dropped silently. For an inactive session
                // they are logged and skipped.
                if (!stub.session.isReleased()) {
                    boolean active = ((CompatImpl) stub.compat.impl).mediaSession.isActive();
                    int commandCode = value;
                    if (!active) {
                        Logger.warn("MediaSessionLegacyStub",
                                new StringBuilder("Ignore incoming session command before initialization. command=")
                                .append(command == null ? (Object) Integer.valueOf(commandCode) : (Object) command.action).append(", pid=")
                                .append(caller.user.pid).toString());
                    } else {
                        ControllerHandle controller = stub.findController(caller);
                        // Without a custom command, permission is checked by the numeric player
                        // command code.
                        if (controller != null && (command != null ? controllers.isCommandAllowed(controller, command) : controllers.isPlayerCommandAllowed(controller, commandCode))) {
                            try {
                                if (false) {
                                    throw (RemoteException) null;
                                }
                                task.run(controller);
                            } catch (RemoteException e) {
                                Logger.error("MediaSessionLegacyStub", "Exception in " + controller, e);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    public DeferredCallback(SourceEventForwarder forwarder, Pair pair, LoadInfo loadInfo, LoadData loadData, int value) {
        this.kind = 2;
        this.target = forwarder;
        this.data = pair;
        this.payload = loadInfo;
        this.callback = loadData;
        this.value = value;
    }

    public DeferredCallback(SessionStub stub, CustomCommand command, int commandCode, CallerInfo caller, ControllerTask task) {
        this.kind = 3;
        this.target = stub;
        this.data = command;
        this.value = commandCode;
        this.payload = caller;
        this.callback = task;
    }
}
