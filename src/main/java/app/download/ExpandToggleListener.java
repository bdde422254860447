/*
 * Toggles a TextView between collapsed and fully shown: type 0 collapses to 4 lines and any other
 * type to 3.
 */
package app.download;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.obdador.player.DetailActivity;
import cn.obdador.player.PlayerActivity;

public final class ExpandToggleListener implements View.OnClickListener {
    public final int type;
    public final TextView textView;
    public ExpandToggleListener(TextView textView, int type) { this.type = type; this.textView = textView; }
    @Override public final void onClick(View view) {
        TextView textView = this.textView;
        switch (type) {
            case 0 -> {
                int NONE = DetailActivity.NONE;
                // Expands only when exactly at the collapsed count, using 100 as the open limit;
                // any other maxLines, such as the initial one, collapses with an end ellipsis.
                boolean expand = textView.getMaxLines() == 4; textView.setMaxLines(expand ? 100 : 4); textView.setEllipsize(expand ? null : TextUtils.TruncateAt.END); }
            default -> { int defaultIndex = PlayerActivity.DEFAULT_INDEX;
                boolean expand = textView.getMaxLines() == 3; textView.setMaxLines(expand ? 100 : 3); textView.setEllipsize(expand ? null : TextUtils.TruncateAt.END); }
       }
    }
}
