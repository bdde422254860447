/*
 * Wraps a single final reference to an UpdateActivity.
 */
package app.download;

import cn.obdador.player.UpdateActivity;

public final class UpdateActivityHolder {
	public final UpdateActivity activity;

	public UpdateActivityHolder(UpdateActivity activity) {
		this.activity = activity;
	}
}
