package com.github.aldavik;

import android.graphics.Rect;

/**
 * Gives the screen area of the highlighted target that TextBlockLayout places its text around.
 */
interface TargetBoundsProvider {
    /**
     * Rect has int edges; right and bottom are exclusive.
     */
    Rect getBounds();
}
