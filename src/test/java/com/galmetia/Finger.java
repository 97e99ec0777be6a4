package com.galmetia;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galmetia.model.Category;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: taps as a finger does, so a row that takes the touch itself hides the list's item click. */
final class Finger {

    private Finger() {
    }

    /** Taps the named category's row in the picker dialog now showing, and checks that the tap closed it. */
    static ListView tapCategory(String name) {
        // Uses the picker dialog shown last; if no row has the name, nothing is tapped and the
        // check below fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Category) list.getAdapter().getItem(i)).getName().equals(name))
                tapRow(dialog, list, i);
        assertFalse(dialog.isShowing());
        return list;
    }

    /** Scrolls the row into view, then a down and an up at its centre, dispatched through the dialog's window. */
    private static void tapRow(Dialog dialog, ListView list, int position) {
        list.setSelection(position);
        // Let the scroll and layout finish, so the row exists as a child before it is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Children are indexed from the first visible row, not from the start of the adapter.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The centre in window coordinates, e.g. a row at (0, 120) sized 400×60 gives (200, 150).
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = dialog.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well under the long-press timeout, so it counts as a
        // tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Let the click handler and the dialog's dismissal run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
