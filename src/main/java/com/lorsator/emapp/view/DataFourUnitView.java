/*
 * Compound view that shows four readings, each with a value, a unit and an introduction line,
 * inflated from data_four_unit. The constructor reads the eight value and unit strings from XML
 * attributes, inflates the layout into this view, looks up the twelve text views and applies the
 * texts. setData later replaces all twelve texts and applies them again. The introduction texts
 * have no XML attributes and are set only through setData.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

public class DataFourUnitView extends RelativeLayout {
    /**
     * A null text means the matching view keeps whatever it already shows.
     */
    private String topLeftDataText;
    private String topLeftUnitText;
    private String topRightDataText;
    private String topRightUnitText;
    private String bottomLeftDataText;
    private String bottomLeftUnitText;
    private String bottomRightDataText;
    private String bottomRightUnitText;
    private String topLeftIntroText;
    private String topRightIntroText;
    private String bottomLeftIntroText;
    private String bottomRightIntroText;
    /**
     * Looked up once in init after inflation and reused by each applyTexts call.
     */
    private TextView topLeftDataView;
    private TextView topLeftUnitView;
    private TextView topRightDataView;
    private TextView topRightUnitView;
    private TextView bottomLeftDataView;
    private TextView bottomLeftUnitView;
    private TextView bottomRightDataView;
    private TextView bottomRightUnitView;
    private TextView topLeftIntroView;
    private TextView topRightIntroView;
    private TextView bottomLeftIntroView;
    private TextView bottomRightIntroView;

    /**
     * Uses default style 0, so values come only from the XML attributes and the theme.
     */
    public DataFourUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, com.lorsator.emapp.R.styleable.dataFourUnitView, defStyle, 0);
        // getString returns null for an attribute absent from the XML, and applyTexts then skips
        // that slot.
        topLeftDataText = array.getString(R.styleable.dataFourUnitView_topLeftData);
        topLeftUnitText = array.getString(R.styleable.dataFourUnitView_topLeftUnit);
        topRightDataText = array.getString(R.styleable.dataFourUnitView_topRightData);
        topRightUnitText = array.getString(R.styleable.dataFourUnitView_topRightUnit);
        bottomLeftDataText = array.getString(R.styleable.dataFourUnitView_bottomLeftData);
        bottomLeftUnitText = array.getString(R.styleable.dataFourUnitView_bottomLeftUnit);
        bottomRightDataText = array.getString(R.styleable.dataFourUnitView_bottomRightData);
        bottomRightUnitText = array.getString(R.styleable.dataFourUnitView_bottomRightUnit);
        // Recycled once all values are read; the array must not be used after this.
        array.recycle();
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the lookups below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.data_four_unit, this, true);
        topLeftDataView = findViewById(R.id.data_meter_top_left_data);
        topLeftUnitView = findViewById(R.id.data_meter_top_left_unit);
        topRightDataView = findViewById(R.id.data_meter_top_right_data);
        topRightUnitView = findViewById(R.id.data_meter_top_right_unit);
        bottomLeftDataView = findViewById(R.id.data_meter_bottom_left_data);
        bottomLeftUnitView = findViewById(R.id.data_meter_bottom_left_unit);
        bottomRightDataView = findViewById(R.id.data_meter_bottom_right_data);
        bottomRightUnitView = findViewById(R.id.data_meter_bottom_right_unit);
        topLeftIntroView = findViewById(R.id.data_meter_top_left_introduction);
        topRightIntroView = findViewById(R.id.data_meter_top_right_introduction);
        bottomLeftIntroView = findViewById(R.id.data_meter_bottom_left_introduction);
        bottomRightIntroView = findViewById(R.id.data_meter_bottom_right_introduction);
        // The introduction fields are still null here, so those views keep the text from the
        // layout.
        applyTexts();
    }

    /**
     * Copies each non-null text into its view; a null leaves the view's current text, so pass an
     * empty string to blank a slot.
     */
    private void applyTexts() {
        if (topLeftDataText != null) {
            topLeftDataView.setText(topLeftDataText);
        }
        if (topLeftUnitText != null) {
            topLeftUnitView.setText(topLeftUnitText);
        }
        if (topRightDataText != null) {
            topRightDataView.setText(topRightDataText);
        }
        if (topRightUnitText != null) {
            topRightUnitView.setText(topRightUnitText);
        }
        if (bottomLeftDataText != null) {
            bottomLeftDataView.setText(bottomLeftDataText);
        }
        if (bottomLeftUnitText != null) {
            bottomLeftUnitView.setText(bottomLeftUnitText);
        }
        if (bottomRightDataText != null) {
            bottomRightDataView.setText(bottomRightDataText);
        }
        if (bottomRightUnitText != null) {
            bottomRightUnitView.setText(bottomRightUnitText);
        }
        if (topLeftIntroText != null) {
            topLeftIntroView.setText(topLeftIntroText);
        }
        if (topRightIntroText != null) {
            topRightIntroView.setText(topRightIntroText);
        }
        if (bottomLeftIntroText != null) {
            bottomLeftIntroView.setText(bottomLeftIntroText);
        }
        if (bottomRightIntroText != null) {
            bottomRightIntroView.setText(bottomRightIntroText);
        }
    }

    /**
     * Arguments run value then unit for top left, top right, bottom left and bottom right, then
     * the four introductions in the same order. All twelve fields are overwritten, but nulls keep
     * the text already shown.
     */
    public void setData(String topLeftDataText, String topLeftUnitText, String topRightDataText, String topRightUnitText
            , String bottomLeftDataText, String bottomLeftUnitText, String bottomRightDataText, String bottomRightUnitText,
                        String topLeftIntroText, String topRightIntroText, String bottomLeftIntroText, String bottomRightIntroText) {
        this.topLeftDataText = topLeftDataText;
        this.topLeftUnitText = topLeftUnitText;
        this.topRightDataText = topRightDataText;
        this.topRightUnitText = topRightUnitText;
        this.bottomLeftDataText = bottomLeftDataText;
        this.bottomLeftUnitText = bottomLeftUnitText;
        this.bottomRightDataText = bottomRightDataText;
        this.bottomRightUnitText = bottomRightUnitText;
        this.topLeftIntroText = topLeftIntroText;
        this.topRightIntroText = topRightIntroText;
        this.bottomLeftIntroText = bottomLeftIntroText;
        this.bottomRightIntroText = bottomRightIntroText;
        applyTexts();
    }
}
