/*
 * RecyclerView adapter for the download screen, built from the activity's list of Media3
 * downloads. Position 0 shows the activity's shared header view, positions 1 to n show one card
 * per download, and the last position shows a pager when there are more than 40 downloads in all.
 * Each bound card registers its progress bar and progress label in the activity's taskBars and
 * taskViews maps under the download id, and the holder remembers them so they are unregistered on
 * rebind or recycling only if still its own. Card buttons hand off to DownloadTask,
 * DownloadRetryDialog, ActionRunnable and DownloadCountAdjuster.
 */
package cn.obdador.player;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class DownloadListAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<ProgressViewHolder> {

    public final DownloadActivity activity;

    public DownloadListAdapter(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        // Adds one header and one footer row to the tasks on this page.
        return this.activity.tasks.size() + 2;
    }

    @Override
    public final int getItemViewType(int position) {
        // View types: 0 header, 1 download card, 2 footer; with 3 tasks, positions 0, 1-3 and 4.
        if (position == 0) {
         return 0;
      } else if (position == this.activity.tasks.size() + 1) {
         return 2;
      } else {
         return 1;
      }
   }

    @Override
    public final void onBindViewHolder(ProgressViewHolder holder, int position) {
        ProgressViewHolder progressHolder = (ProgressViewHolder)holder;
        // Drops the maps' links to this holder's old views before the item is rebuilt, as the
        // holder may have shown another download.
        this.releaseHolder(progressHolder);
        LinearLayout container = (LinearLayout)progressHolder.itemView;
        container.removeAllViews();
        int viewType = this.getItemViewType(position);
        if (viewType == 0) {
           // The one header view is moved into whichever holder is bound to position 0, since a
           // view can have only one parent.
           if (this.activity.headerLayout.getParent() != null) {
              ((ViewGroup)this.activity.headerLayout.getParent()).removeView(this.activity.headerLayout);
           }

           container.addView(this.activity.headerLayout);
        } else if (viewType == 1) {
           ArrayList<androidx.media3.exoplayer.offline.Download> taskList = this.activity.tasks;
           HashMap<String, TextView> taskViews = this.activity.taskViews;
           HashMap<String, ProgressBar> taskBars = this.activity.taskBars;
           // The card at position p shows tasks.get(p - 1).
           final androidx.media3.exoplayer.offline.Download download = taskList.get(position - 1);
           final androidx.media3.exoplayer.offline.DownloadRequest request = download.request;
           String taskId = request.id;
           progressHolder.title = taskId;
           // Title, episode, quality, source and transport come from JSON stored in the download
           // request.
           JSONObject meta = DownloadHelper.parseJson(request);
           LinearLayout card = this.activity.createColumn();
           card.setPadding(
              this.activity.dp(16.0F),
              this.activity.dp(14.0F),
              this.activity.dp(16.0F),
              this.activity.dp(14.0F)
           );
           container.addView(card);
           container.addView(PlayerAppUtils.createSpacer(this.activity, 12));
           TextView title = PlayerAppUtils.createTextView(
              this.activity, meta.optString("title", "离线视频"), 17, this.activity.textColor
           );
           title.setTypeface(null, Typeface.BOLD);
           card.addView(title);
           TextView subtitle = PlayerAppUtils.createTextView(
              this.activity,
              meta.optString("episode_name")
                 + " · "
                 + meta.optString("quality", "原画")
                 + " · "
                 + meta.optString("source"),
              12,
              this.activity.hintColor
           );
           subtitle.setPadding(0, this.activity.dp(5.0F), 0, this.activity.dp(12.0F));
           card.addView(subtitle);
           // Indeterminate by default style but capped at 100, so progress is read as a
           // percentage.
           ProgressBar bar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
           bar.setMax(100);
           bar.setProgressTintList(ColorStateList.valueOf(this.activity.dividerColor));
           card.addView(bar, new LinearLayout.LayoutParams(-1, this.activity.dp(5.0F)));
           // A later bind for the same id overwrites the map entry, so the newest card gets the
           // updates.
           taskBars.put(taskId, bar);
           TextView progressValue = PlayerAppUtils.createTextView(this.activity, "", 12, this.activity.hintColor);
           progressValue.setPadding(0, this.activity.dp(10.0F), 0, this.activity.dp(10.0F));
           card.addView(progressValue);
           taskViews.put(taskId, progressValue);
           // Media3 Download states: 0 queued, 1 stopped, 2 downloading, 3 completed, 4 failed, 5
           // removing.
           int state = download.state;
           if (state == 4) {
              // A failed task shows its message saved in the downloader's preferences under its
              // id, or a default hint.
              TextView error = PlayerAppUtils.createTextView(
                 this.activity,
                 this.activity
                    .downloader
                    .preferences
                    .getString(taskId, "下载中断，请检查网络后继续，或重新解析片源。"),
                 12,
                 this.activity.hintColor
              );
              error.setPadding(0, 0, 0, this.activity.dp(8.0F));
              card.addView(error);
           }

           LinearLayout actions = this.activity.createRow();
           card.addView(actions);
           // State 3 gets play. State 2, or state 0 while downloads are not paused, gets pause.
           // States 1 and 4, and state 0 while they are paused, get resume. Any other state gets no
           // button here.
           if (state == 3) {
              this.activity.addActionButton(actions, "播放", new DownloadTask(this.activity, taskId, 0), true);
           } else if (state != 2 && (state != 0 || this.activity.downloader.downloadManager.getDownloadsPaused())) {
              if (state == 1 || state == 4 || state == 0 && this.activity.downloader.downloadManager.getDownloadsPaused()) {
                 this.activity
                    .addActionButton(
                       actions,
                       "继续",
                       new DownloadTask(this.activity, taskId, 2),
                       true
                    );
              }
           } else {
              this.activity.addActionButton(actions, "暂停", new DownloadTask(this.activity, taskId, 1), false);
           }

           if (state == 4) {
              this.activity
                 .addActionButton(
                    actions, "重新解析", new DownloadRetryDialog(this.activity, meta, 0), false
                 );
           }

           // Delete is offered in every state except removing.
           if (state != 5) {
              this.activity
                 .addActionButton(
                    actions, "删除", new ActionRunnable(this.activity, meta, taskId, 0), false
                 );
           }

           // Only a failed download that used the direct transport offers a retry through the
           // server relay.
           if (state == 4 && "direct".equals(meta.optString("transport"))) {
              Button relay = this.activity.createButton("改用服务器中转", new DownloadRetryDialog(this.activity, meta, 1));
              card.addView(relay, new LinearLayout.LayoutParams(-1, this.activity.dp(48.0F)));
           }

           // Saving the exact registered views lets releaseHolder tell its own entries from ones a
           // newer bind put in.
           progressHolder.titleView = taskViews.get(progressHolder.title);
           progressHolder.progressBar = taskBars.get(progressHolder.title);
           this.activity.refreshTaskViews();
        } else if (this.activity.totalCount > 40) {
           LinearLayout actions = this.activity.createRow();
           Button previous = this.activity.createButton("上一页", new DownloadCountAdjuster(this, 0));
           Button next = this.activity.createButton("下一页", new DownloadCountAdjuster(this, 1));
           previous.setEnabled(this.activity.pageNumber > 0);
           // Pages hold 40: with totalCount 95, page 1 enables next (80 < 95) and page 2 does not
           // (120 >= 95).
           next.setEnabled((this.activity.pageNumber + 1) * 40 < this.activity.totalCount);
           actions.addView(previous, new LinearLayout.LayoutParams(0, this.activity.dp(48.0F), 1.0F));
           actions.addView(next, new LinearLayout.LayoutParams(0, this.activity.dp(48.0F), 1.0F));
           container.addView(actions);
           container.addView(PlayerAppUtils.createSpacer(this.activity, 16));
        }
    }

    @Override
    public final ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout container = this.activity.createColumn();
        // The header row gets no side padding; cards and footer get 16dp.
        int horizontalPadding = viewType == 0 ? 0 : this.activity.dp(16.0F);
        container.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        container.setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(-1, -2));
        return new ProgressViewHolder(container);
    }

    @Override
    public final void onViewRecycled(ProgressViewHolder holder) {
        this.releaseHolder(holder);
    }

    /**
     * Removes map entries only if they still point at this holder's views, then clears the holder;
     * a holder that never showed a task is left unchanged.
     */
    public final void releaseHolder(ProgressViewHolder holder) {
        HashMap<String, ProgressBar> taskBars = this.activity.taskBars;
        HashMap<String, TextView> taskViews = this.activity.taskViews;
        if (holder.title != null) {
           if (taskViews.get(holder.title) == holder.titleView) {
              taskViews.remove(holder.title);
           }

           if (taskBars.get(holder.title) == holder.progressBar) {
              taskBars.remove(holder.title);
           }

           holder.title = null;
           holder.titleView = null;
           holder.progressBar = null;
        }
    }
}
