/*
 * Builds a two-text row from the shared setting-row layout and fills the name and value from XML
 * attributes; only the value can be changed later.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * A read-only row of two texts: name (attribute titleText) and value (valueText, or setValue).
 */
public class TwoInfoInSettingUnitView extends LinearLayout {
    private final TextView valueView;

    public TwoInfoInSettingUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48 dp in pixels: a density of 2 gives 96 px.
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        // Inflates into this view as parent, so the findViewById calls below find the row's
        // children; they must come after this.
        inflate(context, R.layout.uilib_setting_row, this);
        valueView = findViewById(R.id.uilib_value);
        // An attribute that is not set reads as null, which leaves its text empty; after recycle
        // the array must not be read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.uilibText);
        ((TextView) findViewById(R.id.uilib_name)).setText(array.getString(R.styleable.uilibText_titleText));
        valueView.setText(array.getString(R.styleable.uilibText_valueText));
        array.recycle();
    }

    public void setValue(String value) {
        valueView.setText(value);
    }
}
