/*
 * Turns a switch change into a new display state. Unless the overlay's updatingUi flag is set, it
 * copies left and right from the current TrackKey, uses the checked value as the third field and
 * applies the result.
 */
package cn.obdador.player;

import android.widget.CompoundButton;

public final class StateToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DisplaySettingsOverlay owner;

    public StateToggleListener(DisplaySettingsOverlay owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton ignoredButton, boolean isChecked) {
        DisplaySettingsOverlay overlay = owner;
        if (!overlay.updatingUi) {
            TrackKey current = overlay.displayState;
            overlay.applyState(new TrackKey(current.left, current.right, isChecked));
        }
    }
}
