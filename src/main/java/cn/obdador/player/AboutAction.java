/*
 * Runs one of the about screen's actions against the AboutActivity it was built with, chosen by a
 * numeric id fixed at construction. Each of ids 0 to 10 maps to one action: closing the screen,
 * opening a legal document or another about page through an intent extra, or handing a fixed web
 * address to the activity's openUrl.
 */
package cn.obdador.player;

import android.content.Intent;

public final class AboutAction implements Runnable {
    public final int actionId;
    public final AboutActivity activity;

    public AboutAction(AboutActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Both fields are final, so a given instance always performs the same action each time it
        // runs.
        int action = this.actionId;
        AboutActivity aboutActivity = this.activity;
        switch (action) {
            case 0:
                aboutActivity.finish();
                return;
            case 1: {
                // Legal documents differ only by the document extra: id 1 asks for privacy and the
                // default branch asks for terms.
                aboutActivity.startActivity(new Intent(aboutActivity, LegalActivity.class).putExtra("document", "privacy"));
                return;
            }
            case 2: {
                // Ids 2 and 10 relaunch this same activity with a page extra, so a new copy of the
                // about screen is stacked to show the licenses or "apache" page.
                aboutActivity.startActivity(new Intent(aboutActivity, AboutActivity.class).putExtra("page", "licenses"));
                return;
            }
            case 3: {
                // Ids 3 to 9 each pass one fixed address to openUrl and do nothing else.
                aboutActivity.openUrl("https://developer.android.com/jetpack/androidx");
                return;
            }
            case 4: {
                aboutActivity.openUrl("https://developer.android.com/media/media3");
                return;
            }
            case 5: {
                aboutActivity.openUrl("https://square.github.io/okhttp/");
                return;
            }
            case 6: {
                aboutActivity.openUrl("https://square.github.io/okio/");
                return;
            }
            case 7: {
                aboutActivity.openUrl("https://github.com/google/guava");
                return;
            }
            case 8: {
                aboutActivity.openUrl("https://github.com/JetBrains/kotlin");
                return;
            }
            case 9: {
                aboutActivity.openUrl("https://github.com/Kotlin/kotlinx.coroutines");
                return;
            }
            case 10: {
                aboutActivity.startActivity(new Intent(aboutActivity, AboutActivity.class).putExtra("page", "apache"));
                return;
            }
            // Any id outside 0 to 10, including negative ones, lands here and opens the terms
            // document.
            default: {
                aboutActivity.startActivity(new Intent(aboutActivity, LegalActivity.class).putExtra("document", "terms"));
                return;
            }
        }
    }
}
