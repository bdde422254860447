/*
 * Handles main-screen clicks by action code. Code 0 opens the profile page, 1 clears filters and
 * query, resets the source to "all" and re-renders, and 2 opens messages. Any other code either
 * continues paging the catalog or resets it.
 */
package app.download;

import android.view.View;

import cn.obdador.player.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    private final int action; private final MainActivity activity;
    public MainClickListener(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (action) {
            case 0: activity.openAccountPage("profile"); break;
            case 1:
                activity.filters.clear();
                activity.query = "";
                activity.source = "all";
                activity.renderContent();
                break;
            case 2:
                activity.openAccountPage("messages");
                break;
            default:
                // Clicks are ignored while a load is running, so no second load starts on top of
                // it.
                if (!activity.loading) {
                    // Paging is retried only in the 片库 section with no search query. pageEnded
                    // takes priority and resumes from sourceOffset; next, a positive minFilterKey
                    // becomes the page; last, an empty list with a loaded page and more available
                    // reloads. If none applies, the catalog is reset.
                    if (activity.section.equals("片库") && activity.query.isEmpty()) {
                        if (activity.pageEnded) {
                            activity.pendingPage = activity.sourceOffset;
                            activity.loadCatalog(false);
                            break;
                        }
                        if (activity.minFilterKey > 0) {
                            activity.pendingPage = activity.minFilterKey;
                            activity.loadCatalog(false);
                            break;
                        }
                        if (activity.libraryItems.isEmpty() && activity.loadedPage > 0 && activity.hasMore) {
                            activity.loadCatalog(false);
                            break;
                        }
                    }
                    activity.resetCatalog();
                }
        }
    }
}
