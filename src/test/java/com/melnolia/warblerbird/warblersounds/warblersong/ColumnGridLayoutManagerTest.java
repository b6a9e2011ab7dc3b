/*
 * Checks the number of columns that ColumnGridLayoutManager settles on in portrait and in
 * landscape, and that this number stays the same after the view is detached and attached again.
 * Both tests share one helper and differ only in their Robolectric qualifier.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView shown full width with a ColumnGridLayoutManager made with 3 columns, then
 * attached again.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Records the span count after each of two layouts, so a count that changes on re-attach shows
     * up as two different entries, e.g. [4, 5].
     */
    private static List<Integer> columnsEachTimeLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        List<Integer> columns = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // setContentView detaches the view shown before it.
            activity.setContentView(recyclerView);
            // Idling the main looper runs the pending layout before the span count is read.
            shadowOf(Looper.getMainLooper()).idle();
            columns.add(layoutManager.getSpanCount());
        }
        return columns;
    }

    @Test
    public void portraitKeepsDefaultColumns() {
        // In portrait, the 3 passed to the constructor is kept on both passes.
        assertEquals(List.of(3, 3), columnsEachTimeLaidOut());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGetsMoreColumns() {
        // With the land qualifier, the manager reports 4 columns instead of the 3 it was built
        // with, on both passes.
        assertEquals(List.of(4, 4), columnsEachTimeLaidOut());
    }
}
