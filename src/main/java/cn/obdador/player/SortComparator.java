/*
 * Provides one Comparator that applies one of many orderings, chosen by `kind`, to JSON objects,
 * formats, candidates, segments, tasks, byte arrays, records and download items. Cases 4 and 8
 * build new instances with kinds 7 and 8 to pick each list's maximum candidate and to compare
 * those maxima. Any kind not listed, negative values included, falls through to ordering download
 * items by `addedAt`. Callers must pass elements of the type their kind expects, or the casts
 * throw.
 */
package cn.obdador.player;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // kind selects which element type and ordering is compared
        return switch (kind) {
            case 0 -> {
                JSONObject jSONObject = (JSONObject) obj;
                JSONObject jSONObject2 = (JSONObject) obj2;
                // Newest `updatedAt` comes first, and ties go to the higher `revision`; `optLong`
                // reads a missing key as 0.
                int compare = Long.compare(jSONObject2.optLong("updatedAt"), jSONObject.optLong("updatedAt"));
                yield compare == 0 ? Long.compare(jSONObject2.optLong("revision"), jSONObject.optLong("revision")) : compare;
            }
            case 1 ->
                ((media.MediaFormat) obj2).order - ((media.MediaFormat) obj).order;
            case 2 -> {
                // -1 sorts before every other value
                Integer num = (Integer) obj;
                Integer num2 = (Integer) obj2;
                // Traced results: (-1, 5) gives -1, (5, -1) gives 1, (-1, -1) gives 0, and (3, 7)
                // gives -4, which is plain ascending order.
                int intValue = num;
                int i = -1;
                if (intValue == -1) {
                    if (num2 == -1) {
                        i = 0;
                    }
                } else if (num2 == -1) {
                    i = 1;
                } else {
                    i = num - num2;
                }
                yield i;
            }
            case 3 -> {
                List list2 = (List) obj;
                List list3 = (List) obj2;
                // Only the rank of each list's first entry is compared, so both lists must be
                // non-empty.
                yield Integer.compare(((selection.Entry) list2.get(0)).rank, ((selection.Entry) list3.get(0)).rank);
            }
            case 4 -> {
                List list4 = (List) obj;
                List list5 = (List) obj2;
                // Three criteria are chained in this order: the best candidate of each list under
                // kind 7, then list size with the smaller list first, then each list's maximum
                // under kind 8, compared using kind 8.
                yield collect.Comparison.of(selection.Candidate.compare((selection.Candidate) Collections.max(list4, new SortComparator(7)), (selection.Candidate) Collections.max(list5, new SortComparator(7)))).compareInt(list4.size(), list5.size()).compareBy((selection.Candidate) Collections.max(list4, new SortComparator(8)), (selection.Candidate) Collections.max(list5, new SortComparator(8)), new SortComparator(8)).toInt();
            }
            case 5 -> {
                List list6 = (List) obj;
                List list7 = (List) obj2;
                // Each list is represented by its largest group in natural order.
                yield ((selection.Group) Collections.max(list6)).compareTo((selection.Group) Collections.max(list7));
            }
            case 6 -> {
                List list8 = (List) obj2;
                // Only the first bucket of each list is compared.
                yield ((selection.Bucket) ((List) obj).get(0)).compareTo((selection.Bucket) list8.get(0));
            }
            case 7 -> selection.Candidate.compare((selection.Candidate) obj, (selection.Candidate) obj2);
            case 8 -> {
                selection.Candidate candidate = (selection.Candidate) obj;
                selection.Candidate candidate2 = (selection.Candidate) obj2;
                // Only the first candidate's flags decide whether the score and index comparisons
                // use `selection.Orders.DEFAULT` itself or a copy of it.
                collect.Order copy = candidate.pinned && candidate.active ? selection.Orders.DEFAULT : selection.Orders.DEFAULT.copy();
                int i2 = candidate.index;
                boolean enabled = candidate.meta.enabled;
                collect.Comparison comparison = collect.Comparators.DEFAULT;
                // The index is compared first only when the first candidate's meta is enabled;
                // otherwise comparison starts at the score.
                yield (enabled ? comparison.compareBy(Integer.valueOf(i2), Integer.valueOf(candidate2.index), selection.Orders.DEFAULT.copy()) : comparison).compareBy(candidate.score, candidate2.score, copy).compareBy(i2, candidate2.index, copy).toInt();
            }
            // Ascending by start.
            case 9 -> ((segment.Segment) obj).start - ((segment.Segment) obj2).start;
            case 10 ->
                Float.compare(((segment.Segment) obj).weight, ((segment.Segment) obj2).weight);
            case 11 -> {
                listing.Row row = (listing.Row) obj;
                listing.Row row2 = (listing.Row) obj2;
                // Higher priority comes first.
                yield Integer.compare(((listing.Row) row2).priority, row.priority);
            }
            case 12 -> {
                tasks.Task task = (tasks.Task) obj;
                tasks.Task task2 = (tasks.Task) obj2;
                long j = task.timestamp;
                long j2 = task2.timestamp;
                // Earlier timestamps come first, and equal timestamps fall back to the task's own
                // `compareTo`.
                if (j - j2 == 0) {
                    yield task.compareTo(task2);
                } else if (j < j2) {
                    yield -1;
                } else {
                    yield 1;
                }
            }
            case 13 -> {
                timeline.Wrapper wrapper = (timeline.Wrapper) obj;
                timeline.Wrapper wrapper2 = (timeline.Wrapper) obj2;
                // Ascending by the wrapped info's index.
                yield Integer.compare(wrapper.info.index, wrapper2.info.index);
            }
            case 14 ->
                Long.compare(((timeline.Stamp) obj).time, ((timeline.Stamp) obj2).time);
            case 15 -> {
                byte[] bArr = (byte[]) obj;
                byte[] bArr2 = (byte[]) obj2;
                // Length is decided before content, so a shorter array always sorts first: {1, 2}
                // comes before {1, 2, 0}. Equal lengths compare the first differing byte as a
                // signed value, so -1 sorts before 1.
                if (bArr.length != bArr2.length) {
                    yield bArr.length - bArr2.length;
                }
                int i3 = 0;
                while (i3 < bArr.length) {
                    byte b = bArr[i3];
                    byte b2 = bArr2[i3];
                    if (b != b2) {
                        yield b - b2;
                    }
                    i3++;
                }
                yield 0;
            }
            case 16 ->
                ((names.Name) obj).value.compareTo(((names.Name) obj2).value);
            case 17 -> {
                records.Record first = (records.Record) obj;
                records.Record second = (records.Record) obj2;
                // Higher priority first, then label ascending, then key ascending.
                int result = Integer.compare(second.priority, first.priority);
                if (result == 0 && (result = first.label.compareTo(second.label)) == 0) {
                    result = first.key.compareTo(second.key);
                }
                yield result;
            }
            case 18 -> {
                records.Record first = (records.Record) obj;
                records.Record second = (records.Record) obj2;
                // Higher rank first, and the tie-breaks run in reverse: label descending, then key
                // descending.
                int result = Integer.compare(second.rank, first.rank);
                if (result == 0 && (result = second.label.compareTo(first.label)) == 0) {
                    result = second.key.compareTo(first.key);
                }
                yield result;
            }
            // Oldest `addedAt` first.
            default -> Long.compare(((download.DownloadItem) obj).addedAt, ((download.DownloadItem) obj2).addedAt);
        };
    }
}
