package com.velsafen.french.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void wideScreenGetsMoreColumnsOnceLaidOut() {
        assertTrue(spanCountAfterLayout() > 3);
    }

    @Test
    public void phoneKeepsTheDefaultSpanCount() {
        assertEquals(3, spanCountAfterLayout());
    }
}
