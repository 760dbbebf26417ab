/*
 * Holds one result row, either an HTML text line or a bitmap, and implements Parcelable so lists
 * of rows can go into a Bundle.
 */
package com.selretec.dnsexplorer;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultEntry implements Parcelable {

    // Only the text line is parcelled; bitmaps are not.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes one string, and the private Parcel constructor reads exactly one back, so the two
        // must stay in step.
        out.writeString(mLine);
    }

    public static final Parcelable.Creator<ResultEntry> CREATOR = new Parcelable.Creator<ResultEntry>() {
        @Override
        public ResultEntry createFromParcel(Parcel in) {
            return new ResultEntry(in);
        }

        @Override
        public ResultEntry[] newArray(int size) {
            return new ResultEntry[size];
        }
    };

    private ResultEntry(Parcel in) {
        mLine = in.readString();
    }

    private Bitmap mBitmap;
    private String mLine;

    public ResultEntry(String text) {
        mLine = text;
    }

    public ResultEntry(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * A row counts as a bitmap only when mBitmap is set; putLine on a bitmap row does not change
     * this.
     */
    public boolean isBitmap() { return mBitmap != null; }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getLine() {
        return mLine;
    }

    public void putLine(String s) { mLine = s; }
    /**
     * A blank row is the empty string, not null.
     */
    public void putBlankLine() { putLine(""); }
}
