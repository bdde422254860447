/*
 * Applies pinch gestures to the avatar editor's zoom. Each scale event multiplies the stored zoom
 * by the gesture's factor, clamps the result, and redraws the crop view.
 */
package cn.obdador.player;

import android.view.ScaleGestureDetector;

/** 捏合缩放，限制 1x 到 4x。 */
public final class PlayerScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final AvatarCropView view;
    public final AvatarEditorViewModel state;

    public PlayerScaleListener(AvatarCropView view, AvatarEditorViewModel state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector d) {
        AvatarEditorViewModel state = this.state;
        // For example, zoom 3.5 with factor 1.5 gives 5.25, which is clamped to 4.0, and factor
        // 0.2 at zoom 2 gives 0.4, which is raised to 1.0.
        state.zoom = Math.max(
                1.0F,
                Math.min(4.0F, d.getScaleFactor() * state.zoom));
        view.invalidate();
        return true;
    }
}
