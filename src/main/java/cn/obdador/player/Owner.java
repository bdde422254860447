package cn.obdador.player;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Groups the requests a screen or controller starts, so they can be cancelled together.
 * ActiveTaskHandle adds itself to {@link #i} under this object's lock; RequestHost removes it once
 * the request has finished.
 */
public final class Owner {
    public final int kind;
    public final HashSet i = new HashSet();

    public Owner(int kind) {
        this.kind = kind;
    }

    /** Closes every open handle and cancels its call; a closed handle delivers no result. */
    public final void cancelAll() {
        ArrayList handles;
        synchronized (this) {
            handles = new ArrayList(i);
            i.clear();
        }
        for (Object value : handles) {
            ActiveTaskHandle handle = (ActiveTaskHandle) value;
            synchronized (handle) {
                handle.closed = true;
                if (handle.delegate != null) handle.delegate.cancel();
            }
        }
    }
}
