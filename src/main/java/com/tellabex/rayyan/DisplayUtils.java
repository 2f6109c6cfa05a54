/*
 * Reads two values that grid column sizing uses: a preference flag from the default shared
 * preferences and a dimension resource in pixels.
 */
package com.tellabex.rayyan;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings that ColumnGridLayoutManager sizes its columns by.
 */
final class DisplayUtils {
    /** The setting "adaptive_columns", on unless turned off. */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /** The width in pixels for which a grid's minimum span count is meant. */
    static int getBaseWidth(Context context) {
        // getDimensionPixelSize converts the dimension for the screen's density and rounds it to
        // whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.column_base_width);
    }
}
