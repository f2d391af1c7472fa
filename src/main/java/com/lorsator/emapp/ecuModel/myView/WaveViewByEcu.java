/*
 * Draws a circular gauge whose lower part is filled with a wave up to percent, with the value text
 * in the middle and the unit below it. The setters store a field and call invalidate, so onDraw
 * rebuilds the clip circle and wave path from the current size, percent and phase each time.
 * startWave drives phase through a repeating animator. Detaching the view cancels that animator,
 * so after the view is attached again startWave must be called again to restart the motion.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.apsystems.ema.R;

/**
 * A round gauge filled with water up to the given share, its surface moving once startWave
 * runs, with the value and unit in the middle.
 */
public class WaveViewByEcu extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percent;
    private float phase;
    private String value = "";
    private String unit = "";
    private ValueAnimator animator;

    public WaveViewByEcu(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(getResources().getColor(R.color.uilib_wave));
        ringPaint.setColor(getResources().getColor(R.color.uilib_accent));
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring is 3 dp wide, converted to pixels through the screen density.
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        textPaint.setColor(getResources().getColor(R.color.uilib_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 0 to 1. */
    public void setWavePercent(float percent) {
        // Expected from 0 to 1. onDraw maps 0 to the bottom of the circle and 1 to its top. It
        // does not clamp other values.
        this.percent = percent;
        invalidate();
    }

    public void setValue(String value) {
        this.value = value;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void startWave() {
        if (animator == null) {
            // Phase runs over one full sine period, so each 2-second cycle ends where the next one
            // starts and the loop shows no jump.
            animator = ValueAnimator.ofFloat(0, (float) (2 * Math.PI));
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        // The animator is built only once, so repeated calls reuse it. Calling start on a running
        // animator starts its cycle again.
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // This stops the update callbacks from invalidating a view that is no longer shown.
            // The animator itself is kept for a later startWave.
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The full stroke width is subtracted so that the ring, which is drawn centred on the
        // radius, stays inside the view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // This is the y of the water surface. For example, with radius 100, centerY 150 and
        // percent 0.25, the level is 150 + 100 - 50 = 200, a quarter of the way up from the bottom
        // at 250.
        float level = centerY + radius - 2 * radius * percent;
        // The ripple height is one twentieth of the radius, which is 5 px for radius 100. An empty
        // gauge gets no ripple, so nothing shows above the bottom edge.
        float amplitude = percent == 0 ? 0 : radius / 20;
        Path circle = new Path();
        circle.addCircle(centerX, centerY, radius, Path.Direction.CW);
        Path wave = new Path();
        wave.moveTo(centerX - radius, centerY + radius);
        // Points are placed every 4 px. (x - centerX) / radius * PI runs from -PI to PI across the
        // diameter, so one whole wavelength spans the circle and phase slides it sideways.
        for (float x = centerX - radius; x <= centerX + radius; x += 4) {
            wave.lineTo(x, level + amplitude * (float) Math.sin((x - centerX) / radius * Math.PI + phase));
        }
        // This adds the bottom-right corner, because the 4 px steps may stop short of the right
        // edge. close then joins back to the bottom-left start, giving a filled body of water.
        wave.lineTo(centerX + radius, centerY + radius);
        wave.close();
        // Clipping is limited to this save/restore pair, so the fill is cut to the circle while
        // the ring and the text drawn afterwards are not clipped.
        canvas.save();
        canvas.clipPath(circle);
        canvas.drawPath(wave, wavePaint);
        canvas.restore();
        canvas.drawCircle(centerX, centerY, radius, ringPaint);
        // The same paint draws both texts, so its size is set before each one. The value uses 0.4
        // of the radius on the centre baseline, and the unit uses 0.2 of the radius, 0.35 radii
        // lower.
        textPaint.setTextSize(radius * 0.4f);
        canvas.drawText(value, centerX, centerY, textPaint);
        textPaint.setTextSize(radius * 0.2f);
        canvas.drawText(unit, centerX, centerY + radius * 0.35f, textPaint);
    }
}
