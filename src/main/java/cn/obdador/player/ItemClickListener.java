/*
 * A click handler shared by two adapters; kind decides how target and the three objects are cast.
 * Kind 0 handles a tap on a card in CardAdapter, which either rebuilds the main views or opens
 * DetailActivity. Every other kind applies the chosen track from a TrackAdapter to a TrackPlayer,
 * then closes the popup.
 */
package cn.obdador.player;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import collect.FixedList;
import engine.TrackGroupData;
import engine.TrackOverride;
import engine.TrackPlayer;
import recycler.RowAdapter;
import ui.TrackAdapter;
import ui.TrackOption;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final RowAdapter target;
    public final Object first;
    public final Object second;
    public final Object third;

    public ItemClickListener(RowAdapter target, Object first, Object second, Object third, int k) {
        this.kind = k;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                CardAdapter adapter = (CardAdapter) target;
                String source = (String) first;
                String sourceName = (String) second;
                JSONObject card = (JSONObject) third;
                MainActivity mainActivity = adapter.activity;
                // Views are rebuilt only when source differs from the fixed label and sourceName
                // differs from the resolved user id. Otherwise the card opens, but only while the
                // main activity is not busy.
                if (!source.equals("\u7247\u5e93") && !sourceName.equals(JsonStore.resolveUserId(mainActivity.store))) {
                    int i = MainActivity.DEFAULT_FLAG;
                    mainActivity.rebuildViews();
                } else if (!mainActivity.isBusy()) {
                    // JSONObject is not Parcelable, so the card travels as its JSON text in the
                    // "card" extra.
                    mainActivity.startActivity(new Intent(mainActivity, DetailActivity.class).putExtra("card", card.toString()));
                }
                return;
            }
            default: {
                TrackAdapter audioTrackDialog = (TrackAdapter) target;
                TrackPlayer player = (TrackPlayer) first;
                TrackGroupData group = (TrackGroupData) second;
                TrackOption value = (TrackOption) third;
                // If the player reports command 29 unavailable, the click does nothing and the
                // popup stays open.
                if (player.isCommandAvailable(29)) {
                    // Builds on the current parameters, overriding this group with the single
                    // track at value.index. It also re-enables that track type, so a type that was
                    // switched off plays again.
                    player.setTrackParameters(player.getTrackParameters().buildUpon().setOverride(new TrackOverride(group, FixedList.of(Integer.valueOf(value.index)))).setTypeDisabled(value.group.trackGroup.type, false).build());
                    String label = value.label;
                    // Only a TrackAdapter of kind 0 records the label in settings.values[1]; other
                    // kinds skip it.
                    switch (audioTrackDialog.kind) {
                        case 0:
                            audioTrackDialog.controlView.settings.values[1] = label;
                            break;
                        default:
                            break;
                    }
                    audioTrackDialog.owner.popup.dismiss();
                }
                return;
            }
        }
    }
}
