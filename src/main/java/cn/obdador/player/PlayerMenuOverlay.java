/*
 * Full-window transparent layer hosting a player menu panel: a header with a title and close
 * button sits over a scroll area holding either a wrapping grid of option buttons or a selectable
 * message with an optional action button. Taps on the transparent area, the close button and the
 * back press registered in the constructor are wired through helper objects that receive this
 * overlay. dismiss() and detachment from the window share one teardown, guarded by dismissed so it
 * happens once. onMeasure resizes the panel on every pass: a top-right card when compact,
 * otherwise a bottom sheet that follows its content height.
 */
package cn.obdador.player;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

/** 跟随播放器边界的轻量浮层。 */
public final class PlayerMenuOverlay extends FrameLayout {
	public final PlayerActivity activity;

	public final Runnable onDismiss;

	/**
	 * Whatever held focus when the overlay was created; dismiss() returns focus to it if it is
	 * still attached.
	 */
	public final View previousFocus;

	public final LinearLayout panel;

	public final CallbackRegistry lifecycleListener;

	public boolean compactMode;

	public boolean layoutApplied;

	public boolean dismissed;

	/**
	 * Taken from the orientation at construction; onMeasure needs it plus a wider-than-tall size
	 * to choose compact mode.
	 */
	public boolean fullscreen;

	public PlayerMenuOverlay(PlayerActivity activity, String title, String[] items, int selected, VideoPageCallback onSelect,
			String body, String actionText, DeferredAction2 onAction, Runnable onDismiss) {
		super(activity);
		this.activity = activity;
		this.onDismiss = onDismiss;
		previousFocus = activity.getCurrentFocus();
		fullscreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setTag("player-menu-overlay");
		setBackgroundColor(Color.TRANSPARENT);
		setClickable(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		setOnClickListener(new ClickDispatcher(this, 2));
		panel = activity.createColumn();
		panel.setTag("player-menu-panel");
		panel.setClickable(true);
		panel.setFocusableInTouchMode(true);
		addView(panel, new LayoutParams(-1, -2, Gravity.BOTTOM));
		final LinearLayout header = activity.createRow();
		header.setPadding(activity.dp(16), activity.dp(4), activity.dp(6), 0);
		final TextView titleView = PlayerAppUtils.createTextView(activity, title == null ? "" : title, 15, 0xffe4e8ef);
		titleView.setTag("player-menu-title");
		titleView.setTypeface(null, Typeface.BOLD);
		ViewCompat.setAccessibilityHeading(titleView, true);
		header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
		final View close = new CloseButton(activity, new TaskRunnable(this, 9));
		close.setTag("player-menu-close");
		header.addView(close, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
		panel.addView(header, new LinearLayout.LayoutParams(-1, -2));
		final ScrollView scroll = new ScrollView(activity);
		scroll.setTag("player-menu-scroll");
		scroll.setFillViewport(false);
		scroll.setClipToPadding(false);
		scroll.setVerticalScrollBarEnabled(false);
		panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));
		final LinearLayout content = activity.createColumn();
		content.setPadding(activity.dp(16), activity.dp(4), activity.dp(16), activity.dp(14));
		scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
		// Non-null items select the option-grid mode and body and actionText are ignored; null
		// items select the message mode.
		if (items != null) {
			final ViewGroup buttons = new ButtonGridLayout(this);
			for (int index = 0; index < items.length; index++) {
				final String label = items[index] == null ? "" : items[index];
				final Button button = PlayerAppUtils.createStyledButton(activity, label, new androidx.activity.DeferredTask(this, onSelect, index, 6));
				button.setTag("player-menu-option-" + index);
				// Only the button whose index equals selected is styled as chosen, so -1 marks
				// none.
				PlayerAppUtils.styleButton(button, index == selected);
				buttons.addView(button, new ViewGroup.LayoutParams(-2, -2));
			}
			content.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
		} else {
			final TextView message = PlayerAppUtils.createTextView(activity, body == null ? "" : body, 13, 0xffe4e8ef);
			message.setTag("player-menu-body");
			message.setTextIsSelectable(true);
			message.setLineSpacing(activity.dp(3), 1);
			message.setPadding(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(8));
			content.addView(message, new LinearLayout.LayoutParams(-1, -2));
			// The action button needs non-empty text and a handler; otherwise the message stands
			// alone.
			if (actionText != null && !actionText.isEmpty() && onAction != null) {
				final Button action = PlayerAppUtils.createStyledButton(activity, actionText, new PanelAction(this, onAction, 8));
				action.setTag("player-menu-action");
				content.addView(action, new LinearLayout.LayoutParams(-1, -2));
			}
		}
		lifecycleListener = new CallbackRegistry(this, 3);
		// Registered with the activity as lifecycle owner; both dismiss paths call cancelAll on
		// it.
		activity.getOnBackPressedDispatcher().addCallback(activity, lifecycleListener);
	}

	public final void dismiss() {
		if (!dismissed) {
			dismissed = true;
			lifecycleListener.cancelAll();
			// Removal detaches the view, but onDetachedFromWindow then finds dismissed already
			// true, so onDismiss runs once.
			if (getParent() instanceof ViewGroup parent) parent.removeView(this);
			if (previousFocus != null && previousFocus.isAttachedToWindow()) previousFocus.requestFocus();
			if (onDismiss != null) onDismiss.run();
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Covers removal by other code without dismiss(): the teardown and onDismiss still run,
		// but focus is not restored.
		if (!dismissed) {
			dismissed = true;
			lifecycleListener.cancelAll();
			if (onDismiss != null) onDismiss.run();
		}
	}

	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {
		final int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		final float density = getResources().getDisplayMetrics().density;
		final float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
		// Compact only when built in landscape and the measured space is wider than tall.
		final boolean compact = fullscreen && width > height;
		// The panel background is reapplied on the first pass and when the mode flips, not on
		// every measure.
		if (!layoutApplied || compactMode != compact) {
			layoutApplied = true;
			compactMode = compact;
			PlayerAppUtils.setCardBackground(panel, compact);
		}
		// Width in dp is 300, plus 40 per unit of font scale above 1 (max 36), plus 0.2 per dp
		// that the height falls below 340 (max 24); fontScale 1.3 with a height of 300dp gives 300
		// + 12 + 8 = 320.
		final float landscapeWidth = 300f + Math.min(36f, (fontScale - 1f) * 40f) + Math.min(24f,
				Math.max(0f, 340f - height / density) * 0.2f);
		// Screens 600dp or wider let the card take 52% of the width, narrower ones 60%.
		final float widthCap = width / density >= 600f ? .52f : .6f;
		final int targetWidth = activity.dp(Math.min(landscapeWidth, 360f));
		// Compact width is the smaller of the font-adjusted target (capped at 360dp) and that
		// share; otherwise the panel spans the width up to dp(480).
		final int maximumWidth = compact ? Math.min(targetWidth, Math.round(width * widthCap))
				: Math.min(width, activity.dp(480));
		if (!compact) {
			// 竖屏用 AT_MOST 以便跟随内容
			final int maximumHeight = Math.min(height, Math.max(activity.dp(160), Math.min(activity.dp(480), Math.round(height * 0.7f))));
			panel.measure(MeasureSpec.makeMeasureSpec(maximumWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(maximumHeight, MeasureSpec.AT_MOST));
			// The panel is then sized to its measured content within that cap; in compact mode the
			// height keeps the full spec size.
			height = Math.min(maximumHeight, panel.getMeasuredHeight());
		}
		// Layout params are rewritten before super.onMeasure so FrameLayout measures the panel
		// with these sizes and gravity.
		final LayoutParams params = (LayoutParams) panel.getLayoutParams();
		params.width = maximumWidth;
		params.height = height;
		params.gravity = compact ? Gravity.TOP | Gravity.RIGHT : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		super.onMeasure(widthSpec, heightSpec);
	}
}
