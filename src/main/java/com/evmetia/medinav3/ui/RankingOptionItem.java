/*
 * Holds one immutable rating option, built in one of two forms, and sends it between components as
 * a Parcelable. Every public constructor funnels into the private one. writeToParcel and CREATOR
 * must keep the same field order so a parcelled item comes back unchanged.
 */
package com.evmetia.medinav3.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One rating option: either a pair of drawables (checked/unchecked) with a value and an optional
 * description, or a pair of image URLs with their size. URL items have -1 as drawable ids.
 */
public class RankingOptionItem implements Parcelable {

    private final int value;
    private final String description;
    private final int checkedDrawableResId;
    private final int uncheckedDrawableResId;
    private final String checkedImageUrl;
    private final String uncheckedImageUrl;
    /**
     * Boxed so drawable items can leave the size null; the parcel carries these with writeValue,
     * which also writes null.
     */
    private final Integer width;
    private final Integer height;

    /**
     * A drawable item with no description.
     */
    public RankingOptionItem(int value, int checkedDrawableResId, int uncheckedDrawableResId) {
        this(value, null, checkedDrawableResId, uncheckedDrawableResId);
    }

    public RankingOptionItem(int value, String description, int checkedDrawableResId, int uncheckedDrawableResId) {
        this(value, description, checkedDrawableResId, uncheckedDrawableResId, null, null, null, null);
    }

    public RankingOptionItem(String checkedImageUrl, String uncheckedImageUrl, Integer width, Integer height) {
        this(0, null, -1, -1, checkedImageUrl, uncheckedImageUrl, width, height);
    }

    /**
     * The single place where fields are set, so every form, including parcel reads, fills all
     * eight fields.
     */
    private RankingOptionItem(int value, String description, int checkedDrawableResId, int uncheckedDrawableResId,
                              String checkedImageUrl, String uncheckedImageUrl, Integer width, Integer height) {
        this.value = value;
        this.description = description;
        this.checkedDrawableResId = checkedDrawableResId;
        this.uncheckedDrawableResId = uncheckedDrawableResId;
        this.checkedImageUrl = checkedImageUrl;
        this.uncheckedImageUrl = uncheckedImageUrl;
        this.width = width;
        this.height = height;
    }

    public String getDescription() {
        return description;
    }

    public int getCheckedDrawableResId() {
        return checkedDrawableResId;
    }

    public int getUncheckedDrawableResId() {
        return uncheckedDrawableResId;
    }

    public String getCheckedImageUrl() {
        return checkedImageUrl;
    }

    public String getUncheckedImageUrl() {
        return uncheckedImageUrl;
    }

    /**
     * Call this, as with getHeight below, only on URL items: drawable items hold a null width, and
     * unboxing it to int throws NullPointerException.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the read order in createFromParcel; changing one side alone
        // shifts every later field.
        dest.writeInt(value);
        dest.writeString(description);
        dest.writeInt(checkedDrawableResId);
        dest.writeInt(uncheckedDrawableResId);
        dest.writeString(checkedImageUrl);
        dest.writeString(uncheckedImageUrl);
        dest.writeValue(width);
        dest.writeValue(height);
    }

    public static final Creator<RankingOptionItem> CREATOR = new Creator<RankingOptionItem>() {
        @Override
        public RankingOptionItem createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, which matches the write order in
            // writeToParcel.
            return new RankingOptionItem(in.readInt(), in.readString(), in.readInt(), in.readInt(),
                    in.readString(), in.readString(),
                    (Integer) in.readValue(Integer.class.getClassLoader()),
                    (Integer) in.readValue(Integer.class.getClassLoader()));
        }

        @Override
        public RankingOptionItem[] newArray(int size) {
            return new RankingOptionItem[size];
        }
    };
}
