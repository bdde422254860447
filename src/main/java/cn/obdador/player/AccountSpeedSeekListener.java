/*
 * Turns a user's drag on a seek bar into the avatar crop zoom and redraws the crop view, while
 * touch start and stop do nothing.
 */
package cn.obdador.player;

import android.widget.SeekBar;

public final class AccountSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final AvatarCropView speedView;

    public AccountSpeedSeekListener(AccountActivity activity, AvatarCropView avatarCropView) {
        this.speedView = avatarCropView;
        this.activity = activity;
    }

    public final AccountActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        if (z) {
            // Progress i becomes a zoom of 1 + i/100, so 0 gives 1.0 and 50 gives 1.5. Changes
            // made from code (z false) leave the zoom alone.
            this.activity.avatarViewModel.zoom = 1.0f + (((float) i) / 100.0f);
            this.speedView.invalidate();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
