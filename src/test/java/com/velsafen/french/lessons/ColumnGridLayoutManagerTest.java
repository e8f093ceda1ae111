/*
 * Checks under Robolectric that the grid layout manager raises its span count above the requested
 * three on a wide screen, and keeps three on the default phone configuration. Each test gets its
 * RecyclerView from laidOut, which attaches it to a started activity and runs layout before the
 * span count is read.
 */
package com.velsafen.french.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private RecyclerView laidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(view);
        // Runs the main-looper work that is still queued, including layout, so the span count is
        // read after measuring.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void wideScreenGetsMoreColumnsOnceLaidOutAndKeepsThemWhenAttachedAgain() {
        RecyclerView view = laidOut();
        int spanCount = ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
        assertTrue(spanCount > 3);

        ViewGroup parent = (ViewGroup) view.getParent();
        // Detaching and re-adding the view runs attach and layout again, and the span count must
        // stay at the value found on the first pass.
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void phoneKeepsTheDefaultSpanCount() {
        assertEquals(3, ((GridLayoutManager) laidOut().getLayoutManager()).getSpanCount());
    }
}
