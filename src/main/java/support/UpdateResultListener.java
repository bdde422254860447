package support;

import cn.obdador.player.UpdateInfo;

/**
 * Receives the result of an update check on the main thread: a null error with null info means
 * the installed version is current.
 */
public interface UpdateResultListener {
    void onResult(UpdateInfo info, String error);
}
