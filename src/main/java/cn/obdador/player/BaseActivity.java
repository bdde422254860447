/*
 * Base for the app's activities. onCreate picks a light or dark theme and colour palette and lets
 * the window draw behind the system bars, and onResume recreates the activity if the night setting
 * has changed. initRoot installs a vertical root whose padding follows the window insets. The
 * create* helpers build views styled from the palette fields, so they must run after onCreate has
 * filled them. Smaller helpers cover dp conversion, toasts, opening links, the theme picker and a
 * login gate.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.util.Arrays;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class BaseActivity extends ComponentActivity {
    /**
     * Mode read in onCreate; onResume compares it with the current setting to detect a change.
     */
    public boolean darkMode;
    public int bgColor;
    public int surfaceColor;
    public int textColor;
    public int hintColor;
    public int dividerColor;
    public int strokeColor;
    public int accentColor;
    public int selectedColor;
    public ApiClient session;
    public LinearLayout rootLayout;

    @Override
    public void onCreate(Bundle state) {
        darkMode = PlayerAppUtils.isDarkMode(this);
        // Must come before super.onCreate so the window and views are built with this theme.
        setTheme(darkMode ? R.style.AppTheme : R.style.AppTheme_Light);
        super.onCreate(state);
        session =
                ((DuskApp) getApplication()).database();
        // Palette values are ARGB; each has a dark and a light variant except accentColor, which
        // is the same in both modes.
        bgColor = darkMode ? 0xFF161A1D : 0xFFF6F8FB;
        surfaceColor = darkMode ? 0xFF242A2F : 0xFFFFFFFF;
        textColor = darkMode ? 0xFFEDF1F5 : 0xFF202630;
        hintColor = darkMode ? 0xFFA4ADB7 : 0xFF6B7685;
        dividerColor = darkMode ? 0xFF8CBCFF : 0xFF316DC5;
        strokeColor = darkMode ? 0xFF353E47 : 0xFFE1E7EE;
        accentColor = 0xFF3678D4;
        selectedColor = darkMode ? 0xFF253C58 : 0xFFE8F0FF;
        Window window = getWindow();
        // From API 30 the compat call lets content draw under the system bars; older versions get
        // the same edge-to-edge layout through the legacy layout flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(bgColor);
        getWindow().setNavigationBarColor(bgColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A mode change while paused rebuilds the activity, and the early return skips styling the
        // bars of an instance that is about to be replaced.
        if (darkMode != PlayerAppUtils.isDarkMode(this)) {
            recreate();
            return;
        }
        Window window = getWindow();
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        // Light bar icons are requested only in day mode.
        insets.setAppearanceLightStatusBars(!darkMode);
        insets.setAppearanceLightNavigationBars(!darkMode);
    }

    public final void initRoot() {
        // Uses bgColor, so it must be called after onCreate.
        rootLayout = createColumn();
        rootLayout.setBackgroundColor(bgColor);
        setContentView(rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout,
                new CallbackDispatcher(this, 2));
        // Requests an inset pass at once so the root gets its padding even if insets were already
        // dispatched before the listener was set.
        ViewCompat.requestApplyInsets(rootLayout);
    }

    /**
     * Pads the given view by the combined insets of the requested types, in pixels, so its
     * children stay clear of them; subclasses may override it.
     */
    public void applyInsets(View view, WindowInsetsCompat insets) {
        // 系统栏 | 输入法 | 刘海区域
        Insets bars = insets.getInsets(143);
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    }

    public final void addHeader(String title) {
        LinearLayout header = createRow();
        header.setPadding(dp(8), dp(4), dp(8), dp(4));
        ImageButton back = createIconButton("back", "返回",
                new TaskRunnable(this,
                        2));
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        header.addView(createTitle(title),
                new LinearLayout.LayoutParams(0, dp(56), 1));
        rootLayout.addView(header);
    }

    public final TextView createTitle(String value) {
        TextView text = createText(22, textColor, value);
        text.setTypeface(null, Typeface.BOLD);
        return text;
    }

    public final TextView createText(int size, int color, String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setPadding(dp(16), dp(10), dp(16), dp(10));
        return text;
    }

    public final Button createButton(String title, Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(null, Typeface.NORMAL);
        button.setTextColor(textColor);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        GradientDrawable shape =
                roundedBackground(surfaceColor, 12);
        shape.setStroke(dp(1), strokeColor);
        // An InsetDrawable background replaces the view's padding with its own, so the padding is
        // set again right after.
        button.setBackground(new InsetDrawable(
                new RippleDrawable(ColorStateList.valueOf(0x224B91E8), shape,
                        null), dp(4), dp(4), dp(4), dp(4)));
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Drops the default press elevation animation so the flat rounded background is not
        // lifted.
        button.setStateListAnimator(null);
        button.setOnClickListener(new RunnableClickListener(action, 1));
        return button;
    }

    public final Button createAccentButton(String title, Runnable action) {
        // Keeps createButton's size, padding and click listener, then swaps the colours and
        // background for the accent fill.
        Button button = createButton(title, action);
        button.setTextColor(0xFFFFFFFF);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackground(new InsetDrawable(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                roundedBackground(accentColor, 12), null), dp(4), dp(4), dp(4),
                dp(4)));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        return button;
    }

    public final EditText createEditText(String hint, int inputType) {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setTextColor(textColor);
        input.setHintTextColor(hintColor);
        input.setHint(hint);
        input.setTextSize(16);
        input.setInputType(inputType);
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable shape =
                roundedBackground(surfaceColor, 12);
        shape.setStroke(dp(1), strokeColor);
        // As in createButton, the padding is re-applied after the inset background, which would
        // otherwise override it.
        input.setBackground(new InsetDrawable(shape, dp(4), dp(4), dp(4), dp(4)));
        input.setPadding(dp(16), dp(10), dp(16), dp(10));
        return input;
    }

    public final ImageButton createIconButton(String kind, String label, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new IconDrawable(kind, textColor));
        button.setContentDescription(label);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x224B91E8),
                roundedBackground(surfaceColor, 24), null));
        button.setOnClickListener(new RunnableClickListener(action, 2));
        return button;
    }

    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final void openUrl(String url) {
        // When no app can handle the URL, starting the intent throws and ends here as a toast
        // asking for a browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            showToast("请安装或启用浏览器后重试");
        }
    }

    public final void showThemeDialog() {
        String[] values = {"system", "light", "dark"};
        String current = PlayerAppUtils.getThemePreference(this);
        // An unknown stored value gives -1, which leaves no option checked; values and labels must
        // stay in the same order.
        int selected = Arrays.asList(values).indexOf(current);
        new AlertDialog.Builder(this).setTitle("显示模式").setSingleChoiceItems(
                        new String[]{"跟随系统", "白天模式", "夜间模式"}, selected,
                        new MultiDialogClickListener(this, values,
                                1))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Example: 16 dp at a density of 2.75 gives Math.round(44.0) = 44 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public final boolean isActive() {
        // False once the activity is finishing or destroyed, so late callbacks can skip it.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Returns true after starting LoginActivity, telling the caller to stop; returns false when a
     * profile is already loaded.
     */
    public final boolean requireLogin() {
        if (session.profile != null) return false;
        startActivity(new Intent(this, LoginActivity.class));
        return true;
    }
}
