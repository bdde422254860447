/*
 * Gathers static helpers used by themed activities. They build Android views from a
 * BaseThemedActivity: labels, account rows, section headers, avatars, cards, dividers, spacers and
 * toolbars. They also read and write appearance and playback preferences, and split a
 * TimelineIndex into Cue segments. Other helpers build a track-selection report from a
 * RendererMapping, serialise sorted keys into a compact trie, and run Guava-style index and
 * argument checks. The rest decode and EXIF-rotate bitmaps, capture a TLS Handshake from an
 * SSLSession, and test whether tracing is enabled. Shared state is limited to the static
 * reflection cache used by isTraceEnabled and the class lock taken by both network-preference
 * methods. Subclasses only need to supply decodeBuffer, which decode reaches after checking the
 * buffer layout.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obdador.player.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import app.async.Assertions;
import app.async.ByteReader;
import app.async.Consumer;
import app.certs.Certificates;
import app.codec.CodecInfo;
import app.codec.DecoderQueryException;
import app.codec.KeyResolver;
import app.collect.ImmutableCollections;
import app.collect.ImmutableList;
import app.collect.ImmutableListBuilder;
import app.collections.EmptyLists;
import app.common.DecodedOutput;
import app.common.DecoderPerformance;
import app.common.ErrorUtil;
import app.common.Format;
import app.common.FormatBuilder;
import app.common.MimeTypes;
import app.common.SampleRange;
import app.common.Strings;
import app.common.TrackGroup;
import app.common.TrackSelectionArray;
import app.common.TrackSelectionCounts;
import app.compat.ReflectionCache;
import app.compat.UnhandledKeyState;
import app.core.Cue;
import app.core.SeekParameters;
import app.core.TimelineIndex;
import app.decoder.InputBuffer;
import app.exif.ExifReader;
import app.exif.ExifTag;
import app.io.ByteWriter;
import app.io.KeyBytes;
import app.lang.Preconditions;
import app.media.source.TrackGroupArray;
import app.result.WrappedException;
import app.selection.RendererMapping;
import app.selection.TrackSelectionHolder;
import app.style.TagList;
import app.tls.CertificateChain;
import app.tls.CipherSuite;
import app.tls.Handshake;
import app.tls.TlsVersion;
import app.util.AudioUtils;

/**
 * UI 组件工厂与通用辅助方法：创建卡片、行、分区标题、头像、工具条，以及各类校验与解析工具方法。
 */
public abstract class UiHelper {
    public static boolean sharedFlag;
    public static Method sharedMethod;
    // 通过反射调用 Trace.isTagEnabled 时使用的缓存。
    public static long traceTagApp;
    /**
     * Stays null until the reflective lookup in isTraceEnabled succeeds. Once it is set,
     * isTraceEnabled no longer tries Trace.isEnabled and always goes through this Method with
     * traceTagApp.
     */
    public static Method isTagEnabledMethod;

    /**
     * Base factory for every text view here. The size goes through setTextSize(float), so it is
     * read as sp. Callers such as createSectionHeader and createToolbar only adjust padding or
     * typeface afterwards.
     */
    public static TextView createLabel(BaseThemedActivity ui, String text, int sp, int color) {
        TextView view = new TextView(ui);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * Emits at most one Cue for the span from event time segmentIndex up to the next event time,
     * carrying the cues active at its start. Nothing is emitted when no cues are active there.
     */
    public static void emitSegment(TimelineIndex index, int segmentIndex, Consumer output) {
        long timeUs = index.getEventTime(segmentIndex);
        List cues = index.getCues(timeUs);
        if (cues.isEmpty()) {
            return;
        }
        // The last event time has no following time to end a span. Active cues at that point
        // therefore fail the call instead of reading past the end.
        if (segmentIndex == index.getEventTimeCount() - 1) {
            throw new IllegalStateException();
        }
        long endDurationUs = index.getEventTime(segmentIndex + 1) - index.getEventTime(segmentIndex);
        // Equal adjacent event times give a zero duration, and such empty spans are dropped rather
        // than emitted.
        if (endDurationUs > 0) {
            output.accept(new Cue(timeUs, endDurationUs, cues));
        }
    }

    public static String getThemePreference(Context context) {
        String theme = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", "system");
        // Any stored value other than exactly "light" or "dark", including a missing key, is
        // reported as "system".
        return ("light".equals(theme) || "dark".equals(theme)) ? theme : "system";
    }

    /**
     * Reads from offset serviceId a 24-bit header, an optional length byte, a flags byte and six
     * bytes. It returns a 33-bit value or the sentinel -9223372036854775807L when any check fails.
     * The reader position is left wherever reading stopped.
     */
    public static long parseTimestamp(ByteReader reader, int serviceId, int track) {
        reader.setPosition(serviceId);
        // Fewer than five bytes cannot hold the 3-byte header plus the two single bytes read
        // afterwards, so the sentinel is returned.
        if (reader.bytesLeft() < 5) {
            return -9223372036854775807L;
        }
        int header = reader.readUnsignedInt24();
        // The top header bit must be clear before the 13-bit field is compared.
        if ((0x800000 & header) != 0) {
            return -9223372036854775807L;
        }
        // Bits 8 to 20 of the header (mask 0x1FFF00, shifted right by 8) must equal track.
        // Otherwise the data belongs to another id and the sentinel is returned.
        if (((0x1FFF00 & header) >> 8) != track) {
            return -9223372036854775807L;
        }
        // The conditions run in order and each readUnsignedByte advances the reader. A failed
        // length or flag test can therefore leave the position one or two bytes further on. The
        // six bytes are read only when bit 0x20 of the header is set, the length byte is at least
        // 7, seven bytes remain, and the flags byte has bit 0x10 set.
        if ((header & 0x20) != 0 && reader.readUnsignedByte() >= 7 && reader.bytesLeft() >= 7
                && (reader.readUnsignedByte() & 0x10) == 0x10) {
            byte[] bytes = new byte[6];
            reader.readBytes(bytes, 0, 6);
            // Packs 8+8+8+8+1 bits into a 33-bit result: bytes 0 to 3 in full, then only the top
            // bit of byte 4. For example, bytes 00 00 00 01 80 give (1 << 1) | (0x80 >> 7) = 3.
            return (((long) bytes[0] & 0xFF) << 25)
                | (((long) bytes[1] & 0xFF) << 17)
                | (((long) bytes[2] & 0xFF) << 9)
                | (((long) bytes[3] & 0xFF) << 1)
                | (((long) bytes[4] & 0xFF) >> 7);
        }
        return -9223372036854775807L;
    }

    /**
     * Combines the TagList entries named by ids. When base is non-null it is merged into in place
     * and returned. Otherwise a single id returns the mapped entry itself, and several ids merge
     * into a new TagList. With base null and ids null or empty the result is null.
     */
    public static TagList resolveTagList(TagList base, String[] ids, Map map) {
        if (base == null) {
            if (ids == null) {
                return null;
            }
            if (ids.length == 1) {
                return (TagList) map.get(ids[0]);
            }
            if (ids.length > 1) {
                // A fresh TagList is used so merging several entries never mutates an entry stored
                // in the map.
                TagList merged = new TagList();
                for (String id : ids) {
                    merged.merge((TagList) map.get(id));
                }
                return merged;
            }
        } else {
            // With a non-null base, merging one id and merging many ids both fold each named entry
            // into base in array order.
            if (ids != null && ids.length == 1) {
                base.merge((TagList) map.get(ids[0]));
                return base;
            }
            if (ids != null && ids.length > 1) {
                for (String id : ids) {
                    base.merge((TagList) map.get(id));
                }
            }
        }
        return base;
    }

    /**
     * Builds a settings-style row with a 36dp icon tile, a title with an optional detail line, a
     * right-aligned value, and a chevron when action is given. The value view is tagged so
     * updateAccountRowValue can find it later.
     */
    public static LinearLayout createAccountRow(BaseThemedActivity ui, String icon, String title, String detail,
                                        String value, Runnable action) {
        LinearLayout row = ui.createHorizontalLayout();
        row.setMinimumHeight(ui.dp(62));
        row.setPadding(ui.dp(16), ui.dp(13), ui.dp(14), ui.dp(13));
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView leadingIcon = new ImageView(ui);
        leadingIcon.setImageDrawable(new IconDrawable(icon, ui.accentColor));
        leadingIcon.setBackground(ui.createRoundedBackground(ui.dividerColor, 11));
        leadingIcon.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        leadingIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams leadingParams = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
        leadingParams.rightMargin = ui.dp(12);
        row.addView(leadingIcon, leadingParams);

        LinearLayout textGroup = ui.createVerticalLayout();
        TextView titleView = createLabel(ui, title, 15, ui.textColor);
        textGroup.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        // A null or empty detail adds no second line, and the content description then holds only
        // the title.
        if (detail != null && !detail.isEmpty()) {
            TextView detailView = createLabel(ui, detail, 12, ui.hintColor);
            detailView.setPadding(0, ui.dp(4), 0, 0);
            detailView.setLineSpacing(ui.dp(2), 1.0f);
            textGroup.addView(detailView, new LinearLayout.LayoutParams(-1, -2));
            if (action != null) {
                // The detail line is handled apart from the other children because it only exists
                // when detail is non-empty. It gets its own ClickForwarder on the row, with index
                // 0.
                detailView.setOnClickListener(new ClickForwarder(row, 0));
            }
        }
        row.addView(textGroup, new LinearLayout.LayoutParams(0, -2, 1));

        TextView valueView = createLabel(ui, value == null ? "" : value, 12, ui.hintColor);
        // This tag is the contract with updateAccountRowValue. Changing it here without changing
        // it there leaves later updates silently ignored.
        valueView.setTag("account-row-value");
        valueView.setMaxWidth(ui.dp(90));
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueView.setPadding(ui.dp(8), 0, ui.dp(4), 0);
        // Null and empty values both hide the value view, so the text group takes the freed width
        // through its weight of 1.
        valueView.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        row.addView(valueView, new LinearLayout.LayoutParams(-2, -2));

        // Click handling, the chevron, focusability and the ripple are all added only for rows
        // with an action. Rows without one stay plain and unclickable.
        if (action != null) {
            ImageView detailIcon = new ImageView(ui);
            detailIcon.setImageDrawable(new IconDrawable("chevron", ui.hintColor));
            detailIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(16), ui.dp(20));
            iconParams.leftMargin = ui.dp(5);
            row.addView(detailIcon, iconParams);
            row.setClickable(true);
            row.setFocusable(true);
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x224B91E8), null, null));
            // The row itself runs the action, and every child gets a ClickForwarder on the row
            // with its own index from 1 to 5.
            row.setOnClickListener(new ActionClickListener2(action, 0));
            titleView.setOnClickListener(new ClickForwarder(row, 1));
            textGroup.setOnClickListener(new ClickForwarder(row, 2));
            leadingIcon.setOnClickListener(new ClickForwarder(row, 3));
            valueView.setOnClickListener(new ClickForwarder(row, 4));
            detailIcon.setOnClickListener(new ClickForwarder(row, 5));
        }
        // The title and detail are joined with a full-width comma for accessibility. The value
        // text is not part of the description.
        row.setContentDescription(title + (detail == null || detail.isEmpty() ? "" : "，" + detail));
        return row;
    }

    /**
     * Runs under the UiHelper class lock, the same lock getNetworkPreference takes. A
     * check-and-repair in that method therefore cannot interleave with a write from here.
     */
    public static synchronized void writeNetworkPreference(SharedPreferences prefs, int preference) {
        // Only 0, 1 and 2 are stored as given. Any other value, for example 7, is written as 2.
        boolean validPreference = preference == 0 || preference == 1 || preference == 2;
        // Writing the version key alongside the value marks the preference as current.
        // getNetworkPreference resets anything whose version is missing or below 1. apply()
        // commits asynchronously, although the in-memory preferences see the change at once.
        prefs.edit()
            .putInt("network", validPreference ? preference : 2)
            .putInt("network_default_version", 1)
            .apply();
    }

    /**
     * Header labels use 13sp hint-coloured text with 20dp above and 10dp below to set them off
     * from the card that follows.
     */
    public static TextView createSectionHeader(BaseThemedActivity ui, String text) {
        TextView label = createLabel(ui, text, 13, ui.hintColor);
        label.setPadding(ui.dp(4), ui.dp(20), ui.dp(4), ui.dp(10));
        return label;
    }

    /**
     * Updates a row built by createAccountRow, using the same null-to-empty and hide-when-empty
     * rules as at creation. Views without the tagged child are left untouched.
     */
    public static void updateAccountRowValue(View row, String value) {
        TextView valueView = row.findViewWithTag("account-row-value");
        if (valueView == null) {
            return;
        }
        valueView.setText(value == null ? "" : value);
        valueView.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A WrappedException result holds a failure, and its exception is rethrown unchanged even when
     * it is checked. Any other object counts as success and the call returns normally.
     */
    public static final void throwOnFailure(Object result) {
        if (result instanceof WrappedException) {
            throw sneakyThrow(((WrappedException) result).exception);
        }
    }

    /**
     * Emits the Cue segments of index relative to params.timeUs. It first emits any partial
     * segment from timeUs up to the next event time, then every full segment from there to the
     * end. When params.isSync is set, it then wraps around to emit the segments before timeUs and
     * the leading part of the split segment.
     */
    public static void emitSegments(TimelineIndex index, SeekParameters params, Consumer output) {
        int firstSegment;
        // The sentinel time means no query point, so every segment from index 0 is emitted and no
        // partial segment is produced.
        if (params.timeUs == -9223372036854775807L) {
            firstSegment = 0;
        } else {
            firstSegment = index.getNextEventTimeIndex(params.timeUs);
            // No event after timeUs puts the start past the last index. The forward loop then
            // emits nothing.
            if (firstSegment == -1) {
                firstSegment = index.getEventTimeCount();
            }
            // When timeUs falls exactly on an event time, that event's segment starts at timeUs
            // and is emitted whole. So the start steps back one index and no partial segment is
            // needed.
            if (firstSegment > 0 && index.getEventTime(firstSegment - 1) == params.timeUs) {
                firstSegment--;
            }
        }
        boolean emittedCurrentSegment = false;
        if (params.timeUs != -9223372036854775807L && firstSegment < index.getEventTimeCount()) {
            List cuesAtQueryTime = index.getCues(params.timeUs);
            long currentSegmentTimeUs = index.getEventTime(firstSegment);
            // A partial segment is emitted only when cues are active at timeUs and timeUs lies
            // strictly before the start segment's event time. With event times 0, 1000, 2000,
            // timeUs 1500 and a next index of 2, this emits Cue(1500, 500).
            if (!cuesAtQueryTime.isEmpty() && params.timeUs < currentSegmentTimeUs) {
                output.accept(new Cue(params.timeUs, currentSegmentTimeUs - params.timeUs, cuesAtQueryTime));
                emittedCurrentSegment = true;
            }
        }
        for (int i = firstSegment; i < index.getEventTimeCount(); i++) {
            emitSegment(index, i, output);
        }
        if (!params.isSync) {
            return;
        }
        // When a partial segment was emitted, its segment starts at index firstSegment - 1. That
        // index is excluded from the wrap-around loop and handled after it instead.
        int lastSegmentToEmit = emittedCurrentSegment ? firstSegment - 1 : firstSegment;
        for (int i = 0; i < lastSegmentToEmit; i++) {
            emitSegment(index, i, output);
        }
        // Finishes the split segment with its part before timeUs. In the example above this emits
        // Cue(1000, 500), from event time 1000 up to 1500.
        if (emittedCurrentSegment) {
            List cuesAtQueryTime = index.getCues(params.timeUs);
            long segmentStartTimeUs = index.getEventTime(lastSegmentToEmit);
            long durationUs = params.timeUs - index.getEventTime(lastSegmentToEmit);
            output.accept(new Cue(segmentStartTimeUs, durationUs, cuesAtQueryTime));
        }
    }

    /**
     * Sets span over start to end with exclusive-exclusive flags. It first removes same-class
     * spans that cover exactly that range with those flags, so repeated calls replace the span
     * rather than stack copies.
     */
    public static void replaceSpan(SpannableStringBuilder builder, Object span, int start, int end) {
        Object[] existingSpans = builder.getSpans(start, end, span.getClass());
        for (Object existing : existingSpans) {
            // Spans of the class that only overlap the range, or use other flags, are kept.
            if (builder.getSpanStart(existing) == start
                && builder.getSpanEnd(existing) == end
                && builder.getSpanFlags(existing) == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
                builder.removeSpan(existing);
            }
        }
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Builds a rounded avatar of size dp. It shows the first character of display_name, or a user
     * icon when there is none, and an https avatar image is layered on top of either.
     */
    public static FrameLayout createAvatarView(BaseThemedActivity ui, JSONObject user, int dp) {
        FrameLayout avatar = new FrameLayout(ui);
        // The corner radius is half of dp.
        avatar.setBackground(ui.createRoundedBackground(ui.dividerColor, dp / 2));
        avatar.setClipToOutline(true);

        String displayName = user == null ? "" : user.optString("display_name", "").trim();
        // The first code point is taken rather than the first char, so a leading character outside
        // the BMP keeps both surrogate halves.
        String initial = displayName.isEmpty() ? "" : new String(Character.toChars(displayName.codePointAt(0)));
        if (initial.isEmpty()) {
            ImageView iconView = new ImageView(ui);
            iconView.setImageDrawable(new IconDrawable("user", ui.accentColor));
            int padding = ui.dp(dp / 4);
            iconView.setPadding(padding, padding, padding, padding);
            avatar.addView(iconView, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // Initial size scales with the avatar but never drops below 18sp. For example dp 72
            // gives 24sp and dp 40 gives 18sp.
            TextView initialView = createLabel(ui, initial, Math.max(18, dp / 3), ui.accentColor);
            initialView.setGravity(Gravity.CENTER);
            initialView.setTypeface(null, Typeface.BOLD);
            avatar.addView(initialView, new FrameLayout.LayoutParams(-1, -1));
        }

        String avatarUrl = user == null ? "" : user.optString("avatar_url", "");
        if (avatarUrl.startsWith("https://")) {
            ImageView image = new ImageView(ui);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
            ImageLoader.load(image, avatarUrl);
        }
        // A null user gets a different description from a signed-in user, even when both end up
        // showing the icon.
        avatar.setContentDescription(user == null ? "登录账号" : "个人头像");
        return avatar;
    }

    /**
     * Builds the message for a bad index. A negative index is reported first. Otherwise a negative
     * size throws IllegalArgumentException instead of returning a message, and any remaining case
     * is reported as exceeding size.
     */
    public static String badIndexMessage(int index, int size, String desc) {
        if (index < 0) {
            return AudioUtils.format("%s (%s) must not be negative", desc, index);
        } else if (size < 0) {
            throw new IllegalArgumentException(Strings.concat("negative size: ", size));
        } else {
            return AudioUtils.format("%s (%s) must not be greater than size (%s)", desc, index, size);
        }
    }

    /**
     * Builds one TrackGroup entry per track group of each renderer, then one per unmapped group,
     * into a TrackSelectionArray. Each entry records the group's adaptive support, each track's
     * support level from the low three bits of formatSupport, and whether any selection for that
     * renderer includes the track. modifiedTrackSelections needs at least rendererCount entries.
     */
    public static TrackSelectionArray buildTrackSelectionResult(RendererMapping map, List[] modifiedTrackSelections) {
        ImmutableListBuilder selectedTracks = new ImmutableListBuilder(4);

        int rendererCount = map.rendererCount;
        int[][][] trackStates = map.formatSupport;

        for (int rendererIndex = 0; rendererIndex < rendererCount; rendererIndex++) {
            TrackGroupArray availableGroups = map.trackGroups[rendererIndex];
            List<TrackSelectionHolder> modifiedTracksForRenderer = modifiedTrackSelections[rendererIndex];

            for (int groupIndex = 0; groupIndex < availableGroups.length; groupIndex++) {
                SampleRange group = availableGroups.get(groupIndex);
                int groupSize = group.length;
                SampleRange adjustedGroup = map.trackGroups[rendererIndex].get(groupIndex);

                // 统计该轨道组中支持渲染的轨道索引。
                int supportedCount = 0;
                // A track counts here only when the low three bits of its formatSupport value
                // equal 4. The array is sized for the worst case and trimmed below.
                int[] supportedTrackIndices = new int[adjustedGroup.length];
                for (int trackIndex = 0; trackIndex < adjustedGroup.length; trackIndex++) {
                    if ((trackStates[rendererIndex][groupIndex][trackIndex] & 7) == 4) {
                        supportedTrackIndices[supportedCount++] = trackIndex;
                    }
                }
                // Trims to the number of tracks that passed. For example, three tracks of which
                // tracks 0 and 2 pass give [0, 2].
                supportedTrackIndices = Arrays.copyOf(supportedTrackIndices, supportedCount);

                // 计算这些轨道的自适应支持级别，并检查其 MIME 类型是否一致。
                int groupSupport = 16;
                String representativeMimeType = null;
                boolean formatsDisagree = false;
                int trackScore = 0;
                for (int position = 0; position < supportedTrackIndices.length; position++) {
                    int trackIndex = supportedTrackIndices[position];
                    String trackMimeType = map.trackGroups[rendererIndex].get(groupIndex).formats[trackIndex].sampleMimeType;
                    // The first counted track supplies the reference MIME type, and each later one
                    // is compared with it. A single difference sets formatsDisagree for the group.
                    if (trackScore++ == 0) {
                        representativeMimeType = trackMimeType;
                    } else {
                        formatsDisagree |= !Objects.equals(representativeMimeType, trackMimeType);
                    }
                    // Adaptive support is the minimum over counted tracks of their 0x18 bits,
                    // starting from 16. With no counted tracks it stays 16, so adaptiveSupported
                    // is true for such a group.
                    groupSupport = Math.min(groupSupport, trackStates[rendererIndex][groupIndex][trackIndex] & 0x18);
                }

                // MIME 类型不一致时，自适应支持不能超过该渲染器对应的支持级别。
                if (formatsDisagree) {
                    groupSupport = Math.min(groupSupport, map.mixedMimeTypeSupport[rendererIndex]);
                }

                // A zero result from the minimum or the mixed-MIME clamp marks the group as not
                // adaptive.
                boolean adaptiveSupported = groupSupport != 0;
                int[] trackSupport = new int[groupSize];
                boolean[] trackSelected = new boolean[groupSize];

                // 填充轨道支持与选中状态。
                for (int i = 0; i < trackSupport.length; i++) {
                    trackSupport[i] = trackStates[rendererIndex][groupIndex][i] & 7;
                    trackSelected[i] = false;

                    // 检查该轨道是否出现在此渲染器的轨道选择中。
                    for (int j = 0; j < modifiedTracksForRenderer.size(); j++) {
                        TrackSelectionHolder holder = ((TrackSelectionHolder) modifiedTracksForRenderer.get(j));
                        // A track counts as selected when a selection for this renderer targets an
                        // equal track group and contains the track index. The first match ends the
                        // search.
                        if (holder.getTrackGroup().equals(group) && holder.indexOf(i) != -1) {
                            trackSelected[i] = true;
                            break;
                        }
                    }
                }

                selectedTracks.add(new TrackGroup(group, adaptiveSupported, trackSupport, trackSelected));
            }
        }

        // 未映射到渲染器的轨道组：不支持自适应，所有轨道的支持状态为 0 且均未选中。
        TrackGroupArray unmappedGroups = map.unmappedTrackGroups;
        for (int groupIndex = 0; groupIndex < unmappedGroups.length; groupIndex++) {
            SampleRange trackGroup = unmappedGroups.get(groupIndex);
            selectedTracks.add(
                    new TrackGroup(
                            trackGroup,
                            /* adaptiveSupported= */ false,
                            new int[trackGroup.length],
                            new boolean[trackGroup.length]));
        }

        // Entries appear in renderer order, then group order, with unmapped groups last. Callers
        // see them in this order.
        return new TrackSelectionArray(selectedTracks.build());
    }

    /**
     * Recursively serialises keys k[start, end) and their values v into buffer as a trie over
     * bytes from position p. Node positions are counted as buffer.size / 4 plus baseOffset. Each
     * node writes a header of two entries: the branch count for a fork, or the negated
     * shared-prefix length for a run. The second entry is the value of a key ending exactly at p,
     * or -1. A slot holding a negated position points to a child written in the same sub-buffer.
     */
    public static void writeTrie(final long baseOffset, ByteWriter buffer, int p, ArrayList k, int start, int end, ArrayList v) {
        boolean allKeysLongEnough = true;
        // An empty range has no node to write, so the call fails.
        if (start >= end) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Every key must have at least p bytes, since node bytes are read at index p. A shorter
        // key fails the requirement.
        for (int ix = start; ix < end; ix++) {
            if (((KeyBytes) k.get(ix)).size() < p) {
                allKeysLongEnough = false;
                break;
            }
        }
        if (!allKeysLongEnough) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        KeyBytes minKey = (KeyBytes) k.get(start);
        KeyBytes maxKey = (KeyBytes) k.get(end - 1);

        int byteCount;
        // A key that ends exactly at p is stored as this node's own value and removed from the
        // range. For example, keys "a" and "ab" at p = 1 give the node the value of "a", and "ab"
        // continues. When the range does not begin with such a key, -1 is written.
        if (p == minKey.size()) {
            byteCount = ((Number) v.get(start)).intValue();
            start++;
            minKey = (KeyBytes) k.get(start);
        } else {
            byteCount = -1;
        }

        // Only the first and last keys are compared. Equal bytes at p there are taken to mean the
        // whole range shares that byte and goes down the run branch below.
        if (minKey.getByte(p) != maxKey.getByte(p)) {
            int branchCount = 1;
            for (int ix = start + 1; ix < end; ix++) {
                if (((KeyBytes) k.get(ix - 1)).getByte(p) != ((KeyBytes) k.get(ix)).getByte(p)) {
                    branchCount++;
                }
            }

            // Children are laid out right after this node, which is two header entries,
            // branchCount label entries and branchCount slot entries.
            long childBase = (buffer.size / 4) + baseOffset + 2 + branchCount * 2L;
            buffer.writeByte(branchCount);
            buffer.writeByte(byteCount);

            ByteWriter subBuffer;

            // Writes one label per distinct byte at p. Equal labels only collapse when adjacent,
            // which is why the keys must be grouped by that byte. For example, keys "a" and "b" at
            // p = 0 give header 2, -1 and labels 'a', 'b'.
            for (int ix = start; ix < end; ix++) {
                byte label = ((KeyBytes) k.get(ix)).getByte(p);
                if (ix == start || label != ((KeyBytes) k.get(ix - 1)).getByte(p)) {
                    buffer.writeByte(label & 255);
                }
            }

            subBuffer = new ByteWriter();
            int ix = start;
            // Walks the groups of keys that share byte p. jx is the first index with another
            // label, or end when none differs.
            while (ix < end) {
                byte label = ((KeyBytes) k.get(ix)).getByte(p);
                int j = ix + 1;
                int jx = end;
                for (int next = ix + 1; next < end; next++) {
                    if (label != ((KeyBytes) k.get(next)).getByte(p)) {
                        jx = next;
                        break;
                    }
                }
                // A single-key group whose key ends right after this byte stores its value
                // directly in the slot. Any other group gets a negated pointer to a child node,
                // written into subBuffer at position p + 1.
                if (j == jx && p + 1 == ((KeyBytes) k.get(ix)).size()) {
                    buffer.writeByte(((Number) v.get(ix)).intValue());
                } else {
                    // The pointer uses subBuffer's size before the recursive call, so it is the
                    // position where the child about to be written begins.
                    buffer.writeByte((int) ((subBuffer.size / 4) + childBase) * -1);
                    writeTrie(childBase, subBuffer, p + 1, k, ix, jx, v);
                }
                ix = jx;
            }
            buffer.append(subBuffer);
            return;
        }

        // Counts how many bytes from p the first and last keys share, without running past the
        // shorter one. That whole prefix is written as a single run node.
        final int endMin = Math.min(minKey.size(), maxKey.size());
        int scanLimit = 0;
        for (int ix = p; ix < endMin && minKey.getByte(ix) == maxKey.getByte(ix); ix++) {
            scanLimit++;
        }
        // A run node takes two header entries, scanLimit prefix bytes and one final slot, so any
        // child starts right after them.
        long childBase = (buffer.size / 4) + baseOffset + 2 + scanLimit + 1L;
        buffer.writeByte(-scanLimit);
        buffer.writeByte(byteCount);

        int endIx = scanLimit + p;
        for (int ix = p; ix < endIx; ix++) {
            buffer.writeByte(minKey.getByte(ix) & 255);
        }

        // A single key must end exactly where the shared prefix ends. If so, its value fills the
        // slot. A longer key fails the check instead of being stored.
        if ((start + 1) == end) {
            if (endIx != ((KeyBytes) k.get(start)).size()) {
                throw new IllegalStateException("Check failed.");
            }
            buffer.writeByte(((Number) v.get(start)).intValue());
            return;
        }
        ByteWriter subBuffer = new ByteWriter();
        // Several keys remain past the prefix, so the slot points to a child node that continues
        // from endIx.
        buffer.writeByte((int) ((subBuffer.size / 4) + childBase) * -1);
        writeTrie(childBase, subBuffer, endIx, k, start, end, v);
        buffer.append(subBuffer);
    }


    /**
     * Card container with an 18 radius, a 1dp stroke and outline clipping, so child ripples and
     * backgrounds are cut to the rounded shape.
     */
    public static LinearLayout createBorderedCard(BaseThemedActivity ui) {
        LinearLayout card = ui.createVerticalLayout();
        GradientDrawable background = ui.createRoundedBackground(ui.surfaceColor, 18);
        background.setStroke(ui.dp(1), ui.strokeColor);
        card.setBackground(background);
        card.setClipToOutline(true);
        return card;
    }

    /**
     * The template is formatted only on failure, so passing true never formats the message.
     */
    public static void checkArgument(boolean expression, String errorMessageTemplate, long errorMessageArg) {
        if (!expression) {
            throw new IllegalArgumentException(AudioUtils.format(errorMessageTemplate, errorMessageArg));
        }
    }

    /**
     * Accepts 0 <= index < size. For example, index 3 with size 3 throws IndexOutOfBoundsException
     * with "index (3) must be less than size (3)".
     */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            String desc = index >= 0
                    ? AudioUtils.format("%s (%s) must be less than size (%s)", "index", index, size)
                    : AudioUtils.format("%s (%s) must not be negative", "index", index);
            // For a non-negative index, a negative size is reported as IllegalArgumentException
            // rather than an index error. A negative index always gives IndexOutOfBoundsException.
            if (index >= 0 && size < 0) {
                throw new IllegalArgumentException(Strings.concat("negative size: ", size));
            } else {
                throw new IndexOutOfBoundsException(desc);
            }
        }
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * Unlike checkElementIndex, index equal to size is allowed here, so index 3 with size 3
     * passes.
     */
    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badIndexMessage(index, size, "index"));
        }
    }

    /**
     * Accepts 0 <= start <= end <= size and reports the first bound that fails. For example, start
     * 2, end 1 and size 5 give "end index (1) must not be less than start index (2)".
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        String badEnd;
        if (start < 0 || end < start || end > size) {
            if (start < 0 || start > size) {
                badEnd = badIndexMessage(start, size, "start index");
            } else if (end >= 0 && end <= size) {
                badEnd = AudioUtils.format("end index (%s) must not be less than start index (%s)", end, start);
            } else {
                badEnd = badIndexMessage(end, size, "end index");
            }
            throw new IndexOutOfBoundsException(badEnd);
        }
    }

    /**
     * Adds in long arithmetic and checks that narrowing back to int keeps the value. For example,
     * 2147483647 + 1 gives 2147483648L, which narrows to -2147483648, so ArithmeticException is
     * thrown.
     */
    public static int checkedAdd2(int a, int b) {
        long result = (long) a + b;
        int truncatedResult = (int) result;
        boolean noOverflow = (result == truncatedResult);
        if (!noOverflow) {
            throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
        }
        return truncatedResult;
    }

    /**
     * Counts how many of the selection's tracks isEnabled reports as enabled, and returns that
     * count with the total length.
     */
    public static TrackSelectionCounts countEnabledTracks(TrackSelectionHolder selection) {
        // The clock is read once so every track is checked against the same moment.
        long nowMs = SystemClock.elapsedRealtime();
        int length = selection.length();
        int enabledCount = 0;

        for (int i = 0; i < length; ++i) {
            if (selection.isEnabled(i, nowMs)) {
                ++enabledCount;
            }
        }

        return new TrackSelectionCounts(length, enabledCount);
    }

    /**
     * An explicit "dark" always wins. "system" follows the configuration's night-mode bits, and
     * "light" is never dark.
     */
    public static boolean isDarkTheme(BaseThemedActivity ui) {
        String theme = UiHelper.getThemePreference(ui);
        return "dark".equals(theme)
            || "system".equals(theme) && (ui.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Decodes the first size bytes of data as a bitmap, downsampled by powers of two when maxSize
     * is not -1. It then rotates the result to match the EXIF Orientation tag. Undecodable data
     * throws IllegalStateException.
     */
    public static Bitmap decodeOrientedBitmap(byte[] data, int size, int maxSize) throws IOException {
        BitmapFactory.Options options = null;
        // A bounds-only pass reads the dimensions without allocating pixels. The sample size then
        // doubles until the longer side fits, so 4000 px with maxSize 1000 gives inSampleSize 4.
        if (maxSize != -1) {
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options = options2;
            options2.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, size, options);
            int toScale = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The loop stops once the halved side is at most maxSize, so a side equal to maxSize
            // is not reduced further.
            while (toScale > maxSize) {
                options.inSampleSize *= 2;
                toScale /= 2;
            }
        }
        // With maxSize -1, options stays null and the image is decoded at full size.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, size, options);
        if (options != null) {
            options.inSampleSize = 1;
        }
        if (bitmap == null) {
            throw ErrorUtil.withMessage(new IllegalStateException(), "Could not decode image data");
        } else {
            ExifReader exifReader;
            // EXIF is read from the whole data array, not just the first size bytes, and the
            // stream is closed once the reader is built.
            try (ByteArrayInputStream data2 = new ByteArrayInputStream(data)) {
                exifReader = new ExifReader(data2);
            }
            ExifTag orientationTag = exifReader.getAttribute("Orientation");
            // A missing tag or an unparseable value keeps orientation 1, which the switch leaves
            // unrotated.
            int orientationValue = 1;
            if (orientationTag != null) {
                try {
                    orientationValue = orientationTag.getIntValue(exifReader.byteOrder);
                } catch (NumberFormatException ignored) {
                }
            }
            int rotationDegrees = 0;
            // Values 3 and 4 rotate 180 degrees, 6 and 7 rotate 90, and 5 and 8 rotate 270. Values
            // without a case, such as 1 and 2, leave the bitmap as decoded.
            switch (orientationValue) {
                case 8:
                case 5:
                    rotationDegrees = 270;
                    break;
                case 3:
                case 4:
                    rotationDegrees = 180;
                    break;
                case 6:
                case 7:
                    rotationDegrees = 90;
                    break;
            }
            // Rotation returns a new bitmap from createBitmap with filtering off.
            if (rotationDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            return bitmap;
        }
    }

    /**
     * Tracks unhandled key events for v on API levels below 28, keeping per-view state in a view
     * tag. It returns true when a view was registered for the event's key code, and false
     * otherwise or when the same event is seen again.
     */
    public static boolean handleUnhandledKeyEvent(View v, KeyEvent event) {
        Field tagField = ReflectionCache.tagField;
        // On API 28 and above the method always returns false without touching any state.
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }
        ArrayList registeredViews = UnhandledKeyState.registeredViews;

        // State is created once per view and kept in the tag, so later events for the same view
        // share the key map and the last-event reference.
        UnhandledKeyState keyState = (UnhandledKeyState) v.getTag(R.id.tag_unhandled_key_event_manager);
        if (keyState == null) {
            keyState = new UnhandledKeyState();
            keyState.firstView = null;
            keyState.keyMap = null;
            keyState.lastEvent = null;
            v.setTag(R.id.tag_unhandled_key_event_manager, keyState);
        }

        final Reference reference = keyState.lastEvent;
        // The event is only handled the first time it arrives. A weak reference remembers it
        // without keeping it alive, and a repeat of the same event object falls through to false.
        if (reference == null || reference.get() != event) {
            keyState.lastEvent = new WeakReference<KeyEvent>(event);
            WeakReference target = null;
            if (keyState.keyMap == null) {
                keyState.keyMap = new SparseArray<>();
            }
            SparseArray keyMap = keyState.keyMap;

            final boolean isUp = event.getAction() == KeyEvent.ACTION_UP;

            // On key-up the mapping for that key code is taken and removed, so a key's
            // registration lasts until its release.
            if (isUp) {
                int index = keyMap.indexOfKey(event.getKeyCode());
                if (index >= 0) {
                    target = (WeakReference) keyMap.valueAt(index);
                    keyMap.removeAt(index);
                }
            }

            // For other actions, or a key-up with no mapping, the mapping is only looked up and
            // stays in place.
            if (target == null) {
                target = (WeakReference) keyMap.get(event.getKeyCode());
            }

            if (target != null) {
                View receiver = (View) target.get();
                if (receiver != null && receiver.isAttachedToWindow()) {
                    final ArrayList<?> listeners = (ArrayList<?>) receiver.getTag(R.id.tag_unhandled_key_listeners);
                    if (listeners != null) {
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            listeners.get(i).getClass();
                            throw new ClassCastException();
                        }
                    }
                }
                // Any mapping for the key code makes the method return true, even when its view
                // has been collected or detached.
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a 1dp stroke-coloured line across the parent, inset 62dp on the left and 16dp on the
     * right.
     */
    public static void addDivider(BaseThemedActivity ui, LinearLayout parent) {
        View divider = new View(ui);
        divider.setBackgroundColor(ui.strokeColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.dp(1));
        params.leftMargin = ui.dp(62);
        params.rightMargin = ui.dp(16);
        parent.addView(divider, params);
    }

    /**
     * Returns 0, 1 or 2 for AVC decoding, using the secure or non-secure decoders as requested. 0
     * means no decoder listed performance points or the query failed. 2 means the first decoder
     * with points has one covering DecoderPerformance's point, and 1 means that decoder has none
     * covering it.
     */
    public static int queryPerformanceLevel(boolean secure) {
        try {
            FormatBuilder formatBuilder = new FormatBuilder();
            formatBuilder.sampleMimeType = MimeTypes.fromMimeType("video/avc");
            final Format format = new Format(formatBuilder);

            // A null MIME type from fromMimeType means no decoders can be queried, so the level is
            // 0.
            if (format.sampleMimeType == null) {
                return 0;
            }

            final List decoderInfos = KeyResolver.getDecoderInfos(
                    format.sampleMimeType, secure, false);

            String alternativeMimeType = KeyResolver.getAlternativeMimeType(format);
            // Decoders for the alternative MIME type, when one exists, are appended after the main
            // ones and searched in that order.
            List alternativeDecoderInfos = alternativeMimeType == null ? ImmutableList.EMPTY : KeyResolver.getDecoderInfos(alternativeMimeType, secure, false);

            ImmutableListBuilder persistMode = ImmutableCollections.builder();
            persistMode.addAll(decoderInfos);
            persistMode.addAll(alternativeDecoderInfos);
            ImmutableList cs = persistMode.build();

            // Decoders without capabilities, video capabilities or listed performance points are
            // skipped. The first decoder that has points decides the result, and later ones are
            // never examined.
            for (int i = 0; i < cs.count; i++) {
                if (((CodecInfo) cs.get(i)).capabilities == null) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities videoCapabilities = ((CodecInfo) cs.get(i)).capabilities.getVideoCapabilities();
                if (videoCapabilities == null) {
                    continue;
                }

                final List<MediaCodecInfo.VideoCapabilities.PerformancePoint> performancePoints = videoCapabilities.getSupportedPerformancePoints();

                if (performancePoints == null || performancePoints.isEmpty()) {
                    continue;
                }
                // prepare is called before every read of the performance point.
                DecoderPerformance.prepare();
                MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint = DecoderPerformance.getPerformancePoint();
                for (int j = 0; j < performancePoints.size(); ++j) {
                    if (performancePoints.get(j).covers(defaultPerformancePoint)) {
                        return 2;
                    }
                }
                return 1;
            }

        } catch (DecoderQueryException ignored) {
        }
        // Reached when no decoder qualifies or DecoderQueryException was thrown.
        return 0;
    }

    /**
     * Maps a Java protocol name to TlsVersion by exact, case-sensitive match. Any other name, such
     * as "TLSv1.4" or "tlsv1.2", throws IllegalArgumentException.
     */
    public static TlsVersion toTlsVersion(String javaName) {
        Preconditions.checkNotNullParameter(javaName, "javaName");
        switch (javaName) {
            case "TLSv1.3":
                return TlsVersion.TLS_1_3;
            case "TLSv1.2":
                return TlsVersion.TLS_1_2;
            case "TLSv1.1":
                return TlsVersion.TLS_1_1;
            case "TLSv1":
                return TlsVersion.TLS_1_0;
            case "SSLv3":
                return TlsVersion.SSL_3_0;
            default:
                throw new IllegalArgumentException("Unexpected TLS version: " + javaName);
        }
    }

    public static View createSpacer(BaseThemedActivity ui, int height) {
        View spacer = new View(ui);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, ui.dp(height)));
        return spacer;
    }

    /**
     * Returns the stored network preference, 0, 1 or 2. Any state that is not current or valid is
     * reset to 2 and returned as 2.
     */
    public static int getNetworkPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
        // Takes the same class lock as writeNetworkPreference, so the read and any repair write
        // happen as one step.
        synchronized (UiHelper.class) {
            Map<String, ?> all = prefs.getAll();
            Object versionValue = all.get("network_default_version");
            Object networkValue = all.get("network");
            // A missing or old version key resets the preference even when a valid value is
            // stored. For example, network 1 without the version key comes back as 2 and is
            // overwritten.
            if (!(versionValue instanceof Integer)
                || ((Integer) versionValue).intValue() < 1) {
                UiHelper.writeNetworkPreference(prefs, 2);
                return 2;
            }
            // A non-integer or out-of-range stored value falls through to the reset below.
            if (networkValue instanceof Integer) {
                int preference = ((Integer) networkValue).intValue();
                if (preference == 0 || preference == 1 || preference == 2) {
                    return ((Integer) networkValue).intValue();
                }
            }
            // Rewriting also stores the version key, so the next call takes the normal path.
            UiHelper.writeNetworkPreference(prefs, 2);
            return 2;
        }
    }

    /**
     * Captures the session's TLS version, cipher suite, local certificates and peer certificates
     * into a Handshake. A missing cipher suite or protocol throws IllegalStateException. The null
     * cipher suites and protocol "NONE" throw IOException, and unknown protocols fail in
     * toTlsVersion.
     */
    public static Handshake handshakeFromSession(SSLSession session) throws IOException {
        List peerCertificates;
        List list = EmptyLists.EMPTY_LIST;

        String cipherSuiteString = session.getCipherSuite();
        if (cipherSuiteString == null) throw new IllegalStateException("cipherSuite == null");
        // These suites are rejected with IOException before any lookup.
        if (cipherSuiteString.equals("TLS_NULL_WITH_NULL_NULL")
                || cipherSuiteString.equals("SSL_NULL_WITH_NULL_NULL")) {
            throw new IOException("cipherSuite == " + cipherSuiteString);
        }
        CipherSuite cipherSuite = CipherSuite.registry.forJavaName(cipherSuiteString);

        String tlsVersionString = session.getProtocol();
        if (tlsVersionString == null) throw new IllegalStateException("tlsVersion == null");
        if ("NONE".equals(tlsVersionString)) throw new IOException("tlsVersion == NONE");
        TlsVersion tlsVersion = UiHelper.toTlsVersion(tlsVersionString);

        try {
            // Certificate arrays are copied before wrapping. A null array, or
            // SSLPeerUnverifiedException, gives an empty peer list instead of an error.
            Certificate[] certificates = session.getPeerCertificates();
            peerCertificates = certificates != null ? Certificates.asList(Arrays.copyOf(certificates, certificates.length)) : list;
        } catch (SSLPeerUnverifiedException ex) {
            peerCertificates = list;
        }

        Certificate[] localCertArray = session.getLocalCertificates();

        // Local certificates follow the same rule, so an unauthenticated local side gives an empty
        // list rather than null.
        return new Handshake(tlsVersion, cipherSuite, (localCertArray != null) ? Certificates.asList(Arrays.copyOf(localCertArray, localCertArray.length)) : list, new CertificateChain(peerCertificates));
    }

    /**
     * A toolbar with a 42dp back button that runs backAction, and a bold 19sp title.
     */
    public static LinearLayout createToolbar(BaseThemedActivity ui, String title, Runnable backAction) {
        LinearLayout bar = ui.createHorizontalLayout();
        bar.setPadding(ui.dp(12), ui.dp(6), ui.dp(16), ui.dp(6));
        bar.setMinimumHeight(ui.dp(58));
        View back = ui.createIconButton("back", "返回", backAction);
        bar.addView(back, new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42)));
        TextView titleView = UiHelper.createLabel(ui, title, 19, ui.textColor);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(ui.dp(12), ui.dp(7), 0, ui.dp(7));
        // Weight 1 with zero width lets the title take all the width left after the back button.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        return bar;
    }

    /**
     * Reports whether tracing is enabled. It uses Trace.isEnabled while no reflective method is
     * cached, and falls back to calling Trace.isTagEnabled with TRACE_TAG_APP through reflection.
     * Failures other than an exception thrown inside isTagEnabled are logged and give false.
     */
    public static boolean isTraceEnabled() {
        try {
            // Once the reflective method has been cached, this fast path is skipped for good.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // Trace.isEnabled() 不可用时改为通过反射调用 isTagEnabled。
        }
        try {
            // The field and method are looked up once and cached in the static fields, so later
            // calls only invoke.
            if (isTagEnabledMethod == null) {
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                Class[] parameterTypes = new Class[]{Long.TYPE};
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", parameterTypes);
            }
            return (boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled is unwrapped and rethrown as is when it is a
            // RuntimeException, or wrapped otherwise. Lookup and access failures are only logged.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
        }
        return false;
    }

    /**
     * Checks that the input buffer starts at position 0 and is backed by an array at offset 0,
     * then hands it to the subclass's decodeBuffer.
     */
    public DecodedOutput decode(InputBuffer inputBuffer) {
        ByteBuffer inputData = inputBuffer.data;
        // getClass() throws NullPointerException when the buffer's data is null, before the state
        // check runs.
        inputData.getClass();
        // decodeBuffer implementations can rely on these checks and index the backing array
        // directly from 0.
        Assertions.checkState(inputData.position() == 0 && inputData.hasArray() && inputData.arrayOffset() == 0);
        return decodeBuffer(inputBuffer, inputData);
    }

    /**
     * Implemented by subclasses. It receives the checked buffer together with its data.
     */
    public abstract DecodedOutput decodeBuffer(InputBuffer inputbuffer, ByteBuffer inputData);

    // 不声明受检异常而直接抛出任意 Throwable。
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, including a checked one, leaves
        // here unchanged. The method never returns, and its RuntimeException return type lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
