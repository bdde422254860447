/*
 * Runs one main-screen action, chosen by the integer code fixed at construction. The actions
 * navigate to account pages, launch other activities, open a file picker, show dialogs or switch
 * the visible section. Code 15 builds the catalog filter dialog. It edits a copy of the current
 * filters, which reaches DialogChoiceListener only through the confirm button. Several confirm and
 * choice buttons delegate to MainMenuClickListener, each with its own mode.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.obdador.player.DownloadActivity;
import cn.obdador.player.LegalActivity;
import cn.obdador.player.MainActivity;
import cn.obdador.player.UpdateActivity;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MainActionRunnable implements Runnable {
    private final int action;
    private final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void run() {
        switch (action) {
            case 0: activity.handleBack(); break;
            case 1: activity.openAccountPage("connections"); break;
            case 2: activity.openAccountPage("devices"); break;
            case 3: activity.openAccountPage("messages"); break;
            case 4: activity.startActivity(new Intent(activity, DownloadActivity.class)); break;
            case 5:
                // While an import is already running, the picker is not opened again.
                if (!activity.isImporting()) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                    // startActivityForResult throws when no app can handle the intent; catching it
                    // turns that case into a toast.
                    try { activity.startActivityForResult(intent, 31); } catch (Exception error) { activity.showToast("当前设备没有文件选择器"); }
                }
                break;
            case 6:
                activity.showPlaybackRouteDialog();
                break;
            case 7: activity.startActivity(new Intent(activity, UpdateActivity.class)); break;
            case 8:
                activity.showAboutDialog();
                break;
            case 9:
                activity.openUrl("https://mediabox.example/");
                break;
            case 10:
                // The confirm button passes the sign-out on to MainMenuClickListener mode 1;
                // cancelling does nothing.
                new AlertDialog.Builder(activity)
                        .setTitle("退出登录").setMessage("本机收藏和历史会保留，下次登录此账号后仍可查看。")
                        .setPositiveButton("退出", new app.download.MainMenuClickListener(activity, 1)).setNegativeButton("取消", null).show();
                break;
            case 11: activity.section = "收藏"; activity.renderContent(); break;
            case 12: activity.section = "历史"; activity.renderContent(); break;
            case 13: activity.openAccountPage("profile"); break;
            case 14: activity.openAccountPage("home"); break;
            case 15: {
                // If the "catalogFilters" lookup is empty and "catalogOrders" has at most one
                // entry, there is nothing to choose. An explanatory dialog is shown instead, and
                // the branch stops there.
                if (activity.sourceRepo.b(activity.category, activity.source, "catalogFilters").isEmpty()
                        && activity.sourceRepo.b(activity.category, activity.source, "catalogOrders").size() <= 1) {
                    // A missing category map, source entry or "catalogNotice" key all give an
                    // empty string, which selects the built-in message.
                    JSONObject sourceInfo = null; Map<String, JSONObject> cats=activity.sourceRepo.a.get(activity.category); if(cats!=null){sourceInfo=cats.get(activity.source);}
                    String sourceNotice = sourceInfo == null ? "" : sourceInfo.optString("catalogNotice");
                    new AlertDialog.Builder(activity)
                            .setTitle("片库筛选")
                            .setMessage(sourceNotice.isEmpty() ? "此来源仅提供最近更新。选择其他来源后可使用更多筛选。" : sourceNotice)
                            .setPositiveButton("选择来源", new app.download.MainMenuClickListener(activity, 2))
                            .setNegativeButton("取消", null)
                            .show();
                    break;
                }
                LinearLayout layout = activity.createVerticalLayout();
                // The spinners receive this copy, not activity.filters, so cancelling the dialog
                // leaves the active filters untouched.
                LinkedHashMap<String, String> draft = new LinkedHashMap<>(activity.filters);
                // The note about clearing the search term is added only when a query is active.
                if (!activity.query.isEmpty()) layout.addView(activity.createTextView(13, activity.hintColor, "应用筛选后返回片库，并清除当前搜索词。"));
                // The spinners depend on the category: "anime" gets kind and genre, "movie" gets
                // movie genres and regions, and any other category gets the series lists.
                if (activity.category.equals("anime")) {
                    activity.addFilterSpinner(layout, draft, "kind", "类型", new String[]{"国产", "日本", "欧美", "动画电影"});
                    activity.addFilterSpinner(layout, draft, "genre", "题材", new String[]{"冒险", "奇幻", "战斗", "热血", "励志", "搞笑", "校园", "机战", "悬疑", "治愈", "恋爱", "推理"});
                } else {
                    activity.addFilterSpinner(layout, draft, "genre", "题材", activity.category.equals("movie")
                            ? new String[]{"动作", "喜剧", "爱情", "科幻", "悬疑", "犯罪", "惊悚", "恐怖", "剧情", "战争", "奇幻", "冒险", "家庭", "动画", "纪录"}
                            : new String[]{"剧情", "爱情", "悬疑", "古装", "都市", "喜剧", "家庭", "犯罪", "科幻", "奇幻", "历史", "战争", "武侠", "青春"});
                    activity.addFilterSpinner(layout, draft, "region", "地区", activity.category.equals("movie")
                            ? new String[]{"大陆", "香港", "台湾", "美国", "日本", "韩国", "英国", "法国", "印度", "泰国", "其他"}
                            : new String[]{"国产", "港剧", "台剧", "韩剧", "日剧", "欧美", "泰剧", "海外"});
                }
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                String[] years = new String[12];
                // Years count back from the current year Y, giving the 12 entries Y down to Y−11.
                for (int index = 0; index < years.length; index++) years[index] = String.valueOf(currentYear - index);
                activity.addFilterSpinner(layout, draft, "year", "年份", years);
                // A status spinner is offered only for the "tv" category.
                if (activity.category.equals("tv")) activity.addFilterSpinner(layout, draft, "status", "状态", new String[]{"ongoing|连载中", "finished|已完结"});
                // Ordering is offered only when the source has more than one "catalogOrders"
                // entry.
                if (activity.sourceRepo.b(activity.category, activity.source, "catalogOrders").size() > 1) {
                    activity.addFilterSpinner(layout, draft, "order", "排序", new String[]{"updated|最近更新", "popular|人气优先", "score|评分优先", "year|上映年份"});
                } else {
                    // Otherwise any "order" in the draft is removed, so confirming cannot carry
                    // over a stale ordering, and a fixed note is shown instead.
                    draft.remove("order");
                    layout.addView(activity.createTextView(13, activity.hintColor, "按各来源最近更新排列"));
                }
                ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
                // Confirm hands the draft to DialogChoiceListener mode 4. Reset goes to
                // MainMenuClickListener mode 3 and does not use the draft.
                new AlertDialog.Builder(activity).setTitle("片库筛选").setView(scroll).setPositiveButton("确定", new app.download.DialogChoiceListener(activity, draft, 4)).setNeutralButton("重置", new app.download.MainMenuClickListener(activity, 3)).setNegativeButton("取消", null).show();
                break;
            }
            case 16: activity.showSourceDialog(); break;
            case 17:
                activity.openAccountPage("messages");
                break;
            case 18:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("设置");
                String themeValue = PlayerUtils.getThemePreference(activity);
                // Any theme value other than "light" or "dark", including null, shows the
                // follow-system label. Calling equals on the literal avoids a null dereference.
                String themeText = "外观 · " + ("light".equals(themeValue) ? "白天模式" : "dark".equals(themeValue) ? "夜间模式" : "跟随系统");
                int lineValue = PlayerUtils.getNetworkPreference(activity);
                // Line preference 1 means direct, 0 means auto with direct first, and any other
                // value means server relay.
                String lineText = "播放线路 · " + (lineValue == 1 ? "手机直连" : lineValue == 0 ? "自动（直连优先）" : "服务器中转");
                // The positions of these four items (0 to 3) arrive as the which index in
                // MainMenuClickListener mode 0, so changing their order changes which option each
                // item triggers.
                builder.setItems(new String[]{
                        themeText,
                        lineText,
                        "检查更新",
                        "关于 MediaBox"
                }, new MainMenuClickListener(activity, 0)).show();
                break;
            case 19:
                activity.submitSearch();
                break;
            case 20:
                activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document", "terms"));
                break;
            default:
                // Any code not matched above, including negative ones, opens the privacy document.
                activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document", "privacy"));
        }
    }
}
