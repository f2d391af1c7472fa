/*
 * Immutable holder that pairs a banner page's view with its title and an int type, all set once by
 * the constructor and only read back through the getters.
 */
package com.lorsator.emapp.apStorage.bean;

import android.view.View;

/**
 * A page of the home banner.
 */
public class BannerViewBean {
    private final View view;
    private final String title;
    private final int type;

    public BannerViewBean(View view, String title, int type) {
        this.view = view;
        this.title = title;
        this.type = type;
    }

    public View getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
