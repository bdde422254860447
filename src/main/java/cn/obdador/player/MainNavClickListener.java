/*
 * Click handler for MainActivity's navigation controls, with the action fixed at construction.
 * Action 0 opens the profile page, 1 loads the next catalog page and 2 retries or resolves a sync
 * conflict. Action 3 resolves a sync conflict, and any other action opens messages. Actions 1 and
 * 2 do nothing while loading is set.
 */
package cn.obdador.player;

import android.view.View;

public final class MainNavClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainNavClickListener(MainActivity owner, int action) {
        this.action = action;
        activity = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.openAccountPage("profile");
                break;
            case 1:
                // Loads more only when there is no search query, more pages remain and statusType
                // is 4; otherwise the click is ignored.
                if (!activity.loading && activity.query.isEmpty() && activity.hasMore
                        && activity.statusType == 4) {
                    activity.loadCatalogPage(false);
                    break;
                }
                break;
            case 2:
                if (!activity.loading) {
                    // Outside the section compared here, this button resolves a sync conflict
                    // instead of retrying the catalog.
                    if (!activity.section.equals("片库")) {
                        activity.resolveSyncConflict();
                        break;
                    }
                    // Retries by error category. Category 1 reloads the section when there is no
                    // query or no items, otherwise it restarts the catalog. Category 2 resumes at
                    // the failed page, 3 at the lowest incomplete page, and 4 continues. Other categories do nothing.
                    switch (activity.statusType - 1) {
                        // Case labels are statusType minus one, so this case handles statusType 2
                        // and the last case handles statusType 5.
                        case 1:
                            if (activity.query.isEmpty() || activity.displayItems.isEmpty()) {
                                activity.loadSectionItems();
                                break;
                            }
                            // Only this path calls loadCatalogPage with true; the other retry
                            // paths pass false.
                            activity.loadCatalogPage(true);
                            break;
                        case 2:
                            // nextPage is set before loading so that loadCatalogPage starts from
                            // that position. This case takes it from catalogRevision, and the next
                            // case takes it from loadedOffset.
                            activity.nextPage = activity.catalogRevision;
                            activity.loadCatalogPage(false);
                            break;
                        case 3:
                            activity.nextPage = activity.loadedOffset;
                            activity.loadCatalogPage(false);
                            break;
                        case 4:
                            activity.loadCatalogPage(false);
                    }
                    break;
                }
                break;
            case 3:
                activity.resolveSyncConflict();
                break;
            default:
                activity.openAccountPage("messages");
        }
    }
}
