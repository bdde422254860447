/*
 * Shows the privacy policy when the intent extra "document" equals "privacy", and the terms of
 * service for any other or missing value. The text comes from a bundled asset and is selectable.
 */
package cn.obdador.player;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class LegalActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean privacy = "privacy".equals(getIntent().getStringExtra("document"));
        initRoot();
        addHeader(privacy ? "隐私政策" : "服务条款");
        ScrollView scroll = new ScrollView(this);
        TextView text = createText(15, textColor, "");
        text.setLineSpacing(dp(5), 1);
        text.setTextIsSelectable(true);
        scroll.addView(text);
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Reads the whole asset in 4 KB chunks and decodes it as UTF-8; any failure opening or
        // reading it shows a fallback message instead.
        try (InputStream input = getAssets().open(privacy ? "privacy.txt" : "terms.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
            text.setText(out.toString("UTF-8"));
        } catch (Exception e) {
            text.setText("文档暂时无法加载，请稍后重试。");
        }
    }
}
