/*
 * Row that inflates its layout into itself, sets the right-arrow icon in code and takes its first
 * name and value text from the uilibText attributes. setName and setUnitValue replace that text
 * later.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * A tappable setting row: name (attribute titleText, or setName), value (valueText, or
 * setUnitValue) and an arrow.
 */
public class ClickInSettingUnitViewByEcu extends LinearLayout {
    private final TextView nameView;
    private final TextView valueView;

    public ClickInSettingUnitViewByEcu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48 dp converted to pixels and truncated by the cast: at density 2.0 it is 96 px, at 1.33
        // it is 63.84, stored as 63.
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        inflate(context, R.layout.uilib_setting_row, this);
        nameView = findViewById(R.id.uilib_name);
        valueView = findViewById(R.id.uilib_value);
        ((ImageView) findViewById(R.id.uilib_icon)).setImageResource(R.drawable.uilib_arrow_right);
        // Attributes left unset return null, which shows as empty text; recycle must come after
        // the last read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.uilibText);
        nameView.setText(array.getString(R.styleable.uilibText_titleText));
        valueView.setText(array.getString(R.styleable.uilibText_valueText));
        array.recycle();
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setUnitValue(String value) {
        valueView.setText(value);
    }
}
