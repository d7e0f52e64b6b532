package com.mivorio.dev102374.app201319;

import android.content.Context;

/**
 * Labels of the screens listed in activity_000_classes, by the same index.
 */
final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * An index that is not listed, such as -1, gives the app's name.
     */
    static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        if (index >= 0 && index < labels.length) {
            return labels[index];
        }
        return context.getString(R.string.app_name);
    }
}
