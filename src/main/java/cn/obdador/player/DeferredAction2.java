/*
 * One Runnable with two behaviours, chosen by the constructor. Kind 0 runs a PlayerActivity action
 * only while its request token and generation are still current. Kind 1 rechecks a QuickOverlay
 * after a scheduled measure. The fields are shared: width and height hold the token and generation
 * for kind 0 and the host size for kind 1, and payload holds the action or the anchor snapshot.
 */
package cn.obdador.player;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

public final class DeferredAction2 implements Runnable {
    public final KeyEvent.Callback receiver;
    public final Object payload;
    public final int width;
    public final int height;
    public final int kind;

    public DeferredAction2(PlayerActivity activity, Runnable action, int requestToken, int generation) {
        this.kind = 0;
        this.receiver = activity;
        this.payload = action;
        this.width = requestToken;
        this.height = generation;
    }

    public DeferredAction2(QuickOverlay owner, int width, int height, Rect anchor) {
        this.kind = 1;
        this.receiver = owner;
        this.width = width;
        this.height = height;
        this.payload = anchor;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                PlayerActivity activity = (PlayerActivity) this.receiver;
                Runnable action = (Runnable) this.payload;
                if (action != null) {
                    // A stale token or generation drops the action silently.
                    if (activity.isCurrentRequest(this.width, this.height)) {
                        action.run();
                        return;
                    }
                    return;
                }
                // With a null action, only the receiver is dereferenced, which throws
                // NullPointerException if the activity is null.
                activity.getClass();
                return;
            default:
                QuickOverlay overlay = (QuickOverlay) this.receiver;
                Rect anchorSnapshot = (Rect) this.payload;
                View host = overlay.overlayHost;
                View panelView = overlay.panel;
                // The flag is cleared first so that another measure pass can be scheduled.
                overlay.measureScheduled = false;
                // Nothing happens unless the overlay is still open and its panel measured zero in
                // some dimension.
                if (!overlay.dismissed && (panelView.getMeasuredWidth() <= 0 || panelView.getMeasuredHeight() <= 0)) {
                    Rect currentAnchor = new Rect();
                    overlay.computeAnchorRect(currentAnchor);
                    // If the host size or the anchor changed since scheduling, layout is retried.
                    // If neither changed, the empty panel cannot be fixed by relayout, so the
                    // overlay is dismissed.
                    if (host.getWidth() != this.width || host.getHeight() != this.height || !currentAnchor.equals(anchorSnapshot)) {
                        overlay.requestLayout();
                        return;
                    } else {
                        overlay.dismiss();
                        return;
                    }
                }
                return;
        }
    }
}
