package com.galmetia.managers;

import android.view.View;

/**
 * Shows and hides a view with a short fade.
 */
public class ViewAnimations {

    private static final long DURATION = 200;

    public static void show(View view) {
        // Alpha is set to 0 before the view shows so it does not appear opaque first.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    public static void hide(View view) {
        // Hiding has no fade; alpha returns to 1 so the view is opaque if shown another way.
        view.setVisibility(View.GONE);
        view.setAlpha(1f);
    }
}
