package cn.obdador.player;

import java.util.HashSet;

import a2.c_2;
import i4.i_2;

public final class ActiveTaskHandle {
    public final c_2 owner;
    public i_2 delegate;
    public boolean closed;
    public boolean released;

    public ActiveTaskHandle(c_2 owner) {
        this.owner = owner;
        // Registers this handle in the owner's set while holding the owner's lock. A null owner
        // leaves the handle untracked.
        if (owner != null) {
            synchronized (owner) {
                ((HashSet) owner.i).add(this);
            }
        }
    }
}
