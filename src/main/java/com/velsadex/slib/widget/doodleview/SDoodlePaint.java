/*
 * Holds the settings for one doodle tool: its type, size and colour, outline stroke, corner
 * radius, text, mosaic unit and size, and height-to-width ratio, each starting from the defaults
 * declared here. Copies come from clone, and instances move through a Parcel, where writeToParcel
 * and the Parcel constructor read and write the fields in one shared order.
 */
package com.velsadex.slib.widget.doodleview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class SDoodlePaint implements Parcelable, Cloneable {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDoodlePaint";

    /**
     * Tool kinds; getArrowId and is() compare against these values.
     */
    public enum PainterType {
        BRUSH, LINE,
        RECT, ROUND_RECT, CIRCLE,
        TEXT, TEXT_GB, TEXT_WB,
        ARROW_CHIC, ARROW_THICK, ARROW_THIN, ARROW_PIN,
        FILL_RECT, FILL_ROUND_RECT, FILL_CIRCLE,
        MOSAIC_BRUSH, MOSAIC_RECT, MOSAIC_CIRCLE,
        MAGNIFIER
    }

    public static final int DEFAULT_STROKE_COLOR = Color.WHITE;

    public static final int DEFAULT_LINE_COLOR = Color.BLACK;
    public static final float DEFAULT_LINE_WIDTH = 15;

    public static final float DEFAULT_STROKE_WIDTH = 0;

    public static final float DEFAULT_CORNER_RADIUS = 15;

    public static final float DEFAULT_TEXT_MARGIN = 8.5f;
    public static final float DEFAULT_TEXT_BG_RADIUS = 7.5f;
    /**
     * ARGB colours with alpha 0x80, about half opacity.
     */
    public static final int DEFAULT_TEXT_WB_COLOR = 0x80FFFFFF;
    public static final int DEFAULT_TEXT_GB_COLOR = 0x80000000;

    public static final int DEFAULT_MOSAIC_UNIT = SDoodlePaint.MOSAIC_UNIT_RECT;
    public static final float DEFAULT_MOSAIC_SIZE = 2;
    public static final int DEFAULT_MASK_COLOR = 0xCC000000;

    /**
     * Mosaic unit shapes; MOSAIC_UNIT_MAX is one past the last valid value.
     */
    public static final int MOSAIC_UNIT_RECT = 0;
    public static final int MOSAIC_UNIT_HEXAGON = 1;
    public static final int MOSAIC_UNIT_MAX = 2;

    /**
     * A ratio of 0 leaves height and width independent.
     */
    public static final float FREE_HEIGHT_WIDTH_RATIO = 0;

    public int id = 0;
    public PainterType type = PainterType.BRUSH;
    public float size = DEFAULT_LINE_WIDTH;
    public int color = DEFAULT_LINE_COLOR;

    public float stroke = DEFAULT_STROKE_WIDTH;
    public int strokeColor = DEFAULT_STROKE_COLOR;

    public float radius = DEFAULT_CORNER_RADIUS;
    public String text = "";

    public int mosaicUnit = DEFAULT_MOSAIC_UNIT;
    public float mosaicSize = DEFAULT_MOSAIC_SIZE;

    public float heightWidthRatio = FREE_HEIGHT_WIDTH_RATIO;

    public SDoodlePaint() {
        this.id  = 0;
    }

    SDoodlePaint(int id) {
        this.id  = id;
    }

    /**
     * A field-by-field copy from Object.clone; since the class implements Cloneable, the catch
     * path returning null is not reached.
     */
    @Override
    public SDoodlePaint clone() {
        SDoodlePaint pt = null;
        try {
            pt = (SDoodlePaint) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return pt;
    }

    /**
     * @return arrow id as follows:
     *      0 : Chic
     *      1 : Thick
     *      2 : Thin
     *      3 : Pin
     *      Other : Not Arrow
     */
    public int getArrowId() {
        switch (type) {
            case ARROW_CHIC : return 0;
            case ARROW_THICK : return 1;
            case ARROW_THIN : return 2;
            case ARROW_PIN : return 3;
            // Every non-arrow type gives -1.
            default : return -1;
        }
    }

    public boolean is(PainterType ptType) {
        return type == ptType;
    }

    public static final Creator<SDoodlePaint> CREATOR = new Creator<SDoodlePaint>() {
        @Override
        public SDoodlePaint createFromParcel(Parcel in) {
            return new SDoodlePaint(in);
        }

        @Override
        public SDoodlePaint[] newArray(int size) {
            return new SDoodlePaint[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering either side
     * corrupts every field that follows.
     */
    protected SDoodlePaint(Parcel in) {
        id = in.readInt();

        // The type travels as its enum name; valueOf throws IllegalArgumentException on a name
        // that is not a constant.
        type = PainterType.valueOf(in.readString());
        size = in.readFloat();
        color = in.readInt();

        stroke = in.readFloat();
        strokeColor = in.readInt();

        radius = in.readFloat();
        text = in.readString();

        mosaicUnit = in.readInt();
        mosaicSize = in.readFloat();

        heightWidthRatio = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);

        // PainterType does not override toString, so this writes the constant's name, which
        // valueOf reads back.
        dest.writeString(type.toString());
        dest.writeFloat(size);
        dest.writeInt(color);

        dest.writeFloat(stroke);
        dest.writeInt(strokeColor);

        dest.writeFloat(radius);
        dest.writeString(text);

        dest.writeInt(mosaicUnit);
        dest.writeFloat(mosaicSize);

        dest.writeFloat(heightWidthRatio);
    }
}
