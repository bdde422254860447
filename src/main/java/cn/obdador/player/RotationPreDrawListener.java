/*
 * Before each draw, dismisses a QuickOverlay when the display rotation differs from the one first
 * seen. lastRotation -1 marks "not yet recorded", so the first pass only stores the rotation.
 */
package cn.obdador.player;

import android.view.Display;
import android.view.ViewTreeObserver;

public final class RotationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final QuickOverlay owner;

    public RotationPreDrawListener(QuickOverlay quickOverlay) {
        this.owner = quickOverlay;
    }

    @Override
    public final boolean onPreDraw() {
        final QuickOverlay owner = this.owner;
        if (owner.dismissed) {
            return true;
        }
        final Display display = owner.getDisplay();
        if (display == null) {
            return true;
        }
        final int rotation = display.getRotation();
        if (owner.lastRotation == -1) {
            owner.lastRotation = rotation;
            return true;
        }
        if (rotation != owner.lastRotation) {
            owner.dismiss();
            // Returning false cancels the current draw pass, as the overlay has just been
            // dismissed.
            return false;
        }
        return true;
    }
}
