/*
 * Builds the About screen in code and picks one of three pages from the "page" intent extra:
 * "apache" shows the bundled license text, "licenses" lists third-party components, and any other
 * value, or no extra, shows the brand, version, features and legal links. Every page shares a top
 * bar above a scroll view holding a padded column, and that column holds a ConstrainedLinearLayout
 * into which the page content goes. addRow builds each list row and sets how screen readers treat
 * it, and createText turns a string resource into a TextView.
 */
package cn.obdador.player;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import androidx.core.view.ViewCompat;

public final class AboutActivity extends BaseActivity {

    /**
     * Zero, used for unset padding, the zero-height weighted layout, the package-info flags, and
     * as the "no detail" value that addRow checks.
     */
    public static final int FLAG_NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent originalIntent = getIntent();
        String page = originalIntent.getStringExtra("page");
        // At most one of the two flags can be true, since page is a single string; a missing extra
        // matches neither.
        boolean licensesPage = "licenses".equals(page);
        boolean apachePage = "apache".equals(page);
        initRoot();
        // The title follows the same precedence as the body below: apache first, then licenses,
        // otherwise the main About title.
        ViewGroup toolbar = PlayerAppUtils.createTopBar(this, getString(apachePage
                ? R.string.about_apache_title
                : licensesPage ? R.string.about_licenses_title : R.string.about_title),
                new AboutAction(this, 0)
        );
        toolbar.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        rootLayout.addView(toolbar);
        ScrollView scroll = new ScrollView(this);
        scroll.setId(R.id.about_scroll);
        scroll.setTag("about-scroll");
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Width -1 is MATCH_PARENT; a zero size with weight 1 makes the scroll view take the space
        // rootLayout has left over instead of sizing to its own content.
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, FLAG_NONE, 1));
        FrameLayout column = new FrameLayout(this);
        column.setPadding(dp(16), FLAG_NONE, dp(16), dp(28));
        // -2 is WRAP_CONTENT, so the column grows with its content and the ScrollView scrolls it;
        // fillViewport stretches it when it is shorter than the screen.
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        ConstrainedLinearLayout content = new ConstrainedLinearLayout(this, this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Gravity 49 is TOP | CENTER_HORIZONTAL (48 + 1), so the content sits at the top and is
        // centred horizontally within the column.
        column.addView(content, new FrameLayout.LayoutParams(-1, -2, 49));
        if (apachePage) {
            // Starts with the unavailable message, so the view has text even if the read below
            // fails; only a complete read replaces it.
            TextView license = createText(R.string.about_license_unavailable, 14, textColor);
            license.setTag("about-license-text");
            license.setPadding(dp(4), dp(16), dp(4), FLAG_NONE);
            license.setLineSpacing(dp(3), 1);
            license.setTextIsSelectable(true);
            // Try-with-resources closes both streams even when the size check throws.
            try (InputStream in = getResources().openRawResource(R.raw.about_apache_2)) {
                try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096];
                    int count;
                    while ((count = in.read(chunk)) != -1) {
                        // Caps the text at 64 KiB: with 61440 bytes buffered, a full 4096-byte
                        // chunk reaches exactly 65536 and is kept, but any further byte throws and
                        // the fallback is shown instead of a partial text.
                        if (bytes.size() + count > 1024 * 64)
                            throw new IOException("License resource too large");
                        bytes.write(chunk, FLAG_NONE, count);
                    }
                    // The bytes are decoded as UTF-8 in one pass after reading, so multi-byte
                    // characters split across 4096-byte chunk boundaries stay intact.
                    license.setText(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (IOException | Resources.NotFoundException ignored) {
                // A missing raw resource or a read or size failure both end up showing the
                // unavailable message.
                license.setText(R.string.about_license_unavailable);
            }
            content.addView(license, new LinearLayout.LayoutParams(-1, -2));
        } else if (licensesPage) {
            // Seven component rows share one card, each with its own AboutAction code from 3 to 9;
            // addRow puts dividers between them.
            LinearLayout components = PlayerAppUtils.createCardLayout(this);
            addRow(components, "device", R.string.about_androidx, R.string.about_androidx_description,
                    "about-component-androidx", new AboutAction(this, 3)
            );
            addRow(components, "home", R.string.about_media3, R.string.about_media3_description,
                    "about-component-media3", new AboutAction(this, 4)
            );
            addRow(components, "globe", R.string.about_okhttp, R.string.about_okhttp_description,
                    "about-component-okhttp", new AboutAction(this, 5)
            );
            addRow(components, "link", R.string.about_okio, R.string.about_okio_description,
                    "about-component-okio", new AboutAction(this, 6)
            );
            addRow(components, "settings", R.string.about_guava, R.string.about_guava_description,
                    "about-component-guava", new AboutAction(this, 7)
            );
            addRow(components, "info", R.string.about_kotlin, R.string.about_kotlin_description,
                    "about-component-kotlin", new AboutAction(this, 8)
            );
            addRow(components, "info", R.string.about_coroutines, R.string.about_coroutines_description,
                    "about-component-coroutines", new AboutAction(this, 9)
            );
            content.addView(components, new LinearLayout.LayoutParams(-1, -2));
            TextView heading = PlayerAppUtils.createSectionLabel(this, getString(R.string.about_license_section));
            // Marks the label as an accessibility heading so screen readers can navigate between
            // sections.
            ViewCompat.setAccessibilityHeading(heading, true);
            content.addView(heading);
            LinearLayout license = PlayerAppUtils.createCardLayout(this);
            // FLAG_NONE as the detail makes addRow pass no secondary text for this row.
            addRow(license, "info", R.string.about_apache_title, FLAG_NONE, "about-apache",
                    new AboutAction(this, 10)
            );
            content.addView(license, new LinearLayout.LayoutParams(-1, -2));
            TextView attribution = createText(R.string.about_attribution, 12, hintColor);
            attribution.setPadding(dp(4), dp(18), dp(4), FLAG_NONE);
            attribution.setLineSpacing(dp(4), 1);
            content.addView(attribution);
        } else {
            // The default page, also shown when the extra is missing or unrecognised.
            LinearLayout brand = createColumn();
            // Gravity 1 is CENTER_HORIZONTAL, centring the icon, title and version line.
            brand.setGravity(1);
            brand.setPadding(dp(12), dp(22), dp(12), dp(24));
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.brand_original_hd);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setPadding(dp(12), dp(12), dp(12), dp(12));
            icon.setBackground(roundedBackground(selectedColor, 22));
            // Screen readers skip the icon.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            brand.addView(icon, new LinearLayout.LayoutParams(dp(76), dp(76)));
            TextView title = createText(R.string.about_brand, 25, textColor);
            title.setTag("about-brand");
            title.setTypeface(null, Typeface.BOLD);
            title.setGravity(android.view.Gravity.CENTER);
            title.setPadding(FLAG_NONE, dp(13), FLAG_NONE, FLAG_NONE);
            ViewCompat.setAccessibilityHeading(title, true);
            brand.addView(title, new LinearLayout.LayoutParams(-1, -2));
            String version;
            try {
                // Flags 0 asks for the basic PackageInfo; a null or empty versionName falls back
                // to the unavailable string, and otherwise the name is formatted into the
                // about_version string.
                version = getPackageManager().getPackageInfo(getPackageName(), FLAG_NONE).versionName;
                if (version == null || version.isEmpty())
                    version = getString(R.string.about_version_unavailable);
                else version = getString(R.string.about_version, version);
            } catch (PackageManager.NameNotFoundException ignored) {
                version = getString(R.string.about_version_unavailable);
            }
            TextView versionText = PlayerAppUtils.createTextView(this, version, 13, hintColor);
            versionText.setTag("about-version");
            versionText.setGravity(android.view.Gravity.CENTER);
            versionText.setPadding(FLAG_NONE, dp(5), FLAG_NONE, FLAG_NONE);
            brand.addView(versionText, new LinearLayout.LayoutParams(-1, -2));
            content.addView(brand);
            LinearLayout origin = PlayerAppUtils.createCardLayout(this);
            origin.setPadding(dp(20), dp(20), dp(20), dp(20));
            TextView credit = createText(R.string.about_credit, 17, textColor);
            credit.setTag("about-credit");
            credit.setTypeface(null, Typeface.BOLD);
            origin.addView(credit);
            TextView introduction = createText(R.string.about_intro, 15, textColor);
            introduction.setPadding(FLAG_NONE, dp(12), FLAG_NONE, FLAG_NONE);
            origin.addView(introduction);
            TextView description = createText(R.string.about_description, 14, hintColor);
            description.setTag("about-description");
            description.setPadding(FLAG_NONE, dp(5), FLAG_NONE, FLAG_NONE);
            description.setLineSpacing(dp(3), 1);
            origin.addView(description);
            content.addView(origin, new LinearLayout.LayoutParams(-1, -2));
            TextView featuresHeading = PlayerAppUtils.createSectionLabel(this, getString(R.string.about_features));
            ViewCompat.setAccessibilityHeading(featuresHeading, true);
            content.addView(featuresHeading);
            LinearLayout features = PlayerAppUtils.createCardLayout(this);
            features.setTag("about-features");
            // Feature rows pass no tag and no action, so they are informational only and get no
            // accessibility delegate.
            addRow(features, "home", R.string.about_catalog_title, FLAG_NONE, null, null);
            addRow(features, "history", R.string.about_history_title, FLAG_NONE, null, null);
            addRow(features, "download", R.string.about_offline_title, FLAG_NONE, null, null);
            addRow(features, "settings", R.string.about_preferences_title, FLAG_NONE, null, null);
            content.addView(features, new LinearLayout.LayoutParams(-1, -2));
            TextView legalHeadingText = PlayerAppUtils.createSectionLabel(this, getString(R.string.about_documents));
            ViewCompat.setAccessibilityHeading(legalHeadingText, true);
            content.addView(legalHeadingText);
            LinearLayout legal = PlayerAppUtils.createCardLayout(this);
            // The legal rows use AboutAction codes 11, 1 and 2, and each row has its own tag.
            addRow(legal, "info", R.string.about_terms, FLAG_NONE, "about-terms",
                    new AboutAction(this, 11)
            );
            addRow(legal, "shield", R.string.about_privacy, FLAG_NONE, "about-privacy",
                    new AboutAction(this, 1)
            );
            addRow(legal, "link", R.string.about_licenses_title, FLAG_NONE, "about-open-source",
                    new AboutAction(this, 2)
            );
            content.addView(legal, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Builds one row with PlayerAppUtils.createAccountRow and appends it to card; a detail of 0
     * means no subtitle, a null tag leaves the row untagged, and a null action leaves it without
     * the delegate.
     */
    public final void addRow(LinearLayout card, String icon, int labelResource, int detail, String tag, Runnable action) {
        // A divider goes in before every row except the first, so a card with n rows holds n - 1
        // dividers between them.
        if (card.getChildCount() > FLAG_NONE)
            PlayerAppUtils.addDivider(this, card);
        LinearLayout row = PlayerAppUtils.createAccountRow(this, icon, getString(labelResource), detail == FLAG_NONE ? null : getString(detail), null,
                action);
        if (tag != null)
            row.setTag(tag);
        // The row itself is announced.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Lets screen readers focus the row as a single element.
        ViewCompat.setScreenReaderFocusable(row, true);
        // 0x4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS for nested groups and 0x2 is
        // IMPORTANT_FOR_ACCESSIBILITY_NO for leaf views, so the children are not separate
        // accessibility nodes and the row is read as one item.
        for (int index = FLAG_NONE; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            child.setImportantForAccessibility(child instanceof ViewGroup
                    ? 0x00000004
                    : 0x00000002
            );
        }
        // Only rows with an action get the NodeInfoDelegate; static rows keep the default
        // delegate.
        if (action != null)
            ViewCompat.setAccessibilityDelegate(row, new NodeInfoDelegate(0));
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Resolves the string resource first, then hands the text, size and colour to
     * PlayerAppUtils.createTextView.
     */
    public final TextView createText(int resource, int sizeSp, int color) {
        return PlayerAppUtils.createTextView(this, getString(resource), sizeSp, color);
    }
}
