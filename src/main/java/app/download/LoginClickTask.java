/*
 * Runs a login-screen action chosen by an integer code set at construction. Code 0 validates the
 * email and agreement, then asks the server to send an email code. Codes 1 to 8 delegate to the
 * activity to resume auth, close, switch mode, submit or start an OAuth login. Any other code
 * switches to password mode. Codes 3 and 6 do the same thing.
 */
package app.download;

import android.util.Patterns;

import cn.obdador.player.ApiClient;
import cn.obdador.player.LoginActivity;

public final class LoginClickTask implements Runnable {
    public final int action;
    public final LoginActivity activity;

    public LoginClickTask(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                LoginActivity loginActivity = this.activity;
                // Ignored while a request is busy or until the retryAt millisecond timestamp has
                // passed, so repeated taps cannot send overlapping or too-early requests.
                if (loginActivity.busy || loginActivity.retryAt > System.currentTimeMillis()) break;
                // Old errors are cleared before validation, so only the messages from this attempt
                // remain visible.
                loginActivity.clearErrors();
                // An address that fails Patterns.EMAIL_ADDRESS is flagged on the email field, and
                // nothing is sent.
                if (!Patterns.EMAIL_ADDRESS.matcher(loginActivity.currentEmail()).matches()) {
                    loginActivity.showFieldError(loginActivity.emailField, "请输入有效邮箱");
                    break;
                }
                // Only "code" mode requires the agreement box. In other modes the request is sent
                // without checking it.
                if (loginActivity.mode.equals("code") && !loginActivity.agreementBox.isChecked()) {
                    loginActivity.showStatus("请先阅读并同意服务条款与隐私政策", true);
                    loginActivity.agreementBox.requestFocus();
                } else {
                    String email = loginActivity.currentEmail();
                    // Sends to the email-code endpoint with the email, an empty string and a JSON
                    // body built by jsonOf from the key "email" and the entered address.
                    loginActivity.sendRequest("email-code", "/api/auth/email-code/request",
                            email, "", ApiClient.jsonOf(new String[]{"email", email}));
                }
                break;
            }
            case 1: {
                LoginActivity activity = this.activity;
                activity.resumePendingAuth();
                break;
            }
            case 2: {
                LoginActivity activity = this.activity;
                activity.finish();
                break;
            }
            case 3: {
                LoginActivity activity = this.activity;
                activity.applyMode("code");
                break;
            }
            case 4: {
                LoginActivity activity = this.activity;
                activity.submit();
                break;
            }
            case 5: {
                LoginActivity activity = this.activity;
                activity.applyMode("reset");
                break;
            }
            case 6: {
                LoginActivity activity = this.activity;
                activity.applyMode("code");
                break;
            }
            case 7: {
                LoginActivity activity = this.activity;
                activity.startOAuthLogin("google");
                break;
            }
            case 8: {
                LoginActivity activity = this.activity;
                activity.startOAuthLogin("github");
                break;
            }
            // Reached for code 9 and for any code outside 0 to 8.
            default: {
                LoginActivity activity = this.activity;
                activity.applyMode("password");
                break;
            }
        }
    }
}
