package com.github.aldavik;

/**
 * A highlight over the screen; TextBlockLayout asks whether it currently shows a target.
 */
interface Highlight {
    /**
     * True while the highlight shows its target, false otherwise.
     */
    boolean isVisible();
}
