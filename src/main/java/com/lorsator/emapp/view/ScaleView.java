/*
 * Draws a fixed legend: a horizontal gradient bar that runs from the componentBg colour at the
 * left to the uilib_value_bar colour at the right, with "0 %" under its left end and "100 %" under
 * its right end; the text size sets both the label size and the view's height.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.apsystems.ema.R;

/**
 * Legend of the module map: how far a cell's value bar fills it, from 0 to 100 % of the
 * module's reference power.
 */
public class ScaleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 sp turned into pixels by scaledDensity, so the labels follow the user's font scale.
     */
    private final float textSize = 12 * getResources().getDisplayMetrics().scaledDensity;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for three text heights (36 px text gives 108 px); resolveSize caps this at
        // an AT_MOST limit or takes an EXACTLY size instead.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (textSize * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar leaves 1.5 text heights at the bottom for the labels, whose baselines sit 0.25
        // text heights above the bottom edge.
        float barBottom = getHeight() - textSize * 1.5f;
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, getResources().getColor(R.color.componentBg),
                getResources().getColor(R.color.uilib_value_bar), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), barBottom, paint);
        // The shader is cleared before the labels are drawn; while a shader is set it overrides
        // the colour, so the text would be painted with the gradient.
        paint.setShader(null);
        paint.setColor(getResources().getColor(R.color.uilib_text));
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("0 %", 0, getHeight() - textSize * 0.25f, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("100 %", getWidth(), getHeight() - textSize * 0.25f, paint);
    }
}
