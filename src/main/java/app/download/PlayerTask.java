/*
 * Runnable that either moves the player's episode list to the next page or selects an episode on
 * the current route, depending on the mode.
 */
package app.download;

import cn.obdador.player.PlayerActivity;

public final class PlayerTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final int keyHash;

    public PlayerTask(PlayerActivity activity, int keyHash, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.keyHash = keyHash;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: PlayerActivity playerActivity = this.activity;
                // In mode 0, keyHash serves as the page count. With pageIndex 2 and keyHash 3,
                // nextPage 3 is not below 3, so the page stays put and nothing re-renders.
                int nextPage = playerActivity.pageIndex + 1;
                if (nextPage < this.keyHash) {
                    playerActivity.pageIndex = nextPage;
                    playerActivity.renderDetails();
                    return;
                }
                return;
            default:
                // Every mode other than 0 treats keyHash as an episode index on the current road.
                this.activity.selectEpisode(this.activity.roadIndex, this.keyHash);
        }
    }
}
