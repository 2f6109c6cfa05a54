/*
 * Checks under Robolectric that ColumnGridLayoutManager widens its span count to a 1080 px
 * RecyclerView, gives the same count after repeated attachment, and stays at its minimum with
 * adaptive columns off. Also checks that CustomCheckboxPreference lets a single-line title wrap
 * when bound.
 */
package com.tellabex.rayyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The span count of a grid laid out 1080 px wide with at least 2 spans, attached as often as given. */
    private int spanCount(int attachments) {
        RecyclerView recyclerView = new RecyclerView(context);
        // 2 is the minimum span count the grid starts from.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.layout(0, 0, 1080, 800);
        // Each cycle attaches and detaches once, so repeating it shows whether the count drifts on
        // each attachment.
        for (int i = 0; i < attachments; i++) {
            layoutManager.onAttachedToWindow(recyclerView);
            layoutManager.onDetachedFromWindow(recyclerView, null);
        }
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridWidensItsSpanCountToTheWidth() {
        assertEquals(3, spanCount(1));
    }

    @Test
    public void gridKeepsItsMinimumWhenAttachedAgain() {
        // Three attachments must still give 3, the same as one.
        assertEquals(3, spanCount(3));
    }

    @Test
    public void gridKeepsItsSpanCountWithoutAdaptiveColumns() {
        // With adaptive_columns false the grid stays at its minimum of 2 whatever the width.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("adaptive_columns", false).commit();
        assertEquals(2, spanCount(1));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        FrameLayout item = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The title starts single-line; binding must raise its max lines above 1 so a long title
        // can wrap.
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertTrue(title.getMaxLines() > 1);
    }
}
