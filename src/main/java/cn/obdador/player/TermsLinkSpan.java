/*
 * Makes part of the login screen's agreement text clickable. A tap opens LegalActivity with a
 * "document" extra, and the link is drawn in the activity's divider color with no underline.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** 协议文字链接，没下划线。 */
public final class TermsLinkSpan extends ClickableSpan {
    public final LoginActivity activity;
    public final String label;

    public TermsLinkSpan(LoginActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        // Only the exact label "服务条款" maps to "terms". Any other label opens the privacy document.
        String document = label.equals("服务条款") ? "terms" : "privacy";
        Context context = activity;
        context.startActivity(new Intent(context, LegalActivity.class).putExtra("document", document));
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        paint.setColor(activity.dividerColor);
        paint.setUnderlineText(false);
    }
}
