/*
 * Adapts a Runnable to a View click listener: every click runs the stored Runnable whatever the
 * action code is, so the code only picks a branch and each branch ends in the same run call.
 */
package app.download;

import android.view.View;

import cn.obdador.player.MainActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final Runnable onClickAction;

    public ActionClickListener2(Runnable runnable, int i) {
        this.action = i;
        this.onClickAction = runnable;
    }

    @Override
    public final void onClick(View view) {
        int accountAction = this.action;
        Runnable onClickAction = this.onClickAction;
        switch (accountAction) {
            case 0:
                onClickAction.run();
                return;
            case 1:
                onClickAction.run();
                return;
            case 2:
                onClickAction.run();
                return;
            case 3:
                // Action code 3 reads MainActivity.ZERO_VALUE before running, but the Runnable
                // that runs is the same as in every other branch.
                int i2 = MainActivity.ZERO_VALUE;
                onClickAction.run();
                return;
            default:
                onClickAction.run();
                return;
        }
    }
}
