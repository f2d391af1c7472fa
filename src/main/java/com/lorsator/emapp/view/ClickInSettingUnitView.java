package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * A tappable setting row: name (attribute titleText), value (valueText, or setValue) and an icon
 * at the end, such as the check mark of the chosen entry.
 */
public class ClickInSettingUnitView extends LinearLayout {
    private final TextView valueView;
    private final ImageView iconView;

    public ClickInSettingUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        inflate(context, R.layout.uilib_setting_row, this);
        valueView = findViewById(R.id.uilib_value);
        iconView = findViewById(R.id.uilib_icon);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.uilibText);
        ((TextView) findViewById(R.id.uilib_name)).setText(array.getString(R.styleable.uilibText_titleText));
        valueView.setText(array.getString(R.styleable.uilibText_valueText));
        array.recycle();
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /** null removes the icon. */
    public void setDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }
}
