package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The web view of the device pages.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
