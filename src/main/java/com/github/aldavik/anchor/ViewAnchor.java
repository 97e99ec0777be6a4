package com.github.aldavik.anchor;

import android.graphics.Point;
import android.view.View;

/**
 * The simple anchor for a view.
 */
public class ViewAnchor implements Anchor {

    private final View view;

    public ViewAnchor(View view) {
        this.view = view;
    }

    @Override
    public Point getCenter() {
        final int[] location = new int[2];

        // Compute the center of our target.
        view.getLocationInWindow(location);
        // Window coordinates of the centre. Integer division rounds down: left 10 with width 101
        // gives 60.
        final int centerX = location[0] + view.getWidth() / 2;
        final int centerY = location[1] + view.getHeight() / 2;

        return new Point(centerX, centerY);
    }
}
