/*
 * Plain holder that ties an owning activity and a fixed priority to a copy-on-write callback list
 * and an optional back-press callback slot.
 */
package app.download;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackRegistry {
    public final BaseThemedActivity owner;
    public final int priority;
    public final CopyOnWriteArrayList callbacks = new CopyOnWriteArrayList();
    public androidx.activity.u_2 backPressedCallback;

    public CallbackRegistry(BaseThemedActivity owner, int priority) {
        this.priority = priority;
        this.owner = owner;
    }
}
