package cn.obdador.player;

import java.util.function.BooleanSupplier;

/**
 * Tells a copy loop that its request is stale: a newer request or a cancel has moved the
 * manager's request counter on.
 */
public final class StaleSessionCheck implements BooleanSupplier {
    public final UpdateManager manager;
    public final int requestId;

    public StaleSessionCheck(UpdateManager manager, int requestId, int kind) {
        this.manager = manager;
        this.requestId = requestId;
    }

    @Override
    public boolean getAsBoolean() {
        return requestId != manager.requestCounter.get();
    }
}
