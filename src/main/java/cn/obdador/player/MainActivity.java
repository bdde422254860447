/*
 * Builds and runs the app's main screen, a four-section UI (片库, 收藏, 历史, 我的) whose whole view tree
 * is rebuilt by rebuildViews whenever the section, category, query, source or filters change.
 * Catalog data is requested through session.get with callbacks that receive the current
 * generation. It is collected into rawItems, grouped into displayItems by groupCatalogItems, and
 * mirrored into CatalogViewModel by saveCatalogState, so a rebuild or recreation with the same
 * buildCatalogKey can restore it without a new request. setLoadState keeps the skeleton, spinner,
 * status text and continue button in step with the load state. Lifecycle methods save scroll
 * state, cancel task owners, bump request counters, and register sync and session listeners
 * between onStart and onStop.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.splashscreen.SplashScreen;
import support.DeferredCall;
import androidx.lifecycle.ViewModelProvider;

/**
 * Callback and listener objects are built with a reference to this activity, and the static
 * isDefaultCatalogView reads its public fields directly.
 */
public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * True only for the untouched first state of the plain catalog: section 片库, empty query, more
     * pages expected, nothing in flight, end not reached and loadedOffset 0. Any search, pending
     * load or restored offset makes it false.
     */
    public static boolean isDefaultCatalogView(MainActivity a) {
        return a.section.equals("片库") && a.query.isEmpty() && a.hasMore && !a.loading && !a.reachedEnd
                && a.loadedOffset == 0;
    }

    // ─── 状态变量 ─────────────────────────────────────────────
    public String category = "anime";

    /**
     * Current tab. rebuildViews branches on the four values 片库, 收藏, 历史 and 我的 used by the bottom
     * navigation; anything other than 片库 or 我的 gets the list layout without catalog controls.
     */
    public String section = "片库";

    /**
     * Search text. When it is non-empty, loadCatalogPage searches instead of browsing pages, and
     * the continue button stays hidden.
     */
    public String query = "";

    /**
     * Either "all" or one source id. rebuildViews and onCreate reset it to "all" when
     * isSourceFilterUnavailable reports that it cannot be used for the current category and mode.
     */
    public String sourceFilter = "all";

    /**
     * Active filter key/value pairs. Insertion order decides the query-parameter order in
     * loadCatalogPage, while buildCatalogKey sorts the keys so that order does not change the
     * cache key.
     */
    public final LinkedHashMap<String, String> filters = new LinkedHashMap<>();

    /**
     * Highest browse page loaded so far, with 0 meaning none; a non-reset loadCatalogPage asks for
     * loadedPage + 1.
     */
    public int loadedPage = 0;

    /**
     * Incremented by rebuildViews, loadSectionItems, loadCatalogPage and onDestroy. The catalog
     * and unread-count requests pass the current value to their callbacks, so a reply carrying an
     * older number comes from a superseded screen or request.
     */
    public int generation = 0;

    /**
     * Set by loadCatalogPage before a request and checked at its start, so a second call while one
     * is pending does nothing. rebuildViews clears it after cancelling catalogTasks.
     */
    public boolean loading = false;

    public boolean hasMore = true;

    /**
     * Cleared at the start of every catalog load and copied to and from
     * CatalogViewModel.reachedEnd.
     */
    public boolean reachedEnd;

    /**
     * What the adapter shows. For 片库 it is rebuilt from rawItems by groupCatalogItems; for 收藏 and
     * 历史 it is filled straight from the stored favorites or history array.
     */
    public final ArrayList<JSONObject> displayItems = new ArrayList<>();

    /**
     * Ungrouped catalog entries in arrival order. collectItems appends to it and groupCatalogItems
     * reads it, so it keeps every variant even after displayItems merges them.
     */
    public final ArrayList<JSONObject> rawItems = new ArrayList<>();

    /**
     * ViewModel obtained in onCreate that outlives activity recreation; its cacheKey tells whether
     * the stored items belong to the current buildCatalogKey.
     */
    public CatalogViewModel catalogState;

    /**
     * Reset to 0 whenever the catalog key changes or a cache restore happens; onCreate reads it
     * back from the bundle entry "catalogPage".
     */
    public int catalogPage;

    /**
     * Assigned only in onCreate when restoring from a bundle. rebuildViews compares it with the
     * fresh key and drops catalogPage and catalogLayoutState when they differ. It starts as ""
     * while a built key always contains "|", so without a restore the comparison always differs.
     */
    public String lastCatalogKey = "";

    /**
     * Saved RecyclerView layout state from the bundle; cleared when the key changes, a search is
     * submitted or a deep link arrives.
     */
    public Parcelable catalogLayoutState;

    /**
     * Page offset the loaded list starts from. On a cache restore it becomes the smallest key of
     * pageCursors, or 0 when there are none.
     */
    public int loadedOffset;

    public int catalogRevision;

    /**
     * One-shot page override. When above 0, loadCatalogPage requests that page and sets this back
     * to 0 before building the URL.
     */
    public int nextPage;

    /**
     * Copied to and from CatalogViewModel.nextCursor, and cleared to "" by loadSectionItems.
     */
    public String nextCursor = "";

    /**
     * Sorted by page number so that firstKey() yields the lowest page, which rebuildViews uses as
     * loadedOffset.
     */
    public final TreeMap<Integer, Integer> pageCursors = new TreeMap<>();

    /**
     * Insertion-ordered key set, cleared on every fresh section load and saved with the catalog
     * cache.
     */
    public final LinkedHashSet<String> seenKeys = new LinkedHashSet<>();

    // ─── 数据 ─────────────────────────────────────────────────
    public SourceRegistry catalogSources;

    /**
     * True while a sources request started by requestSourcesIfStale is pending; while it is set,
     * further calls return immediately.
     */
    public boolean sourcesLoading;

    /**
     * Incremented per sources request and in onDestroy. The value is handed to that request's
     * callback, so an older reply can be told apart from the latest.
     */
    public int sourcesRequestId;

    /**
     * Holds catalog and search requests; cancelled before each new load, on every rebuildViews and
     * in onDestroy.
     */
    public final Owner catalogTasks = new Owner(4);

    /**
     * Holds the sources request; requestSourcesIfStale cancels it before starting another one.
     */
    public final Owner sourceTasks = new Owner(4);

    /**
     * Holds the unread-message request of the 我的 page; cancelled on rebuild, on pause and on
     * destroy.
     */
    public final Owner messageTasks = new Owner(4);

    /**
     * Holds the /api/auth/session request made in onResume; cancelled on pause, before each resume
     * request and on destroy.
     */
    public final Owner sessionTasks = new Owner(4);

    /**
     * Catalog load state read by setLoadState. 1 shows loading (the skeleton when the list is
     * empty, the footer spinner otherwise), 2 shows no status text, and any other value shows
     * statusMessage.
     */
    public int loadState = 2;

    /**
     * Status kind. 1 draws statusText in the hint colour and leaves it untappable; any other value
     * makes it tappable in dividerColor, and 4 can also reveal the continue button.
     */
    public int statusType = 1;

    public String statusMessage = "";

    /**
     * Whether the adapter's footer row should exist, as last computed by setLoadState; kept so the
     * adapter is refreshed only when this flips.
     */
    public boolean footerVisible;

    /**
     * Bumped on pause, on each resume and on destroy; onResume passes the new value to the session
     * callback.
     */
    public int requestEpoch;

    /**
     * False until the first onResume, which skips rebuilding because onCreate has just built the
     * views.
     */
    public boolean hasResumed;

    /**
     * Created in onCreate from the installed splash screen; onStop and onDestroy mark it finished
     * and reset it.
     */
    public StartupController startupController;

    // ─── 同步 ─────────────────────────────────────────────────

    public int syncRetryCount;

    // ─── UI 引用 ──────────────────────────────────────────────
    public RecyclerView catalogRecycler;

    /**
     * Created anew on every rebuildViews for the list sections; refreshItems is called after
     * displayItems or footerVisible changes.
     */
    public CatalogAdapter catalogAdapter;

    /**
     * Exists only in list sections. setLoadState and loadSectionItems move it between
     * resultsContainer, footerLayout and contentContainer depending on whether items are present.
     */
    public TextView statusText;

    /**
     * Weighted container between the header row and the bottom navigation, replaced on each
     * rebuild.
     */
    public LinearLayout contentContainer;

    public EditText searchInput;

    public FrameLayout resultsContainer;

    /**
     * Full-area placeholder shown by setLoadState during a load with no items yet; created only in
     * 片库.
     */
    public LoadingSkeletonView skeletonView;

    /**
     * Small spinner inside footerLayout, shown while more items load below the existing ones.
     */
    public LoadingSpinnerView inlineLoadingView;

    /**
     * The "继续浏览" button. It is shown only by the continue rule in setLoadState and is placed in
     * resultsContainer or footerLayout, like statusText.
     */
    public TextView continueButton;

    /**
     * Column holding inlineLoadingView; setLoadState also moves statusText and continueButton into
     * it once the list has items.
     */
    public LinearLayout footerLayout;

    /**
     * ViewModel for M3U import. onActivityResult drives its state, and onStart and onStop attach
     * and detach its controller.
     */
    public PlaylistViewModel m3uImporter;

    /**
     * Dialog closed by dismissDialog, which also runs on every onStop.
     */
    public AlertDialog currentDialog;

    /**
     * Badge on the mail button of the 我的 header; it starts hidden and is passed to the
     * unread-count callback.
     */
    public TextView unreadBadge;

    /**
     * 站内信 row whose trailing text starts as "加载中" or "登录后查看"; captured for the unread-count
     * callback.
     */
    public LinearLayout mailRow;

    /**
     * Scroll container of the 我的 page; refreshProfileView reads its offset before a rebuild
     * replaces it.
     */
    public ScrollView profileScroll;

    /**
     * Sync status line on the 我的 page; refreshSyncStatus updates it while it is non-null.
     */
    public TextView syncStatusView;

    /**
     * Added to session.listeners in onStart and removed in onStop.
     */
    public final MainActivityRef syncListener = new MainActivityRef(this);

    /**
     * Added to the sync controller's listeners in onStart and removed in onStop.
     */
    public final IndexedRef syncChangeListener = new IndexedRef(this, 1);

    /**
     * Tears down and rebuilds the whole screen for the current section: header row, content area,
     * then bottom navigation, in that order because each is appended to rootLayout. It also starts
     * or restores the data for the new views, so callers change section, query or filters first
     * and then call this.
     */
    public final void rebuildViews() {
        // Leaving the 我的 page abandons any pending M3U import and closes its dialog.
        if (m3uImporter != null && !section.equals("我的")) {
            m3uImporter.cancelLoad();
            dismissDialog();
        }

        // A source kept from another category or mode may not apply, so it falls back to "all"
        // before the key is built.
        if (isSourceFilterUnavailable()) {
            sourceFilter = "all";
        }
        // Must run before buildCatalogKey is used below, so that unsupported filters reach neither
        // the key nor the request.
        pruneInvalidFilters();
        // Old requests are cancelled and generation is bumped so that callbacks of the old screen
        // hold an outdated number. loading is cleared so the loadCatalogPage reached later in this
        // method is not blocked by the cancelled request.
        catalogTasks.cancelAll();
        messageTasks.cancelAll();
        generation++;
        loading = false;
        this.initRoot();

        // 重置可能丢失的视图引用
        syncStatusView = null;
        // Views of the old tree are dropped so that later calls such as setLoadState and
        // refreshSyncStatus see null and skip work in sections that do not create them.
        unreadBadge = null;
        mailRow = null;
        profileScroll = null;
        resultsContainer = null;
        skeletonView = null;
        inlineLoadingView = null;
        statusText = null;
        catalogRecycler = null;
        footerVisible = false;
        footerLayout = null;
        continueButton = null;

        // The header differs per section: 我的 gets a title with mail and settings buttons, 片库 a
        // compact brand row, and the other sections a taller brand row.
        if (section.equals("我的")) {
            LinearLayout tb = createRow();
            tb.setPadding(dp(20), dp(6), dp(14), dp(6));
            tb.setMinimumHeight(dp(60));
            TextView t = PlayerAppUtils.createTextView(this, "我的", 22, textColor);
            t.setTypeface(null, Typeface.BOLD);
            tb.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            FrameLayout mailButton = new FrameLayout(this);
            mailButton.addView(createIconButton("mail", "站内信", new MainActionRunnable(this, 20)),
                    new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
            // Empty and hidden here; the unread-count request below receives it.
            unreadBadge = PlayerAppUtils.createTextView(this, "", 10, 0xFFFFFFFF);
            unreadBadge.setTag("my-unread");
            unreadBadge.setGravity(Gravity.CENTER);
            unreadBadge.setPadding(dp(4), dp(1), dp(4), dp(1));
            unreadBadge.setMinWidth(dp(17));
            unreadBadge.setBackground(roundedBackground(0xFFD85461, 10));
            unreadBadge.setVisibility(View.GONE);
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            badge.topMargin = dp(2);
            mailButton.addView(unreadBadge, badge);
            unreadBadge.setOnClickListener(new MainNavClickListener(this, 4));
            LinearLayout.LayoutParams repLp = new LinearLayout.LayoutParams(dp(48), dp(48));
            repLp.rightMargin = dp(6);
            tb.addView(mailButton, repLp);
            tb.addView(createIconButton("settings", "设置", new MainActionRunnable(this, 21)), new LinearLayout.LayoutParams(dp(44), dp(44)));
            rootLayout.addView(tb);
        } else if (section.equals("片库")) {
            LinearLayout tb = createRow();
            tb.setPadding(0, dp(1), dp(16), dp(1));
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.brand_original_hd);
            brand.setPadding(dp(14), dp(8), 0, dp(8));
            tb.addView(brand, new LinearLayout.LayoutParams(dp(52), dp(48)));
            TextView brandText = createTitle("Lumora");
            brandText.setPadding(dp(16), dp(4), dp(16), dp(4));
            brandText.setMinHeight(dp(48));
            brandText.setGravity(Gravity.CENTER_VERTICAL);
            tb.addView(brandText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Moon icon in dark mode, sun otherwise.
            tb.addView(createIconButton(darkMode ? "moon" : "sun", "显示模式", new MainActionRunnable(this, 1)), new LinearLayout.LayoutParams(dp(40), dp(40)));
            rootLayout.addView(tb);
        } else {
            LinearLayout tb = createRow();
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.brand_original_hd);
            brand.setPadding(dp(14), dp(12), 0, dp(12));
            tb.addView(brand, new LinearLayout.LayoutParams(dp(52), dp(58)));
            tb.addView(createTitle("Lumora"), new LinearLayout.LayoutParams(0, dp(58), 1));
            tb.setPadding(0, dp(6), dp(16), dp(6));
            tb.addView(createIconButton(darkMode ? "moon" : "sun", "显示模式", new MainActionRunnable(this, 1)), new LinearLayout.LayoutParams(dp(40), dp(40)));
            rootLayout.addView(tb);
        }

        contentContainer = createColumn();
        // Height 0 with weight 1 lets the content take the space left between the header and the
        // navigation.
        rootLayout.addView(contentContainer, new LinearLayout.LayoutParams(-1, 0, 1));

        if (section.equals("我的")) {
            profileScroll = new ScrollView(this);
            profileScroll.setFillViewport(false);
            LinearLayout page = createColumn();
            page.setPadding(dp(16), dp(4), dp(16), dp(24));
            profileScroll.addView(page);
            contentContainer.addView(profileScroll, new LinearLayout.LayoutParams(-1, -1));

            JSONObject profile = session.profile;
            // A null profile is treated as a guest: the hero shows the login prompt, the mail row
            // says login is needed, and neither a logout card nor an unread request is added.
            boolean guest = profile == null;
            LinearLayout hero = createRow();
            hero.setGravity(Gravity.CENTER_VERTICAL);
            hero.setPadding(dp(2), dp(14), dp(2), dp(20));
            View avatar = PlayerAppUtils.createAvatar(this, profile, 64);
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(64), dp(64));
            avatarLp.rightMargin = dp(16);
            hero.addView(avatar, avatarLp);
            LinearLayout meta = createColumn();
            // A signed-in account with a blank display_name falls back to "我的账号".
            String nameValue = guest ? "登录 / 注册" : profile.optString("display_name", "").trim();
            TextView nameText = PlayerAppUtils.createTextView(this, nameValue.isEmpty() ? "我的账号" : nameValue, 21, textColor);
            nameText.setTypeface(null, Typeface.BOLD);
            meta.addView(nameText, new LinearLayout.LayoutParams(-1, -2));
            // For signed-in users the subtitle falls back from bio to email, and it is hidden when
            // both are empty; only a real bio is capped at three lines.
            String bioText = guest ? "登录后可搜索与播放" : profile.optString("bio", "").trim();
            if (!guest && bioText.isEmpty()) bioText = profile.optString("email", "");
            TextView bioView = PlayerAppUtils.createTextView(this, bioText, 13, hintColor);
            bioView.setPadding(0, dp(7), 0, 0);
            bioView.setLineSpacing(dp(2), 1);
            bioView.setVisibility(bioText.isEmpty() ? View.GONE : View.VISIBLE);
            if (!guest && !profile.optString("bio", "").trim().isEmpty()) {
                bioView.setMaxLines(3);
                bioView.setEllipsize(TextUtils.TruncateAt.END);
            }
            meta.addView(bioView, new LinearLayout.LayoutParams(-1, -2));
            hero.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
            ImageView chevron = new ImageView(this);
            chevron.setImageDrawable(new IconDrawable("chevron", hintColor));
            LinearLayout.LayoutParams chevronLp = new LinearLayout.LayoutParams(dp(18), dp(22));
            chevronLp.leftMargin = dp(12);
            hero.addView(chevron, chevronLp);
            hero.setClickable(true);
            hero.setFocusable(true);
            hero.setContentDescription(guest ? "登录 / 注册" : "编辑资料");
            hero.setOnClickListener(new MainNavClickListener(this, 0));
            // Clicks on every child are relayed to the hero, so the whole row acts as one target.
            avatar.setOnClickListener(new ClickRelay(hero, 6));
            meta.setOnClickListener(new ClickRelay(hero, 7));
            nameText.setOnClickListener(new ClickRelay(hero, 8));
            bioView.setOnClickListener(new ClickRelay(hero, 9));
            chevron.setOnClickListener(new ClickRelay(hero, 10));
            page.addView(hero);

            // Counts come from the stored favorites and history arrays as read at build time; a
            // later change appears after the next rebuild.
            JsonStore keys = new JsonStore(this, session);
            int fc = keys.readArrayPref("favorites").length();
            int hc = keys.readArrayPref("history").length();
            LinearLayout stats = PlayerAppUtils.createCardLayout(this);
            stats.setOrientation(LinearLayout.HORIZONTAL);
            stats.addView(createStatCard("my-favorites", String.valueOf(fc), "我的收藏", "收藏" + fc + "部", new MainActionRunnable(this, 13)), new LinearLayout.LayoutParams(0, -2, 1));
            View divider = new View(this);
            divider.setBackgroundColor(strokeColor);
            LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(dp(1), dp(36));
            dividerLp.gravity = Gravity.CENTER_VERTICAL;
            stats.addView(divider, dividerLp);
            stats.addView(createStatCard("my-history", String.valueOf(hc), "观看历史", "历史" + hc + "条", new MainActionRunnable(this, 14)), new LinearLayout.LayoutParams(0, -2, 1));
            page.addView(stats);
            syncStatusView = PlayerAppUtils.createTextView(this, getSyncController().getSyncStatusText(), 12, hintColor);
            syncStatusView.setTag("library-sync-status");
            syncStatusView.setPadding(dp(4), dp(10), dp(4), dp(10));
            syncStatusView.setMinHeight(dp(44));
            syncStatusView.setContentDescription("收藏与历史同步状态，点击重试");
            syncStatusView.setOnClickListener(new MainNavClickListener(this, 3));
            page.addView(syncStatusView);

            page.addView(PlayerAppUtils.createSectionLabel(this, "账号管理"));
            LinearLayout account = PlayerAppUtils.createCardLayout(this);
            addMenuRow(account, "edit", "编辑资料", null, null, new MainActionRunnable(this, 15));
            addMenuRow(account, "shield", "账号与安全", null, null, new MainActionRunnable(this, 2));
            addMenuRow(account, "link", "登录方式", null, null, new MainActionRunnable(this, 3));
            addMenuRow(account, "device", "登录设备", null, null, new MainActionRunnable(this, 4));
            PlayerAppUtils.addDivider(this, account);
            mailRow = PlayerAppUtils.createAccountRow(this, "mail", "站内信", null, guest ? "登录后查看" : "加载中", new MainActionRunnable(this, 5));
            account.addView(mailRow);
            page.addView(account);

            page.addView(PlayerAppUtils.createSectionLabel(this, "播放与偏好"));
            LinearLayout play = PlayerAppUtils.createCardLayout(this);
            addMenuRow(play, "download", "离线下载", null, null, new MainActionRunnable(this, 6));
            addMenuRow(play, "device", "播放缓存", null, null, new MainActionRunnable(this, 0));
            addMenuRow(play, "import", "导入 M3U 列表", null, null, new MainActionRunnable(this, 7));
            String themeVal = darkMode ? "moon" : "sun";
            // "light" shows 白天模式, "dark" shows 夜间模式, and any other stored value shows 跟随系统.
            String mode = PlayerAppUtils.getThemePreference(this);
            addMenuRow(play, themeVal, "外观", null, "light".equals(mode) ? "白天模式" : "dark".equals(mode) ? "夜间模式" : "跟随系统", new MainActionRunnable(this, 1));

            // Preference 1 is direct, 0 is automatic with direct first, and any other value is
            // relayed through the server; showPlaybackLineDialog uses the same mapping.
            int pref = PlayerAppUtils.getNetworkPreference(this);
            String lineVal = pref == 1 ? "手机直连" : pref == 0 ? "自动（直连优先）" : "服务器中转";
            addMenuRow(play, "globe", "播放线路", null, lineVal, new MainActionRunnable(this, 8));
            page.addView(play);

            page.addView(PlayerAppUtils.createSectionLabel(this, "关于"));
            LinearLayout about = PlayerAppUtils.createCardLayout(this);
            addMenuRow(about, "update", "检查更新", null, "当前 " + UpdateManager.getInstance(this).versionName, new MainActionRunnable(this, 9));
            addMenuRow(about, "info", "关于 Lumora", "Design By Lumora", null, new MainActionRunnable(this, 10));
            addMenuRow(about, "globe", "访问主站", null, "player.example", new MainActionRunnable(this, 11));
            page.addView(about);

            if (!guest) {
                page.addView(PlayerAppUtils.createSpacer(this, 16));
                LinearLayout logout = PlayerAppUtils.createCardLayout(this);
                logout.addView(PlayerAppUtils.createAccountRow(this, "logout", "退出登录", null, null, new MainActionRunnable(this, 12)));
                page.addView(logout);
            }

            // fetch unread count
            if (!guest) {
                // Generation, profile, account key and the two views are captured now, so the
                // reply can be checked against the screen and account it was requested for.
                int profileGeneration = generation;
                LinearLayout row = mailRow;
                TextView badge = unreadBadge;
                String accountKey = accountKey(profile);
                session.get("/api/auth/messages", messageTasks, new UnreadCountCallback(this, profileGeneration, profile, accountKey, row, badge));
            }
        } else {
            // Only 片库 gets the category tabs, the search and filter rows, and the loading widgets;
            // 收藏 and 历史 get a plain title.
            boolean showCats = section.equals("片库");
            if (showCats) {
                // 类型标签
                LinearLayout tabs = createRow();
                tabs.setTag("catalog-tabs");
                tabs.setPadding(dp(16), 0, dp(16), dp(4));
                // Parallel arrays: a category value and its tab label share an index.
                String[] vals = {"anime", "movie", "tv"};
                String[] texts = {"动漫", "电影", "电视剧"};
                for (int i = 0; i < vals.length; i++) {
                    String v = vals[i];
                    // The active tab is larger and bold and gets a short underline.
                    boolean active = v.equals(category);
                    FrameLayout itemTab = new FrameLayout(this);
                    itemTab.setMinimumHeight(dp(44));
                    itemTab.setSelected(active);
                    itemTab.setContentDescription(texts[i]);
                    itemTab.setClickable(true);
                    itemTab.setFocusable(true);
                    itemTab.setBackground(new RippleDrawable(ColorStateList.valueOf(0x184B91E8), null, null));
                    TextView tb = createText(active ? 19 : 17, active ? textColor : hintColor, texts[i]);
                    tb.setGravity(Gravity.CENTER);
                    tb.setPadding(dp(10), dp(8), dp(10), dp(8));
                    tb.setMinHeight(dp(44));
                    tb.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
                    itemTab.addView(tb, new FrameLayout.LayoutParams(-1, -2));
                    if (active) {
                        View underline = new View(this);
                        underline.setBackground(roundedBackground(dividerColor, 2));
                        itemTab.addView(underline, new FrameLayout.LayoutParams(dp(24), dp(3), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                    }
                    // The tab carries its category value; the inner text forwards its clicks to
                    // the tab.
                    itemTab.setOnClickListener(new MainClickListener(this, v, 1));
                    tb.setOnClickListener(new ClickDispatcher(itemTab, 0));
                    tabs.addView(itemTab, new LinearLayout.LayoutParams(0, -2, 1));
                }
                contentContainer.addView(tabs);

                // 搜索行
                LinearLayout sr = createRow();
                sr.setTag("catalog-search");
                sr.setPadding(dp(16), dp(3), dp(16), dp(3));
                // Pre-filled with the current query so a rebuild keeps the search visible; both
                // the IME search action and the button submit it.
                searchInput = createEditText("搜索影片", 1);
                searchInput.setTextSize(15);
                searchInput.setPadding(dp(12), dp(8), dp(12), dp(8));
                searchInput.setMinHeight(dp(44));
                searchInput.setMinimumHeight(dp(44));
                GradientDrawable inputBg = roundedBackground(surfaceColor, 12);
                inputBg.setStroke(dp(1), strokeColor);
                searchInput.setBackground(inputBg);
                IconDrawable si = new IconDrawable("search", hintColor);
                si.setBounds(0, 0, dp(17), dp(17));
                searchInput.setCompoundDrawablesRelative(si, null, null, null);
                searchInput.setCompoundDrawablePadding(dp(8));
                searchInput.setText(query);
                searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                searchInput.setOnEditorActionListener(new EditorActionHandler(this, 4));
                sr.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
                Button sb = createAccentButton("搜索", new MainActionRunnable(this, 19));
                sb.setTextSize(14);
                sb.setMinHeight(dp(44));
                sb.setMinimumHeight(dp(44));
                sb.setPadding(dp(10), dp(8), dp(10), dp(8));
                sb.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), roundedBackground(accentColor, 12), null));
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(68), -2);
                sp.leftMargin = dp(8);
                sr.addView(sb, sp);
                contentContainer.addView(sr);

                // 筛选操作行
                LinearLayout fr = createRow();
                fr.setTag("catalog-filters");
                fr.setPadding(dp(16), 0, dp(16), dp(5));
                // The label shows the filter count. Two filters with no search give "筛选 · 2", and
                // with a search "片库筛选 · 2".
                int ac = filters.size();
                String fl = query.isEmpty() ? "筛选" : "片库筛选";
                if (ac > 0) fl += " · " + ac;
                TextView fTab = createActionButton(fl, new MainActionRunnable(this, 16));
                IconDrawable fi = new IconDrawable("filter", hintColor);
                fi.setBounds(0, 0, dp(16), dp(16));
                fTab.setCompoundDrawablesRelative(fi, null, null, null);
                fTab.setCompoundDrawablePadding(dp(5));
                // The three buttons share the row by weights 3, 5 and 2.
                fr.addView(fTab, new LinearLayout.LayoutParams(0, -2, 3));
                // "all" is shown as 全部.
                String src = sourceFilter.equals("all") ? "全部" : sourceFilter;
                TextView srcButton = createActionButton("来源 · " + src + "  ▾", new MainActionRunnable(this, 17));
                srcButton.setTag("catalog-source");
                srcButton.setContentDescription("影片来源：" + src);
                fr.addView(srcButton, new LinearLayout.LayoutParams(0, -2, 5));
                TextView resetButton = createActionButton("重置", new MainActionRunnable(this, 18));
                resetButton.setTextColor(hintColor);
                fr.addView(resetButton, new LinearLayout.LayoutParams(0, -2, 2));
                contentContainer.addView(fr);
            } else {
                // 非片库页面标题
                contentContainer.addView(createTitle(section));
            }

            // 列表
            resultsContainer = new FrameLayout(this);
            resultsContainer.setTag("catalog-results");
            contentContainer.addView(resultsContainer, new LinearLayout.LayoutParams(-1, 0, 1));
            catalogRecycler = new RecyclerView(this, null);
            catalogRecycler.setPadding(dp(8), 0, dp(8), 0);
            catalogRecycler.setClipToPadding(false);
            // Four columns on screens at least 600dp wide, two otherwise.
            int span = getResources().getConfiguration().screenWidthDp >= 600 ? 4 : 2;
            GridLayoutManager glm = new GridLayoutManager(this, span);
            glm.setSpanSizeLookup(new MainSpanSizeLookup(this, glm));
            catalogRecycler.setLayoutManager(glm);
            // With no item animator, refreshItems swaps content without change animations.
            catalogRecycler.setItemAnimator(null);
            catalogAdapter = new CatalogAdapter(this);
            catalogRecycler.setAdapter(catalogAdapter);
            resultsContainer.addView(catalogRecycler, new FrameLayout.LayoutParams(-1, -1));
            // The skeleton, footer spinner, footer and continue button exist only in 片库;
            // setLoadState returns before touching them elsewhere.
            if (showCats) {
                skeletonView = new LoadingSkeletonView(this, darkMode);
                skeletonView.setTag("catalog-skeleton");
                skeletonView.setVisibility(View.GONE);
                resultsContainer.addView(skeletonView, new FrameLayout.LayoutParams(-1, -1));
                inlineLoadingView = new LoadingSpinnerView(this, dividerColor);
                inlineLoadingView.setTag("catalog-inline-loading");
                inlineLoadingView.setContentDescription("正在加载更多影片");
                inlineLoadingView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                inlineLoadingView.setVisibility(View.GONE);
                footerLayout = createColumn();
                footerLayout.setTag("catalog-footer");
                footerLayout.setPadding(dp(16), dp(10), dp(16), dp(12));
                LinearLayout.LayoutParams inlineLp = new LinearLayout.LayoutParams(dp(24), dp(24));
                inlineLp.gravity = Gravity.CENTER_HORIZONTAL;
                footerLayout.addView(inlineLoadingView, inlineLp);
                continueButton = createText(13, dividerColor, "继续浏览");
                continueButton.setTag("catalog-continue");
                continueButton.setGravity(Gravity.CENTER);
                continueButton.setPadding(dp(20), dp(12), dp(20), dp(12));
                continueButton.setMinHeight(dp(48));
                continueButton.setVisibility(View.GONE);
                continueButton.setOnClickListener(new MainNavClickListener(this, 1));
                // Starts at the bottom of resultsContainer; setLoadState moves it into
                // footerLayout once items exist.
                resultsContainer.addView(continueButton, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
            }
            // Starts hidden and centred over the list.
            statusText = createText(13, hintColor, "");
            statusText.setTag("catalog-status");
            statusText.setGravity(Gravity.CENTER);
            statusText.setPadding(dp(24), dp(12), dp(24), dp(12));
            statusText.setMinHeight(dp(48));
            statusText.setLineSpacing(dp(3), 1);
            statusText.setVisibility(View.GONE);
            statusText.setOnClickListener(new MainNavClickListener(this, 2));
            resultsContainer.addView(statusText,
                    new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            RecyclerView recycler = catalogRecycler;
            // A scroll listener is installed for every list section.
            MainScrollListener scrollListener = new MainScrollListener(this, 0);
            recycler.addOnScrollListener(scrollListener);

            if (showCats) {
                // A key that differs from the one restored in onCreate means the saved page and
                // scroll position belong to other results, so they are dropped.
                String nextKey = buildCatalogKey();
                if (!lastCatalogKey.equals(nextKey)) {
                    catalogPage = 0;
                    catalogLayoutState = null;
                }
                // The cached result is reused when it was built for the same key and holds at
                // least one page or a finished state (pageLoaded is also set when a search found
                // no sources). For example, switching from 收藏 back to 片库 with unchanged category,
                // source, query, filters and signature restores the items without a request.
                if (catalogState.cacheKey.equals(nextKey) && (catalogState.loadedPage > 0 || catalogState.pageLoaded)) {
                    rawItems.clear();
                    rawItems.addAll(catalogState.cachedItems);
                    loadedPage = catalogState.loadedPage;
                    hasMore = catalogState.hasMorePages;
                    reachedEnd = catalogState.reachedEnd;
                    catalogRevision = catalogState.revision;
                    pageCursors.clear();
                    pageCursors.putAll(catalogState.pageCursors);
                    // The smallest cached page number becomes the offset; with no cursors it is 0.
                    loadedOffset = pageCursors.isEmpty() ? 0 : pageCursors.firstKey();
                    seenKeys.clear();
                    seenKeys.addAll(catalogState.seenKeys);
                    nextCursor = catalogState.nextCursor;
                    // displayItems is rebuilt from the restored rawItems before setLoadState runs,
                    // because setLoadState checks whether displayItems is empty.
                    groupCatalogItems();
                    setLoadState(catalogState.loadState, catalogState.statusType, catalogState.statusText);
                    catalogPage = 0;
                    // The saved list position is applied in a posted runnable, after this pass has
                    // attached the adapter and its items.
                    Parcelable restored = catalogState.listState;
                    catalogLayoutState = restored;
                    if (restored != null) {
                        catalogLayoutState = null;
                        catalogRecycler.post(new ActionRunnable(this, catalogRecycler, restored, 1));
                    }
                } else {
                    // With no matching cache, loading starts from page 1.
                    loadSectionItems();
                }
            } else {
                // 收藏 and 历史 read their local arrays.
                loadSectionItems();
            }
        }

        // 底部导航
        LinearLayout nav = createRow();
        nav.setPadding(dp(12), dp(4), dp(12), dp(6));
        nav.setBackgroundColor(surfaceColor);
        String[] sections = {"片库", "收藏", "历史", "我的"};
        String[] icons = {"home", "heart", "history", "user"};
        for (int i = 0; i < sections.length; i++) {
            String label = sections[i];
            // The current section gets an accent-coloured icon and text and a rounded selected
            // background.
            boolean current = label.equals(section);
            LinearLayout item = createColumn();
            item.setGravity(Gravity.CENTER);
            ImageView nav_icon = new ImageView(this);
            nav_icon.setImageDrawable(new IconDrawable(icons[i], current ? dividerColor : hintColor));
            item.addView(nav_icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView tv = createText(11, current ? dividerColor : hintColor, label);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, dp(3), 0, 0);
            item.addView(tv);
            item.setContentDescription(label);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x224B91E8), current ?
                    roundedBackground(selectedColor, 16) : null, null));
            item.setOnClickListener(new MainClickListener(this, label, 0));
            tv.setOnClickListener(new ClickRelay(item, 11));
            LinearLayout.LayoutParams navParams =
                    new LinearLayout.LayoutParams(0, dp(54), 1);
            navParams.setMargins(dp(4), 0, dp(4), 0);
            nav.addView(item, navParams);
        }
        rootLayout.addView(nav);
    }

    /**
     * Stores the list scroll position in the ViewModel, but only in 片库 and only when the cache
     * belongs to the current key, so a position is not saved against other results.
     */
    public final void saveCatalogScroll() {
        if (!section.equals("片库") || catalogState == null || !catalogState.cacheKey.equals(buildCatalogKey()) || catalogRecycler == null)
            return;
        if (catalogRecycler.getLayoutManager() != null)
            catalogState.listState = catalogRecycler.getLayoutManager().onSaveInstanceState();
    }

    /**
     * Cache key of the catalog view: category, source, query, filters with keys sorted by the
     * TreeMap, and the registry signature for the category, joined by "|". With no query and no
     * filters it reads "anime|all||{}|" followed by the signature, so a change in any part misses
     * the cache.
     */
    public final String buildCatalogKey() {
        return category + "|" + sourceFilter + "|" + query + "|" + new JSONObject(new TreeMap<>(filters)).toString() + "|" + catalogSources.signature(category);
    }

    /**
     * Also resets syncRetryCount even when no dialog is open.
     */
    public final void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        syncRetryCount = 0;
    }

    /**
     * Validates and applies the search box text, then rebuilds; a blank box clears the search.
     */
    public final void submitSearch() {
        if (requireLogin()) return;
        String text = searchInput.getText().toString().trim();
        // A text longer than 80 characters after trimming is rejected with a toast, and nothing
        // changes.
        if (text.length() > 80) {
            showToast("搜索词最多 80 个字");
            return;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // 按名称搜索时不携带片库筛选条件
        if (!text.isEmpty() && !filters.isEmpty()) {
            filters.clear();
            showToast("搜索按名称匹配，已清除片库筛选条件");
        }
        query = text;
        // Emptying cacheKey makes the rebuild miss the cache, so submitting the same text again
        // still refetches.
        catalogState.cacheKey = "";
        catalogPage = 0;
        catalogLayoutState = null;
        rebuildViews();
    }

    /**
     * Compact single-line button for the filter row, ellipsized when the label is long.
     */
    public final Button createActionButton(String text, Runnable cb) {
        Button v = createButton(text, cb);
        v.setTextSize(13);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setPadding(dp(8), dp(7), dp(8), dp(7));
        v.setMinHeight(dp(44));
        v.setMinimumHeight(dp(44));
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x184B91E8), roundedBackground(bgColor, 10),
                null));
        return v;
    }

    /**
     * Source id used to check filter support; a source that cannot be browsed counts as "all".
     */
    public final String resolveSourceFilter() {
        return catalogSources.canBrowse(category, sourceFilter) ? sourceFilter : "all";
    }

    /**
     * The application object supplies the sync controller; the cast requires the application class
     * to be DuskApp.
     */
    public final MediaLibrarySync getSyncController() {
        return ((DuskApp) getApplication()).downloadController();
    }

    /**
     * Starts one catalog request: a multi-source search when query is set, otherwise one browse
     * page. reset matters only for browsing, where it asks for page 1.
     */
    public final void loadCatalogPage(boolean reset) {
        // A pending load wins; rebuildViews clears loading before it reaches this method.
        if (loading) return;
        catalogTasks.cancelAll();
        // The new generation is captured as g and passed to every callback of this load.
        final int g = ++generation;
        loading = true;
        reachedEnd = false;
        final String cat = category, source = sourceFilter;
        if (!query.isEmpty()) {
            final String searchQuery = query;
            // Searching with "all" fans out to every source id for the category; otherwise only
            // the chosen source is asked.
            final String[] srcs = sourceFilter.equals("all") ? getAvailableSources() : new String[]{sourceFilter};
            // One-element array shared by all handlers as a mutable counter, starting at the
            // number of sources.
            final int[] pend = {srcs.length};
            // With no sources there is nothing to wait for. The load ends at once with state 4 and
            // a tap-to-retry message, and saveCatalogState(true) marks the cache complete so a
            // rebuild restores that message.
            if (srcs.length == 0) {
                loading = false;
                hasMore = false;
                setLoadState(4, 2, "暂无可用来源 · 点击重试");
                saveCatalogState(true);
                return;
            }
            // sr and ord are shared by every handler of this search; ord keeps insertion order.
            HashMap<String, JSONArray> sr = new HashMap<>();
            LinkedHashMap<String, JSONArray> ord = new LinkedHashMap<>();
            setLoadState(1, 1, "");
            for (String src : srcs) {
                session.get("/mp4player/api/search?category=" + cat + "&source=" + ApiClient.urlEncode(src) + "&q=" + ApiClient.urlEncode(searchQuery), catalogTasks,
                        new app.download.SearchResultHandler(this, g, sr, src, ord, pend, srcs, searchQuery));
            }
        } else {
            // 当前页码：nextPage 大于 0 时使用它，否则用 loadedPage+1
            int p = nextPage > 0 ? nextPage : (reset ? 1 : (loadedPage + 1));
            nextPage = 0;
            StringBuilder u = new StringBuilder("/mp4player/api/catalog?category=").append(cat).append("&source=").append(ApiClient.urlEncode(source)).append("&page=").append(p);
            // Filter values are URL-encoded and appended in the map's insertion order.
            for (Map.Entry<String, String> e : filters.entrySet())
                u.append('&').append(e.getKey()).append('=').append(ApiClient.urlEncode(e.getValue()));
            setLoadState(1, 1, "");
            // The page number and source are passed along so the reply can be attributed to this
            // page.
            session.get(u.toString(), catalogTasks, new VideoPageCallback(this, g, p, source, 0));
        }
    }

    /**
     * The list is ordered relay, direct, automatic, so preference 0 maps to index 2, 1 maps to 1,
     * and any other value maps to 0.
     */
    public final void showPlaybackLineDialog() {
        int pref = PlayerAppUtils.getNetworkPreference(this);
        int checked = pref == 0 ? 2 : pref == 1 ? 1 : 0;
        new AlertDialog.Builder(this).setTitle("播放线路").setSingleChoiceItems(new String[]{"服务器中转", "手机直连", "自动（直连优先，失败后中转）"}, checked, new MainDialogClickListener(this, 7)).setNegativeButton("取消", null).show();
    }

    /**
     * Guests are stopped by requireLogin; otherwise AccountActivity opens with the page name as an
     * extra.
     */
    public final void openAccountPage(String page) {
        if (requireLogin()) return;
        startActivity(new Intent(this, AccountActivity.class).putExtra("page", page));
    }

    /**
     * Scroll is saved while section still names the old page, because saveCatalogScroll acts only
     * for 片库. After the rebuild, the library sections also ask the sync controller to refetch.
     */
    public final void switchSection(String targetSection) {
        saveCatalogScroll();
        section = targetSection;
        rebuildViews();
        if (targetSection.equals("收藏") || targetSection.equals("历史") || targetSection.equals("我的")) {
            getSyncController().fetchLibrary(true);
        }
    }

    /**
     * Rebuilds the 我的 page. With preserve set, the old scroll offset is reapplied to the new
     * ScrollView.
     */
    public final void refreshProfileView(boolean preserve) {
        if (!section.equals("我的")) {
            return;
        }
        // Read before the rebuild replaces profileScroll; 0 when not preserving or when no page
        // exists.
        final int preservedScroll = preserve && profileScroll != null ? profileScroll.getScrollY() : 0;
        rebuildViews();
        final ScrollView s = profileScroll;
        // Restored in a posted task so it runs after this rebuild; an offset of 0 needs nothing.
        if (preservedScroll > 0 && s != null)
            s.post(new androidx.activity.DeferredTask(this, s, preservedScroll, 4));
    }

    /**
     * 供 onResume 后台静默刷新源列表，不阻塞加载
     * 5 分钟内已刷新则跳过
     */
    public final void requestSourcesIfStale() {
        // elapsedRealtime keeps wall-clock changes out of the 300000 ms (5 minute) window. A
        // lastFetchTime of 0 means never fetched, so the request goes out.
        long now = SystemClock.elapsedRealtime();

        if (sourcesLoading
                || (catalogState.lastFetchTime > 0 && now - catalogState.lastFetchTime < 300000)) {
            return;
        }
        // Flag and id are set before the request, so overlapping calls return early and an older
        // reply can be recognised.
        sourcesLoading = true;
        final int g = ++sourcesRequestId;
        sourceTasks.cancelAll();
        session.get("/mp4player/api/sources", sourceTasks, new PlayerCallback2(g, 1, this));
    }

    /**
     * Discards all paging state and shown items, then fills the list for the current section:
     * local arrays for 收藏 and 历史, and a fresh page-1 request for 片库.
     */
    public final void loadSectionItems() {
        catalogTasks.cancelAll();
        generation++;
        loadedPage = 0;
        hasMore = true;
        reachedEnd = false;
        catalogRevision = 0;
        loadedOffset = 0;
        nextPage = 0;
        pageCursors.clear();
        seenKeys.clear();
        nextCursor = "";
        rawItems.clear();
        displayItems.clear();
        // The adapter is refreshed with the empty list first, so old cards disappear before data
        // arrives.
        catalogAdapter.refreshItems();
        if (!section.equals("片库")) {
            JsonStore s = new JsonStore(this, session);
            // 收藏 reads "favorites"; every other non-片库 section reaching here reads "history". Null
            // entries are skipped.
            JSONArray a = s.readArrayPref(section.equals("收藏") ? "favorites" : "history");
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.optJSONObject(i);
                if (x != null) displayItems.add(x);
            }
            catalogAdapter.refreshItems();
            statusText.setText(displayItems.isEmpty() ? "暂无记录" : "共 " + displayItems.size() + " 项");
            statusText.setVisibility(View.VISIBLE);
            // 列表为空时居中显示，否则放在列表上方
            if (displayItems.isEmpty()) {
                if (statusText.getParent() != resultsContainer) {
                    ((ViewGroup) statusText.getParent()).removeView(statusText);
                    resultsContainer.addView(statusText, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
                }
            } else {
                if (statusText.getParent() != contentContainer) {
                    ((ViewGroup) statusText.getParent()).removeView(statusText);
                    contentContainer.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            // Appends the sync status to the count text.
            refreshSyncStatus();
        } else {
            // The cache is reset to the new key before loading, so a rebuild during the request
            // does not restore items from the previous key; loadedPage 0 with pageLoaded false
            // fails the restore test.
            catalogState.cacheKey = buildCatalogKey();
            catalogState.cachedItems.clear();
            catalogState.loadedPage = 0;
            catalogState.listState = null;
            catalogState.pageLoaded = false;
            loadCatalogPage(true);
        }
    }

    /**
     * Copies the live catalog state into the ViewModel under the current key. complete becomes
     * pageLoaded, which lets rebuildViews restore a result even while loadedPage is still 0.
     */
    public final void saveCatalogState(boolean complete) {
        catalogState.cacheKey = buildCatalogKey();
        catalogState.cachedItems.clear();
        catalogState.cachedItems.addAll(rawItems);
        catalogState.loadedPage = loadedPage;
        catalogState.hasMorePages = hasMore;
        catalogState.statusText = statusMessage;
        catalogState.loadState = loadState;
        catalogState.statusType = statusType;
        catalogState.reachedEnd = reachedEnd;
        catalogState.revision = catalogRevision;
        catalogState.pageLoaded = complete;
        catalogState.pageCursors.clear();
        catalogState.pageCursors.putAll(pageCursors);
        catalogState.seenKeys.clear();
        catalogState.seenKeys.addAll(seenKeys);
        catalogState.nextCursor = nextCursor;
    }

    /**
     * 将 rawItems 按分类、标题与季数分组，每组输出一条合并记录，并附带 variants、sourceCount、variantCount 与 groupKey。
     */
    public final void groupCatalogItems() {
        // The output list is displayItems itself, cleared first; groups keep the order in which
        // their first member appeared.
        ArrayList<JSONObject> items = displayItems;
        items.clear();
        String cat = category;
        String src = sourceFilter;
        ArrayList<TitleGroup> groups = new ArrayList<>();
        LinkedHashMap<String, TitleGroup> groupsByKey = new LinkedHashMap<>();
        // Only candidates for which markSeen on this set returns true are grouped. This set spans
        // all raw items, unlike candidateKeys below, which is per record.
        HashSet seen = new HashSet<>();
        ArrayList<JSONObject> source = rawItems;
        int size = source.size();
        int index = 0;
        while (index < size) {
            Object entry = source.get(index);
            index++;
            JSONObject item = (JSONObject) entry;
            if (item == null) {
                continue;
            }
            // 收集记录本身以及 variants / alternatives 中的条目
            JSONArray candidates = new JSONArray();
            // The record itself is copied first, then the entries of variants and alternatives,
            // each only when markSeen on this per-record set returns true.
            HashSet candidateKeys = new HashSet<>();
            if (VideoTitleParser.markSeen(candidateKeys, item)) {
                candidates.put(VideoTitleParser.copy(item));
            }
            String[] nestedKeys = {"variants", "alternatives"};
            for (int k = 0; k < 2; k++) {
                JSONArray nested = item.optJSONArray(nestedKeys[k]);
                if (nested != null) {
                    for (int n = 0; n < nested.length(); n++) {
                        JSONObject variant = nested.optJSONObject(n);
                        if (variant != null && VideoTitleParser.markSeen(candidateKeys, variant)) {
                            candidates.put(VideoTitleParser.copy(variant));
                        }
                    }
                }
            }
            for (int c = 0; c < candidates.length(); c++) {
                JSONObject candidate = candidates.optJSONObject(c);
                // Candidates not matching the chosen source are dropped. A missing category is
                // filled with the current one so the group key below has one.
                if (candidate != null && VideoTitleParser.matchesSource(candidate, src)) {
                    if (VideoTitleParser.optTrimmed(candidate, "category").isEmpty()) {
                        try {
                            candidate.put("category", cat);
                        } catch (Exception e) {}
                    }
                    // identity and hasId are computed before markSeen for use in the fallback key
                    // when the record lacks a primary or secondary key.
                    Object identity = VideoTitleParser.buildKey(candidate);
                    boolean hasId = !(VideoTitleParser.optTrimmed(candidate, "id").isEmpty() && VideoTitleParser.optTrimmed(candidate, "key").isEmpty());
                    if (VideoTitleParser.markSeen(seen, candidate)) {
                        String itemCategory = VideoTitleParser.optTrimmed(candidate, "category");
                        if (itemCategory.isEmpty()) {
                            itemCategory = cat;
                        }
                        // The group key is category|primaryKey|secondaryKey| followed by the title
                        // part.
                        StringBuilder keyBuilder = new StringBuilder().append(itemCategory).append("|").append(VideoTitleParser.primaryKey(candidate))
                                .append("|").append(VideoTitleParser.secondaryKey(candidate)).append("|");
                        // The season comes from "season", or from "season_number" when that is
                        // blank, and is turned into a key part in up to three tries: simplify,
                        // Chinese numeral conversion, then plain normalize.
                        String season = VideoTitleParser.optTrimmed(candidate, "season");
                        if (season.isEmpty()) {
                            season = VideoTitleParser.optTrimmed(candidate, "season_number");
                        }
                        String titlePart = VideoTitleParser.simplify(VideoTitleParser.normalize(VideoTitleParser.optTrimmed(candidate, "title")));
                        String seasonPart = VideoTitleParser.simplify(VideoTitleParser.normalize(season));
                        if (seasonPart.isEmpty() && !season.isEmpty()) {
                            seasonPart = VideoTitleParser.chineseToArabic(VideoTitleParser.normalize(season));
                        }
                        if (seasonPart.isEmpty()) {
                            seasonPart = VideoTitleParser.normalize(season);
                        }
                        // With a season the title part becomes "season/title"; for example, season
                        // part "2" and title part "abc" give "2/abc". If the title is empty or
                        // equals the season, only the season is used.
                        if (!seasonPart.isEmpty()) {
                            if (!titlePart.isEmpty() && !titlePart.equals(seasonPart)) {
                                titlePart = seasonPart + "/" + titlePart;
                            } else {
                                titlePart = seasonPart;
                            }
                        }
                        String groupKey = keyBuilder.append(titlePart).toString();
                        // 缺少分组键时按记录标识（无标识时按组序号）单独成组
                        if (VideoTitleParser.primaryKey(candidate).isEmpty() || VideoTitleParser.secondaryKey(candidate).isEmpty()) {
                            StringBuilder fallback = new StringBuilder().append(groupKey).append("|unknown:");
                            if (!hasId) {
                                identity = groups.size();
                            }
                            groupKey = fallback.append(identity).toString();
                        }
                        TitleGroup group = groupsByKey.get(groupKey);
                        // Sources are normalised before being added to the group's source
                        // collection.
                        String sourceName = VideoTitleParser.normalizeSource(candidate.optString("source"));
                        if (group == null) {
                            group = new TitleGroup(groupKey);
                            groupsByKey.put(groupKey, group);
                            groups.add(group);
                        }
                        group.items.add(candidate);
                        group.sources.add(sourceName);
                    }
                }
            }
        }
        ArrayList<JSONObject> grouped = new ArrayList<>();
        int groupCount = groups.size();
        int g = 0;
        // The second pass builds one merged record per group.
        while (g < groupCount) {
            Object entry = groups.get(g);
            g++;
            TitleGroup group = (TitleGroup) entry;
            ArrayList variants = group.items;
            // Members are ordered by SourceIndexFunction, and the first becomes the base of the
            // merged record. Every member, including the first, is also copied into "variants".
            variants.sort(Comparator.comparingInt(new SourceIndexFunction()));
            JSONObject merged = VideoTitleParser.copy((JSONObject) variants.get(0));
            JSONArray variantArray = new JSONArray();
            int variantCount = variants.size();
            int v = 0;
            while (v < variantCount) {
                Object variant = variants.get(v);
                v++;
                variantArray.put(VideoTitleParser.copy((JSONObject) variant));
            }
            // Only the first part returned by splitTitleTags is kept as the shown title.
            String title = VideoTitleParser.splitTitleTags(VideoTitleParser.optTrimmed(merged, "title"))[0];
            try {
                merged.put("title", title);
            } catch (Exception e) {}
            try {
                merged.put("variants", variantArray);
            } catch (Exception e) {}
            // sourceCount is the size of the group's sources collection and variantCount is the
            // number of members. A failed JSON put is ignored and leaves that field unset.
            Integer sourceCount = group.sources.size();
            try {
                merged.put("sourceCount", sourceCount);
            } catch (Exception e) {}
            Integer mergedCount = variantArray.length();
            try {
                merged.put("variantCount", mergedCount);
            } catch (Exception e) {}
            String key = group.key;
            try {
                merged.put("groupKey", key);
            } catch (Exception e) {}
            grouped.add(merged);
        }
        items.addAll(grouped);
        catalogAdapter.refreshItems();
    }

    /**
     * Pushes the sync controller's current text to whichever views exist. In 收藏 and 历史 the status
     * line reads "共 N 项 · " or "暂无记录 · " followed by the sync text and stays tappable.
     */
    public final void refreshSyncStatus() {
        TextView view = syncStatusView;
        if (view != null) {
            view.setText(getSyncController().getSyncStatusText());
        }
        if (statusText != null && (section.equals("收藏") || section.equals("历史"))) {
            statusText.setText(new StringBuilder()
                    .append(displayItems.isEmpty() ? "暂无记录" : "共 " + displayItems.size() + " 项")
                    .append(" · ").append(getSyncController().getSyncStatusText()).toString());
            statusText.setEnabled(true);
            statusText.setClickable(true);
        }
    }

    /**
     * When the user's prefs lack the "sync-has-held" flag, it refetches the library; otherwise it
     * offers a choice between the local changes and the cloud records.
     */
    public final void resolveSyncConflict() {
        final String userId = JsonStore.resolveUserId(session);
        JsonStore p = new JsonStore(this, userId);
        if (!p.prefs.getBoolean("sync-has-held", false)) {
            getSyncController().fetchLibrary(true);
            return;
        }
        new AlertDialog.Builder(this).setTitle("处理同步冲突").setItems(new String[]{"使用本机修改", "保留云端记录"}, new SyncHeldMergeListener(this, userId, p)).setNegativeButton("暂不处理", null).show();
    }

    // ─── 筛选状态 ─────────────────────────────────────────────

    public final void addFilterSpinner(LinearLayout filtersCol, LinkedHashMap<String, String> filters, String key, String label, String[] pairs) {

        // Non-order filters the source cannot use are removed from the given map and get no
        // spinner. Order is always shown, with only its supported values.
        if (!key.equals("order")
                && !catalogSources.supportsFilter(category, resolveSourceFilter(), key, "")) {
            filters.remove(key);
            return;
        }
        // 排序项只保留当前来源支持的选项
        ArrayList<String> valid = new ArrayList<>();
        // Each pair is "value|label". For order, every value is checked against the source; other
        // keys were accepted as a whole above.
        for (String pair : pairs) {
            if (!key.equals("order")
                    || catalogSources.supportsFilter(category, resolveSourceFilter(), key, pair.split("\\|")[0]))
                valid.add(pair);
        }
        filtersCol.addView(createText(13, hintColor, label));
        // Slot 0 is the "全部" choice with an empty value. For example, pairs {"new|最新","hot"} give
        // values ["", "new", "hot"] and labels ["全部", "最新", "hot"]; a pair without a label shows
        // its value.
        String[] vals = new String[valid.size() + 1], opts = new String[valid.size() + 1];
        vals[0] = "";
        opts[0] = "全部";
        for (int i = 0; i < valid.size(); i++) {
            String[] parts = valid.get(i).split("\\|");
            vals[i + 1] = parts[0];
            opts[i + 1] = parts.length > 1 ? parts[1] : parts[0];
        }
        Spinner sp = new Spinner(this);
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, opts));
        // A stored value not among the options gives -1, which selects 全部.
        int prev = Arrays.asList(vals).indexOf(filters.getOrDefault(key, ""));
        sp.setSelection(Math.max(0, prev));
        sp.setOnItemSelectedListener(new app.download.FilterSelectListener(filters, key, vals));
        filtersCol.addView(sp);
    }

    /**
     * Records the state even when no catalog views exist, so saveCatalogState can store it, then
     * brings the 片库 widgets in line with it.
     */
    public final void setLoadState(int state, int type, String message) {
        this.loadState = state;
        this.statusMessage = message;
        this.statusType = type;
        // Other sections, and screens whose views are not built, stop here.
        if (statusText == null || !section.equals("片库")) return;
        boolean empty = displayItems.isEmpty();
        boolean isInitLoading = loadState == 1;
        // 状态 1 与 2 不显示状态文字
        boolean showStatus = !isInitLoading && loadState != 2;
        // A load on an empty list shows the skeleton and makes the list INVISIBLE, so the list
        // keeps its size.
        skeletonView.setVisibility(isInitLoading && empty ? View.VISIBLE : View.GONE);
        catalogRecycler.setVisibility(isInitLoading && empty ? View.INVISIBLE : View.VISIBLE);
        // 已有内容时在 footer 中显示加载动画
        LoadingSpinnerView spinner = inlineLoadingView;
        // A load with items present shows the footer spinner instead.
        spinner.running = isInitLoading && !empty;
        spinner.updateAnimation();
        spinner.invalidate();
        inlineLoadingView.setVisibility(isInitLoading && !empty ? View.VISIBLE : View.GONE);
        // 确保 statusText 位置正确
        if (empty) {
            // An empty list shows the status centred in the results; once items exist, the status
            // joins the footer under the list.
            if (statusText.getParent() != resultsContainer) {
                ((ViewGroup) statusText.getParent()).removeView(statusText);
                resultsContainer.addView(statusText, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            }
        } else {
            if (statusText.getParent() != footerLayout) {
                ((ViewGroup) statusText.getParent()).removeView(statusText);
                footerLayout.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        statusText.setText(showStatus ? statusMessage : "");
        statusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        // A status of type 1 is informational and cannot be tapped; other types are enabled,
        // clickable and focusable.
        statusText.setEnabled(showStatus && statusType != 1);
        statusText.setClickable(showStatus && statusType != 1);
        statusText.setFocusable(showStatus && statusType != 1);
        statusText.setTextColor(statusType == 1 ? hintColor : dividerColor);
        statusText.setContentDescription(showStatus ? statusMessage : null);
        // 继续浏览按钮：仅在非搜索、仍有下一页且 statusType 为 4 时显示
        boolean showContinue = showStatus && statusType == 4
                && hasMore && query.isEmpty();
        // 确保 continueButton 位置正确
        if (empty) {
            if (continueButton.getParent() != resultsContainer) {
                ((ViewGroup) continueButton.getParent()).removeView(continueButton);
                resultsContainer.addView(continueButton, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
            }
        } else {
            if (continueButton.getParent() != footerLayout) {
                ((ViewGroup) continueButton.getParent()).removeView(continueButton);
                footerLayout.addView(continueButton, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        continueButton.setVisibility(showContinue ? View.VISIBLE : View.GONE);
        continueButton.setEnabled(showContinue);
        // footer viewType 状态变化 → 强制刷新
        boolean nextFooter = !empty && (isInitLoading || showStatus);
        if (footerVisible != nextFooter) {
            footerVisible = nextFooter;
            catalogAdapter.refreshItems();
        }
    }

    /**
     * Browsing offers only the sources that isBrowsable accepts for the category; searching offers
     * every source id.
     */
    public final String[] getAvailableSources() {
        if (query.isEmpty()) {
            SourceRegistry registry = this.catalogSources;
            String cat = category;
            ArrayList<String> available = new ArrayList<>();
            for (String s : registry.sourceIds(cat)) {
                if (registry.isBrowsable(cat, s)) {
                    available.add(s);
                }
            }
            return available.toArray(new String[0]);
        }
        return catalogSources.sourceIds(category);
    }

    /**
     * Item 0 stands for "all", and its label depends on the category being "anime" with "MXdm" in
     * the list. Selection: "all" gives 0, a listed source gives its index plus 1, and an unlisted
     * one gives -1 + 1 = 0.
     */
    public final void showSourcePicker() {
        final String[] sources = getAvailableSources();
        final String[] labels = new String[sources.length + 1];
        boolean anime = category.equals("anime") && Arrays.asList(sources).contains("MXdm");
        labels[0] = anime ? "全部（MX 优先）" : "全部";
        System.arraycopy(sources, 0, labels, 1, sources.length);
        int current = sourceFilter.equals("all") ? 0 : Arrays.asList(sources).indexOf(sourceFilter) + 1;
        new AlertDialog.Builder(this)
                .setTitle("影片来源")
                .setSingleChoiceItems(labels, Math.max(0, current), new MultiDialogClickListener(this, sources, 6))
                .setNeutralButton("刷新来源", new MainDialogClickListener(this, 8))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Browsing requires canBrowse for the pair; searching accepts "all" or any source id of the
     * category.
     */
    public final boolean isSourceFilterUnavailable() {
        return (query.isEmpty() ? !catalogSources.canBrowse(category, sourceFilter)
                : !(sourceFilter.equals("all") || Arrays.asList(catalogSources.sourceIds(category)).contains(sourceFilter)));
    }

    /**
     * Clickable column with a large value and a label; clicks on either child are relayed to the
     * card, which runs cb.
     */
    public final LinearLayout createStatCard(String id, String value, String label, String a11y, Runnable cb) {
        LinearLayout card = createColumn();
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(4), dp(14), dp(4), dp(14));
        card.setMinimumHeight(dp(88));
        TextView count = PlayerAppUtils.createTextView(this, value, 25, textColor);
        count.setTag(id);
        count.setGravity(Gravity.CENTER);
        count.setTypeface(null, Typeface.BOLD);
        card.addView(count, new LinearLayout.LayoutParams(-1, -2));
        TextView text = PlayerAppUtils.createTextView(this, label, 13, hintColor);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dp(4), 0, 0);
        card.addView(text, new LinearLayout.LayoutParams(-1, -2));
        card.setContentDescription(a11y);
        card.setClickable(true);
        card.setFocusable(true);
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x224B91E8), null, null));
        card.setOnClickListener(new RunnableClickListener(cb, 3));
        count.setOnClickListener(new ClickRelay(card, 12));
        text.setOnClickListener(new ClickRelay(card, 13));
        return card;
    }

    public final void pruneInvalidFilters() {
        // Removes every entry the MatchFilter predicate matches; called before each key is built.
        filters.entrySet().removeIf(new MatchFilter(this, 0));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the M3U file pick (request 31) only when an OK result with data comes back; any
        // other result is ignored.
        if (requestCode == 31 && resultCode == RESULT_OK && data != null) {
            PlaylistViewModel importer = m3uImporter;
            Context appContext = getApplicationContext();
            Uri uri = data.getData();
            // 只接受 content:// 形式的设备文件
            if (uri != null && "content".equals(uri.getScheme())) {
                // The opener wraps the resolver and the uri for the loader.
                ContentResolver resolver = appContext.getApplicationContext().getContentResolver();
                DeferredCall opener = new DeferredCall(resolver, uri, 6);
                // A running load is cancelled before a new one starts.
                importer.cancelLoad();
                // When loadPermits.tryAcquire fails, the import ends at once in state 4 with a
                // retry message.
                if (!PlaylistViewModel.loadPermits.tryAcquire()) {
                    importer.state = 4;
                    importer.message = "文件读取仍在结束，请稍后重试";
                    importer.notifyController();
                    return;
                }
                importer.state = 2;
                importer.message = "";
                importer.items = Collections.EMPTY_LIST;
                PlaylistLoader task = new PlaylistLoader(importer, opener);
                importer.loader = task;
                importer.notifyController();
                try {
                    // The 30 second timeout is scheduled before the parse is submitted. If the
                    // task is already marked cancelled at that point, its future is cancelled too.
                    task.timeoutFuture = PlaylistViewModel.scheduler.schedule(new PlaylistTimeout(importer, task, 0), 30L, TimeUnit.SECONDS);
                    task.downloadFuture = PlaylistViewModel.parseExecutor.submit(task);
                    if (task.cancelled) {
                        task.downloadFuture.cancel(true);
                    }
                    return;
                } catch (RejectedExecutionException e) {
                    importer.loader = null;
                    task.release();
                    importer.state = 4;
                    importer.message = "文件读取仍在结束，请稍后重试";
                    importer.notifyController();
                    return;
                }
            }
            // A missing uri or a non-content scheme ends the import with a prompt to pick a device
            // file.
            importer.cancelLoad();
            importer.state = 4;
            importer.message = "请选择设备中的 M3U 文件";
            importer.notifyController();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        boolean launcherStart = intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
        // 仅进程内首次从桌面冷启动时播放启动动画
        boolean coldStart = !StartupController.sEnabled && savedInstanceState == null && launcherStart;
        // Set right after being read, so only the first onCreate in the process can see it false.
        StartupController.sEnabled = true;
        // Theme and splash screen are set before super.onCreate, as SplashScreen must be installed
        // before that call.
        setTheme(PlayerAppUtils.isDarkMode(this) ? R.style.AppTheme_Starting_Dark
                : R.style.AppTheme_Starting_Light);
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        startupController = new StartupController(this, splash, coldStart);
        super.onCreate(savedInstanceState);
        // A recreated activity restores its catalog selection from the bundle; a fresh start may
        // take the category from a deep link.
        if (savedInstanceState != null) {
            category = savedInstanceState.getString("category", "anime");
            section = savedInstanceState.getString("section", "片库");
            query = savedInstanceState.getString("query", "");
            sourceFilter = savedInstanceState.getString("source", "all");
            // Malformed filter JSON is ignored, and keys read before the failure stay.
            try {
                JSONObject saved = new JSONObject(savedInstanceState.getString("filters", "{}"));
                Iterator<String> keys = saved.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    filters.put(key, saved.optString(key));
                }
            } catch (Exception e) {}
        } else {
            DeepLinkTarget dl = PlayerAppUtils.parseDeepLink(getIntent());
            if (dl != null) {
                category = (String) dl.category;
                if (dl.hasPlayback) {
                    showToast("此链接的播放参数仅适用于网页，请在片库选择影片");
                }
            }
        }
        // Both ViewModels are obtained before anything reads catalogSources; the registry object
        // is shared with catalogState.
        catalogState = (CatalogViewModel) new ViewModelProvider(this).get(CatalogViewModel.class);
        m3uImporter = (PlaylistViewModel) new ViewModelProvider(this).get(PlaylistViewModel.class);
        catalogSources = catalogState.sourceRegistry;
        if (isSourceFilterUnavailable()) {
            sourceFilter = "all";
        }
        // A restored search drops filters, as submitSearch does.
        if (!query.isEmpty()) {
            filters.clear();
        }
        pruneInvalidFilters();
        // lastCatalogKey is set only here, after sanitising, so rebuildViews keeps the saved page
        // and layout only if the key still matches.
        if (savedInstanceState != null) {
            catalogPage = savedInstanceState.getInt("catalogPage", 0);
            catalogLayoutState = savedInstanceState.getParcelable("catalogLayout");
            lastCatalogKey = buildCatalogKey();
        }
        rebuildViews();
        StartupController controller = startupController;
        // The splash is taken once. The exit listener is attached only when the controller has
        // usesActivityClock set and is not finished.
        SplashScreen pending = (SplashScreen) controller.source;
        controller.source = null;
        if (pending != null && controller.usesActivityClock && !controller.finished) {
            CallbackDispatcher exitAction = new CallbackDispatcher(controller, 12);
            pending.setOnExitAnimationListener(exitAction);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle b) {
        // Scroll state is saved first so the catalogLayout entry includes the current position.
        saveCatalogScroll();
        b.putString("category", category);
        b.putString("section", section);
        b.putString("query", query);
        b.putString("source", sourceFilter);
        b.putString("filters", new JSONObject(filters).toString());
        // Page and layout are stored only when the cache matches the current key.
        if (catalogState != null && catalogState.cacheKey.equals(buildCatalogKey())) {
            b.putInt("catalogPage", catalogState.loadedPage);
            b.putParcelable("catalogLayout", catalogState.listState);
        }
        super.onSaveInstanceState(b);
    }

    @Override
    public final void onDestroy() {
        // Closes startup handling, cancels all four task owners and bumps every counter, so
        // callbacks that still arrive find newer values.
        StartupController controller = startupController;
        if (controller != null) {
            controller.finished = true;
            controller.source = null;
            controller.reset();
        }
        catalogTasks.cancelAll();
        sourceTasks.cancelAll();
        messageTasks.cancelAll();
        sessionTasks.cancelAll();
        sourcesRequestId++;
        requestEpoch++;
        generation++;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DeepLinkTarget dl = PlayerAppUtils.parseDeepLink(intent);
        // Only a recognised deep link changes anything; otherwise the screen stays as it is.
        if (dl != null) {
            String rawCat = (String) dl.category;
            // The stored intent is replaced, so later getIntent calls see a catalog link for the
            // chosen category rather than the link just received.
            setIntent(new Intent(this, MainActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://player.example/mp4player/?category=" + rawCat)));
            // Scroll is saved before the screen is reset to a plain catalog view of the linked
            // category.
            saveCatalogScroll();
            category = rawCat;
            section = "片库";
            sourceFilter = "all";
            query = "";
            filters.clear();
            catalogPage = 0;
            catalogLayoutState = null;
            rebuildViews();
            if (dl.hasPlayback) showToast("此链接的播放参数仅适用于网页，请在片库选择影片");
        }
    }

    @Override
    public final void onPause() {
        // Saves scroll, cancels the session and message requests, and bumps requestEpoch so it no
        // longer equals the epoch given to the last session request.
        saveCatalogScroll();
        sessionTasks.cancelAll();
        messageTasks.cancelAll();
        requestEpoch++;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // If the system theme no longer matches darkMode, the rest of onResume is skipped.
        if (darkMode != PlayerAppUtils.isDarkMode(this)) {
            return;
        }
        UpdateManager u = UpdateManager.getInstance(this);
        // The update check is skipped while busy. It runs when never checked, when the clock is
        // behind the last check, or when 43200000 ms (12 hours) have passed.
        if (!u.state.isBusy()) {
            long now = System.currentTimeMillis();
            long lastCheck = u.prefs.getLong("last_check", 0L);
            // 12 小时内不重复检查更新
            if (lastCheck <= 0L || now < lastCheck || now - lastCheck >= 43200000L) {
                // The weak reference keeps the pending check from holding the activity.
                WeakReference<MainActivity> reference = new WeakReference<>(this);
                u.checkForUpdates(new DeferredCall(reference, u, 2));
            }
        }
        requestSourcesIfStale();

        // The first resume follows the build done in onCreate. Later resumes rebuild 我的 with its
        // scroll kept and 收藏/历史 fully, while 片库 is left as it is.
        if (!hasResumed) {
            hasResumed = true;
        } else if (section.equals("我的")) {
            refreshProfileView(true);
        } else if (!section.equals("片库")) {
            rebuildViews();
        }
        sessionTasks.cancelAll();
        // New epoch for this session request; the profile and section at request time are captured
        // so the reply can be compared with them.
        final int g = ++requestEpoch, reqGeneration = generation;
        final JSONObject cachedProfile = session.profile;
        final String ownerKey = accountKey(cachedProfile), recoverySection = section;
        session.get("/api/auth/session", sessionTasks, new MainResponseCallback(this, g, cachedProfile, ownerKey, reqGeneration, recoverySection));
    }

    /**
     * Account identity for replies: "guest" for null, otherwise the first present of id, public_id
     * and email, else "account".
     */
    public static String accountKey(JSONObject p) {
        return p == null ? "guest" : p.optString("id", p.optString("public_id", p.optString("email", "account")));
    }

    @Override
    public final void onStart() {
        super.onStart();
        (m3uImporter.controller = new MainPlaylistCallback(this)).showPlaylistDialog();
        // Listeners are added here and removed in onStop, so they live only while the activity is
        // started.
        getSyncController().listeners.add(syncChangeListener);
        session.listeners.add(syncListener);
    }

    @Override
    public final void onStop() {
        StartupController controller = startupController;
        if (controller != null) {
            controller.finished = true;
            controller.source = null;
            controller.reset();
        }
        // The import controller is detached, but the load itself continues through recreation and
        // is cancelled only when the activity is finishing.
        m3uImporter.controller = null;
        getSyncController().listeners.remove(syncChangeListener);
        session.listeners.remove(syncListener);
        dismissDialog();
        if (isFinishing()) {
            m3uImporter.cancelLoad();
        }
        super.onStop();
    }

    public final void addMenuRow(LinearLayout g, String ic, String label, String desc, String trailing, Runnable cb) {
        // Inserts a divider between rows, with none before the first.
        if (g.getChildCount() > 0) PlayerAppUtils.addDivider(this, g);
        g.addView(PlayerAppUtils.createAccountRow(this, ic, label, desc, trailing, cb));
    }

    /**
     * Opens a card's detail page. A card bound in 收藏 or 历史 for an account that is no longer
     * signed in rebuilds the list instead.
     */
    public final void showItem(String userId, String section, JSONObject item) {
        if (!section.equals("片库") && !userId.equals(JsonStore.resolveUserId(session))) {
            rebuildViews();
        } else if (isActive()) {
            startActivity(new Intent(this, DetailActivity.class).putExtra("card", item.toString()));
        }
    }

    /** Asks before deleting a 收藏 or 历史 entry; the catalog has no long-press action. */
    public final void confirmDeleteItem(String userId, String section, JSONObject item) {
        new HistoryItemLongClickListener(catalogAdapter, section, userId, item).onLongClick(null);
    }

    /** 将返回的条目加入 rawItems；来源为 "all" 时全部保留。 */
    public final void collectItems(JSONArray items, String src) {
        // A null array adds nothing.
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // 仅在选择了具体来源时才按来源过滤。
            boolean s = src.equals("all") || VideoTitleParser.matchesSource(item, src);
            if (!s) continue;
            rawItems.add(item);
        }
    }

    /**
     * Holds the catalog result across activity recreation. Its fields mirror the activity's
     * catalog state and are written by saveCatalogState and loadSectionItems.
     */
    public static final class CatalogViewModel extends androidx.lifecycle.ViewModel {
        public String cacheKey = "";

        public int loadedPage;

        public boolean pageLoaded;

        public boolean hasMorePages;

        public boolean reachedEnd;

        public int loadState = 2;

        public int statusType = 1;

        public String statusText = "";

        public int revision;

        /**
         * Layout manager state saved by saveCatalogScroll; null after a fresh load.
         */
        public Parcelable listState;

        public final ArrayList<JSONObject> cachedItems = new ArrayList<>();

        public final TreeMap<Integer, Integer> pageCursors = new TreeMap<>();

        public final LinkedHashSet<String> seenKeys = new LinkedHashSet<>();

        public String nextCursor = "";

        /**
         * Starts empty; onCreate shares this object as catalogSources.
         */
        public SourceRegistry sourceRegistry = SourceRegistry.empty();

        /**
         * elapsedRealtime in milliseconds at the last sources fetch. 0 means none, which
         * requestSourcesIfStale treats as stale.
         */
        public long lastFetchTime = 0;
    }

}
