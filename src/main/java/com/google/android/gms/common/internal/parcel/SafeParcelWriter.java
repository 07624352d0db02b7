/*
 * Writes fields into a Parcel as records, each led by a header int that holds the field id in its
 * low 16 bits and the size in its high 16 bits, or the marker 0xFFFF followed by a separate size
 * int. Fixed-size values write their header directly. Variable-size values write a placeholder
 * header and append the payload, then finishSize goes back and stores the byte count. A whole
 * object is framed the same way: call beginHeader, write the fields, then pass its returned
 * position to finishHeader.
 */
package com.google.android.gms.common.internal.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SafeParcelWriter {
    // The object header uses the reserved field id 20293.
    public static int beginHeader(Parcel parcel) {
        return writeHeaderPlaceholder(parcel, 20293);
    }

    public static void finishHeader(Parcel parcel, int start) {
        finishSize(parcel, start);
    }

    /**
     * Booleans take a 4-byte int slot holding 1 or 0. For id 3 the header int is 3 | 4 << 16 =
     * 262147.
     */
    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value?1:0);
    }

    /**
     * When the value is null, writeNull chooses between a size-0 header and writing nothing, which
     * leaves the field absent. The other nullable writers follow the same rule.
     */
    public static void writeBundle(Parcel parcel, int id, Bundle value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            parcel.writeBundle(value);
            finishSize(parcel, start);
        }
    }

    public static void writeByteArray(Parcel parcel, int id, byte[] value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            parcel.writeByteArray(value);
            finishSize(parcel, start);
        }
    }

    public static void writeBinder(Parcel parcel, int id, IBinder value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            parcel.writeStrongBinder(value);
            finishSize(parcel, start);
        }
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            value.writeToParcel(parcel, flags);
            finishSize(parcel, start);
        }
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            parcel.writeString(value);
            finishSize(parcel, start);
        }
    }

    public static void writeStringArray(Parcel parcel, int id, String[] value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            parcel.writeStringArray(value);
            finishSize(parcel, start);
        }
    }

    /**
     * Writes a count, then for each item either a 0 int for null or a size int followed by the
     * item's data.
     */
    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int id, T[] values, int flags, boolean writeNull) {
        if(values == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            int length = values.length;
            parcel.writeInt(length);

            for(int index = 0; index < length; ++index) {
                Parcelable item = values[index];
                if(item == null) {
                    parcel.writeInt(0);
                } else {
                    writeParcelableWithSize(parcel, item, flags);
                }
            }

            finishSize(parcel, start);
        }
    }

    /**
     * Uses the same layout as writeParcelableArray, but every item is written with flags 0.
     */
    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int id, List<T> values, boolean writeNull) {
        if(values == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int start = writeHeaderPlaceholder(parcel, id);
            int size = values.size();
            parcel.writeInt(size);

            for(int index = 0; index < size; ++index) {
                Parcelable item = values.get(index);
                if(item == null) {
                    parcel.writeInt(0);
                } else {
                    writeParcelableWithSize(parcel, item, 0);
                }
            }

            finishSize(parcel, start);
        }
    }

    /**
     * Writes the id with all 16 high bits set, since -65536 is 0xFFFF0000, plus a zero size slot.
     * Returns the position just past that slot, where the payload starts.
     */
    private static int writeHeaderPlaceholder(Parcel parcel, int id) {
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Reserves an int, writes the item, then seeks back to store the item's byte count there and
     * returns to the end. The 1 written first is always overwritten.
     */
    private static <T extends Parcelable> void writeParcelableWithSize(Parcel parcel, T value, int flags) {
        int sizePosition = parcel.dataPosition();
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * start - 4 is the size slot written by writeHeaderPlaceholder. Example: the header is at 0,
     * the size slot at 4 and start is 8; after a 12-byte payload end is 20, so 12 goes at position
     * 4 and writing resumes at 20.
     */
    private static void finishSize(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Sizes up to 65534 fit in the high 16 bits; 65535 and above use the 0xFFFF marker and a
     * separate size int. The callers here pass 0, 4 or 8, so they always take the short form.
     */
    private static void writeHeader(Parcel parcel, int id, int size) {
        if(size >= '\uffff') {
            parcel.writeInt(id | -65536);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(id | size << 16);
        }

    }

}
