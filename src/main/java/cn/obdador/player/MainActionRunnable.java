/*
 * Runs one main-screen action picked by the integer mode fixed at construction: run() switches on
 * it and then calls a MainActivity method, starts another activity or builds an AlertDialog. Most
 * modes hand off directly to the activity. Mode 16 builds a catalog filter form from the
 * activity's category, query, filters and source registry. The default branch builds a settings
 * list. Dialog buttons pass control back through MainDialogClickListener or
 * MultiDialogClickListener with their own integer codes, so the same activity instance carries
 * state across the round trip.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both fields are final, so an instance always performs the same action on the same activity each
 * time it runs.
 */
public final class MainActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // The cache dialog is built only while the activity reports itself active, so a
                // runnable that arrives later does nothing.
                if (activity.isActive()) {
                    new PlaybackCacheDialog(activity);
                    return;
                }
                return;
            }
            case 1: {
                activity.showThemeDialog();
                return;
            }
            // Modes 2–5, 15 and 20 all go through openAccountPage with a page key; modes 5 and 20
            // both pass messages.
            case 2: {
                activity.openAccountPage("home");
                return;
            }
            case 3: {
                activity.openAccountPage("connections");
                return;
            }
            case 4: {
                activity.openAccountPage("devices");
                return;
            }
            case 5: {
                activity.openAccountPage("messages");
                return;
            }
            case 6: {
                activity.startActivity(new Intent(activity, DownloadActivity.class));
                return;
            }
            case 7: {
                // When requireLogin() returns true, this branch returns without opening the
                // picker.
                if (!activity.requireLogin()) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE");
                    try {
                        activity.startActivityForResult(intent, 31);
                        return;
                    } catch (Exception e) {
                        activity.showToast("\u5f53\u524d\u8bbe\u5907\u6ca1\u6709\u6587\u4ef6\u9009\u62e9\u5668");
                        return;
                    }
                }
                return;
            }
            case 8: {
                activity.showPlaybackLineDialog();
                return;
            }
            case 9: {
                activity.startActivity(new Intent(activity, UpdateActivity.class));
                return;
            }
            case 10: {
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return;
            }
            case 11: {
                activity.openUrl("https://lumenta.example/");
                return;
            }
            case 12: {
                // Confirming hands control to MainDialogClickListener with code 4; the negative
                // button has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(activity).setTitle("\u9000\u51fa\u767b\u5f55").setMessage("\u672c\u673a\u6536\u85cf\u548c\u5386\u53f2\u4f1a\u4fdd\u7559\uff0c\u4e0b\u6b21\u767b\u5f55\u6b64\u8d26\u53f7\u540e\u4ecd\u53ef\u67e5\u770b\u3002").setPositiveButton("\u9000\u51fa", new MainDialogClickListener(activity, 4)).setNegativeButton("\u53d6\u6d88", null).show();
                return;
            }
            case 13: {
                // Modes 13 and 14 switch to the two sections whose items
                // MediaLibrarySync.notifyListeners reloads when library data changes.
                activity.switchSection("\u6536\u85cf");
                return;
            }
            case 14: {
                activity.switchSection("\u5386\u53f2");
                return;
            }
            case 15: {
                activity.openAccountPage("profile");
                return;
            }
            case 16: {
                MainActivity activity2 = this.activity;
                SourceRegistry sourceRegistry = activity2.catalogSources;
                String category = activity2.category;
                // The capability lookups use resolveSourceFilter(), but the notice lookup below
                // reads the raw sourceFilter field, so the two can key different entries.
                String sourceFilter = activity2.resolveSourceFilter();
                // When a source has no catalog filters and at most one ordering, there is nothing
                // to choose, so a notice dialog replaces the form. Example: filters [] and orders
                // ["updated"] gives size 1 and takes this branch; two orders skip it.
                if (sourceRegistry.listField(category, sourceFilter, "catalogFilters").isEmpty() && sourceRegistry.listField(category, sourceFilter, "catalogOrders").size() <= 1) {
                    SourceRegistry sourceRegistry2 = activity2.catalogSources;
                    String noticeCategory = activity2.category;
                    String noticeSource = activity2.sourceFilter;
                    // sourcesByCategory maps a category to a map of source keys to JSON info. A
                    // missing category or source gives null, then an empty notice, which selects
                    // the built-in message.
                    Map map = sourceRegistry2.sourcesByCategory.get(noticeCategory);
                    JSONObject sourceInfo = map == null ? null : (JSONObject) map.get(noticeSource);
                    String notice = sourceInfo == null ? "" : sourceInfo.optString("catalogNotice");
                    // The positive button sends code 5 to MainDialogClickListener, the same code
                    // the filter form's confirm listener receives.
                    new AlertDialog.Builder(activity2).setTitle("\u7247\u5e93\u7b5b\u9009").setMessage(notice.isEmpty() ? "\u6b64\u6765\u6e90\u4ec5\u63d0\u4f9b\u6700\u8fd1\u66f4\u65b0\u3002\u9009\u62e9\u5176\u4ed6\u6765\u6e90\u540e\u53ef\u4f7f\u7528\u66f4\u591a\u7b5b\u9009\u3002" : notice).setPositiveButton("\u9009\u62e9\u6765\u6e90", new MainDialogClickListener(activity2, 5)).setNegativeButton("\u53d6\u6d88", null).show();
                    return;
                }
                LinearLayout linearLayout = activity2.createColumn();
                // The spinners get this shallow copy rather than activity2.filters, and only the
                // confirm button's listener receives it.
                LinkedHashMap filters = new LinkedHashMap<>(activity2.filters);
                // The hint line appears only while a search query is active.
                if (!activity2.query.isEmpty()) {
                    linearLayout.addView(activity2.createText(13, activity2.hintColor, "\u5e94\u7528\u7b5b\u9009\u540e\u8fd4\u56de\u7247\u5e93\uff0c\u5e76\u6e05\u9664\u5f53\u524d\u641c\u7d22\u8bcd\u3002"));
                }
                // Anime gets kind and genre spinners. Movie and every other category get genre and
                // region spinners, and whether the category is movie picks which lists are used.
                if (activity2.category.equals("anime")) {
                    activity2.addFilterSpinner(linearLayout, filters, "kind", "\u7c7b\u578b", new String[]{"\u56fd\u4ea7", "\u65e5\u672c", "\u6b27\u7f8e", "\u52a8\u753b\u7535\u5f71"});
                    activity2.addFilterSpinner(linearLayout, filters, "genre", "\u9898\u6750", new String[]{"\u5192\u9669", "\u5947\u5e7b", "\u6218\u6597", "\u70ed\u8840", "\u52b1\u5fd7", "\u641e\u7b11", "\u6821\u56ed", "\u673a\u6218", "\u60ac\u7591", "\u6cbb\u6108", "\u604b\u7231", "\u63a8\u7406"});
                } else {
                    String[] genres = activity2.category.equals("movie") ? new String[]{"\u52a8\u4f5c", "\u559c\u5267", "\u7231\u60c5", "\u79d1\u5e7b", "\u60ac\u7591", "\u72af\u7f6a", "\u60ca\u609a", "\u6050\u6016", "\u5267\u60c5", "\u6218\u4e89", "\u5947\u5e7b", "\u5192\u9669", "\u5bb6\u5ead", "\u52a8\u753b", "\u7eaa\u5f55"} : new String[]{"\u5267\u60c5", "\u7231\u60c5", "\u60ac\u7591", "\u53e4\u88c5", "\u90fd\u5e02", "\u559c\u5267", "\u5bb6\u5ead", "\u72af\u7f6a", "\u79d1\u5e7b", "\u5947\u5e7b", "\u5386\u53f2", "\u6218\u4e89", "\u6b66\u4fa0", "\u9752\u6625"};
                    String[] regions = activity2.category.equals("movie") ? new String[]{"\u5927\u9646", "\u9999\u6e2f", "\u53f0\u6e7e", "\u7f8e\u56fd", "\u65e5\u672c", "\u97e9\u56fd", "\u82f1\u56fd", "\u6cd5\u56fd", "\u5370\u5ea6", "\u6cf0\u56fd", "\u5176\u4ed6"} : new String[]{"\u56fd\u4ea7", "\u6e2f\u5267", "\u53f0\u5267", "\u97e9\u5267", "\u65e5\u5267", "\u6b27\u7f8e", "\u6cf0\u5267", "\u6d77\u5916"};
                    activity2.addFilterSpinner(linearLayout, filters, "genre", "\u9898\u6750", genres);
                    activity2.addFilterSpinner(linearLayout, filters, "region", "\u5730\u533a", regions);
                }
                // the last twelve years, starting with the current one
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                // The oldest entry is currentYear minus 11.
                String[] years = new String[12];
                for (int offset = 0; offset < 12; offset++) {
                    years[offset] = String.valueOf(currentYear - offset);
                }
                activity2.addFilterSpinner(linearLayout, filters, "year", "\u5e74\u4efd", years);
                if (activity2.category.equals("tv")) {
                    // These options and the order options are written as key|label pairs, while
                    // the kind, genre, region and year options are plain strings; addFilterSpinner
                    // receives both forms.
                    activity2.addFilterSpinner(linearLayout, filters, "status", "\u72b6\u6001", new String[]{"ongoing|\u8fde\u8f7d\u4e2d", "finished|\u5df2\u5b8c\u7ed3"});
                }
                // The order spinner appears only when the source lists more than one ordering.
                // Otherwise any stale order key is removed from the copy, so the confirmed filters
                // never carry one.
                if (activity2.catalogSources.listField(activity2.category, activity2.resolveSourceFilter(), "catalogOrders").size() > 1) {
                    activity2.addFilterSpinner(linearLayout, filters, "order", "\u6392\u5e8f", new String[]{"updated|\u6700\u8fd1\u66f4\u65b0", "popular|\u4eba\u6c14\u4f18\u5148", "score|\u8bc4\u5206\u4f18\u5148", "year|\u4e0a\u6620\u5e74\u4efd"});
                } else {
                    filters.remove("order");
                    linearLayout.addView(activity2.createText(13, activity2.hintColor, "\u6309\u5404\u6765\u6e90\u6700\u8fd1\u66f4\u65b0\u6392\u5217"));
                }
                // Wrapping the column in a ScrollView keeps every spinner reachable when the form
                // is taller than the screen.
                ScrollView scrollView = new ScrollView(activity2);
                scrollView.addView(linearLayout);
                // Reset sends code 6 to MainDialogClickListener and never sees the edited copy.
                new AlertDialog.Builder(activity2).setTitle("\u7247\u5e93\u7b5b\u9009").setView(scrollView).setPositiveButton("\u786e\u5b9a", new MultiDialogClickListener(activity2, filters, 5)).setNeutralButton("\u91cd\u7f6e", new MainDialogClickListener(activity2, 6)).setNegativeButton("\u53d6\u6d88", null).show();
                return;
            }
            case 17: {
                activity.showSourcePicker();
                return;
            }
            // Clears filters and query and sets the source back to all, then rebuilds the views so
            // the cleared state shows at once.
            case 18:
                activity.filters.clear();
                activity.query = "";
                activity.sourceFilter = "all";
                activity.rebuildViews();
                return;
            case 19: {
                activity.submitSearch();
                return;
            }
            case 20: {
                activity.openAccountPage("messages");
                return;
            }
            default: {
                // The first two list entries are labelled with the current theme and network
                // preferences read just below.
                AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle("\u8bbe\u7f6e");
                String themeMode = PlayerAppUtils.getThemePreference(activity);
                // The theme values light and dark each pick a label; any other value, including an
                // unset one, takes the third label.
                String themeLabel = "\u5916\u89c2 \u00b7 " + ("light".equals(themeMode) ? "\u767d\u5929\u6a21\u5f0f" : "dark".equals(themeMode) ? "\u591c\u95f4\u6a21\u5f0f" : "\u8ddf\u968f\u7cfb\u7edf");
                int preferredNetwork = PlayerAppUtils.getNetworkPreference(activity);
                // Network preference 1 and 0 each have a label, and any other value takes the
                // third. Item order matters because the click listener with code 3 receives the
                // index of the clicked item.
                title.setItems(new String[]{themeLabel, "\u64ad\u653e\u7ebf\u8def \u00b7 " + ((preferredNetwork == 1) ? "\u624b\u673a\u76f4\u8fde" : (preferredNetwork == 0) ? "\u81ea\u52a8\uff08\u76f4\u8fde\u4f18\u5148\uff09" : "\u670d\u52a1\u5668\u4e2d\u8f6c"), "\u68c0\u67e5\u66f4\u65b0", "\u5173\u4e8e Lumenta"}, new MainDialogClickListener(activity, 3)).show();
                return;
            }
        }
    }
}
