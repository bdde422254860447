/*
 * Clickable text span on the login screen that opens LegalActivity for terms or privacy and is
 * drawn in the activity's accent colour without an underline.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.obdador.player.LegalActivity;
import cn.obdador.player.LoginActivity;

public final class LegalLinkSpan extends ClickableSpan {
    public final String documentType;
    public final LoginActivity activity;

    public LegalLinkSpan(LoginActivity activity, String documentType) {
        super();
        this.activity = activity;
        this.documentType = documentType;
    }

    @Override
    public final void onClick(View view) {
        String document;
        // Only the exact label 服务条款 (terms of service) opens the terms document. Any other label
        // opens the privacy policy.
        if (documentType.equals("服务条款")) {
            document = "terms";
        } else {
            document = "privacy";
        }
        Context context = activity;
        context.startActivity(new Intent(context, LegalActivity.class).putExtra("document", document));
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(activity.accentColor);
        textPaint.setUnderlineText(false);
    }
}
