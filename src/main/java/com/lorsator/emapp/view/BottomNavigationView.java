/*
 * Adds a menu layout as its child and makes every child of that menu with an id a clickable item.
 * A tap or setSelectedItemId goes through select, which asks the listener and, if the listener
 * accepts, marks only that item as selected among its siblings. Badge ids are kept in a set and
 * drawn as dots over the children in dispatchDraw. clearMenu removes the menu and the badges, so
 * inflateMenu can load a different menu afterwards.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

import cn.apsystems.ema.R;

/**
 * Bottom tabs whose menu is a layout: a row whose children with an id are the items. A tap (or
 * setSelectedItemId) asks the listener, and the item it accepts is shown selected.
 */
public class BottomNavigationView extends FrameLayout {
    private final Set<Integer> badgeIds = new HashSet<>();
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NavigationItemListener listener;

    public interface NavigationItemListener {
        /** @return whether the item is to be shown selected */
        boolean onNavigationItemSelected(View item);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(getResources().getColor(R.color.uilib_badge));
    }

    public void setOnNavigationItemSelectedListener(NavigationItemListener listener) {
        this.listener = listener;
    }

    public void inflateMenu(int layoutRes) {
        // attachToRoot is false so that the inflated root itself is returned, which lets the loop
        // read its children. It is then added by hand.
        ViewGroup menu = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addView(menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Children without an id, such as spacers, are left without a click handler.
            if (menu.getChildAt(i).getId() != NO_ID) {
                menu.getChildAt(i).setOnClickListener(this::select);
            }
        }
    }

    private void select(View item) {
        // Nothing changes visually unless the listener returns true.
        if (listener.onNavigationItemSelected(item)) {
            ViewGroup menu = (ViewGroup) item.getParent();
            for (int i = 0; i < menu.getChildCount(); i++) {
                menu.getChildAt(i).setSelected(menu.getChildAt(i) == item);
            }
        }
    }

    public void setSelectedItemId(int id) {
        // This uses the same path as a tap, so the listener still decides whether the item is
        // selected.
        select(findViewById(id));
    }

    /** A small dot at the top right of the item's icon. */
    public void showBadge(int itemId, boolean show) {
        if (show) {
            // Because badgeIds is a set, showing the same badge twice keeps a single entry.
            badgeIds.add(itemId);
        } else {
            badgeIds.remove(itemId);
        }
        invalidate();
    }

    public void clearMenu() {
        removeAllViews();
        badgeIds.clear();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Badges are drawn after the children, so the dots appear on top of the items.
        super.dispatchDraw(canvas);
        // The dot radius is 4 dp. For example, at density 2 it is 8 px, which places the dot 32 px
        // right of the item's centre and 16 px below its top.
        float radius = 4 * getResources().getDisplayMetrics().density;
        Rect bounds = new Rect();
        for (int id : badgeIds) {
            View item = findViewById(id);
            item.getDrawingRect(bounds);
            // Converts the item's rectangle from the item's own coordinates into this view's
            // coordinates, which the canvas uses.
            offsetDescendantRectToMyCoords(item, bounds);
            canvas.drawCircle(bounds.centerX() + 4 * radius, bounds.top + 2 * radius, radius, badgePaint);
        }
    }
}
