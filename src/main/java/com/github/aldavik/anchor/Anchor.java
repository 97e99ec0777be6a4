package com.github.aldavik.anchor;

import android.graphics.Point;

/**
 * A point on the screen that a highlight is centred on.
 */
public interface Anchor {
    /**
     * Point holds int coordinates, so the centre is in whole pixels.
     */
    Point getCenter();
}
