package com.lorsator.emapp.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A linear layout manager whose vertical scrolling can be turned off, for a list inside a
 * scrolling page.
 */
public class OverRecycleManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public OverRecycleManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
