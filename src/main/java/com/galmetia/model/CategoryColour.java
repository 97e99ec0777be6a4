/*
 * Resolves a colour to a packed ARGB int once, at construction, either from a colour resource or
 * from a hex string, and stores it with a text type.
 */
package com.galmetia.model;

import android.content.Context;
import android.graphics.Color;

import java.io.Serializable;

public class CategoryColour implements Serializable {
    private final int color;
    private final int textType;
    /**
     * Stays -1 unless the three-argument constructor supplies an index.
     */
    private int index = -1;
    public CategoryColour(Context context, int colourResId, int textType) {
        this.textType = textType;
        this.color = android.support.v4.content.ContextCompat.getColor(context, colourResId);
    }

    public CategoryColour(String colourHex, int textType) {
        this.textType = textType;
        // A "#" is prepended, so the hex must be given without one; text that Color.parseColor
        // cannot read throws IllegalArgumentException.
        this.color = Color.parseColor("#" + colourHex);
    }

    public CategoryColour(String colourHex, int textType, int index) {
        this.textType = textType;
        this.index = index;
        this.color = Color.parseColor("#" + colourHex);
    }

    public int getTextType() {
        return textType;
    }

    public int getColor() {
        return color;
    }

    public int getIndex() {
        return index;
    }
}
