/*
 * Vertical, centred LinearLayout that inflates its card layout into itself. It fills the name and
 * a first value from the uilibText attributes, and setValue and setUnit overwrite the value and
 * unit text later.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * A figure of the home page: its name (attribute titleText) over the value and its unit.
 */
public class CardIndexViewFromEMA extends LinearLayout {
    private final TextView valueView;
    private final TextView unitView;

    public CardIndexViewFromEMA(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.uilib_card_index, this);
        valueView = findViewById(R.id.uilib_value);
        unitView = findViewById(R.id.uilib_unit);
        // An attribute left unset gives null, which shows as empty text. The array is recycled
        // after both reads, so no read may come after recycle.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.uilibText);
        ((TextView) findViewById(R.id.uilib_name)).setText(array.getString(R.styleable.uilibText_titleText));
        valueView.setText(array.getString(R.styleable.uilibText_valueText));
        array.recycle();
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    public void setUnit(String unit) {
        unitView.setText(unit);
    }
}
