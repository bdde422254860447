/*
 * Applies the detail reply for a newly picked source, but only while the screen is active and its
 * loadToken still equals the code captured for this request, so a later pick or reload turns the
 * reply into a no-op. On failure the current card is kept and the notice offers retry. On success
 * the picked card, stripped of variants, replaces it, and the view is rebuilt from the first road
 * and page.
 */
package cn.obdador.player;

import org.json.JSONObject;

/**
 * Reply to the detail request of a source picked in the variant picker (MultiDialogClickListener
 * kind 2). The current source stays playable until the new one has loaded.
 */
public final class DetailSourceSwitchCallback implements ApiCallback {
    public final int code;
    public final DetailActivity first;
    public final JSONObject second;

    public DetailSourceSwitchCallback(DetailActivity detailActivity, int i, JSONObject jSONObject) {
        this.first = detailActivity;
        this.code = i;
        this.second = jSONObject;
    }

    @Override
    public final void onResponse(JSONObject jSONObject, String str, int i) {
        DetailActivity detailActivity = this.first;
        JSONObject card = this.second;
        if (detailActivity.isActive() && this.code == detailActivity.loadToken) {
            if (!detailActivity.isOwnerValid()) {
                detailActivity.finish();
                return;
            }
            // Cleared on both outcomes, so it sits before the error branch.
            detailActivity.loadingSource = false;
            if (str != null) {
                detailActivity.sourceNotice = detailActivity.loadingMessage + "加载失败，仍保留" + detailActivity.card.optString("source") + " · 可重试或选择其他来源";
                detailActivity.updateSourceUi();
                return;
            }
            detailActivity.card = DetailActivity.stripVariants(card);
            detailActivity.detail = jSONObject;
            detailActivity.resumeDisabled = false;
            // Old road and page indexes need not fit the new detail's lists.
            detailActivity.roadIndex = 0;
            detailActivity.episodePage = 0;
            detailActivity.mergeCard(jSONObject);
            detailActivity.sourceNotice = "";
            detailActivity.buildDetailView();
            detailActivity.searchAlternatives();
        }
    }
}
