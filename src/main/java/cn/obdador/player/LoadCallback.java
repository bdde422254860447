/*
 * Receives a loaded result, or an error message when loading failed.
 */
package cn.obdador.player;

public interface LoadCallback {
    void onResult(Object data, String error);
}
