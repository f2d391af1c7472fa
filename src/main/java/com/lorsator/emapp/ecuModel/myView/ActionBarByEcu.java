package com.lorsator.emapp.ecuModel.myView;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * Title bar with back on the left (closes the activity, or calls the given listener once
 * setBackOnclick(true)), the title (attribute titleText, or setTitle) and, on the right, an
 * optional mode icon and a next button (text tv_next, shown from the start when the attribute
 * valueText gives its label, or an image).
 */
public class ActionBarByEcu extends RelativeLayout {
    private final View backView;
    private final TextView titleView;
    private final TextView nextView;
    private final View nextImageView;
    private boolean backOnclick;
    private OnClickListener backListener;
    private OnNextClickListener nextListener;

    public interface OnNextClickListener {
        void onClick(View v);
    }

    public ActionBarByEcu(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundResource(R.color.uilib_bar);
        }
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        inflate(context, R.layout.uilib_action_bar_by_ecu, this);
        backView = findViewById(R.id.uilib_back);
        titleView = findViewById(R.id.uilib_title);
        nextView = findViewById(R.id.tv_next);
        nextImageView = findViewById(R.id.uilib_next_image);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.uilibText);
        titleView.setText(array.getString(R.styleable.uilibText_titleText));
        nextView.setText(array.getString(R.styleable.uilibText_valueText));
        setNextNeed(array.hasValue(R.styleable.uilibText_valueText));
        array.recycle();
        backView.setOnClickListener(v -> {
            if (backOnclick) {
                backListener.onClick(v);
            } else {
                ((Activity) getContext()).finish();
            }
        });
        nextView.setOnClickListener(v -> nextListener.onClick(v));
        nextImageView.setOnClickListener(v -> nextListener.onClick(v));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setNextNeed(boolean need) {
        nextView.setVisibility(need ? VISIBLE : GONE);
    }

    public void setNextName(String name) {
        nextView.setText(name);
    }

    public void setNextName(int resId) {
        nextView.setText(resId);
    }

    public void setNextOnClickListener(OnNextClickListener listener) {
        nextListener = listener;
    }

    public void setNextNeedImageView(boolean need) {
        nextImageView.setVisibility(need ? VISIBLE : GONE);
    }

    /** The icon telling the storage unit's operating mode. */
    public void setNeedIvMode(boolean need) {
        findViewById(R.id.uilib_mode).setVisibility(need ? VISIBLE : GONE);
    }

    /** true: back calls the listener of setBackOnClickListener instead of closing the activity. */
    public void setBackOnclick(boolean backOnclick) {
        this.backOnclick = backOnclick;
    }

    public void setBackOnClickListener(OnClickListener listener) {
        backListener = listener;
    }

    public void setCanBack(boolean canBack) {
        backView.setVisibility(canBack ? VISIBLE : INVISIBLE);
    }

    public void setBackTextVisible(boolean visible) {
        findViewById(R.id.uilib_back_text).setVisibility(visible ? VISIBLE : GONE);
    }
}
