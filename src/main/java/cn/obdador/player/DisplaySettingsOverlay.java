/*
 * Lets the user choose the player's picture ratio, scale mode and cutout avoidance, with three
 * buttons for each choice, a switch and a reset button. The current choice is held in
 * displayState: ratio index in left, scale index in right, cutout in flag. refresh() pushes it
 * into the widgets. applyState() replaces it, then saves and applies it only while the owning
 * request is still current. dismiss() and onDetachedFromWindow() share the dismissed guard so
 * teardown runs once. onMeasure() sizes the panel as a right-hand side sheet in landscape or a
 * bottom sheet otherwise.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

// Display settings overlay: a full-cover scrim holding the settings panel.
public final class DisplaySettingsOverlay extends FrameLayout
{
    /**
     * True only while refresh() writes into the widgets; setChecked may fire StateToggleListener
     * during that time.
     */
    public boolean updatingUi;
    /**
     * Once set, applyState() ignores updates and neither teardown path runs again.
     */
    public boolean dismissed;
    /**
     * Together with sideLayout, this remembers the last card style, so onMeasure resets the
     * background only on the first pass or when the layout mode flips.
     */
    public boolean panelLaidOut;
    public boolean sideLayout;
    public final Button[] ratioButtons;
    public final Button[] scaleButtons;
    public final BaseActivity activity;
    public final DisplayRequest callback;
    /**
     * Never null after construction, because a null argument is replaced by the shared default
     * instance.
     */
    public TrackKey displayState;
    /**
     * Captured at construction, where orientation 2 is landscape. onMeasure also requires the
     * width to exceed the height before it picks the side layout.
     */
    public boolean landscape;
    /**
     * Whatever held focus when the overlay was built; dismiss() gives focus back to it if it is
     * still attached.
     */
    public final View focusBefore;
    public final LinearLayout panel;
    public final SwitchCheckBox avoidCutoutCheck;
    public final CallbackRegistry listener;

    public DisplaySettingsOverlay(final BaseActivity activity, final TrackKey equal, final DisplayRequest callback) {
        super(activity);
        this.ratioButtons = new Button[3];
        this.scaleButtons = new Button[3];
        this.activity = activity;
        this.callback = callback;
        this.displayState = ((equal == null) ? DefaultInstanceHolder.DEFAULT_INSTANCE : equal);
        this.landscape = (this.getResources().getConfiguration().orientation == 2);
        this.focusBefore = activity.getCurrentFocus();
        this.setTag("display-overlay");
        this.setBackgroundColor(0);
        this.setClickable(true);
        // The scrim is transparent and hidden from accessibility services. It is
        // clickable so taps outside the panel reach its click listener.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.setOnClickListener(new ClickDispatcher(this, 1));
        (this.panel = activity.createColumn()).setTag("display-panel");
        this.panel.setClickable(true);
        this.panel.setFocusableInTouchMode(true);
        // These params only seed the panel; onMeasure overwrites width, height and gravity on each
        // call.
        this.addView(this.panel, new FrameLayout.LayoutParams(-1, -1, 80));
        final LinearLayout row = activity.createRow();
        row.setPadding(activity.dp(16.0f), activity.dp(4.0f), activity.dp(6.0f), 0);
        final TextView view = PlayerAppUtils.createTextView(activity, this.getResources().getString(R.string.display_title), 15, -1775377);
        view.setTypeface(null, Typeface.BOLD);
        ViewCompat.setAccessibilityHeading(view, true);
        row.addView(view, new LinearLayout.LayoutParams(0, -2, 1.0f));
        final View view2 = new CloseButton(activity, new DeferredCallback2(this, 0));
        view2.setTag("display-close");
        row.addView(view2, new LinearLayout.LayoutParams(activity.dp(44.0f), activity.dp(44.0f)));
        this.panel.addView(row, new LinearLayout.LayoutParams(-1, -2));
        final ScrollView scrollView = new ScrollView(activity);
        scrollView.setTag("display-scroll");
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the scroll view only the space left under the header
        // row, so the title and close button stay put while the options scroll.
        this.panel.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        final LinearLayout column = activity.createColumn();
        column.setPadding(activity.dp(16.0f), 0, activity.dp(16.0f), activity.dp(10.0f));
        scrollView.addView(column, new FrameLayout.LayoutParams(-1, -2));
        this.addSectionTitle(column, R.string.display_ratio);
        final ViewGroup parent = new ButtonGridLayout(this);
        final int[] array = { R.string.display_auto, R.string.display_wide, R.string.display_classic };
        final String[] array2 = { "display-ratio-auto", "display-ratio-wide", "display-ratio-classic" };
        // Label, tag and ratioButtons entry share index i, which refresh() compares with
        // displayState.left. Selector 0 passed to StateUpdateRunnable marks these as ratio
        // choices, and 1 below marks scale.
        for (int i = 0; i < this.ratioButtons.length; ++i) {
            final StateUpdateRunnable onItemStateChanged = new StateUpdateRunnable(this, i, 0);
            final Button button = PlayerAppUtils.createStyledButton(this.activity, this.getResources().getString(array[i]), onItemStateChanged);
            button.setTag(array2[i]);
            this.ratioButtons[i] = button;
            parent.addView(button, new ViewGroup.LayoutParams(-2, -2));
        }
        column.addView(parent, new LinearLayout.LayoutParams(-1, -2));
        this.addSectionTitle(column, R.string.display_scale);
        final ViewGroup parent2 = new ButtonGridLayout(this);
        final int[] array3 = { R.string.display_fit, R.string.display_zoom, R.string.display_stretch };
        final String[] array4 = { "display-scale-fit", "display-scale-zoom", "display-scale-stretch" };
        // Index j is compared with displayState.right, and index 2 is the choice that disables the
        // ratio row.
        for (int j = 0; j < this.scaleButtons.length; ++j) {
            final StateUpdateRunnable onItemStateChanged2 = new StateUpdateRunnable(this, j, 1);
            final Button button = PlayerAppUtils.createStyledButton(this.activity, this.getResources().getString(array3[j]), onItemStateChanged2);
            button.setTag(array4[j]);
            this.scaleButtons[j] = button;
            parent2.addView(button, new ViewGroup.LayoutParams(-2, -2));
        }
        column.addView(parent2, new LinearLayout.LayoutParams(-1, -2));
        this.avoidCutoutCheck = new SwitchCheckBox(this);
        this.avoidCutoutCheck.setTag("display-avoid-cutout");
        this.avoidCutoutCheck.setText(R.string.display_avoid_cutout);
        this.avoidCutoutCheck.setTextColor(-1775377);
        this.avoidCutoutCheck.setTextSize(14.0f);
        this.avoidCutoutCheck.setSingleLine(false);
        this.avoidCutoutCheck.setMinHeight(this.activity.dp(44.0f));
        this.avoidCutoutCheck.setMinimumHeight(this.activity.dp(44.0f));
        this.avoidCutoutCheck.setPaddingRelative(this.activity.dp(2.0f), this.activity.dp(4.0f), this.activity.dp(50.0f), this.activity.dp(4.0f));
        this.avoidCutoutCheck.setOnCheckedChangeListener(new StateToggleListener(this));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = this.activity.dp(4.0f);
        column.addView(this.avoidCutoutCheck, layoutParams);
        // Reset is drawn as a flat text button: a transparent rounded shape with a ripple, inset
        // 6dp top and bottom so the drawn area is shorter than the view.
        final Button resetButton = PlayerAppUtils.createStyledButton(this.activity, this.getResources().getString(R.string.display_reset), new DeferredCallback2(this, 1));
        resetButton.setTag("display-reset");
        final Context context = resetButton.getContext();
        resetButton.setTextColor(-5721667);
        final ColorStateList rippleColor = ColorStateList.valueOf(419430399);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(0);
        background.setCornerRadius(PlayerAppUtils.dpToPx(context, 6.0f));
        final RippleDrawable ripple = new RippleDrawable(rippleColor, background, null);
        final int insetTop = PlayerAppUtils.dpToPx(context, 6.0f);
        final int insetBottom = PlayerAppUtils.dpToPx(context, 6.0f);
        resetButton.setBackground(new InsetDrawable(ripple, 0, insetTop, 0, insetBottom));
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.topMargin = this.activity.dp(4.0f);
        column.addView(resetButton, layoutParams2);
        // The back callback is bound to the activity's lifecycle, and both teardown paths cancel
        // it.
        this.listener = new CallbackRegistry(this, 1);
        activity.getOnBackPressedDispatcher().addCallback(activity, this.listener);
        // Paints the starting selection into the freshly built widgets.
        this.refresh();
    }

    public final void refresh() {
        this.updatingUi = true;
        // Scale index 2 disables the ratio buttons and dims them to 48% opacity. For example, left
        // 1 with right 2 shows ratio button 1 selected but disabled, and scale button 2 selected.
        final boolean b = this.displayState.right == 2;
        for (int i = 0; i < this.ratioButtons.length; ++i) {
            PlayerAppUtils.styleButton(this.ratioButtons[i], this.displayState.left == i);
            this.ratioButtons[i].setEnabled(!b);
            this.ratioButtons[i].setAlpha(b ? 0.48f : 1.0f);
        }
        for (int j = 0; j < this.scaleButtons.length; ++j) {
            PlayerAppUtils.styleButton(this.scaleButtons[j], this.displayState.right == j);
        }
        this.avoidCutoutCheck.setChecked(this.displayState.flag);
        this.updatingUi = false;
    }

    public final void applyState(final TrackKey equal) {
        // An equal state or an update after dismissal is dropped, so tapping the option already
        // selected does no work.
        if (this.dismissed || equal.equals(this.displayState)) {
            return;
        }
        this.displayState = equal;
        this.refresh();
        final DisplayRequest callback = this.callback;
        final PlayerActivity player = callback.activity;
        final int i = callback.token;
        final int j = callback.generation;
        // The overlay's own display still updates. Preferences are written and applied only if
        // token and generation still match the player's current request, so an old overlay cannot
        // overwrite newer settings.
        if (player.isCurrentRequest(i, j)) {
            // displayPreference is set before applyDisplayPrefs runs. The same three values go to
            // the ratio, scale and avoid_cutout keys, and apply() writes them asynchronously.
            player.displayPreference = equal;
            player.getSharedPreferences("playback-display", Context.MODE_PRIVATE).edit().putInt("ratio", equal.left).putInt("scale", equal.right)
                    .putBoolean("avoid_cutout", equal.flag).apply();
            player.applyDisplayPrefs();
        }
    }

    public final void dismiss() {
        if (this.dismissed) {
            return;
        }
        this.dismissed = true;
        // Cancelling the back callback first keeps later back presses away from it. Removing the
        // view then triggers onDetachedFromWindow, which finds dismissed already set and stops.
        this.listener.cancelAll();
        final ViewParent parent = this.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(this);
        }
        final View focusBefore = this.focusBefore;
        if (focusBefore != null && focusBefore.isAttachedToWindow()) {
            focusBefore.requestFocus();
        }
        final DisplayRequest callback = this.callback;
        final PlayerActivity player = callback.activity;
        final int i = callback.token;
        player.clearIfCurrent(i);
    }

    public final void addSectionTitle(final LinearLayout linearLayout, final int n) {
        final TextView view = PlayerAppUtils.createTextView(this.activity, this.getResources().getString(n), 12, -5721667);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(this.activity.dp(2.0f), this.activity.dp(10.0f), this.activity.dp(2.0f), this.activity.dp(2.0f));
        // The heading flag lets accessibility services jump from one section title to the next.
        ViewCompat.setAccessibilityHeading(view, true);
        linearLayout.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Handles removal that did not go through dismiss(). It does the same once-only teardown
        // but neither removes the view nor restores focus.
        if (!this.dismissed) {
            this.dismissed = true;
            this.listener.cancelAll();
            final DisplayRequest callback = this.callback;
            final PlayerActivity player = callback.activity;
            final int i = callback.token;
            player.clearIfCurrent(i);
        }
    }

    @Override
    public final void onMeasure(final int n, final int n2) {
        final int size = MeasureSpec.getSize(n);
        final int size2 = MeasureSpec.getSize(n2);
        final float n3 = this.getResources().getDisplayMetrics().density;
        final float fontScale = this.getResources().getConfiguration().fontScale;
        final float width = size;
        final float n4 = width / n3;
        final float n5 = size2 / n3;
        // Landscape: side panel docked top-right; otherwise a bottom sheet.
        final boolean b = this.landscape && size > size2;
        final LinearLayout panel = this.panel;
        if (!this.panelLaidOut || this.sideLayout != b) {
            this.panelLaidOut = true;
            this.sideLayout = b;
            PlayerAppUtils.setCardBackground(panel, b);
        }
        // Side panel width grows with the font scale and on short screens, capped at 360dp.
        final float extraScale = fontScale - 1.0f;
        // Example: a 1200x540dp landscape window at font scale 1.3 gives 300 + 12 for the font + 0
        // for a height above 340dp = 312dp. Because the window is at least 600dp wide, 52% of the
        // width is the second cap. A 320dp-tall window would add 4dp more.
        final float min = Math.min(360.0f, Math.min(36.0f, Math.max(0.0f, extraScale) * 40.0f) + 300.0f + Math.min(24.0f, Math.max(0.0f, 340.0f - n5) * 0.2f));
        final int dp = this.activity.dp(min);
        final int round = Math.round(width * ((n4 >= 600.0f) ? 0.52f : 0.6f));
        // The bottom sheet is at most 480dp wide, while the side panel takes the full height.
        final int n6 = b ? Math.min(dp, round) : Math.min(size, this.activity.dp(480.0f));
        // The bottom sheet's height grows from 300dp at font scale 1.0 to 420dp at 2.0 and above,
        // never beyond the available height; scale 1.5 gives 360dp.
        final int n7 = b ? size2 : Math.min(size2, this.activity.dp(Math.min(1.0f, Math.max(0.0f, extraScale)) * 120.0f + 300.0f));
        final LayoutParams lp = (FrameLayout.LayoutParams)panel.getLayoutParams();
        lp.width = n6;
        lp.height = n7;
        // 53 is top|right and 81 is bottom|center-horizontal.
        lp.gravity = (b ? 53 : 81);
        // The params change before super.onMeasure, so the panel is measured at its new size in
        // the same pass.
        super.onMeasure(n, n2);
    }
}
