/*
 * Holds a replaceable host listener and a CancellableAction that is created once for each holder.
 */
package cn.obdador.player;

public final class StateHolder {
    public final CancellableAction store = new CancellableAction();
    public ResultListener host;

    public StateHolder(ResultListener host) {
        this.host = host;
    }
}
