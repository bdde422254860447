/*
 * Toggles a TextView between a collapsed, end-ellipsized line limit and 100 lines with no
 * ellipsis; mode 0 collapses to 4 lines and any other mode to 3.
 */
package cn.obdador.player;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public final class ExpandClickListener implements View.OnClickListener {
    public final int mode;
    public final TextView textView;

    public ExpandClickListener(TextView textView, int i) {
        this.mode = i;
        this.textView = textView;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                // Collapsed means maxLines equals exactly 4, so any other value collapses on
                // click: maxLines 100 becomes 4 with END ellipsis, and 4 becomes 100.
                boolean detailCollapsed = textView.getMaxLines() == 4;
                TextView detailView = textView;
                detailView.setMaxLines(!detailCollapsed ? 4 : 100);
                detailView.setEllipsize(!detailCollapsed ? TextUtils.TruncateAt.END : null);
                break;
            default:
                boolean playerCollapsed = textView.getMaxLines() == 3;
                TextView playerView = textView;
                playerView.setMaxLines(!playerCollapsed ? 3 : 100);
                playerView.setEllipsize(!playerCollapsed ? TextUtils.TruncateAt.END : null);
                break;
        }
    }
}
