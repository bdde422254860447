/*
 * An immutable holder that pairs a BaseActivity with an integer index; it has no behaviour.
 */
package cn.obdador.player;

public final class IndexedRef {
    public final int index;
    public final BaseActivity activity;

    public IndexedRef(BaseActivity activity, int i) {
        this.index = i;
        this.activity = activity;
    }
}
