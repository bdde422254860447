package cn.obdador.player;

import android.view.View;

// Labels each 60-episode group and opens the group picker.
public final class EpisodeGroupClickListener implements View.OnClickListener {
	public final PlayerActivity activity;
	public final int count;
	public final int total;

	public EpisodeGroupClickListener(PlayerActivity activity, int count, int total) {
		this.activity = activity;
		this.count = count;
		this.total = total;
	}

	@Override
	public final void onClick(View v) {
		String[] groups = new String[count];
		// Labels are 1-based and the last one is capped by total, e.g. total 130 and count 3 give
		// 1–60, 61–120, 121–130.
		for (int i = 0; i < count; i++)
			groups[i] = (i * 60 + 1) + "–" + Math.min(total, (i + 1) * 60);
		PlayerActivity a = activity;
		a.showOptionsPanel(a.descending ? "选集分组（倒序）" : "选集分组", groups, a.pageIndex,
				new PlaybackRouteListener(a));
	}
}
