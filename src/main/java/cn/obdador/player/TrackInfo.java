package cn.obdador.player;

import android.os.Bundle;

/** 播放轨道信息快照类 */
/* 按轨道类型保存的选择快照，可与 Bundle 互转，并能在当前轨道列表中重新找到对应轨道 */
public final class TrackInfo {
    public final int type;
    public final int mode;
    public final int channels;
    public final int roles;
    public final String language;
    public final String label;
    public final String mime;
    public final String id;

    /**
     * A null format gives channels -1, roles 0 and empty strings. Null strings also become "", so
     * findMatch can call equals without null checks.
     */
    public TrackInfo(int type, int mode, e0.p_2 format) {
        this.type = type;
        this.mode = mode;
        this.channels = format == null ? -1 : format.F;
        this.roles = format == null ? 0 : format.f;
        this.language = format == null || format.d == null ? "" : format.d;
        this.label = format == null || format.b == null ? "" : format.b;
        this.mime = format == null || format.n == null ? "" : format.n;
        this.id = format == null || format.a == null ? "" : format.a;
    }

    /**
     * These defaults match the format constructor and the keys written by toBundle, so a bundle
     * with missing keys reads like a snapshot taken from a null format.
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
     * Every mode resets this track type first, and the disable flag is set from mode on each call,
     * so modes 0 and 2 start with the type enabled.
     */
    public final e0.n1_2 applyTo(e0.n1_2 parameters, e0.p1 tracks) {
        // 模式 1 禁用该类型轨道，模式 2 按快照恢复具体轨道
        e0.m1 builder = parameters.a()
                .d(type)
                .l(type, mode == 1);
        if (mode == 2) {
            e0.j1_2 match = findMatch(tracks);
            if (match != null) {
                builder.h(match);
            } else if (type == 3) {
                // 找不到对应轨道时，类型 3 直接禁用
                builder.l(type, true);
            }
        }
        return builder.b();
    }

    /**
     * Only formats of the same type for which group.b(index) holds are considered, and language,
     * roles and label must match exactly. Mime scores 4, channel count 2 and a non-empty equal id
     * 1, so a mime match outweighs the other two together (4 > 2 + 1). A tie at the best score
     * returns null rather than picking one.
     */
    public final e0.j1_2 findMatch(e0.p1 tracks) {
        if (mode != 2) {
            return null;
        }
        e0.j1_2 best = null;
        int bestScore = -1;
        boolean ambiguous = false;
        e3.g0_2 groups = tracks.a.listIterator(0);
        while (groups.hasNext()) {
            e0.o1_2 group = (e0.o1_2) groups.next();
            if (group.b.c != type) {
                continue;
            }
            for (int index = 0; index < group.a; index++) {
                if (!group.b(index)) {
                    continue;
                }
                e0.p_2 candidate = group.a(index);
                String candidateLanguage = candidate.d == null
                        ? "" : candidate.d;
                if (!language.equals(candidateLanguage)
                        || roles != candidate.f) {
                    continue;
                }
                String candidateLabel = candidate.b == null ? "" : candidate.b;
                if (!label.equals(candidateLabel)) {
                    continue;
                }
                String candidateMime = candidate.n == null ? "" : candidate.n;
                int score = (channels == candidate.F ? 2 : 0)
                        + (mime.equals(candidateMime) ? 4 : 0)
                        + (!id.isEmpty() && id.equals(candidate.a) ? 1 : 0);
                if (score > bestScore) {
                    best = new e0.j1_2(group.b, index);
                    bestScore = score;
                    ambiguous = false;
                } else if (score == bestScore) {
                    ambiguous = true;
                }
            }
        }
        return ambiguous ? null : best;
    }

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
