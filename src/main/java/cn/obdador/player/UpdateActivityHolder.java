/*
 * Keeps a final reference to the one UpdateActivity passed at construction.
 */
package cn.obdador.player;

public final class UpdateActivityHolder {
    public final UpdateActivity activity;

    public UpdateActivityHolder(UpdateActivity activity) {
        this.activity = activity;
    }
}
