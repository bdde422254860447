/*
 * Swaps a login field's background between the focused and unfocused drawables whenever its focus
 * changes.
 */
package app.download;

import android.view.View;
import android.widget.EditText;

import cn.obdador.player.LoginActivity;

public final class LoginFocusListener implements View.OnFocusChangeListener {
    public final LoginActivity activity;
    public final EditText editText;

    public LoginFocusListener(LoginActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        editText.setBackground(activity.fieldBackground(hasFocus));
    }
}
