/*
 * Shows one video title for the signed-in user and lets them pick a source, a road (line) and an
 * episode. The card comes from the intent or the saved state, its variants are collected into
 * variantMap, and loadDetail asks the server for the detail JSON; DetailResponseHandler receives
 * that response and the alternatives search, each tagged with its own request token. Once a detail
 * is present, buildDetailView rebuilds the whole page from card and detail, and the episode grid
 * is redrawn from roadIndex, episodePage and reverse, which survive recreation through the saved
 * state. Playback writes card and detail to a private file and starts PlayerActivity with that
 * file name plus the road and episode positions. Each screen entry and each play request checks
 * that the session user still matches the user who opened the screen.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable fields are shared with DetailResponseHandler, DetailTask and the click listener classes,
 * so they stay public.
 */
public final class DetailActivity extends BaseActivity {
    /**
     * The title being shown; mergeCard updates it, and it is written into the saved state together
     * with its current variants list.
     */
    public JSONObject card;
    /**
     * Server detail holding "roads", each with an "episodes" array; it is null until the first
     * response arrives.
     */
    public JSONObject detail;
    /**
     * User id captured when the screen opens; isOwnerValid compares it with the session user.
     */
    public String owner;
    /**
     * Incremented by each loadDetail so a request's token can be told apart from later ones.
     */
    public int loadToken;
    /**
     * Same scheme as loadToken, but for alternatives searches.
     */
    public int alternativesToken;
    /**
     * Index into detail.roads; buildDetailView clamps it to the available roads.
     */
    public int roadIndex = 0;
    /**
     * Zero-based page of 60 episodes; buildEpisodeList clamps it.
     */
    public int episodePage = 0;
    public boolean reverse;
    /**
     * searchingSources and sourcesSearched together block repeat calls to searchAlternatives until
     * the refresh or status tap clears them.
     */
    public boolean searchingSources;
    public boolean sourcesSearched;
    /**
     * While set, the source button is disabled and the status line shows loadingMessage.
     */
    public boolean loadingSource;
    public String sourceNotice = "";
    public String alternativesNotice = "";
    public String loadingMessage = "";
    /**
     * Keyed by VideoTitleParser.buildKey, in insertion order; re-adding an existing key replaces
     * the value but keeps its position.
     */
    public final LinkedHashMap<String, JSONObject> variantMap = new LinkedHashMap<>();
    public JsonStore historyStore;
    public LinearLayout content;
    public TextView roadLabel;
    public TextView episodeCountView;
    public LinearLayout groupNavRow;
    public Button prevGroupButton;
    public Button nextGroupButton;
    public TextView groupLabel;
    public LinearLayout episodeGrid;
    public Button sourceButton;
    public TextView statusText;
    public Button playButton;
    public Button favoriteButton;
    public TextView resumeText;
    /**
     * Two values from PlayerAppUtils.findEpisodePosition: index 0 is used as the road, index 1 as
     * the episode.
     */
    public int[] resumeIndices;
    public boolean resumeDisabled;
    public static final int DEFAULT_FLAG = 0;
    /**
     * Registered with the sync controller while started; after a sync changes data, the buttons
     * are refreshed when a detail is loaded.
     */
    public final IndexedRef playbackListener = new IndexedRef(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefers the owner saved before recreation, so a user switch while the screen was in the
        // background is still caught by isOwnerValid.
        owner = savedInstanceState == null ? JsonStore.resolveUserId(session)
                : savedInstanceState.getString("detailOwner", JsonStore.resolveUserId(session));
        historyStore = new JsonStore(this, owner);
        try {
            // If the card text cannot be parsed, the screen closes before any view is built.
            card = new JSONObject(savedInstanceState == null ? getIntent().getStringExtra("card")
                    : savedInstanceState.getString("card", getIntent().getStringExtra("card")));
        } catch (Exception error) {
            finish();
            return;
        }
        // Saved variants are added first and the card last; a variant with the card's key is then
        // replaced by the card's own data. Once 40 entries exist, the card itself is not added
        // either.
        JSONArray variants = card.optJSONArray("variants");
        if (variants != null) {
            for (int index = 0; index < variants.length(); index++) {
                addVariant(variants.optJSONObject(index));
            }
        }
        addVariant(card);
        // Road, page and sort order come back only after recreation; a fresh open starts at road
        // 0, page 0, forward order.
        if (savedInstanceState != null) {
            roadIndex = savedInstanceState.getInt("road", 0);
            episodePage = savedInstanceState.getInt("episodePage", 0);
            reverse = savedInstanceState.getBoolean("reverse", false);
        }
        initRoot();
        addHeader("影片详情");
        ScrollView scroll = new ScrollView(this);
        content = createColumn();
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all the space left under the header.
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        loadDetail();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The account changed while the screen was hidden, so the shown history and favorites
        // belong to someone else.
        if (!isOwnerValid()) {
            finish();
            return;
        }
        // Returning from the player may have changed history, so the play and favorite labels are
        // recomputed.
        if (detail != null) {
            refreshPlayButtons();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes the current variantMap into the card first, so onCreate can rebuild the same
        // variants from card.variants.
        syncVariantsToCard();
        outState.putString("detailOwner", owner);
        outState.putInt("road", roadIndex);
        outState.putInt("episodePage", episodePage);
        outState.putBoolean("reverse", reverse);
        if (card != null) {
            outState.putString("card", card.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((DuskApp) getApplication()).downloadController().listeners.add(playbackListener);
    }

    @Override
    public final void onStop() {
        ((DuskApp) getApplication()).downloadController().listeners.remove(playbackListener);
        super.onStop();
    }

    public final boolean isOwnerValid() {
        return owner != null && owner.equals(JsonStore.resolveUserId(session));
    }

    /**
     * Replaces the page with a spinner and issues the detail request; the handler gets this call's
     * token, so responses from earlier calls carry a smaller number.
     */
    public final void loadDetail() {
        int token = ++loadToken;
        // A fresh load ends any pending source-loading state shown in the status line.
        loadingSource = false;
        loadingMessage = "";
        content.removeAllViews();
        LinearLayout loading = createRow();
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, dp(48), 0, dp(48));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
        loading.addView(spinner, new LinearLayout.LayoutParams(dp(24), dp(24)));
        loading.addView(createTextView(14, hintColor, "  正在获取剧集…"));
        content.addView(loading);
        session.get("/mp4player/api/detail?id=" + ApiClient.urlEncode(card.optString("id")), null,
                new DetailResponseHandler(this, token, 0));
    }

    /**
     * Entries need a non-empty id; the stored value is a stripped copy, so nested variant lists
     * never grow inside the map. The 40 limit also blocks updating an existing key once full.
     */
    public final void addVariant(JSONObject item) {
        // At most 40 variants are kept per title
        if (item != null && !item.optString("id").isEmpty() && variantMap.size() < 40) {
            variantMap.put(VideoTitleParser.buildKey(item), stripVariants(item));
        }
    }

    public final void mergeCard(JSONObject fresh) {
        // The key is taken before copying, because the copied fields can change it.
        String oldKey = keyOf(card);
        String[] keys = {"id", "key", "source", "category", "title", "cover", "coverProxy", "year", "region", "genre", "note", "workKey"};
        for (String key : keys) {
            // Only listed fields that are present and non-null are copied; everything else in
            // card, including its variants, is kept.
            if (fresh.has(key) && !fresh.isNull(key)) {
                try {
                    card.put(key, fresh.get(key));
                } catch (JSONException ignored) {
                }
            }
        }
        // When the key changed, the entry under the old key is dropped so the same title is not
        // listed twice.
        if (!oldKey.equals(keyOf(card))) {
            variantMap.remove(oldKey);
        }
        addVariant(card);
        syncVariantsToCard();
    }

    /**
     * Deep copy by string round-trip, without aggregate fields such as variants, roads and counts.
     * If the copy fails an empty object is returned.
     */
    public static JSONObject stripVariants(JSONObject item) {
        try {
            JSONObject copy = new JSONObject(item.toString());
            copy.remove("variants");
            copy.remove("alternatives");
            copy.remove("sourceCount");
            copy.remove("variantCount");
            copy.remove("groupKey");
            copy.remove("roads");
            return copy;
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Rebuilds card.variants from the map and sets sourceCount to the number of distinct
     * normalized sources; two entries whose sources normalize alike plus one other give a
     * sourceCount of 2.
     */
    public final void syncVariantsToCard() {
        if (card == null) {
            return;
        }
        try {
            JSONArray variants = new JSONArray();
            HashSet<String> sources = new HashSet<>();
            for (JSONObject item : variantMap.values()) {
                variants.put(stripVariants(item));
                sources.add(VideoTitleParser.normalizeSource(item.optString("source")));
            }
            card.put("variants", variants).put("sourceCount", sources.size());
        } catch (JSONException ignored) {
        }
    }

    public final void searchAlternatives() {
        // Returns without a request when a search is running, has already finished, or the card
        // has no id.
        if (sourcesSearched || searchingSources || card.optString("id").isEmpty()) {
            return;
        }
        searchingSources = true;
        alternativesNotice = "";
        // Redraws first so the status line shows the searching message while the request is in
        // flight.
        updateSourceUi();
        int token = ++alternativesToken;
        session.get("/mp4player/api/alternatives?id=" + ApiClient.urlEncode(card.optString("id")), null,
                new DetailResponseHandler(this, token, 1));
    }

    /**
     * Needs detail to be non-null; every section is recreated, and fields like playButton and
     * roadLabel point at the new views afterwards.
     */
    public final void buildDetailView() {
        content.removeAllViews();
        LinearLayout hero = createRow();
        hero.setGravity(Gravity.TOP);
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(roundedBackground(surfaceColor, 10));
        cover.setClipToOutline(true);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(110), dp(160));
        coverParams.rightMargin = dp(18);
        hero.addView(cover, coverParams);
        PosterLoader.loadCover(cover, card, detail, dp(110), dp(160));
        LinearLayout info = createColumn();
        // Card values take priority over detail values for the title and the source label.
        String title = card.optString("title", detail.optString("title"));
        TextView titleView = createTextView(23, textColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(3);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(titleView);
        ArrayList<String> meta = new ArrayList<>();
        for (String key : new String[]{"year", "region", "genre"}) {
            String value = detail.optString(key).trim();
            if (!value.isEmpty()) {
                meta.add(value);
            }
        }
        TextView metaView = createTextView(13, hintColor, TextUtils.join(" · ", meta));
        metaView.setLineSpacing(dp(3), 1.0F);
        metaView.setPadding(0, dp(10), 0, dp(10));
        info.addView(metaView);
        TextView sourceLabel = createTextView(12, dividerColor, card.optString("source", detail.optString("source")));
        sourceLabel.setPadding(dp(10), dp(5), dp(10), dp(5));
        sourceLabel.setBackground(roundedBackground(selectedColor, 14));
        info.addView(sourceLabel, new LinearLayout.LayoutParams(-2, -2));
        hero.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(hero);
        addSpacer(18);
        JSONArray rawRoads = detail.optJSONArray("roads");
        boolean hasRoads = rawRoads != null && rawRoads.length() > 0;
        // Keeps a restored road inside range: a saved 3 with 2 roads becomes 1; with no roads it
        // is 0.
        roadIndex = hasRoads ? Math.max(0, Math.min(roadIndex, rawRoads.length() - 1)) : 0;
        buildSourceSection();
        JsonStore watchStore = historyStore;
        LinearLayout actions = createRow();
        // With a usable resume position it switches to the saved road, redraws the grid for it,
        // then plays the saved episode; otherwise it starts episode 0 of the current road.
        Button watch = createAccentButton("播放", () -> {
            if (resumeDisabled || resumeIndices == null) {
                playEpisode(0);
                return;
            }
            roadIndex = resumeIndices[0];
            buildEpisodeList();
            playEpisode(resumeIndices[1]);
        });
        playButton = watch;
        watch.setEnabled(hasRoads);
        actions.addView(watch, new LinearLayout.LayoutParams(0, dp(52), 1));
        // The empty action is a placeholder; the real listener is attached below, after the heart
        // icon is set.
        Button favorite = createButton(watchStore.isFavorite(card) ? "已收藏" : "收藏", () -> {});
        Drawable heart = new IconDrawable("heart", dividerColor);
        heart.setBounds(0, 0, dp(18), dp(18));
        favorite.setCompoundDrawablesRelative(heart, null, null, null);
        favorite.setCompoundDrawablePadding(dp(7));
        favoriteButton = favorite;
        favorite.setOnClickListener(new FavoriteClickListener(this, watchStore, favorite, 0));
        actions.addView(favorite, new LinearLayout.LayoutParams(dp(122), dp(52)));
        content.addView(actions);
        resumeText = createTextView(12, hintColor, "");
        resumeText.setPadding(0, dp(10), 0, 0);
        content.addView(resumeText);
        // Called after resumeText exists so the progress line is filled on the first build.
        refreshPlayButtons();
        addSpacer(16);
        Button download = createButton("下载到本机", new DetailTask(this, 0));
        download.setEnabled(hasRoads);
        content.addView(download, new LinearLayout.LayoutParams(-1, dp(48)));
        addSpacer(16);
        // The description may contain HTML; it is reduced to plain text, and the section is
        // skipped when nothing remains.
        String summary = Html.fromHtml(detail.optString("description"), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        if (!summary.isEmpty()) {
            TextView summaryTitle = createTextView(16, textColor, "简介");
            summaryTitle.setTypeface(null, Typeface.BOLD);
            content.addView(summaryTitle);
            addSpacer(8);
            TextView summaryView = createTextView(14, hintColor, summary);
            summaryView.setLineSpacing(dp(4), 1.0F);
            summaryView.setMaxLines(4);
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            summaryView.setOnClickListener(view -> {
                // The tag holds the expanded state; on the first tap it is null, so the text
                // expands to unlimited lines and the tag becomes true.
                boolean expanded = view.getTag() == Boolean.TRUE;
                ((TextView) view).setMaxLines(expanded ? 4 : Integer.MAX_VALUE);
                ((TextView) view).setEllipsize(expanded ? TextUtils.TruncateAt.END : null);
                view.setTag(!expanded);
            });
            content.addView(summaryView);
            addSpacer(22);
        }
        View divider = new View(this);
        divider.setBackgroundColor(strokeColor);
        content.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        addSpacer(14);
        // Without roads the episode section is not built, and the play and download buttons stay
        // disabled.
        if (!hasRoads) {
            content.addView(createTextView(14, hintColor, "此来源暂无可播放剧集，可在上方更换来源。"));
            return;
        }
        LinearLayout episodeHeader = createRow();
        TextView episodeTitle = createTextView(18, textColor, "选集");
        episodeTitle.setTypeface(null, Typeface.BOLD);
        episodeHeader.addView(episodeTitle, new LinearLayout.LayoutParams(0, dp(42), 1));
        TextView reverseButton = createTextView(13, dividerColor, reverse ? "正序 ↑" : "倒序 ↓");
        reverseButton.setGravity(Gravity.CENTER);
        // Flipping the order resets to the first page, which then holds the other end of the list.
        reverseButton.setOnClickListener(v -> {
            reverse = !reverse;
            episodePage = 0;
            buildEpisodeList();
            reverseButton.setText(reverse ? "正序 ↑" : "倒序 ↓");
        });
        episodeHeader.addView(reverseButton, new LinearLayout.LayoutParams(dp(70), dp(42)));
        content.addView(episodeHeader);
        roadLabel = createTextView(13, dividerColor, "");
        roadLabel.setPadding(dp(12), dp(8), dp(12), dp(8));
        roadLabel.setBackground(roundedBackground(surfaceColor, 10));
        roadLabel.setOnClickListener(v -> showRoadPicker());
        content.addView(roadLabel, new LinearLayout.LayoutParams(-1, dp(42)));
        addSpacer(10);
        episodeCountView = createTextView(12, hintColor, "");
        content.addView(episodeCountView);
        addSpacer(10);
        groupNavRow = createRow();
        // No bounds check here; the buttons are disabled at the ends and buildEpisodeList clamps
        // the page.
        prevGroupButton = createButton("上一组", () -> {
            episodePage--;
            buildEpisodeList();
        });
        nextGroupButton = createButton("下一组", () -> {
            episodePage++;
            buildEpisodeList();
        });
        groupLabel = createTextView(13, dividerColor, "");
        groupLabel.setGravity(Gravity.CENTER);
        groupLabel.setContentDescription("选择剧集分组");
        groupLabel.setOnClickListener(v -> showGroupPicker());
        groupNavRow.addView(prevGroupButton, new LinearLayout.LayoutParams(dp(88), dp(48)));
        groupNavRow.addView(groupLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
        groupNavRow.addView(nextGroupButton, new LinearLayout.LayoutParams(dp(88), dp(48)));
        content.addView(groupNavRow);
        episodeGrid = createColumn();
        content.addView(episodeGrid);
        buildEpisodeList();
    }

    /**
     * Built inside buildDetailView; updateSourceUi stays a no-op until sourceButton and statusText
     * exist.
     */
    public final void buildSourceSection() {
        LinearLayout section = createColumn();
        section.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = roundedBackground(surfaceColor, 14);
        background.setStroke(dp(1), strokeColor);
        section.setBackground(background);
        LinearLayout header = createRow();
        TextView title = createTextView(15, textColor, "播放来源");
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1));
        TextView refresh = createTextView(12, dividerColor, "刷新");
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription("重新查找同片来源");
        // Clears both search flags and both notices so searchAlternatives passes its guard and
        // runs again.
        refresh.setOnClickListener(v -> {
            sourcesSearched = false;
            searchingSources = false;
            sourceNotice = "";
            alternativesNotice = "";
            searchAlternatives();
        });
        header.addView(refresh, new LinearLayout.LayoutParams(dp(52), dp(44)));
        section.addView(header);
        sourceButton = createButton("", () -> showVariantPicker());
        sourceButton.setSingleLine(true);
        sourceButton.setEllipsize(TextUtils.TruncateAt.END);
        sourceButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        section.addView(sourceButton, new LinearLayout.LayoutParams(-1, dp(48)));
        statusText = createTextView(12, hintColor, "");
        statusText.setPadding(dp(4), dp(6), dp(4), 0);
        statusText.setLineSpacing(dp(2), 1.0F);
        // A tap retries the search only while an alternatives notice is shown.
        statusText.setOnClickListener(v -> {
            if (!alternativesNotice.isEmpty()) {
                searchingSources = false;
                sourcesSearched = false;
                searchAlternatives();
            }
        });
        section.addView(statusText);
        content.addView(section);
        addSpacer(18);
        updateSourceUi();
    }

    /**
     * Redraws the source button and status line from variantMap and the loading and search flags.
     */
    public final void updateSourceUi() {
        if (sourceButton == null || statusText == null) {
            return;
        }
        HashSet<String> sources = new HashSet<>();
        for (JSONObject value : variantMap.values()) {
            sources.add(VideoTitleParser.normalizeSource(value.optString("source")));
        }
        String currentSource = card.optString("source", "当前来源");
        // Versions are shown only when there are more entries than sources: 3 entries from 2
        // sources gives "2 个来源 · 3 个版本", and 2 from 2 gives only "2 个来源".
        String countText = sources.size() + " 个来源"
                + (variantMap.size() > sources.size() ? " · " + variantMap.size() + " 个版本" : "");
        sourceButton.setText(currentSource + "  ·  " + countText + "  ▾");
        sourceButton.setContentDescription("切换播放来源，当前" + currentSource);
        sourceButton.setEnabled(!loadingSource);
        // Priority: searching message, then the alternatives notice, then a "no other source" note
        // when at most one variant exists.
        String text = searchingSources ? "正在查找其他来源…"
                : !alternativesNotice.isEmpty() ? alternativesNotice
                : variantMap.size() > 1 ? "" : "暂无其他来源";
        // A source notice goes on its own first line above that text.
        if (!sourceNotice.isEmpty()) {
            text = sourceNotice + (text.isEmpty() ? "" : "\n" + text);
        }
        // Loading replaces every other message.
        if (loadingSource) {
            text = "正在加载 " + loadingMessage + "，当前来源仍可播放";
        }
        statusText.setText(text);
        statusText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Opening the picker is refused during a source load.
     */
    private void showVariantPicker() {
        if (loadingSource) {
            showToast("正在加载，请稍候");
            return;
        }
        LinearLayout list = createColumn();
        list.setPadding(dp(8), dp(8), dp(8), dp(8));
        ArrayList<Map.Entry<String, JSONObject>> entries = new ArrayList<>(variantMap.entrySet());
        // Counts entries per normalized source; variantLabel uses it to add the version only where
        // a source repeats.
        HashMap<String, Integer> sourceTotals = new HashMap<>();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String source = VideoTitleParser.normalizeSource(entry.getValue().optString("source"));
            sourceTotals.put(source, sourceTotals.getOrDefault(source, 0) + 1);
        }
        // One-slot array so each row's click lambda can reach the dialog that is created after the
        // rows.
        AlertDialog[] holder = new AlertDialog[1];
        for (Map.Entry<String, JSONObject> entry : entries) {
            String activeKey = keyOf(card);
            JSONObject item = entry.getValue();
            boolean selected = entry.getKey().equals(activeKey);
            // The resume hint is added unless the history store has no entry for that variant.
            String resumeHint = historyStore != null && historyStore.findInHistory(item) == null ? "" : " · 选择后续播";
            TextView option = createTextView(13, textColor,
                    (selected ? "✓ " : "") + variantLabel(item, sourceTotals) + resumeHint + "  ›");
            option.setPadding(dp(14), dp(10), dp(14), dp(10));
            option.setBackground(roundedBackground(selected ? selectedColor : surfaceColor, 10));
            option.setContentDescription((selected ? "当前播放，" : "") + option.getText());
            option.setOnClickListener(v -> {
                holder[0].dismiss();
                switchVariant(holder[0], item);
            });
            list.addView(option, new LinearLayout.LayoutParams(-1, dp(50)));
        }
        // Opening the picker starts the alternatives search if it has not completed.
        if (!sourcesSearched) {
            TextView status = createTextView(12, hintColor, "正在查找更多来源…");
            status.setGravity(Gravity.CENTER);
            status.setPadding(dp(12), dp(10), dp(12), dp(10));
            list.addView(status, new LinearLayout.LayoutParams(-1, -2));
            searchAlternatives();
        }
        holder[0] = new AlertDialog.Builder(this)
                .setTitle("播放来源")
                .setView(list)
                .setNegativeButton("关闭", null)
                .create();
        holder[0].show();
    }

    /**
     * Picking the variant already shown does nothing.
     */
    private void switchVariant(AlertDialog dialog, JSONObject item) {
        if (keyOf(item).equals(keyOf(card))) {
            return;
        }
        // The new source has its own roads, so the road and page start from the top once it has
        // loaded (DetailSourceSwitchCallback).
        new MultiDialogClickListener(this, new ArrayList<>(Collections.singletonList(item)), 2).onClick(dialog, 0);
    }

    /**
     * Source, then title and year. When a source offers more than one version, the version (or
     * the note) is added so the rows can be told apart.
     */
    public static String variantLabel(JSONObject item, Map<String, Integer> sourceTotals) {
        String source = item.optString("source");
        String year = item.optString("year");
        String label = source + "\n" + item.optString("title") + (year.isEmpty() ? "" : " · " + year);
        String version = item.optString("version", item.optString("note"));
        return sourceTotals.getOrDefault(VideoTitleParser.normalizeSource(source), 0) > 1 && !version.isEmpty()
                ? label + " · " + version : label;
    }

    /**
     * A null item gives an empty key, which never equals the key of a real card here.
     */
    public static String keyOf(JSONObject item) {
        return item == null ? "" : VideoTitleParser.buildKey(item);
    }

    /**
     * Only offered when a road has more than 60 episodes.
     */
    private void showGroupPicker() {
        JSONObject road = detail.optJSONArray("roads").optJSONObject(roadIndex);
        JSONArray rawEpisodes = road == null ? null : road.optJSONArray("episodes");
        int total = rawEpisodes == null ? 0 : rawEpisodes.length();
        if (total <= 60) {
            return;
        }
        // Ceiling division: 125 episodes give 3 groups.
        String[] groups = new String[(total + 59) / 60];
        for (int index = 0; index < groups.length; index++) {
            groups[index] = rangeLabel(index, total);
        }
        new AlertDialog.Builder(this).setTitle("剧集分组").setItems(groups, (dialog, which) -> {
            episodePage = which;
            buildEpisodeList();
        }).show();
    }

    /**
     * The index is a position in the current road's episodes array; any reverse ordering is
     * already resolved by the caller.
     */
    public final void playEpisode(int index) {
        if (!isOwnerValid()) {
            showToast("账号已变化，请重新打开影片");
            finish();
            return;
        }
        JSONArray episodes = detail == null ? null : detail.optJSONArray("roads");
        JSONObject roadValue = episodes == null ? null : episodes.optJSONObject(roadIndex);
        episodes = roadValue == null ? null : roadValue.optJSONArray("episodes");
        if (episodes == null || episodes.length() == 0) {
            showToast("此线路暂无可播放剧集");
            return;
        }
        // card and detail go into a private file named with a random UUID, so each launch has its
        // own file; the intent carries only the file name, road and episode.
        String fileName = "play-" + UUID.randomUUID() + ".json";
        try {
            JSONObject payload = new JSONObject().put("card", card).put("detail", detail);
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            startActivity(new Intent(this, PlayerActivity.class).putExtra("file", fileName)
                    .putExtra("road", roadIndex).putExtra("episode", index));
        } catch (Exception error) {
            showToast("无法准备播放，请重试");
        }
    }

    /**
     * Does nothing until buildDetailView has created the buttons.
     */
    public final void refreshPlayButtons() {
        if (playButton == null || favoriteButton == null || historyStore == null) {
            return;
        }
        favoriteButton.setText(historyStore.isFavorite(card) ? "已收藏" : "收藏");
        JSONObject entry = historyStore.findInHistory(card);
        JSONObject watch = entry == null ? null : entry.optJSONObject("watch");
        // No resume position when resume is disabled, history has no watch record, or
        // findEpisodePosition returns null for that episode key.
        resumeIndices = resumeDisabled || watch == null ? null
                : PlayerAppUtils.findEpisodePosition(detail, watch.optString("episodeKey"));
        // With a position, the label reads "重新观看" when the record is marked completed, else
        // "继续观看".
        playButton.setText(resumeIndices == null ? "播放"
                : watch.optBoolean("completed") ? "重新观看" : "继续观看");
        if (resumeText != null) {
            String progress = entry == null ? "" : PlayerAppUtils.describeWatchProgress(entry);
            resumeText.setText(progress);
            resumeText.setVisibility(progress.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Needs the episode views from buildDetailView, which exist only when the detail has roads.
     */
    public final void buildEpisodeList() {
        episodeGrid.removeAllViews();
        JSONObject road = detail.optJSONArray("roads").optJSONObject(roadIndex);
        JSONArray rawEpisodes = road == null ? null : road.optJSONArray("episodes");
        roadLabel.setText((road == null ? "线路 " + (roadIndex + 1)
                : road.optString("name", "线路 " + (roadIndex + 1))) + "  ▾");
        int total = rawEpisodes == null ? 0 : rawEpisodes.length();
        episodeCountView.setText("共 " + total + " 集 / 版本");
        // Episodes are shown in pages of 60, three buttons per row
        int totalGroups = Math.max(1, (total + 59) / 60);
        episodePage = Math.max(0, Math.min(episodePage, totalGroups - 1));
        int start = episodePage * 60;
        int end = Math.min(total, start + 60);
        int count = end - start;
        groupNavRow.setVisibility(totalGroups > 1 ? View.VISIBLE : View.GONE);
        prevGroupButton.setEnabled(episodePage > 0);
        nextGroupButton.setEnabled(episodePage + 1 < totalGroups);
        groupLabel.setText(total > 0 ? rangeLabel(episodePage, total) + "  ▾" : "暂无剧集");
        LinearLayout row = null;
        for (int offset = start; offset < end; offset++) {
            // A new row starts every third button, counted from the page start.
            if ((offset - start) % 3 == 0) {
                row = createRow();
                episodeGrid.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
            }
            // In reverse order, offsets count from the end: with 125 episodes, offset 0 is episode
            // index 124 and offset 124 is index 0.
            int episodeIndex = reverse ? total - 1 - offset : offset;
            JSONObject episode = rawEpisodes.optJSONObject(episodeIndex);
            Button button = createButton(episode == null ? "第 " + (episodeIndex + 1) + " 集"
                            : episode.optString("name", "第 " + (episodeIndex + 1) + " 集"),
                    () -> playEpisode(episodeIndex));
            button.setTextSize(13);
            button.setMaxLines(2);
            row.addView(button, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // Empty weighted views fill the last row, so 5 buttons give one filler and every button
        // keeps a third of the width.
        if (row != null && count % 3 != 0) {
            for (int fill = count % 3; fill < 3; fill++) {
                row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /**
     * One-based range for a page, descending when reversed. With 125 episodes, page 0 reads "1–60"
     * forward and "125–66" reversed; page 2 reads "121–125" forward and "5–1" reversed.
     */
    public final String rangeLabel(int page, int total) {
        int start = page * 60;
        int end = Math.min(total, start + 60);
        if (reverse) {
            return (total - start) + "–" + (total - (end - 1));
        }
        return (start + 1) + "–" + end;
    }

    /**
     * The size goes through TextView.setTextSize(float), which treats it as scaled pixels.
     */
    public final TextView createTextView(int size, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Always appends to content, so it only spaces the top-level page.
     */
    public final void addSpacer(int height) {
        content.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * The picker only opens when there are at least two roads.
     */
    private void showRoadPicker() {
        JSONArray roads = detail.optJSONArray("roads");
        if (roads == null || roads.length() <= 1) {
            return;
        }
        String[] labels = new String[roads.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject road = roads.optJSONObject(index);
            labels[index] = road == null ? "线路 " + (index + 1) : road.optString("name", "线路 " + (index + 1));
        }
        new AlertDialog.Builder(this).setTitle("选择线路").setSingleChoiceItems(labels, roadIndex, null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Reads the checked row when confirmed, since the item click listener is null;
                    // a new road starts at its first page.
                    int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (selected >= 0) {
                        roadIndex = selected;
                        episodePage = 0;
                        buildEpisodeList();
                    }
                }).setNegativeButton("取消", null).show();
    }
}
