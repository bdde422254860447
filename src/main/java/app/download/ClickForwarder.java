/*
 * Forwards a click on any view to a target layout by calling performClick on it, so the target's
 * own click listener runs as if the target itself were tapped.
 */
package app.download;

import android.view.View;
import android.widget.LinearLayout;

public final class ClickForwarder implements View.OnClickListener {
    public final LinearLayout target;
    /**
     * Accepted without a range check; values outside 0 to 12 reach the default branch.
     */
    public final int action;

    public ClickForwarder(LinearLayout target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Every branch, default included, calls performClick on the same target, so the action
        // value stored at construction never changes the result.
        switch (action) {
            case 0:
                target.performClick();
                break;
            case 1:
                target.performClick();
                break;
            case 2:
                target.performClick();
                break;
            case 3:
                target.performClick();
                break;
            case 4:
                target.performClick();
                break;
            case 5:
                target.performClick();
                break;
            case 6:
                target.performClick();
                break;
            case 7:
                target.performClick();
                break;
            case 8:
                target.performClick();
                break;
            case 9:
                target.performClick();
                break;
            case 10:
                target.performClick();
                break;
            case 11:
                target.performClick();
                break;
            case 12:
                target.performClick();
                break;
            default:
                target.performClick();
                break;
        }
    }
}
