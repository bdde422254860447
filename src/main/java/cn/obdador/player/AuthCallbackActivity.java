/*
 * Forwards the incoming data URL to LoginActivity as the "auth_callback" extra when
 * PlayerAppUtils.isAuthReturnUrl accepts it, and finishes whether or not the URL is accepted.
 */
package cn.obdador.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class AuthCallbackActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String data = intent.getDataString();
        if (PlayerAppUtils.isAuthReturnUrl(data)) {
            // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task instead of
            // stacking another copy.
            startActivity(new Intent(this, LoginActivity.class)
                    .putExtra("auth_callback", data)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
