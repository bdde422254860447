/*
 * Handles the keyboard action key for text fields. The action code chosen at construction decides
 * the behaviour: codes 0 to 3 treat the target as a LoginActivity and move focus or submit, and
 * any other code treats it as a MainActivity and submits a search. The return value tells the
 * TextView whether the action was consumed.
 */
package app.download;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.obdador.player.LoginActivity;
import cn.obdador.player.MainActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    /**
     * Selects the behaviour. It must match the actual type of target, otherwise the cast throws
     * ClassCastException on the first editor action.
     */
    public final int action;
    public final BaseThemedActivity target;

    public EditorActionHandler(BaseThemedActivity target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean result = false;
        switch (this.action) {
            case 0: {
                LoginActivity activity = (LoginActivity) this.target;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        activity.submit();
                        result = true;
                        break;
                    // NEXT moves focus from this field to the password field, while DONE submits
                    // directly.
                    case EditorInfo.IME_ACTION_NEXT:
                        activity.passwordField.requestFocus();
                        result = true;
                        break;
                    default:
                        break;
                }
            }
            break;
            case 1: {
                LoginActivity activity = (LoginActivity) this.target;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        activity.confirmField.requestFocus();
                        result = true;
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        activity.submit();
                        result = true;
                        break;
                    default:
                        break;
                }
            }
            break;
            case 2: {
                LoginActivity activity = (LoginActivity) this.target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.submit();
                    result = true;
                }
            }
            break;
            case 3: {
                LoginActivity activity = (LoginActivity) this.target;
                // The next field depends on the activity's mode: the password field when mode is
                // "password", otherwise the code field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    (activity.mode.equals("password") ? activity.passwordField : activity.codeField).requestFocus();
                    result = true;
                }
                break;
            }
            // Submits the search for every actionId, so any editor action on this field counts as
            // consumed.
            default: {
                MainActivity activity = (MainActivity) this.target;
                activity.submitSearch();
                result = true;
            }
        }
        // True stops the TextView's default handling of the action. False, for unmatched action
        // keys in cases 0 to 3, lets it run.
        return result;
    }
}
