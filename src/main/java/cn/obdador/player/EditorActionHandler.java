/*
 * Routes keyboard editor actions from text fields. Modes 0 to 3 serve login-screen fields, moving
 * focus forward on Next and submitting on Done. Any other mode serves the main screen's search box
 * and submits the search for every action. Returning true tells the text view the action was
 * consumed, and false leaves it to default handling.
 */
package cn.obdador.player;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    public final BaseActivity target;
    public EditorActionHandler(BaseActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.mode) {
            // Modes 0 to 3 cast the target to LoginActivity, so they throw ClassCastException if
            // built with another activity.
            case 0:
                LoginActivity login = ((LoginActivity)this.target);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    login.passwordField.requestFocus();
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login.submit();
                } else {
                    return false;
                }
                return true;
            // Same as mode 0, except that Next moves focus to the confirm field.
            case 1:
                login = ((LoginActivity)this.target);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    login.confirmField.requestFocus();
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login.submit();
                } else {
                    return false;
                }
                return true;
            // Only Done is handled here; Next and other actions return false.
            case 2:
                login = ((LoginActivity)this.target);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login.submit();
                    return true;
                } else {
                    return false;
                }
            // The next field depends on the login mode: the password field when it equals
            // "password", otherwise the code field. Done is not handled.
            case 3:
                login = ((LoginActivity)this.target);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    (login.mode.equals("password") ? login.passwordField : login.codeField).requestFocus();
                    return true;
                } else {
                    return false;
                }
            // The action id is ignored, so any editor action, including Next, runs the search.
            default:
                MainActivity activity = ((MainActivity)this.target);
                activity.submitSearch();
                return true;
        }
    }
}
