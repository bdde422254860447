/*
 * Checks the about pages and the legal documents by finding views by tag or text prefix and
 * clicking them. Each click's intent is used to build the next activity, so each step runs with
 * the extras the previous page sent.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about pages and the legal documents. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAboutLegalTest {
    @ClassRule public static final StubServerRule STUB = new StubServerRule();

    /**
     * Searches the whole window from the decor view; the tag doubles as the assertion message, so
     * a failure names the missing view.
     */
    private static View tagged(Activity a, String tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, v);
        return v;
    }

    /** Clicks the view and builds the activity it starts. */
    private static <T extends Activity> T follow(Activity from, View click, Class<T> type) {
        // Clears earlier start requests so the intent read next is the one this click produced; if
        // the click starts nothing, next is null and the class check throws.
        shadowOf(from).clearNextStartedActivities();
        click.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Builds and sets up the target from that intent, so its extras decide which page it
        // shows.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String text(Activity a, String tag) {
        return ((TextView) tagged(a, tag)).getText().toString();
    }

    private static void assertDocument(LegalActivity legal, String heading) {
        // Passes only when some text starts with the heading, a blank line and "1. ", that is, the
        // heading followed directly by the first numbered section.
        assertNotNull(UpdateFlowTest.findText(legal.getWindow().getDecorView(), heading + "\n\n1. "));
    }

    @Test
    public void aboutFromProfilePageShowsBrandVersionFeaturesAndDocuments() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so the profile section's views exist before they are searched; the
        // about row is then found by a text prefix ending in a space.
        main.switchSection("我的");
        shadowOf(Looper.getMainLooper()).idle();
        AboutActivity about = follow(main, UpdateFlowTest.findText(main.getWindow().getDecorView(), "关于 "), AboutActivity.class);
        assertEquals("ObdaDor", text(about, "about-brand"));
        assertEquals("版本 2.5.9", text(about, "about-version"));
        assertEquals("Design By ObdaDor", text(about, "about-credit"));
        ViewGroup features = (ViewGroup) tagged(about, "about-features");
        // Seven feature rows are expected, one of them the offline download entry.
        assertEquals(7, features.getChildCount());
        assertNotNull(UpdateFlowTest.findText(features, "离线下载"));
        assertDocument(follow(about, tagged(about, "about-terms"), LegalActivity.class), "服务条款");
        assertDocument(follow(about, tagged(about, "about-privacy"), LegalActivity.class), "隐私政策");
    }

    @Test
    public void openSourceRowsOpenTheirProjectPagesAndTheLicencePageShowsApache2() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The open-source list is another AboutActivity, whose content is chosen by the intent the
        // row sends.
        AboutActivity list = follow(about, tagged(about, "about-open-source"), AboutActivity.class);
        tagged(list, "about-component-okhttp").performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        // A component row opens its project page as an ACTION_VIEW intent rather than as an in-app
        // page.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://square.github.io/okhttp/", web.getDataString());
        AboutActivity licence = follow(list, tagged(list, "about-apache"), AboutActivity.class);
        String body = text(licence, "about-license-text");
        // Checks the start, the version line and the closing line, so the full licence text is
        // shown, not a summary.
        assertTrue(body.contains("Apache License") && body.contains("Version 2.0, January 2004")
                && body.contains("END OF TERMS AND CONDITIONS"));
    }
}
