/*
 * Swaps an EditText's background for the drawable LoginActivity builds for the focused or
 * unfocused state.
 */
package cn.obdador.player;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;

public final class FocusBackgroundListener implements View.OnFocusChangeListener
{
    public final EditText editText;
    public final LoginActivity activity;

    public FocusBackgroundListener(final LoginActivity activity, final EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final void onFocusChange(final View view, final boolean b) {
        // A new drawable is fetched and set on every focus change, whether focus is gained or
        // lost.
        final GradientDrawable drawable = this.activity.fieldBackground(b);
        this.editText.setBackground(drawable);
    }
}
