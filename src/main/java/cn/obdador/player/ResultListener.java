/*
 * A callback interface with one method, onResult, which receives a DownloadHelper and an error
 * string.
 */
package cn.obdador.player;

public interface ResultListener {
    void onResult(DownloadHelper helper, String error);
}
