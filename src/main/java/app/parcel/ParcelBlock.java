package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.activity.m_2;

import holder.ValueHolder;

/**
 * Writes fields as an (int size, int id) header followed by the payload. Each size starts as 0 and
 * is filled in when the next field starts. The size counts the header too, so adding it to a
 * header offset gives the next header.
 */
public final class ParcelBlock extends ParcelBase {

    public final Parcel parcel;
    public final String indent;

    /** Start offset of each written field, keyed by field id. */
    public final SparseIntArray offsets = new SparseIntArray();

    /** Id of the field currently being written, or -1 before the first one. */
    public int currentFieldId = -1;
    /** Id of the field last read while seeking, or -1 before the first one. */
    public int nextFieldId = -1;

    public final int start;
    public final int end;
    public int position;

    public ParcelBlock(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ValueHolder(0), new ValueHolder(0), new ValueHolder(0));
    }

    public ParcelBlock(Parcel parcel, int start, int end, String indent,
                        ValueHolder first, ValueHolder second, ValueHolder third) {
        super(first, second, third);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    @Override
    public final ParcelBlock openChild() {
        Parcel p = parcel;
        int pos = p.dataPosition();
        // A block with nothing sought yet inherits this block's end. Otherwise the child ends
        // where the field just sought ends.
        int e = (position == start) ? end : position;
        return new ParcelBlock(p, pos, e, m_2.c(new StringBuilder(), indent, "  "),
                first, second, third);
    }

    /** Walks the field headers (size, id) until the given field id is found or passed. */
    @Override
    public final boolean seekKey(int targetKey) {
        while (position < end) {
            int key = nextFieldId;
            if (key == targetKey) {
                return true;
            }
            // Ids are compared by their decimal string forms, so 10 orders before 9. The walk
            // stops once the last id read orders after the target.
            if (String.valueOf(key).compareTo(String.valueOf(targetKey)) > 0) {
                return false;
            }
            int pos = position;
            Parcel p = parcel;
            p.setDataPosition(pos);
            int size = p.readInt();
            nextFieldId = p.readInt();
            // The size includes the 8 header bytes, so this lands on the next header.
            position += size;
        }
        return nextFieldId == targetKey;
    }

    /** Closes the previous field by back-patching its size, then writes a header for the new one. */
    @Override
    public final void startField(int fieldId) {
        int previous = currentFieldId;
        SparseIntArray offsets = this.offsets;
        Parcel p = parcel;
        // The first call has no open field to close.
        if (previous >= 0) {
            int fieldStart = offsets.get(previous);
            int current = p.dataPosition();
            p.setDataPosition(fieldStart);
            // Example: a header at offset 100 and the next field starting at 140 gives a size of
            // 40.
            p.writeInt(current - fieldStart);
            p.setDataPosition(current);
        }
        currentFieldId = fieldId;
        offsets.put(fieldId, p.dataPosition());
        // This is a placeholder size that the next startField call overwrites.
        p.writeInt(0);
        p.writeInt(fieldId);
    }

}
