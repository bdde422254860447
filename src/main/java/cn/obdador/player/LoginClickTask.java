/*
 * Runs one login-screen action chosen by kind. Kind 0 validates the input and requests an email
 * code; the other kinds resume a pending login, close the screen, switch between code, reset and
 * password modes, submit the form, or start Google or GitHub sign-in.
 */
package cn.obdador.player;

import android.util.Patterns;

public final class LoginClickTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;

    public LoginClickTask(LoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        int kind = this.kind;
        LoginActivity activity = this.activity;
        switch (kind) {
            case 0: {
                LoginActivity activity2 = this.activity;
                // Skip while busy is set or until the time stored in retryAt has passed.
                if (activity2.busy || activity2.retryAt > System.currentTimeMillis()) {
                    break;
                }
                // Clear old field errors first so only the current problem shows.
                activity2.clearFieldErrors();
                // The email must match Android's EMAIL_ADDRESS pattern; otherwise the error
                // appears on the email field and nothing is sent.
                if (!Patterns.EMAIL_ADDRESS.matcher(activity2.getEmail()).matches()) {
                    activity2.showFieldError(activity2.emailInput, "请输入有效邮箱");
                    break;
                } else if (activity2.mode.equals("code") && !activity2.agreementCheckBox.isChecked()) {
                    activity2.showStatus("请先阅读并同意服务条款与隐私政策", true);
                    activity2.agreementCheckBox.requestFocus();
                    break;
                } else {
                    String email = activity2.getEmail();
                    // The request goes out under the key "email-code" with the JSON that
                    // ApiClient.jsonOf builds from the email.
                    activity2.sendRequest("email-code", "/api/auth/email-code/request", email, "", ApiClient.jsonOf("email", email));
                    break;
                }
            }
            case 1: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.resumePendingLogin();
                break;
            }
            case 2: {
                activity.finish();
                break;
            }
            case 3: {
                int i = LoginActivity.DEFAULT_FLAGS;
                // Kinds 3 and 6 both switch to code mode.
                activity.setMode("code");
                break;
            }
            case 4: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.submit();
                break;
            }
            case 5: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.setMode("reset");
                break;
            }
            case 6: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.setMode("code");
                break;
            }
            case 7: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.startOAuth("google");
                break;
            }
            case 8: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.startOAuth("github");
                break;
            }
            default: {
                int i = LoginActivity.DEFAULT_FLAGS;
                activity.setMode("password");
                break;
            }
        }
    }
}
