/*
 * A title bar built as a FrameLayout holding one centred TextView. The title comes from the
 * titleText attribute at inflation, or from setTitle later.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * Title bar of a screen: the title centred on the bar colour (attribute titleText, or setTitle).
 */
public class ActionBar extends FrameLayout {
    private final TextView titleView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar colour is applied only when the layout gave no background, so a background set
        // in XML wins.
        if (getBackground() == null) {
            setBackgroundResource(R.color.uilib_bar);
        }
        // The 48 dp minimum height is converted to pixels through the screen density.
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.uilib_on_bar));
        titleView.setTextSize(18);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.uilibText);
        // If the attribute is absent, the title is null and the bar starts with no text.
        titleView.setText(array.getString(R.styleable.uilibText_titleText));
        // The TypedArray must be recycled once read so the framework can reuse it.
        array.recycle();
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
