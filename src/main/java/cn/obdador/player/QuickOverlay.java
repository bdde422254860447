/*
 * A full-area, transparent layer that shows a scrolling column of option buttons in a rounded
 * panel and removes itself when dismissed. The constructor builds the panel and buttons and
 * registers back-press, anchor-layout and anchor-attach listeners; attaching adds a pre-draw
 * listener. onMeasure computes the panel's size and margins or defers the pass, and onLayout posts
 * repositionTask when the panel's size changes. dismiss and onDetachedFromWindow share the
 * dismissed flag, so release and the dismiss callback run at most once between them.
 */
package cn.obdador.player;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

// Overlay that shows a list of options in a panel placed next to an anchor view.
public final class QuickOverlay extends FrameLayout {
    public final PlayerActivity activity;
    public final FrameLayout overlayHost;
    public final View anchorView;
    public final FrameLayout panel;
    public final ScrollView scrollView;
    public final LinearLayout optionsContainer;
    /**
     * Stays null when selected matches no index, for example -1.
     */
    public Button selectedButton;
    public final CallbackRegistry lifecycleListener;
    public final LayoutChangeListener2 layoutChangeListener;
    public final AttachListener attachStateListener;
    public final DeferredAction onDismissCallback;
    /**
     * Captured before the overlay takes focus, so dismiss can hand focus back; may be null.
     */
    public final View focusedView;
    /**
     * Holds ViewPosition2 entries (a view plus an importance value); release reads and then clears
     * them.
     */
    public final java.util.ArrayList savedImportance = new java.util.ArrayList();

    // Anchor rect relative to overlayHost, updated during onMeasure.
    public final Rect anchorRect = new Rect();
    // Scratch arrays for getLocationInWindow, reused to avoid per-layout allocs.
    public final int[] hostLocation = new int[2];
    public final int[] anchorLocation = new int[2];
    /**
     * Lets whichever of dismiss and onDetachedFromWindow runs first do the teardown and callback,
     * and stops a later attach from re-adding the pre-draw listener.
     */
    public boolean dismissed;
    public final TaskRunnable repositionTask;
    public final RotationPreDrawListener preDrawListener;
    /**
     * Kept so release removes the listener from the same observer it was added to; isAlive is
     * checked because a tree observer can die.
     */
    public ViewTreeObserver preDrawObserver;
    public boolean suspended;
    /** Follows the player's fullscreen state; the panel is placed against the anchor either way. */
    public boolean fullscreen;
    // Last panel size and display rotation.
    public int lastWidth = -1, lastHeight = -1, lastRotation = -1;
    // Guards: deduplicate post() callbacks between measure and layout phases.
    public boolean measureScheduled;
    public boolean layoutScheduled;

    public QuickOverlay(
            PlayerActivity activity,
            FrameLayout overlayHost,
            View anchorView,
            String[] options,
            int selected,
            VideoPageCallback onSelect,
            DeferredAction onDismiss) {
        super(activity);
        this.activity = activity;
        this.overlayHost = overlayHost;
        this.anchorView = anchorView;
        this.repositionTask = new TaskRunnable(this, 10);
        this.preDrawListener = new RotationPreDrawListener(this);
        this.onDismissCallback = onDismiss;
        // Taken here, before the overlay is attached and takes focus.
        this.focusedView = activity.getCurrentFocus();

        setTag("player-quick-overlay");
        // Transparent and clickable, so taps outside the panel land here and run ClickDispatcher 3
        // instead of reaching views underneath. The backdrop is hidden from accessibility, while
        // the panel stays visible to it.
        setBackgroundColor(0x00000000);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOnClickListener(new ClickDispatcher(this, 3));

        panel = new FrameLayout(activity);
        panel.setTag("player-quick-panel");
        // Clickable so taps inside the panel are consumed by it instead of falling through to the
        // backdrop's click.
        panel.setClickable(true);
        panel.setFocusableInTouchMode(true);
        panel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        GradientDrawable panelBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xEE29313C, 0xF5141921});
        panelBg.setCornerRadius(PlayerAppUtils.dpToPx(panel.getContext(), 8.0f));
        // Math.max keeps the stroke at least 1 px even when half a dp converts to 0.
        panelBg.setStroke(java.lang.Math.max(1, PlayerAppUtils.dpToPx(panel.getContext(), 0.5f)), 0x2AFFFFFF);
        panel.setBackground(panelBg);
        // Clips the scrolling buttons to the rounded corners of the background.
        panel.setClipToOutline(true);
        panel.setElevation(0f);
        // TOP|LEFT gravity lets setPanelLayout place the panel with plain left and top margins.
        addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        // The pane title comes from the anchor's content description, falling back to a TextView's
        // text. It can stay null for other view types.
        CharSequence panelLabel = anchorView.getContentDescription();
        if ((panelLabel == null || panelLabel.length() == 0) && anchorView instanceof TextView) {
            panelLabel = ((TextView) anchorView).getText();
        }
        panel.setContentDescription(panelLabel);
        ViewCompat.setAccessibilityPaneTitle(panel, panelLabel);
        ViewCompat.setAccessibilityDelegate(panel, new NodeInfoDelegate(1));

        // Wraps whatever delegate is on the panel instead of replacing it, so the NodeInfoDelegate
        // set above keeps working.
        // Drops any action with the same id first, so building this again never lists DISMISS
        // twice.
        // Tells accessibility services that the panel's actions changed.
        ViewCompat.replaceAccessibilityAction(panel,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS,
                activity.getString(R.string.display_close),
                new CallbackDispatcher(this, 10));

        scrollView = new ScrollView(activity);
        scrollView.setTag("player-quick-scroll");
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(true);
        panel.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The container gets 6dp horizontal and 4dp vertical padding; onMeasure adds this into its
        // width and height sums.
        optionsContainer = activity.createColumn();
        optionsContainer.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        scrollView.addView(optionsContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Null options become empty labels. Each button is tagged with its index, and its click
        // goes through a DeferredTask holding this overlay, onSelect and that index. Only the
        // button at selected gets the selected style.
        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            final String label = option == null ? "" : option;
            final int index = i;
            Button optionButton = PlayerAppUtils.createStyledButton(activity, label, new androidx.activity.DeferredTask(this, onSelect, index, 7));
            optionButton.setTag("player-quick-option-" + index);
            PlayerAppUtils.styleButton(optionButton, selected == i);
            if (selected == i) {
                selectedButton = optionButton;
            }
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            optionsContainer.addView(optionButton, optionParams);
        }

        lifecycleListener = new CallbackRegistry(this, 4);
        // Registered with the activity as lifecycle owner; release cancels it through cancelAll.
        activity.getOnBackPressedDispatcher().addCallback(activity, lifecycleListener);

        layoutChangeListener = new LayoutChangeListener2(this, 0);
        attachStateListener = new AttachListener(this, 1);
        // Lets the overlay react when the anchor moves or detaches; release removes both
        // listeners.
        anchorView.addOnLayoutChangeListener(layoutChangeListener);
        anchorView.addOnAttachStateChangeListener(attachStateListener);
    }

    /**
     * Undoes every registration made by the constructor and attach. It does not set dismissed or
     * remove the view, so callers handle those.
     */
    public final void release() {
        lifecycleListener.cancelAll();
        removeCallbacks(repositionTask);
        if (preDrawObserver != null && preDrawObserver.isAlive()) {
            preDrawObserver.removeOnPreDrawListener(preDrawListener);
        }
        preDrawObserver = null;
        anchorView.removeOnLayoutChangeListener(layoutChangeListener);
        anchorView.removeOnAttachStateChangeListener(attachStateListener);
        for (Object siblingObject : savedImportance) {
            ViewPosition2 sibling = (ViewPosition2) siblingObject;
            // A sibling is restored only if it is still NO_HIDE_DESCENDANTS, so a sibling whose
            // importance something else has changed in the meantime keeps that value.
            if (sibling.view.getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                sibling.view.setImportantForAccessibility(sibling.position);
            }
        }
        savedImportance.clear();
    }

    public final void dismiss() {
        if (dismissed) {
            return;
        }
        // The flag is set before removeView, so the onDetachedFromWindow that removal triggers
        // returns early instead of releasing and notifying a second time.
        dismissed = true;
        release();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Focus returns to the previously focused view if it is still attached, otherwise to the
        // anchor. Nothing is focused if neither is attached.
        View focusTarget = focusedView != null && focusedView.isAttachedToWindow() ? focusedView : anchorView;
        if (focusTarget.isAttachedToWindow()) {
            focusTarget.requestFocus();
        }
        if (onDismissCallback != null) {
            onDismissCallback.run();
        }
    }

    // Measures the options at a fixed width. Returns the height of the tallest
    // option row (at least 44dp) plus the container's vertical padding.
    public final int measureOptionsHeight(int containerWidth) {
        int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(Math.max(0, containerWidth),
                android.view.View.MeasureSpec.EXACTLY);
        int nowSpec = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
        // This also sets the container's measured height, which onMeasure reads right after as the
        // full column height. Example: 44dp is 132 px at density 3, rows of 120 and 150 px give
        // 150, and 12 px top and bottom padding make 174.
        optionsContainer.measure(widthSpec, nowSpec);
        int h = activity.dp(44);
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            h = java.lang.Math.max(h, optionsContainer.getChildAt(i).getMeasuredHeight());
        }
        int total = h + optionsContainer.getPaddingTop() + optionsContainer.getPaddingBottom();
        return total;
    }

    // Hides the panel and posts a single deferred retry with the current size
    // and anchor rect. Guarded against duplicate posts.
    public final void deferMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setPanelLayout(0, 0, 0, 0);
        if (!measureScheduled) {
            measureScheduled = true;
            // Copies anchorRect because computeAnchorRect overwrites the shared one on every
            // measure.
            post(new DeferredAction2(this, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), new Rect(anchorRect)));
        }
    }

    // Updates the panel's LayoutParams in place.
    public final void setPanelLayout(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        lp.width = w;
        lp.height = h;
        lp.leftMargin = x;
        lp.topMargin = y;
        // No requestLayout here; each caller runs super.onMeasure right after, which applies the
        // new params.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
    }

    // Convert anchorView's location (in window coordinates) to overlayHost-local
    // coordinates. Result is stored in `out` to avoid allocation.
    public final void computeAnchorRect(Rect out) {
        overlayHost.getLocationInWindow(hostLocation);
        anchorView.getLocationInWindow(anchorLocation);
        // Example: host at window (0,100) and anchor at (40,300), sized 80×48, gives the rect
        // (40,200,120,248).
        int left = anchorLocation[0] - hostLocation[0];
        int top = anchorLocation[1] - hostLocation[1];
        out.set(left, top, left + anchorView.getWidth(), top + anchorView.getHeight());
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (dismissed) {
            return;
        }
        // getDisplay can be null; when present, its rotation becomes the lastRotation baseline.
        Display display = getDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        preDrawObserver = getViewTreeObserver();
        preDrawObserver.addOnPreDrawListener(preDrawListener);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Covers removal by someone else: teardown and the callback still run once. When dismiss
        // caused the detach, the flag makes this a no-op.
        if (dismissed) {
            return;
        }
        dismissed = true;
        release();
        if (onDismissCallback != null) {
            onDismissCallback.run();
        }
    }

    // Posts one reposition pass after the panel's size changes.
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skips an empty panel or an unchanged size. The -1 sentinels make the first real size
        // pass.
        if (panel.getWidth() <= 0 || panel.getHeight() <= 0 || (lastWidth == panel.getWidth() && lastHeight == panel.getHeight())) {
            return;
        }
        lastWidth = panel.getWidth();
        lastHeight = panel.getHeight();
        // At most one repositionTask is posted while the flag is set.
        if (layoutScheduled) {
            return;
        }
        layoutScheduled = true;
        post(repositionTask);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        BaseActivity activity = this.activity;
        // The panel keeps 3dp from the overlay edges and 4dp from the anchor.
        int inset = activity.dp(3);
        int smallGap = activity.dp(4);
        int maxWidth = Math.max(0, widthSize - inset * 2);

        // If the overlay or anchor has zero size, the panel is hidden and no retry is posted,
        // unlike deferMeasure.
        if (widthSize == 0 || heightSize == 0 || anchorView.getWidth() == 0 || anchorView.getHeight() == 0) {
            setPanelLayout(0, 0, 0, 0);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        computeAnchorRect(anchorRect);
        // An anchor lying wholly outside the overlay area cannot be placed against, so this pass
        // is deferred.
        if (!Rect.intersects(anchorRect, new Rect(0, 0, widthSize, heightSize))) {
            deferMeasure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Width starts at a 100dp floor and grows to the widest label's text plus button and
        // container padding, then is capped at 160dp and maxWidth. Example at density 2: a 150 px
        // label plus 24+24 px padding gives 198, so the 200 px floor wins.
        int maxLabelWidth = activity.dp(100);
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            Button optionButton = (Button) optionsContainer.getChildAt(i);
            int textWidthCeil = (int) Math.ceil(optionButton.getPaint().measureText(optionButton.getText().toString()));
            int labelWidth = textWidthCeil
                    + optionButton.getPaddingLeft()
                    + optionButton.getPaddingRight()
                    + optionsContainer.getPaddingLeft()
                    + optionsContainer.getPaddingRight();
            maxLabelWidth = Math.max(maxLabelWidth, labelWidth);
        }

        int panelWidth = Math.min(maxWidth, Math.min(activity.dp(160), maxLabelWidth));
        int minPanelWidth = activity.dp(44) + optionsContainer.getPaddingLeft() + optionsContainer.getPaddingRight();
        // Below 44dp plus padding, no option can show, so this pass is deferred.
        if (panelWidth < minPanelWidth) {
            deferMeasure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Measure the options at the chosen panel width.
        int desiredHeight = measureOptionsHeight(panelWidth);
        int optionsHeight = optionsContainer.getMeasuredHeight();

        int spaceAbove = Math.max(0, anchorRect.top - smallGap - inset);
        int spaceBelow = Math.max(0, heightSize - inset - anchorRect.bottom - smallGap);
        int maxLeft = Math.max(inset, widthSize - inset - panelWidth);
        // Right-aligns the panel with the anchor's right edge, clamped to stay inside the insets.
        // Example: width 1080, inset 9, panel 300 and anchor right 200 give -100, so it clamps to
        // 9.
        int panelLeft = Math.max(inset, Math.min(anchorRect.right - panelWidth, maxLeft));
        int panelTop;
        int panelHeight;

        // Try above, then below, then beside the anchor on the roomier side.
        if (optionsContainer.getChildCount() == 0) {
            deferMeasure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (spaceAbove >= desiredHeight) {
            panelHeight = Math.min(optionsHeight, spaceAbove);
            // The panel's bottom sits smallGap above the anchor. Example: anchor top 800, gap 12,
            // inset 9 and column 600 give space 779, height 600 and top 188.
            panelTop = anchorRect.top - smallGap - panelHeight;
        } else if (spaceBelow >= desiredHeight) {
            panelHeight = Math.min(optionsHeight, spaceBelow);
            panelTop = anchorRect.bottom + smallGap;
        } else {
            int leftSpace = Math.max(0, anchorRect.left - smallGap - inset);
            int rightSpace = Math.max(0, widthSize - inset - anchorRect.right - smallGap);
            // Side placement uses whichever side is wider; a tie goes left.
            boolean preferLeft = leftSpace >= rightSpace;
            int spaceY = preferLeft ? leftSpace : rightSpace;
            // The chosen side must be at least as wide as the smaller of 100dp and maxWidth, or
            // this pass is deferred.
            if (spaceY < Math.min(activity.dp(100), maxWidth)) {
                deferMeasure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            panelWidth = Math.min(panelWidth, spaceY);
            // Labels may wrap at the narrower width, so the options are measured again.
            // minPanelWidth is reused to hold the new one-row height.
            minPanelWidth = measureOptionsHeight(panelWidth);
            optionsHeight = optionsContainer.getMeasuredHeight();
            int maxHeightOnSide = heightSize - inset * 2;
            if (maxHeightOnSide < minPanelWidth) {
                deferMeasure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            panelHeight = Math.min(optionsHeight, maxHeightOnSide);
            if (preferLeft) {
                panelLeft = anchorRect.left - smallGap - panelWidth;
            } else {
                panelLeft = anchorRect.right + smallGap;
            }
            int idealTop = anchorRect.centerY() - panelHeight / 2;
            // Centers the panel on the anchor vertically, then clamps it between the top and
            // bottom insets.
            panelTop = Math.max(inset, Math.min(idealTop, Math.max(inset, heightSize - inset - panelHeight)));
        }

        setPanelLayout(panelLeft, panelTop, panelWidth, panelHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
