/*
 * The constructor chooses the measuring rule: the AboutActivity form caps its width at 640 dp, and
 * the PlayerActivity form is a horizontal row that limits the loading text's maximum width to the
 * space its other children leave. Both branches end in the normal LinearLayout measure.
 */
package cn.obdador.player;

import android.view.View;
import android.widget.LinearLayout;

public final class ConstrainedLinearLayout extends LinearLayout {
    public final int kindConstrainedLinearLayout;
    public final BaseActivity owner;

    public ConstrainedLinearLayout(AboutActivity owner, AboutActivity context) {
        super(context);
        this.kindConstrainedLinearLayout = 0;
        this.owner = owner;
    }

    @Override
    public final void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {
        switch (kindConstrainedLinearLayout) {
            case 0: {
                AboutActivity activity = (AboutActivity) owner;
                // Width becomes EXACTLY min(parent size, 640 dp), or 640 dp when unconstrained; at
                // density 2 a 2000 px parent yields 1280 px, and a 900 px parent yields 900 px.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                                ? activity.dp(640)
                                : Math.min(MeasureSpec.getSize(widthMeasureSpec),
                                        activity.dp(640)),
                                MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                return;
            }
            default: {
                PlayerActivity activity = (PlayerActivity) owner;
                // Applies only while loadingText is a direct child of this row.
                if (activity.loadingText != null && activity.loadingText.getParent() == this) {
                    int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? getResources().getDisplayMetrics().widthPixels
                            : MeasureSpec.getSize(widthMeasureSpec);
                    int sibling = getPaddingLeft() + getPaddingRight();
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child == activity.loadingText
                                || child.getVisibility() == GONE) {
                            continue;
                        }
                        LayoutParams params = (LayoutParams) child.getLayoutParams();
                        // WRAP_CONTENT and MATCH_PARENT are negative, so Math.max counts them as
                        // zero; only fixed widths and margins use up space.
                        sibling += params.leftMargin + Math.max(0, params.width)
                                + params.rightMargin;
                    }
                    // Example: 1000 px available, 40 px padding and one 120 px child with 10 px
                    // margins on each side leave 820 px; at density 3 the 270 dp cap is 810 px, so
                    // the max width is 810. A negative remainder becomes 0.
                    int maxWidth =
                            Math.max(0, Math.min(activity.dp(270), available - sibling));
                    // setMaxWidth requests a new layout, so it is called only when the value
                    // actually changes.
                    if (activity.loadingText.getMaxWidth() != maxWidth) {
                        activity.loadingText.setMaxWidth(maxWidth);
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public ConstrainedLinearLayout(PlayerActivity activity) {
        super(activity);
        this.kindConstrainedLinearLayout = 1;
        this.owner = activity;
        setOrientation(LinearLayout.HORIZONTAL);
    }
}
