/*
 * Holds one MainActivity; ApiClient.listeners stores instances of this class.
 */
package cn.obdador.player;

public final class MainActivityRef {
    public final MainActivity activity;

    public MainActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
