package cn.obdador.player;

/**
 * Receives the index of the option picked in a player menu.
 */
public interface OptionSelectListener {
    void onResult(int index);
}
