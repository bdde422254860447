package cn.obdador.player;

import android.view.View;

/** A view paired with the position it was bound to. */
public final class ViewPosition2 {
    public final View view;
    public final int position;

    /**
     * The parameter group is stored as position.
     */
    public ViewPosition2(View view, int group) {
        this.view = view;
        this.position = group;
    }
}
