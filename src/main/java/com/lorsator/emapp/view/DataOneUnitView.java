/*
 * Compound view showing one value, unit and introduction from the data_one_unit layout; the value
 * and unit start from XML attributes, and setData replaces all three texts.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

public class DataOneUnitView extends RelativeLayout {
    private String dataText;
    private String unitText;
    private String introText;
    private TextView dataView;
    private TextView unitView;
    private TextView introView;

    public DataOneUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, com.lorsator.emapp.R.styleable.dataFourUnitView, defStyle, 0);
        // Shares the dataFourUnitView attributes: those the four-unit view uses for its bottom-left
        // data and unit.
        dataText = array.getString(R.styleable.dataFourUnitView_bottomLeftData);
        unitText = array.getString(R.styleable.dataFourUnitView_bottomLeftUnit);
        // Recycled after both reads; introText has no attribute and stays null until setData.
        array.recycle();
        LayoutInflater.from(getContext()).inflate(R.layout.data_one_unit, this, true);
        dataView = findViewById(R.id.data_one_right_data);
        unitView = findViewById(R.id.data_one_right_unit);
        introView = findViewById(R.id.data_one_right_introduction);
        applyTexts();
    }

    /**
     * Null texts are skipped, so those views keep their current text.
     */
    private void applyTexts() {
        if (dataText != null) {
            dataView.setText(dataText);
        }
        if (unitText != null) {
            unitView.setText(unitText);
        }
        if (introText != null) {
            introView.setText(introText);
        }
    }

    /**
     * Stores and applies all three; a null argument keeps the text already shown.
     */
    public void setData(String dataText, String unitText, String introText) {
        this.dataText = dataText;
        this.unitText = unitText;
        this.introText = introText;
        applyTexts();
    }
}
