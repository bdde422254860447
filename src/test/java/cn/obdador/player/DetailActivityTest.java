/*
 * Robolectric tests of DetailActivity against the shared stub server. Cards come from the stub's
 * search endpoint through the app's ApiClient and are passed as the JSON string extra "card"; open
 * then waits until the activity's asynchronous load has filled detail. The view helpers walk the
 * activity's view tree depth-first to find buttons by exact text or text views by prefix, and
 * dialogs are driven through ShadowAlertDialog. Tests then read the activity's package-visible
 * fields to check loading, retry, source switching, favorites, play and resume intents, the
 * download chooser, owner change, variant limits and episode paging.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The detail screen against the stub server: load, sources, favorite, play, download chooser. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    @ClassRule public static final StubServerRule STUB = new StubServerRule();

    private static DuskApp app() {
        return (DuskApp) RuntimeEnvironment.getApplication();
    }

    /** A catalog card as the stub's search lists it. */
    private static JSONObject card(String query, String source) throws Exception {
        // Searches the anime category unless a category is given.
        return card("anime", query, source);
    }

    private static JSONObject card(String category, String query, String source) throws Exception {
        // The callback arrives off the test thread, hence the AtomicReference. A null reply is
        // stored as an empty object so the wait ends at once; the lookup below then throws
        // JSONException instead of waiting out the timeout.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        app().database().get("/mp4player/api/search?category=" + category + "&source=" + ApiClient.urlEncode(source) + "&q="
                + ApiClient.urlEncode(query), null, (json, error, code) -> reply.set(json == null ? new JSONObject() : json));
        StubServerRule.await(() -> reply.get() != null, 20_000);
        return reply.get().getJSONArray("items").getJSONObject(0);
    }

    private static DetailActivity open(JSONObject card) throws Exception {
        Intent intent = new Intent(app(), DetailActivity.class).putExtra("card", card.toString());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // setup() returns once the activity is resumed, but detail is filled only when the
        // asynchronous load answers.
        StubServerRule.await(() -> activity.detail != null, 20_000);
        return activity;
    }

    /**
     * Collects buttons in tree order; a Button is not descended into, since only ViewGroups are
     * searched recursively.
     */
    private static ArrayList<Button> buttons(ViewGroup group) {
        ArrayList<Button> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) found.add((Button) child);
            else if (child instanceof ViewGroup) found.addAll(buttons((ViewGroup) child));
        }
        return found;
    }

    private static Button button(ViewGroup group, String text) {
        // Exact text match, first in tree order; null when absent, so callers can poll until a
        // button appears.
        for (Button button : buttons(group)) if (button.getText().toString().equals(text)) return button;
        return null;
    }

    /**
     * Depth-first prefix match, returning the first TextView found or null.
     */
    private static TextView text(ViewGroup group, String prefix) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(prefix)) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = text((ViewGroup) child, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void catalogCardTapLoadsTheDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServerRule.await(() -> !main.displayItems.isEmpty(), 20_000);
        // Creates and binds the first row's holder directly instead of waiting for the
        // RecyclerView's layout. The click's intent is read from the shadow, not launched, and is
        // then started by hand.
        RecyclerView.ViewHolder holder = main.catalogAdapter.onCreateViewHolder(main.catalogRecycler, 0);
        main.catalogAdapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        StubServerRule.await(() -> activity.detail != null, 20_000);

        JSONObject card = new JSONObject(intent.getStringExtra("card"));
        assertNotNull(text(activity.content, card.getString("title")));
        // The meta line starts with the year followed by " · ".
        assertNotNull(text(activity.content, activity.detail.getString("year") + " · "));
        int episodes = activity.detail.getJSONArray("roads").getJSONObject(0).getJSONArray("episodes").length();
        assertEquals("共 " + episodes + " 集 / 版本", activity.episodeCountView.getText().toString());
        // For a short road the grid holds one button per episode of road 0.
        assertEquals(episodes, buttons(activity.episodeGrid).size());
        assertEquals("线路一  ▾", activity.roadLabel.getText().toString());
        // The summary expands on tap; the reverse order starts from the last episode.
        TextView summary = text(activity.content, card.getString("title") + "（");
        summary.performClick();
        // Integer.MAX_VALUE as maxLines means the summary is no longer clipped.
        assertEquals(Integer.MAX_VALUE, summary.getMaxLines());
        text(activity.content, "倒序").performClick();
        // Reversing puts the last episode first: with 12 episodes, the first button reads "第 12
        // 集".
        assertEquals("第 " + episodes + " 集", buttons(activity.episodeGrid).get(0).getText().toString());
        // The road picker switches the grid to the second road.
        activity.roadLabel.performClick();
        AlertDialog roads = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(roads).clickOnItem(1);
        roads.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog's click posted, before roadIndex and the label are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.roadIndex);
        assertEquals("线路二  ▾", activity.roadLabel.getText().toString());
    }

    @Test
    public void loadErrorOffersRetryAndSignIn() throws Exception {
        // The card's id is replaced so that, as the test expects, the detail request fails and the
        // retry button appears.
        JSONObject card = card("琥珀", "MXdm").put("id", "broken.0000");
        Intent intent = new Intent(app(), DetailActivity.class).putExtra("card", card.toString());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        StubServerRule.await(() -> button(activity.content, "重新加载") != null, 20_000);
        assertNull(activity.detail);
        assertNotNull(activity.sourceButton);
        int token = activity.loadToken;
        button(activity.content, "重新加载").performClick();
        // Each retry takes a new load token: a token of 1 becomes 2.
        assertEquals(token + 1, activity.loadToken);
        StubServerRule.await(() -> button(activity.content, "重新加载") != null, 20_000);
        // After a 401 the same button signs in instead.
        new app.download.DetailErrorHandler(activity, 401, 1).run();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchesOtherSourcesAndSwitchesWithNoticeOnFailure() throws Exception {
        DetailActivity activity = open(card("白夜物语", "MXdm"));
        StubServerRule.await(() -> activity.sourcesSearched, 20_000);
        // Three variants from the source search update both the card's sourceCount and the source
        // button's label.
        assertEquals(3, activity.variantMap.size());
        assertEquals(3, activity.card.getInt("sourceCount"));
        assertTrue(activity.sourceButton.getText().toString().startsWith("MXdm  ·  3 个来源"));

        activity.sourceButton.performClick();
        ViewGroup options = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        text(options, "moonci").performClick();
        // Picking another source starts loading it while the current detail stays playable, and
        // the status line says so.
        assertTrue(activity.loadingSource);
        assertEquals("正在加载 moonci，当前来源仍可播放", activity.statusText.getText().toString());
        StubServerRule.await(() -> !activity.loadingSource, 20_000);
        assertEquals("moonci", activity.card.getString("source"));
        assertEquals("moonci", activity.detail.getString("source"));

        // A source whose detail fails keeps the current one and says so.
        activity.addVariant(new JSONObject().put("id", "gone.0000").put("source", "速播").put("key", "速播:1").put("title", "白夜物语"));
        activity.sourceButton.performClick();
        options = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        text(options, "速播").performClick();
        StubServerRule.await(() -> !activity.loadingSource, 20_000);
        assertEquals("moonci", activity.card.getString("source"));
        // The failed switch keeps moonci and sets sourceNotice, which the status line then starts
        // with.
        assertEquals("速播加载失败，仍保留moonci · 可重试或选择其他来源", activity.sourceNotice);
        assertTrue(activity.statusText.getText().toString().startsWith(activity.sourceNotice));
    }

    @Test
    public void favoriteToggleIsHeldByTheLibrary() throws Exception {
        DetailActivity activity = open(card("风铃", "MXdm"));
        // A store for the same user the activity resolves, so its view of favorites matches the
        // activity's.
        JsonStore library = new JsonStore(app(), JsonStore.resolveUserId(app().database()));
        assertEquals("收藏", activity.favoriteButton.getText().toString());
        activity.favoriteButton.performClick();
        assertEquals("已收藏", activity.favoriteButton.getText().toString());
        assertTrue(library.isFavorite(activity.card));
        activity.favoriteButton.performClick();
        assertEquals("收藏", activity.favoriteButton.getText().toString());
        assertFalse(library.isFavorite(activity.card));
    }

    @Test
    public void playAndContinueOpenThePlayerOnTheRightRoadAndEpisode() throws Exception {
        DetailActivity activity = open(card("琥珀", "MXdm"));
        // The third button opens episode index 2 on road 0. The card is not in the extras; it is
        // written to a file in filesDir whose name the "file" extra carries.
        buttons(activity.episodeGrid).get(2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("road", -1));
        assertEquals(2, play.getIntExtra("episode", -1));
        JSONObject payload = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), play.getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
        assertEquals(activity.card.getString("id"), payload.getJSONObject("card").getString("id"));

        // A watched episode's key resumes on its road, and the grid follows the road.
        JSONObject entry = new JSONObject(activity.card.toString());
        JSONObject episode = activity.detail.getJSONArray("roads").getJSONObject(1).getJSONArray("episodes").getJSONObject(4);
        entry.put("watch", new JSONObject().put("episodeKey", episode.getString("episodeKey"))
                .put("episodeName", "第 5 集").put("positionMs", 725_000).put("durationMs", 1_440_000));
        activity.historyStore.saveItem("history", entry, false);
        activity.refreshPlayButtons();
        assertEquals("第 5 集 · 看到 12:05", activity.resumeText.getText().toString());
        assertEquals("继续观看", activity.playButton.getText().toString());
        activity.playButton.performClick();
        play = shadowOf(activity).getNextStartedActivity();
        // Continuing resolves the saved key to road 1, episode index 4, and also moves the grid
        // and label to the second road.
        assertEquals(1, play.getIntExtra("road", -1));
        assertEquals(4, play.getIntExtra("episode", -1));
        assertEquals("线路二  ▾", activity.roadLabel.getText().toString());
        entry.getJSONObject("watch").put("completed", true);
        activity.historyStore.saveItem("history", entry, false);
        activity.refreshPlayButtons();
        // A completed watch switches the play button to its rewatch label.
        assertEquals("重新观看", activity.playButton.getText().toString());
    }

    @Test
    public void downloadChooserHandsThePickToTheDownloadStore() throws Exception {
        DetailActivity activity = open(card("琥珀", "MXdm"));
        button(activity.content, "下载到本机").performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择下载剧集", shadowOf(chooser).getTitle().toString());
        // The chooser lists all 12 episodes of road 0. Item 1 maps to episode index 1, whose
        // display name is the 1-based "第 2 集".
        assertEquals(12, shadowOf(chooser).getItems().length);
        shadowOf(chooser).clickOnItem(1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        JSONObject pick = new JSONObject(download.getStringExtra("download"));
        assertEquals(activity.card.getString("id"), pick.getString("card_id"));
        assertEquals(0, pick.getInt("road"));
        assertEquals(1, pick.getInt("episode"));
        assertEquals("第 2 集", pick.getString("episode_name"));
    }

    @Test
    public void ownerChangeClosesTheScreen() throws Exception {
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("card", card("琥珀", "MXdm").toString())).setup();
        DetailActivity activity = controller.get();
        StubServerRule.await(() -> activity.detail != null, 20_000);
        // A different profile id makes the current account differ from the one the screen opened
        // with, so playing must start nothing and finish the screen. A pause and resume must not
        // undo that, and the finally block restores the null profile even when an assertion fails.
        app().database().profile = new JSONObject().put("id", "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b");
        try {
            activity.playEpisode(0);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
            controller.pause().resume();
            assertTrue(activity.isFinishing());
        } finally {
            app().database().profile = null;
        }
    }

    @Test
    public void variantsAreCappedAtFortyAndSourcesCountedOnce() throws Exception {
        DetailActivity activity = open(card("琥珀", "MXdm"));
        StubServerRule.await(() -> activity.sourcesSearched, 20_000);
        // A variant whose key matches the current card's is not added again, so the map stays at
        // the card plus the one found source.
        activity.addVariant(new JSONObject().put("id", "x").put("source", "MX").put("key", activity.card.getString("key")));
        assertEquals(2, activity.variantMap.size());
        // Of 45 further variants with distinct keys, only enough to reach 40 are kept. sourceCount
        // counts distinct sources, so 40 variants from two sources give 2.
        for (int i = 0; i < 45; i++) {
            activity.addVariant(new JSONObject().put("id", "v" + i).put("source", "moonci").put("key", "moonci:" + i));
        }
        assertEquals(40, activity.variantMap.size());
        activity.syncVariantsToCard();
        assertEquals(2, activity.card.getInt("sourceCount"));
        assertEquals(40, activity.card.getJSONArray("variants").length());
    }

    @Test
    public void longRoadsArePagedBySixty() throws Exception {
        // This road has 130 episodes, paged by 60 into 1–60, 61–120 and 121–130: three groups, the
        // last holding 10 buttons with next disabled. After reversing, the label shows the first
        // reversed group, 130 down to 71.
        DetailActivity activity = open(card("tv", "长河人家", "速播"));
        assertEquals(View.VISIBLE, activity.groupNavRow.getVisibility());
        assertEquals("1–60  ▾", activity.groupLabel.getText().toString());
        assertEquals(60, buttons(activity.episodeGrid).size());
        activity.nextGroupButton.performClick();
        assertEquals("61–120  ▾", activity.groupLabel.getText().toString());
        activity.groupLabel.performClick();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(groups).getItems().length);
        shadowOf(groups).clickOnItem(2);
        assertEquals("121–130  ▾", activity.groupLabel.getText().toString());
        assertEquals(10, buttons(activity.episodeGrid).size());
        assertFalse(activity.nextGroupButton.isEnabled());
        text(activity.content, "倒序").performClick();
        assertEquals("130–71  ▾", activity.groupLabel.getText().toString());
    }
}
