/*
 * Holds an OkHttp call with closed and released flags and, when given an owner, registers itself
 * with that owner under its lock.
 */
package cn.obdador.player;

import java.util.HashSet;


public final class ActiveTaskHandle {
    public final Owner owner;
    public okhttp3.Call delegate;
    public boolean closed;
    public boolean released;

    public ActiveTaskHandle(Owner owner) {
        this.owner = owner;
        if (owner != null) {
            synchronized (owner) {
                ((HashSet) owner.i).add(this);
            }
        }
    }
}
