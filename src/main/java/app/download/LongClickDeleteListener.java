/*
 * Long-press handler for a video card that asks for confirmation before deleting the card's
 * record. The actual deletion runs through DialogChoiceListener with the adapter and record.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;

import cn.obdador.player.MainActivity;

import org.json.JSONObject;

public final class LongClickDeleteListener implements View.OnLongClickListener {
    public final VideoCardAdapter holder;
    public final JSONObject record;

    public LongClickDeleteListener(VideoCardAdapter holder, JSONObject record) {
        this.holder = holder;
        this.record = record;
    }

    @Override
    public final boolean onLongClick(View view) {
        VideoCardAdapter holder = this.holder;
        MainActivity activity = holder.activity;
        // In the "片库" section the long press is not consumed, returning false, and no dialog
        // appears.
        if (activity.section.equals("片库")) return false;
        new AlertDialog.Builder(activity)
                .setMessage("删除这条" + activity.section + "记录？")
                .setPositiveButton("删除", new DialogChoiceListener(holder, record, 7))
                .setNegativeButton("取消", null).show();
        // Returning true marks the long press as handled once the confirmation dialog is shown.
        return true;
    }
}
