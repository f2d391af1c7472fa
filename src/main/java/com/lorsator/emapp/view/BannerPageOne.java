/*
 * Builds one labelled row per key in a vertical layout and fills each value from the first map
 * passed to setValue, followed by that row's unit. The public constructor sets up six power keys,
 * and subclasses pass other labels, keys and units through the protected constructor.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.apsystems.ema.R;

/**
 * First page of the home banner: the power flows of the storage system now.
 */
public class BannerPageOne extends LinearLayout {
    /**
     * keys, units and the labels passed in are parallel arrays, so index i in each describes the
     * same row. labels and units need at least as many entries as keys.
     */
    private final String[] keys;
    private final String[] units;
    private final TextView[] valueViews;

    public BannerPageOne(Context context) {
        this(context, new int[]{R.string.uilib_pv, R.string.uilib_load, R.string.uilib_battery, R.string.uilib_to_grid,
                        R.string.uilib_from_grid, R.string.uilib_soc},
                new String[]{"pvPower", "operatingLoad", "apStoragePower", "toGridPower", "fromGridPower", "soc"},
                new String[]{"W", "W", "W", "W", "W", "%"});
    }

    /** One row per key: its label, then the value of the first map with the unit. */
    protected BannerPageOne(Context context, int[] labels, String[] keys, String[] units) {
        super(context);
        this.keys = keys;
        this.units = units;
        valueViews = new TextView[keys.length];
        setOrientation(VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        // The horizontal padding is twice the vertical padding, which is 8 dp.
        setPadding(2 * padding, padding, 2 * padding, padding);
        for (int i = 0; i < keys.length; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(labels[i]);
            // The label has width 0 and weight 1, so it takes up the spare width and pushes the
            // value to the right edge.
            row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            valueViews[i] = new TextView(context);
            row.addView(valueViews[i]);
            addView(row);
        }
        // This makes every row show "--" until real data arrives.
        setValue(Collections.emptyList());
    }

    /** An empty list shows "--". */
    public void setValue(List<Map<String, String>> data) {
        for (int i = 0; i < keys.length; i++) {
            // Only the first map is read. For example, {"pvPower": "320"} makes the first row read
            // "320 W".
            valueViews[i].setText(data.isEmpty() ? "--" : data.get(0).get(keys[i]) + " " + units[i]);
        }
    }
}
