/*
 * Exercises MainActivity's jobs against the stub server: catalog browsing and paging, deep links,
 * status text on failures and on empty results, the source picker, filters, search, history, the
 * profile page, resolution of sync conflicts and M3U import. Tests launch the screen as the
 * launcher would, wait in settle until sources and the current page have answered, and then call
 * the screen's own listeners and runnables directly, reading fields, status text and the latest
 * dialog. The numbered MainActionRunnable actions are checked only by the effect each test
 * observes.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs, run from the launcher start through DuskApp against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule public static final StubServerRule STUB = new StubServerRule();

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class shares one 20 s limit.
        StubServerRule.await(condition, 20_000);
    }

    static MainActivity launch() throws InterruptedException {
        // No automatic update check: its prompt would stand over the dialogs under test.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_updates", 0).edit()
                .putLong("last_check", System.currentTimeMillis()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(a);
        return a;
    }

    /** Waits until the sources and the current page have answered. */
    static void settle(MainActivity a) throws InterruptedException {
        // loadState 1 is the state settle waits to see left; the page and the sources must both be
        // idle too.
        await(() -> !a.loading && !a.sourcesLoading && a.loadState != 1);
    }

    static void signIn(MainActivity a) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        // Signs in with the stub's demo account; a null reply becomes an empty object, so the
        // missing profile fails the assertion below instead of waiting until the timeout.
        a.session.post("/api/auth/login", new JSONObject().put("email", "demo@example.com").put("password", "demo-pass-1"),
                (json, error, code) -> reply[0] = json == null ? new JSONObject() : json);
        await(() -> reply[0] != null);
        // The profile is set by hand from the reply, so the session counts as signed in for the
        // later steps.
        a.session.profile = reply[0].optJSONObject("user");
        assertNotNull("sign-in failed", a.session.profile);
    }

    static AlertDialog dialog() {
        // Idling first lets posted show() calls run, so the latest dialog is the one the action
        // just opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickItem(AlertDialog d, int index) {
        ListView list = d.getListView();
        // Passes a fresh row view from the adapter, because a dialog list that was never laid out
        // has no child views to click.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void find(View v, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
    }

    static boolean hasText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        find(root, TextView.class, views);
        // Needs the whole text to match, unlike a contains search.
        for (View v : views) if (((TextView) v).getText().toString().equals(text)) return true;
        return false;
    }

    static TextView tagged(Activity a, String tag) {
        return (TextView) a.getWindow().getDecorView().findViewWithTag(tag);
    }

    static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void catalogBrowsesCategoriesFiltersOrdersAndNextPage() throws Exception {
        MainActivity a = launch();
        assertEquals(1, a.loadedPage);
        assertTrue(a.hasMore);
        assertFalse(a.displayItems.isEmpty());
        // Three sources can browse anime; later tests rely on this count staying the same.
        assertEquals(3, a.catalogSources.sourceIds("anime").length);
        int firstPage = a.rawItems.size();
        // Reaching the bottom of the default catalog fetches the next page.
        scrollToEnd(a);
        await(() -> a.loadedPage == 2 && !a.loading);
        assertTrue(a.rawItems.size() > firstPage);

        // Switching category reloads the catalog, and each card shown must then be a movie.
        new MainClickListener(a, "movie", 1).onClick(null);
        settle(a);
        assertEquals("movie", a.category);
        for (JSONObject item : a.displayItems) assertEquals("movie", item.optString("category"));

        // The filter dialog: pick a year and an order, confirm.
        new MainActionRunnable(a, 16).run();
        AlertDialog d = dialog();
        ArrayList<View> spinners = new ArrayList<>();
        find(d.getWindow().getDecorView(), Spinner.class, spinners);
        for (View v : spinners) {
            Spinner s = (Spinner) v;
            for (String label : new String[]{"2019", "评分优先"}) {
                // indexOf returns -1 when a spinner lacks the label; pos > 0 also leaves position
                // 0 alone, so only a later entry triggers a selection.
                int pos = indexOf(s, label);
                // The listener is called by hand because setting the selection does not deliver
                // onItemSelected without a layout pass.
                if (pos > 0) s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
            }
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
        assertEquals("2019", a.filters.get("year"));
        assertEquals("score", a.filters.get("order"));
        // With year 2019 and score order, the stub has a single matching card.
        assertEquals(1, a.displayItems.size());
        assertEquals("萤火列车", a.displayItems.get(0).optString("title"));
        // 金鹰 offers no score order: the page says so.
        assertEquals("金鹰不支持当前筛选", a.statusText.getText().toString());
    }

    /** Scrolls the grid as a finger would; the list's own scroll listener sees it. */
    static void scrollToEnd(MainActivity a) {
        // The 50 ms idle lets the grid finish its pending layout, so the scroll has rows to move
        // through.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // A scroll far past the end makes the grid reach its last row and fire the scroll
        // listener's load of the next page.
        a.catalogRecycler.scrollBy(0, 1_000_000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static int indexOf(Spinner s, String label) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) if (s.getAdapter().getItem(i).equals(label)) return i;
        return -1;
    }

    @Test
    public void deepLinkOpensItsCategory() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://exampleapp.example/mp4player/?category=tv&play=3"))).setup().get();
        settle(a);
        assertEquals("tv", a.category);
        // The play parameter of the web link cannot be used in the app, so the screen opens only
        // the category and shows a toast.
        assertEquals("此链接的播放参数仅适用于网页，请在片库选择影片", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (JSONObject item : a.displayItems) assertEquals("tv", item.optString("category"));
        // A later link through onNewIntent replaces the category of the one that is already open.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://exampleapp.example/mp4player?category=movie")));
        settle(a);
        assertEquals("movie", a.category);
        assertFalse(a.displayItems.isEmpty());
    }

    @Test
    public void failedAndEmptyPagesShowStatusAndRetry() throws Exception {
        MainActivity a = launch();
        a.sourceFilter = "nosuch";
        a.loadSectionItems();
        settle(a);
        // The text is also the assertion message, so a failure shows what the status said.
        assertTrue(a.statusText.getText().toString(), a.statusText.getText().toString().startsWith("暂时无法加载影片 · 来源不存在"));
        // The status becomes clickable only on failure or when nothing is found, and a click
        // reloads the current page.
        assertTrue(a.statusText.isClickable());
        a.sourceFilter = "all";
        a.statusText.performClick();
        settle(a);
        assertFalse(a.displayItems.isEmpty());
        // The retry starts again from page 1.
        assertEquals(1, a.loadedPage);

        a.sourceFilter = "MXdm";
        a.filters.put("year", "1990");
        a.loadSectionItems();
        settle(a);
        assertTrue(a.displayItems.isEmpty());
        // An empty result differs from a failure: the status suggests changing the filters or
        // reloading.
        assertEquals("没有符合条件的影片\n调整筛选，或点击重新加载", a.statusText.getText().toString());
        a.filters.clear();
        a.statusText.performClick();
        settle(a);
        assertFalse(a.displayItems.isEmpty());
    }

    @Test
    public void pagingStopsAtTheLastPage() throws Exception {
        MainActivity a = launch();
        while (a.hasMore) {
            int page = a.loadedPage;
            scrollToEnd(a);
            // Captures the page number before scrolling, so each pass waits for exactly one more
            // page.
            await(() -> a.loadedPage == page + 1 && !a.loading);
        }
        // anime from all browsable sources: 26 cards at 12 a page.
        assertEquals(3, a.loadedPage);
        // 26 cards at 12 a page give pages of 12, 12 and 2, so the third page is the last.
        assertEquals(26, a.rawItems.size());
        assertFalse(MainActivity.isDefaultCatalogView(a));
        // Scrolling once more at the end starts no load and leaves the page count at 3.
        scrollToEnd(a);
        assertFalse(a.loading);
        assertEquals(3, a.loadedPage);
    }

    @Test
    public void failedSourcesRefreshKeepsTheLoadedSourcesAndChoice() throws Exception {
        MainActivity a = launch();
        a.showSourcePicker();
        // Item 1 of the source picker is MXdm, as the next line checks.
        clickItem(dialog(), 1);
        assertEquals("MXdm", a.sourceFilter);
        settle(a);
        // The next background refresh of the sources fails on the network.
        a.sourcesLoading = true;
        // Takes the next request id, so the failed reply is tied to the latest request; the
        // sources loaded earlier and the MXdm choice must survive it.
        new PlayerCallback2(++a.sourcesRequestId, 1, a).onResponse(null, "连接失败，请检查网络后重试", 0);
        assertFalse(a.sourcesLoading);
        assertEquals(3, a.catalogSources.sourceIds("anime").length);
        assertEquals("MXdm", a.sourceFilter);
    }

    @Test
    public void filtersResetWithCategorySourceAndResetButton() throws Exception {
        MainActivity a = launch();
        a.filters.put("kind", "日本");
        a.filters.put("order", "popular");
        // A source without filters drops them, with a toast.
        a.showSourcePicker();
        // Item 2 is moonci, a source with no filters, so the filters set above are dropped.
        clickItem(dialog(), 2);
        assertEquals("moonci", a.sourceFilter);
        assertTrue(a.filters.isEmpty());
        settle(a);

        a.filters.put("year", "2019");
        a.query = "云端";
        // This action clears the filters and the query and returns the source to "all".
        new MainActionRunnable(a, 18).run();
        assertTrue(a.filters.isEmpty());
        assertEquals("", a.query);
        assertEquals("all", a.sourceFilter);
        settle(a);

        a.filters.put("genre", "冒险");
        // A category switch also clears the filters.
        new MainClickListener(a, "tv", 1).onClick(null);
        assertTrue(a.filters.isEmpty());
        assertEquals("tv", a.category);
    }

    @Test
    public void searchFansOutOverAllSourcesAndGroups() throws Exception {
        MainActivity a = launch();
        signIn(a);
        a.filters.put("year", "2014");
        a.searchInput.setText("侦探");
        // The search reads its query from searchInput and clears the year filter before fanning
        // out over the sources.
        new MainActionRunnable(a, 19).run();
        assertTrue(a.filters.isEmpty());
        settle(a);
        HashSet<String> titles = new HashSet<>();
        for (JSONObject item : a.displayItems) titles.add(item.optString("title"));
        assertTrue(titles.toString(), titles.contains("琥珀侦探社") && titles.contains("云端侦探社"));
        JSONObject merged = null;
        for (JSONObject item : a.displayItems) if (item.optString("title").equals("琥珀侦探社")) merged = item;
        // The same title found in two sources is merged into one card that records both in
        // sourceCount.
        assertEquals(2, merged.optInt("sourceCount"));
        assertTrue(a.statusText.getText().toString().startsWith("搜索“侦探” · 全部来源 · "));
    }

    static JSONObject card(int i) throws Exception {
        // Each card has a distinct id and key, so the history keeps 600 separate entries.
        return new JSONObject().put("id", "card-" + i).put("key", "MXdm:" + i).put("source", "MXdm")
                .put("category", "anime").put("title", "标题" + i).put("year", "2020");
    }

    @Test
    public void historyListCapsOpensAndDeletes() throws Exception {
        MainActivity a = launch();
        JsonStore store = new JsonStore(a, a.session);
        JSONArray old = new JSONArray();
        for (int i = 0; i < 600; i++) old.put(card(i));
        store.prefs.edit().putString("history", old.toString()).commit();
        // 600 stored items plus the one saved here make 601; the list is capped at 600, newest
        // first.
        store.saveItem("history", card(600), false);
        new MainActionRunnable(a, 14).run();
        assertEquals("历史", a.section);
        assertEquals(600, a.displayItems.size());
        assertEquals("标题600", a.displayItems.get(0).optString("title"));
        // Order is card 600, then cards 0 to 598 in stored order, so index 599 is card 598 and
        // card 599 falls off.
        assertEquals("标题598", a.displayItems.get(599).optString("title"));
        assertTrue(a.statusText.getText().toString().startsWith("共 600 项 · "));

        // The holder is created and bound by hand, because without a layout pass the grid has no
        // row views to click.
        RecyclerView.ViewHolder holder = a.catalogAdapter.onCreateViewHolder(a.catalogRecycler, 0);
        a.catalogAdapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        Intent detail = nextStarted(a);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("标题600", new JSONObject(detail.getStringExtra("card")).optString("title"));

        // A long press asks for confirmation; the positive button removes card 600, leaving 599
        // items that start with card 0.
        holder.itemView.performLongClick();
        AlertDialog d = dialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(599, a.displayItems.size());
        assertEquals("标题0", a.displayItems.get(0).optString("title"));
    }

    @Test
    public void myPageForGuestsOpensScreensAndSettings() throws Exception {
        MainActivity a = launch();
        new MainClickListener(a, "我的", 0).onClick(null);
        assertTrue(hasText(a.profileScroll, "登录后可搜索与播放"));
        // The hero opens sign-in for a guest.
        ((ViewGroup) a.profileScroll.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        new MainActionRunnable(a, 6).run();
        assertEquals(DownloadActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        new MainActionRunnable(a, 9).run();
        assertEquals(UpdateActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        new MainActionRunnable(a, 10).run();
        assertEquals(AboutActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        new MainActionRunnable(a, 8).run();
        // Item 1 of the network dialog is stored as preference 1, and the profile then shows the
        // matching label.
        clickItem(dialog(), 1);
        assertEquals(1, PlayerAppUtils.getNetworkPreference(a));
        assertTrue(hasText(a.profileScroll, "手机直连"));

        new MainActionRunnable(a, 0).run();
        assertEquals("播放缓存", shadowOf(dialog()).getTitle().toString());

        // Settings → 外观 opens the theme dialog; 夜间模式 is stored.
        new MainActionRunnable(a, 21).run();
        // Item 0 of the settings dialog opens the theme dialog; its item 2 stores "dark".
        clickItem(dialog(), 0);
        AlertDialog theme = dialog();
        assertEquals("显示模式", shadowOf(theme).getTitle().toString());
        clickItem(theme, 2);
        assertEquals("dark", a.getSharedPreferences("appearance", 0).getString("theme", ""));
    }

    @Test
    public void myPageSignedInShowsProfileUnreadCountAndLogsOut() throws Exception {
        MainActivity a = launch();
        signIn(a);
        new MainClickListener(a, "我的", 0).onClick(null);
        // The unread count arrives from the stub after the page has been drawn, so the test waits
        // for the badge to show.
        await(() -> tagged(a, "my-unread").getVisibility() == View.VISIBLE);
        TextView badge = tagged(a, "my-unread");
        assertTrue(Integer.parseInt(badge.getText().toString()) >= 1);
        assertTrue(hasText(a.profileScroll, "演示用户"));
        assertTrue(hasText(a.profileScroll, badge.getText() + " 条未读"));
        // The favorites figure on the profile must equal the number of favorites stored for this
        // session.
        assertEquals(String.valueOf(new JsonStore(a, a.session).readArrayPref("favorites").length()),
                tagged(a, "my-favorites").getText().toString());

        new MainActionRunnable(a, 2).run();
        Intent account = nextStarted(a);
        assertEquals("home", account.getStringExtra("page"));

        new MainActionRunnable(a, 12).run();
        // Logging out asks first; after the positive button the profile is cleared and the sign-in
        // entry shows again.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> a.session.profile == null && hasText(a.profileScroll, "登录 / 注册"));
    }

    @Test
    public void syncConflictChoiceQueuesOrDropsHeldChanges() throws Exception {
        MainActivity a = launch();
        signIn(a);
        String user = JsonStore.resolveUserId(a.session);
        JsonStore store = new JsonStore(a, user);
        // The work key is "w1:" followed by 64 characters; the held change is kept under
        // "sync-held:" plus that key.
        JSONObject op = new JSONObject().put("opId", "x").put("kind", "favorite").put("workKey", "w1:" + "a".repeat(64))
                .put("baseRevision", 3).put("deleted", true);
        // The sync-has-held flag is set along with the entry, since the screen uses it to know
        // that conflicts are waiting.
        store.prefs.edit().putString("sync-held:w1:" + "a".repeat(64), new JSONObject().put("next", op).toString())
                .putBoolean("sync-has-held", true).commit();
        new MainActionRunnable(a, 13).run();
        // After this action the status text gives access to the conflict; clicking it opens the
        // dialog for choosing how to resolve it.
        a.statusText.performClick();
        AlertDialog d = dialog();
        assertEquals("处理同步冲突", shadowOf(d).getTitle().toString());
        // Choice 0 keeps the held change: it leaves the held area and the flag is cleared.
        clickItem(d, 0);
        assertFalse(store.prefs.getBoolean("sync-has-held", true));
        assertFalse(store.prefs.contains("sync-held:w1:" + "a".repeat(64)));
        // Queued as the next operation, or already promoted to the one being sent.
        JSONObject queued = new JSONObject(store.prefs.getString("sync-queue:w1:" + "a".repeat(64), "{}"));
        // By now the queued change may already have been promoted from "next" to "sent", so either
        // slot is accepted.
        assertEquals("favorite", queued.optJSONObject(queued.has("next") ? "next" : "sent").getString("kind"));

        store.prefs.edit().putString("sync-held:w1:" + "b".repeat(64), new JSONObject().put("next", op).toString())
                .putBoolean("sync-has-held", true).commit();
        a.resolveSyncConflict();
        // Choice 1 drops the held change, so nothing is left under the held key or the queue key.
        clickItem(dialog(), 1);
        assertFalse(store.prefs.contains("sync-held:w1:" + "b".repeat(64)));
        assertFalse(store.prefs.contains("sync-queue:w1:" + "b".repeat(64)));
    }

    /** The document the picker returns. */
    public static class M3uProvider extends ContentProvider {
        /**
         * Set by each test before the provider is read; it is the file that openFile serves.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the set file read-only for any URI, since the test asks for a single
            // document.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Returns the M3U playlist type so the picked document looks like a playlist.
         */
        @Override public String getType(Uri uri) { return "audio/x-mpegurl"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void m3uImportReadsThePickedFileAndPlaysAnEntry() throws Exception {
        M3uProvider.file = File.createTempFile("list", ".m3u");
        Files.write(M3uProvider.file.toPath(), ("#EXTM3U\n#EXTINF:-1,新闻台\nhttps://media-service.example/live/news.m3u8\n"
                + "ftp://skip.example/x\nhttp://media-service.example/live/two.m3u8\n").getBytes(StandardCharsets.UTF_8));
        // Registers the provider under the authority used in the picker result below.
        Robolectric.setupContentProvider(M3uProvider.class, "cn.obdador.player.test.m3u");
        MainActivity a = launch();
        signIn(a);
        new MainClickListener(a, "我的", 0).onClick(null);
        new MainActionRunnable(a, 7).run();
        Intent picker = nextStarted(a);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Hands the picker result back as if the user had chosen the document.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cn.obdador.player.test.m3u/list.m3u")));
        // States above 2 are final: 3 is success, and the message is shown if the state differs.
        await(() -> a.m3uImporter.state > 2);
        assertEquals(a.m3uImporter.message, 3, a.m3uImporter.state);
        AlertDialog d = dialog();
        // The ftp line is skipped, leaving 2 entries; the untitled http line gets the default
        // title shown at index 1.
        assertEquals(2, d.getListView().getAdapter().getCount());
        assertEquals("频道", d.getListView().getAdapter().getItem(1));
        clickItem(d, 0);
        Intent play = nextStarted(a);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("新闻台", play.getStringExtra("title"));
        // The chosen entry's URL travels in the "playlist" extra and its title in "title".
        assertEquals("https://media-service.example/live/news.m3u8", play.getStringExtra("playlist"));
    }

    @Test
    public void m3uLimitsOnEntriesTitlesAndSize() throws Exception {
        // A parser over a new view model with no stream source, used only for parseM3u.
        PlaylistLoader parser = new PlaylistLoader(new PlaylistViewModel(), null);
        StringBuilder list = new StringBuilder("#EXTINF:-1," + "长".repeat(200) + "\n");
        for (int i = 0; i < 1000; i++) list.append("https://media-service.example/").append(i).append(".m3u8\n");
        ArrayList<String[]> entries = parser.parseM3u(list.toString());
        assertEquals(1000, entries.size());
        // The 200-character title is cut to 160.
        assertEquals(160, entries.get(0)[0].length());
        // Only the first URL follows an EXTINF line; the others get the default title.
        assertEquals("频道", entries.get(1)[0]);
        // A URL carrying credentials and an rtmp URL are both rejected, so nothing is kept.
        assertEquals(0, parser.parseM3u("https://user:pw@media-service.example/x\nrtmp://a.example/b\n").size());
        try {
            // 1000 entries is the limit; one more makes parseM3u throw instead of dropping the
            // extra line.
            parser.parseM3u(list + "https://media-service.example/extra\n");
            throw new AssertionError("1001 entries accepted");
        } catch (IoFailureException e) {
            assertEquals("列表超过 1000 项，请拆分文件后重试", e.getMessage());
        }

        // A file over 1 MB fails the read, and the error reaches the importer.
        File big = File.createTempFile("big", ".m3u");
        // 1,048,577 bytes is one byte over 1 MiB, the smallest file that must fail the read.
        Files.write(big.toPath(), new byte[1048577]);
        PlaylistViewModel importer = new PlaylistViewModel();
        // The loader opens this big file in place of a document picked by the user.
        PlaylistLoader loader = new PlaylistLoader(importer, signal -> new java.io.FileInputStream(big));
        // The importer is linked to the loader so that the failure posted by run() updates this
        // importer.
        importer.loader = loader;
        // Takes one of the shared loadPermits before running the loader by hand on this thread.
        PlaylistViewModel.loadPermits.acquire();
        loader.run();
        // The failure is posted to the main looper, so state and message change only after idling.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // State 4 is the failure state; the message gives the size limit.
        assertEquals(4, importer.state);
        assertEquals("文件超过 1 MB，请减少列表内容后重试", importer.message);
    }
}
