/*
 * Checks how ComponentView places module cells on a grid, draws their connection lines, sizes
 * their value bars and fills the detail popup of a tapped cell. Each test starts from the same
 * three modules, built from JSON with Gson, plus the DC type, DC sub type and cap maps, with the
 * key "10:00" selecting the power reading each cell shows. The view sits in a 1000 px wide
 * activity, and the looper is idled so posted layout and refresh work has run before anything is
 * asserted.
 */
package com.lorsator.emapp.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.ComponentDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.apsystems.ema.R;
import com.lorsator.emapp.po.FullUser;

/** Cells and value bars of the module map, and the detail popup of a tapped cell. */
@RunWith(RobolectricTestRunner.class)
public class ComponentViewTest {
    /**
     * The view under test, 1000 px wide with wrap-content height.
     */
    private ComponentView view;
    private List<ComponentDetail> details;

    @Before
    public void showThreeModules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ComponentView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The user's stc_power of 500 W is the scale for modules without a panel.
        BaseApplication.setUser(new Gson().fromJson("{user:{stc_power:'500'}}", FullUser.class));
        // a panel of 250 W capped by its DC sub type's 200 W; a module without a panel takes the user's 500 W
        details = new Gson().fromJson("["
                + "{inverterdevid:'701',channel:'1',type:'01',xposition:0,yposition:0,connectionLine:1,"
                + "panelInfo:{stc:'250'},powerInfo:{'10:00':'125W'}},"
                + "{inverterdevid:'702',channel:'0',type:'02',xposition:18,yposition:2,connectionLine:12,"
                + "panelInfo:{stc:'250'},powerInfo:{'10:00':'nc'}},"
                + "{inverterdevid:'703',channel:'2',type:'02',xposition:2,yposition:0,connectionLine:4,"
                + "powerInfo:{'10:00':'250'}}]", new TypeToken<List<ComponentDetail>>() {
        }.getType());
        HashMap<String, String> dcTypes = new HashMap<>();
        dcTypes.put("1", "DS3");
        HashMap<String, String> subType = new HashMap<>();
        subType.put("deviceNo", "701");
        subType.put("dcSubName", "DS3-L");
        view.setDCTypes(dcTypes);
        view.setDCSubTypes(List.of(subType));
        // DS3-L is capped at 200 W, which caps module 701.
        view.setDcTypeMax(new HashMap<>(Map.of("DS3-L", "200")));
        view.setLayout(R.layout.component);
        view.setKey("10:00");
        view.setChildViews(details);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One digit per line in the order right, bottom, left, top: 1 when that line is visible.
     */
    private static String lines(View cell) {
        StringBuilder visible = new StringBuilder();
        for (int id : new int[]{R.id.right, R.id.bottom, R.id.left, R.id.top}) {
            visible.append(cell.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return visible.toString();
    }

    @Test
    public void laysOutSquareCellsWithLinesAndValueBars() {
        assertEquals(3, view.getChildCount());
        // largest x 18 + 2 = 20 columns of 50 px; a cell spans two: 100 px
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) view.getChildAt(1).getLayoutParams();
        assertEquals("100x100 at 900,100", second.width + "x" + second.height + " at " + second.leftMargin + "," + second.topMargin);
        // 200 px is four 50 px rows: the cell at y 2 spans rows 2 and 3.
        assertEquals(200, view.getMeasuredHeight());
        // The connectionLine value is read as bits, right 1, bottom 2, left 4, top 8: 1 gives
        // "1000", 12 = 4 + 8 gives "0011", 4 gives "0010".
        assertEquals("1000 0011 0010", lines(view.getChildAt(0)) + " " + lines(view.getChildAt(1)) + " " + lines(view.getChildAt(2)));
        assertEquals(20, view.getChildAt(0).findViewById(R.id.right).getLayoutParams().width);

        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            View cell = view.getChildAt(i);
            shown[i] = ((TextView) cell.findViewById(R.id.text)).getText() + " "
                    + ((LinearLayout.LayoutParams) cell.findViewById(R.id.value).getLayoutParams()).weight;
        }
        // The bar weight is the reading as a percentage of the module's scale: 125 of the 200 W
        // cap gives 62.5, "nc" gives 0, and 250 of the user's 500 W gives 50.
        assertEquals("125 62.5|nc 0.0|250 50.0", String.join("|", shown));
    }

    /** A key refresh queued before a shorter list comes in, then the rebuild. */
    @Test
    public void keyRefreshBeforeAShorterListsRebuildKeepsTheMap() {
        view.setKey("10:00");
        // The queued refresh then runs against the one-module list, and the map must still rebuild
        // to one cell.
        view.setChildViews(details.subList(0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void tappingACellShowsItsDetailsUntilThePopupCloses() {
        View first = view.getChildAt(0);
        first.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The number joins device id and channel as 701-1; row and column are 1-based halves of
        // the grid position, so x 0, y 0 gives 1,1.
        assertEquals("Power|701-1|DS3-L|1,1|125W|", details(popup.getContentView()));

        popup.dismiss();
        // Dismissing the popup restores the tapped cell's normal background.
        assertEquals(view.getResources().getColor(R.color.componentBg),
                ((ColorDrawable) first.findViewById(R.id.total).getBackground()).getColor());
        view.getChildAt(1).performClick();
        // Reading through the first popup reference expects the same PopupWindow to be reused.
        // Channel 0 shows no suffix, 702 has no sub type so the type is empty, and x 18, y 2 gives
        // row 2, column 10.
        assertEquals("Power|702||2,10|nc|", details(popup.getContentView()));
    }

    /**
     * The texts of the popup fields in a fixed order, each followed by "|".
     */
    private static String details(View popup) {
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.power_or_energy, R.id.number, R.id.type, R.id.row_col, R.id.power}) {
            texts.append(((TextView) popup.findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }
}
