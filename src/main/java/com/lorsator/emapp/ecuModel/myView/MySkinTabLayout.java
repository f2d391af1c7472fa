/*
 * Builds its tab TextViews in setTabs, keeps the chosen index in selected, and draws the underline
 * itself in dispatchDraw after the children. select restyles every tab and invalidates, so the
 * underline moves with the choice. A tap first selects the tab, then notifies the listener.
 * Nothing appears until setTabs is called, and the listener must be set before the first tap.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import resources.ColorUtil;

/**
 * A row of tabs in the skin's colours; the chosen tab is bold and underlined.
 */
public class MySkinTabLayout extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private int textColor;
    private int selectedColor;
    /**
     * Index of the chosen child, read by dispatchDraw. getChildAt returns null past the last
     * child, and then no underline is drawn.
     */
    private int selected;
    private OnTabClickListener listener;

    public interface OnTabClickListener {
        void onTabClick(int position, View view);
    }

    public MySkinTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One tab per title, together widthPx wide; the first is chosen. */
    public void setTabs(List<String> titles, int widthPx, int textColorRes, int selectedColorRes) {
        removeAllViews();
        textColor = ColorUtil.getColor(getContext(), textColorRes);
        selectedColor = ColorUtil.getColor(getContext(), selectedColorRes);
        indicatorPaint.setColor(selectedColor);
        // 10 dp of vertical padding per tab, converted to pixels and truncated.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(v -> {
                select(position);
                listener.onTabClick(position, v);
            });
            // Integer division: 1000 px over 3 tabs gives 333 px each and leaves 1 px unused. An
            // empty list adds no tabs, so the division never runs.
            addView(tab, new LayoutParams(widthPx / titles.size(), LayoutParams.WRAP_CONTENT));
        }
        // Rebuilding the tabs always resets the choice to the first one.
        select(0);
    }

    public void setTabOnClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? selectedColor : textColor);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Needed because this layout, not the tabs, draws the underline; without it the underline
        // stays under the old tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the underline is painted on top of them.
        super.dispatchDraw(canvas);
        View tab = getChildAt(selected);
        if (tab != null) {
            // A bar 3 dp tall at the bottom edge, spanning the chosen tab from left to right. At
            // height 120 px and density 2 it runs from y 114 to 120.
            canvas.drawRect(tab.getLeft(), getHeight() - 3 * getResources().getDisplayMetrics().density,
                    tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
