/*
 * Sets up a dark or light theme and a matching color palette when the activity is created, then
 * builds screens in code from plain views styled with that palette. onCreate must run before any
 * factory method, because the factories read the color fields and the session. setupRootLayout
 * must run before addTitleBar, which appends to rootLayout. onResume recreates the activity if the
 * theme setting has changed since creation; otherwise it sets the status and navigation bar icon
 * contrast. The remaining helpers convert dp to pixels, open links, show toasts, send logged-out
 * users to the login screen and offer a theme picker.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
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

import cn.obdador.player.DuskApp;
import cn.obdador.player.LoginActivity;
import cn.obdador.player.R;

import java.util.Arrays;

import a0.FavoriteStore;
import b0.AudioUtils;
import r.ApiThirtyWindowController;
import r.ApiTwentySixWindowController;

public abstract class BaseThemedActivity extends ComponentActivity {
    /**
     * Comes from the application's getUpdateManager in onCreate; requireLogin reads its
     * currentUser to decide whether a login is needed.
     */
    public ApiClient session;
    /**
     * Captured once in onCreate; onResume compares it with the current setting to detect a theme
     * change.
     */
    public boolean darkMode;
    public int backgroundColor;
    public int surfaceColor;
    public int textColor;
    public int hintColor;
    public int accentColor;
    public int strokeColor;
    public int primaryColor;
    public int dividerColor;
    public LinearLayout rootLayout;

    @Override public void onCreate(Bundle savedInstanceState) {
        darkMode = PlayerUtils.isDarkTheme(this);
        // The theme is set before super.onCreate so it is in place before the window and views are
        // created.
        setTheme(darkMode ? R.style.AppTheme : R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);
        session = ((DuskApp) getApplication()).getUpdateManager();
        // Each palette field takes its dark or light value from darkMode; only primaryColor is the
        // same in both modes.
        backgroundColor = darkMode ? 0xFF161A1D : 0xFFF6F8FB;
        surfaceColor = darkMode ? 0xFF242A2F : Color.WHITE;
        textColor = darkMode ? 0xFFEDF1F5 : 0xFF202630;
        hintColor = darkMode ? 0xFFA4ADB7 : 0xFF6B7685;
        accentColor = darkMode ? 0xFF8CBCFF : 0xFF316DC5;
        strokeColor = darkMode ? 0xFF353E47 : 0xFFE1E7EE;
        primaryColor = 0xFF3678D4;
        dividerColor = darkMode ? 0xFF253C58 : 0xFFE8F0FF;
        // Both system bars use the page background so they blend with the content.
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);
    }

    @Override public void onResume() {
        super.onResume();
        // A changed theme rebuilds the activity, so the bar setup below is skipped because the new
        // instance will do it.
        if (darkMode != PlayerUtils.isDarkTheme(this)) { recreate(); return; }
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        FavoriteStore keyboardController = new FavoriteStore(decorView);
        int sdk = Build.VERSION.SDK_INT;
        AudioUtils insetsController;
        // Pick the window insets controller implementation for the running API level
        if (sdk >= 30) insetsController = new ApiThirtyWindowController(window, keyboardController, 1);
        else if (sdk >= 26) insetsController = new ApiTwentySixWindowController(window, keyboardController, 0);
        else insetsController = new ApiThirtyWindowController(window, keyboardController, 0);
        // Light bar appearance (dark icons) is requested only in light mode, so icons stay
        // readable against backgroundColor.
        insetsController.setAppearanceLightStatusBars(!darkMode);
        insetsController.setAppearanceLightNavigationBars(!darkMode);
    }

    /**
     * Subclasses call this before adding any views; it makes a vertical root filled with
     * backgroundColor and installs InsetsListener to react to window insets.
     */
    public final void setupRootLayout() {
        rootLayout = createVerticalLayout();
        rootLayout.setBackgroundColor(backgroundColor);
        setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * No orientation is set, so LinearLayout's default horizontal orientation applies; children
     * are centered vertically.
     */
    public final LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final void addTitleBar(String title) {
        LinearLayout row = createHorizontalLayout();
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        row.addView(createIconButton("back", "返回", new androidx.activity.i_2(this, 20)), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView titleView = createTextView(22, textColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 lets the title take all space left after the 44dp back button.
        row.addView(titleView, new LinearLayout.LayoutParams(0, dp(56), 1f));
        rootLayout.addView(row);
    }

    public final TextView createTextView(int size, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        // The int size is passed to setTextSize and read as sp.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        return view;
    }

    public final Button createButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(null, Typeface.NORMAL);
        button.setTextColor(textColor);
        // Both the TextView and View minimums are set, because each keeps its own value; a minimum
        // width of 0 lets short labels shrink below the default button width.
        button.setMinHeight(dp(44)); button.setMinimumHeight(dp(44));
        button.setMinWidth(0); button.setMinimumWidth(0);
        // Padding is applied again after setBackground, because setting a background resets
        // padding from the drawable's own padding.
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        GradientDrawable shape = createRoundedBackground(surfaceColor, 12);
        shape.setStroke(dp(1), strokeColor);
        // A translucent ripple is drawn over the rounded, stroked shape; with a null mask the
        // ripple is clipped to that content.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x224B91E8), shape, null);
        // The 4dp inset leaves a visible gap between neighboring buttons while the whole view
        // stays touchable.
        button.setBackground(new InsetDrawable(ripple, dp(4), dp(4), dp(4), dp(4)));
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Removing the state list animator drops the default press elevation animation so the flat
        // style stays flat.
        button.setStateListAnimator(null);
        button.setOnClickListener(new ActionClickListener2(action, 1));
        return button;
    }

    /**
     * Rounds to the nearest pixel; for example, with density 2.75, dp(44) = round(121.0) = 121 px.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    public final EditText createInputField(String hint, int inputType) {
        EditText input = new EditText(this);
        input.setSingleLine(); input.setTextColor(textColor); input.setHintTextColor(hintColor); input.setHint(hint); input.setTextSize(16); input.setInputType(inputType);
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable shape = createRoundedBackground(surfaceColor, 12);
        shape.setStroke(dp(1), strokeColor);
        input.setBackground(new InsetDrawable(shape, dp(4), dp(4), dp(4), dp(4)));
        // As in createButton, padding is re-applied because the InsetDrawable background replaced
        // it.
        input.setPadding(dp(16), dp(10), dp(16), dp(10));
        return input;
    }

    public final Button createPrimaryButton(String text, Runnable action) {
        // Reuses createButton for sizing and the click listener, then replaces the text style and
        // background with a filled primaryColor shape that has no stroke.
        Button button = createButton(text, action);
        button.setTextColor(Color.WHITE); button.setTypeface(null, Typeface.BOLD);
        GradientDrawable shape = createRoundedBackground(primaryColor, 12);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape, null);
        button.setBackground(new InsetDrawable(ripple, dp(4), dp(4), dp(4), dp(4)));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        return button;
    }

    public final ImageButton createIconButton(String icon, String description, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new IconDrawable(icon, textColor));
        button.setContentDescription(description);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable shape = createRoundedBackground(surfaceColor, 24);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x224B91E8), shape, null);
        // Icon buttons use a 24dp radius with no inset, so the ripple fills the full view.
        button.setBackground(ripple);
        button.setOnClickListener(new ActionClickListener2(action, 2));
        return button;
    }

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    /**
     * Any failure to start the view intent, such as no app able to handle it, becomes a toast
     * asking the user to install or enable a browser.
     */
    public final void openUrl(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception error) { showToast("请安装或启用浏览器后重试"); }
    }

    public final void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Callbacks check this to ignore responses that arrive after the screen has closed.
     */
    public final boolean isActive() { return !isFinishing() && !isDestroyed(); }

    /**
     * Returns true after launching the login screen, so the caller should stop; returns false when
     * a user is already signed in.
     */
    public final boolean requireLogin() {
        if (session.currentUser != null) return false;
        startActivity(new Intent(this, LoginActivity.class));
        return true;
    }

    public final void showThemeDialog() {
        String[] values = {"system", "light", "dark"};
        // indexOf returns -1 for an unknown stored value, which leaves no choice checked. The
        // labels follow the same order as values, so DialogChoiceListener can map the tapped index
        // back to a value.
        String current = PlayerUtils.getThemePreference(this);
        new AlertDialog.Builder(this)
                .setTitle("显示模式")
                .setSingleChoiceItems(new String[]{"跟随系统", "白天模式", "夜间模式"},
                        Arrays.asList(values).indexOf(current), new DialogChoiceListener(this, values, 1))
                .setNegativeButton("取消", null).show();
    }
}
