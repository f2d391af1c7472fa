package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The web view of the charts.
 */
public class OverWebView extends android.webkit.WebView {

    public OverWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
