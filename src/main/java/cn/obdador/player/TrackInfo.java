/*
 * Captures the track selection for one track type as plain fields, built from a Media3 Format or
 * from a Bundle written by toBundle, and reapplies it later. apply() clears that type's overrides
 * and sets the disabled flag from mode. For mode 2 it asks findMatch to locate the same track in
 * the current Tracks: language, roles and label must match exactly, and mime, channels and id are
 * scored. An ambiguous or missing match leaves no override.
 */
package cn.obdador.player;

import android.os.Bundle;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import com.google.common.collect.UnmodifiableListIterator;

/** 播放轨道信息快照类 */
/* 按轨道类型保存的选择快照，可与 Bundle 互转，并能在当前轨道列表中重新找到对应轨道 */
public final class TrackInfo {
    public final int type;
    /**
     * 1 disables the type and 2 restores a specific track. Any other value only clears overrides
     * and leaves the type enabled.
     */
    public final int mode;
    /**
     * Set to -1 when no Format was given, the same default the Bundle constructor uses.
     */
    public final int channels;
    public final int roles;
    public final String language;
    public final String label;
    public final String mime;
    public final String id;

    public TrackInfo(int type, int mode, Format format) {
        this.type = type;
        this.mode = mode;
        this.channels = format == null ? -1 : format.channelCount;
        this.roles = format == null ? 0 : format.roleFlags;
        // Null strings become empty, so findMatch can compare them with equals.
        this.language = format == null || format.language == null ? "" : format.language;
        this.label = format == null || format.label == null ? "" : format.label;
        this.mime = format == null || format.sampleMimeType == null ? "" : format.sampleMimeType;
        this.id = format == null || format.id == null ? "" : format.id;
    }

    /**
     * Missing keys fall back to the same defaults as a null Format: channels -1, empty strings,
     * and 0 for type, mode and roles.
     */
    public TrackInfo(Bundle bundle) {
        this.type = bundle.getInt("type");
        this.mode = bundle.getInt("mode");
        this.channels = bundle.getInt("channels", -1);
        this.roles = bundle.getInt("roles");
        this.language = bundle.getString("language", "");
        this.label = bundle.getString("label", "");
        this.mime = bundle.getString("mime", "");
        this.id = bundle.getString("id", "");
    }

    /**
     * Clearing the type's overrides first stops an earlier choice from lingering. The disabled
     * flag is rewritten every time, which re-enables the type unless mode is 1.
     */
    public final TrackSelectionParameters apply(TrackSelectionParameters parameters, Tracks tracks) {
        // 模式 1 禁用该类型轨道，模式 2 按快照恢复具体轨道
        TrackSelectionParameters.Builder builder = parameters.buildUpon()
                .clearOverridesOfType(type)
                .setTrackTypeDisabled(type, mode == 1);
        // Media3 numbers text tracks as type 3, so an unmatched text choice turns text off, while
        // other types keep the default selection.
        if (mode == 2) {
            TrackSelectionOverride match = findMatch(tracks);
            if (match != null) {
                builder.setOverrideForType(match);
            } else if (type == 3) {
                // 找不到对应轨道时，类型 3 直接禁用
                builder.setTrackTypeDisabled(type, true);
            }
        }
        return builder.build();
    }

    public final TrackSelectionOverride findMatch(Tracks tracks) {
        if (mode != 2) {
            return null;
        }
        TrackSelectionOverride best = null;
        // Starting at -1 lets the first candidate, whose score is at least 0, become best.
        int bestScore = -1;
        boolean ambiguous = false;
        UnmodifiableListIterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            if (group.getMediaTrackGroup().type != type) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) {
                    continue;
                }
                Format candidate = group.getTrackFormat(index);
                String candidateLanguage = candidate.language == null
                        ? "" : candidate.language;
                // Only candidates matching language, roles and label exactly go on to be scored.
                if (!language.equals(candidateLanguage)
                        || roles != candidate.roleFlags) {
                    continue;
                }
                String candidateLabel = candidate.label == null ? "" : candidate.label;
                if (!label.equals(candidateLabel)) {
                    continue;
                }
                String candidateMime = candidate.sampleMimeType == null ? "" : candidate.sampleMimeType;
                // Mime counts 4, channels 2 and id 1, so a mime match outweighs channels and id
                // together (4 > 3). The id point needs a non-empty saved id.
                int score = (channels == candidate.channelCount ? 2 : 0)
                        + (mime.equals(candidateMime) ? 4 : 0)
                        + (!id.isEmpty() && id.equals(candidate.id) ? 1 : 0);
                // A higher score clears ambiguity, and a tie with the current best sets it. Two
                // tracks both scoring 6 with no id return null, while ids splitting them 7 to 6
                // pick the one scoring 7.
                if (score > bestScore) {
                    best = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
                    bestScore = score;
                    ambiguous = false;
                } else if (score == bestScore) {
                    ambiguous = true;
                }
            }
        }
        return ambiguous ? null : best;
    }

    /**
     * Writes the same keys the Bundle constructor reads, so a round trip restores every field.
     */
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("mode", mode);
        bundle.putInt("channels", channels);
        bundle.putInt("roles", roles);
        bundle.putString("language", language);
        bundle.putString("label", label);
        bundle.putString("mime", mime);
        bundle.putString("id", id);
        return bundle;
    }
}
