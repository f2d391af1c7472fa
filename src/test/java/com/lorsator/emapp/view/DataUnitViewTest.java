/*
 * Builds each data view with attributes from Robolectric's attribute-set builder, reads its
 * TextViews in a fixed id order joined by '|', and compares that string twice: after construction
 * and again after setData.
 */
package com.lorsator.emapp.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.apsystems.ema.R;

/** The figures of the data views, from layout attributes and from setData. */
@RunWith(RobolectricTestRunner.class)
public class DataUnitViewTest {

    /**
     * Each text is followed by '|', so an empty text shows as two bars side by side; an id that is
     * absent or not a TextView throws instead of comparing.
     */
    private static String texts(View view, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(((TextView) view.findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }

    @Test
    public void fourUnitViewShowsAttributesThenSetDataKeepingWhatNullLeaves() {
        DataFourUnitView view = new DataFourUnitView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.topLeftData, "1.2").addAttribute(R.attr.topLeftUnit, "kW")
                .addAttribute(R.attr.topRightData, "3.4").addAttribute(R.attr.topRightUnit, "kWh")
                .addAttribute(R.attr.bottomLeftData, "5").addAttribute(R.attr.bottomLeftUnit, "%")
                .addAttribute(R.attr.bottomRightData, "6").addAttribute(R.attr.bottomRightUnit, "t").build());
        int[] ids = {R.id.data_meter_top_left_data, R.id.data_meter_top_left_unit, R.id.data_meter_top_right_data,
                R.id.data_meter_top_right_unit, R.id.data_meter_bottom_left_data, R.id.data_meter_bottom_left_unit,
                R.id.data_meter_bottom_right_data, R.id.data_meter_bottom_right_unit,
                R.id.data_meter_top_left_introduction, R.id.data_meter_top_right_introduction,
                R.id.data_meter_bottom_left_introduction, R.id.data_meter_bottom_right_introduction};
        // No introduction attributes are given, so those four texts stay empty and end the string
        // with four bars.
        assertEquals("1.2|kW|3.4|kWh|5|%|6|t|||||", texts(view, ids));

        // A null leaves the earlier text (the top-right figure stays 3.4, the third introduction
        // stays empty), while an empty string clears it (the unit kWh goes).
        view.setData("7", "W", null, "", "8", "Wh", "9", "V", "PV", "Load", null, "Grid");
        assertEquals("7|W|3.4||8|Wh|9|V|PV|Load||Grid|", texts(view, ids));
    }

    @Test
    public void oneUnitViewShowsTheFirstTwoAttributesThenSetData() {
        // Only the bottom-left pair shows up among this view's ids; the topLeftData value x is
        // never seen.
        DataOneUnitView view = new DataOneUnitView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bottomLeftData, "42").addAttribute(R.attr.bottomLeftUnit, "kWh")
                .addAttribute(R.attr.topLeftData, "x").build());
        int[] ids = {R.id.data_one_right_data, R.id.data_one_right_unit, R.id.data_one_right_introduction};
        assertEquals("42|kWh||", texts(view, ids));

        // The null unit keeps kWh from the attributes.
        view.setData("0.5", null, "Today");
        assertEquals("0.5|kWh|Today|", texts(view, ids));
    }
}
