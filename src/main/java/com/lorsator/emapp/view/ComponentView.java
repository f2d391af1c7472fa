/*
 * Lays out one inflated cell per ComponentDetail on a half-cell grid inside a FrameLayout. Each
 * cell shows a value from the detail's power map, a bar weighted against a reference value, and
 * connection lines chosen by a bitmask. setChildViews stores the list and posts rebuildViews,
 * which sizes cells from the current width, inflates and binds them and records them in
 * childViews; onSizeChanged posts relayout to resize those same cells, and onMeasure grows the
 * height to reach the lowest cell. setKey switches the shown map entry and, through the handler,
 * rebinds the existing cells in place. Mode, total and the DC type maps are read only when a cell
 * is next bound or tapped, so set them before setKey or setChildViews.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.ComponentDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import logging.Logger;

public class ComponentView extends FrameLayout {
    private int layoutResId;
    private int width, height;
    /**
     * 0 weights the bar against stc, 1 against stc times 0.006, and any other value against total;
     * the popup label reads power only for 0 and energy otherwise.
     */
    private int mode;
    /**
     * Key into each detail's power map; it stays empty until setKey, and a missing entry is shown
     * as 0.
     */
    private String powerKey = "";
    private String timezone;
    /**
     * Grid units per cell: positions are in half-cells, so x 2 lies one cell width to the right.
     */
    private int gridScale = 2;
    private int columnCount = 10;
    /**
     * Cells in the same order as componentDetails at the last rebuild; refreshValues and relayout
     * pair the two by index.
     */
    private List<View> childViews = new ArrayList<>();
    private int cellWidth;
    private int cellHeight;
    /**
     * Length of the left and right connectors as a multiple of the line thickness.
     */
    private float lineRatio = 4.0f;
    /**
     * Line thickness as a fraction of the cell width.
     */
    private float lineScale = 0.05f;
    /**
     * Divisor for the bar when mode is neither 0 nor 1.
     */
    private double total;
    private List<ComponentDetail> componentDetails;
    /**
     * Created on the first tap and reused for every cell.
     */
    private PopupWindow popupWindow;
    /**
     * Entries whose deviceNo matches a detail supply a dcSubName that replaces the name from
     * dcTypes.
     */
    private List<HashMap<String, String>> dcSubTypes;
    /**
     * Keyed by the detail's type parsed as an integer, so a type of "03" looks up "3".
     */
    private HashMap<String, String> dcTypes;
    /**
     * Per type name, an integer string that caps stc when bars are weighted.
     */
    private Map<String, String> dcTypeMax;
    /**
     * Matches every character except digits and '.', so "125.5 W" reduces to "125.5".
     */
    Pattern nonDigitPattern = Pattern.compile("[^0-9.]");

    /**
     * Carries setKey's refresh as a message instead of rebinding inside the setter.
     */
    private ComponentHandler handler = new ComponentHandler(this);

    public ComponentView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ComponentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs refreshValues for message 0 and ignores other codes; built with the view, so it uses
     * the looper of the thread that created it.
     */
    static class ComponentHandler extends Handler {
        private final ComponentView view;

        public ComponentHandler(ComponentView view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                view.refreshValues();
            }
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
    }

    /**
     * Columns are the largest x plus gridScale, and each cell spans gridScale columns, so with
     * width 1000 and largest x 38 there are 40 columns and cellWidth is round(1000/40*2) = 50.
     * componentDetails must be non-null; an empty list gives 2 columns.
     */
    private void computeCellSize(final int width) {
        //column count of the layout follows the largest x position of the components
        columnCount = 0;
        for (int i = 0; i < componentDetails.size(); i++) {
            columnCount = Math.max(componentDetails.get(i).getXposition(), columnCount);
        }
        columnCount += gridScale;
        cellWidth = Math.round(width * 1.0f / columnCount * gridScale);
        cellHeight = cellWidth;

        // Cells never exceed a tenth of the width: largest x 8 gives 10 columns and 200 px, capped
        // here to 100. Cells stay square.
        int maxCellHeight = width / 10;
        cellHeight = cellWidth = Math.min(cellWidth, maxCellHeight);
    }

    /**
     * Highlights the tapped cell's total view and fills the shared popup with this detail. Row and
     * column are position/2+1 because positions are half-cells, so y 4, x 6 shows "3,4". Any
     * exception is logged and the popup is not shown.
     */
    private void showDetailPopup(final View anchor, final ComponentDetail detail) {
        try {
            anchor.findViewById(R.id.total).setBackground(getResources().getDrawable(R.drawable.component_bg));
            if (popupWindow == null) {
                View contentView = FrameLayout.inflate(getContext(), R.layout.component_detail, null);
                popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // The popup is built focusable and outside-touchable, so a tap elsewhere dismisses
                // it and runs the background reset below.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
            }
            // Replaced on every call so the reset targets the current anchor, not the first one
            // tapped.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.findViewById(R.id.total).setBackgroundColor(getContext().getResources().getColor(R.color.componentBg));
                }
            });
            if (mode == 0) {
                ((TextView) popupWindow.getContentView().findViewById(R.id.power_or_energy)).setText(getResources().getString(R.string.power));
            } else {
                ((TextView) popupWindow.getContentView().findViewById(R.id.power_or_energy)).setText(getResources().getString(R.string.energy));
            }
            // With channel "0" only the device id shows; otherwise device 408 with channel "2"
            // shows "408-2".
            String id = String.valueOf(detail.getInverterdevid());
            if (!"0".equals(detail.getChannel())) {
                id += "-" + detail.getChannel();
            }
            ((TextView) popupWindow.getContentView().findViewById(R.id.number)).setText(id);
            // The last dcSubTypes entry matching the device wins over the dcTypes name; dcSubTypes
            // must be set whenever dcTypes is, or the loop throws and the catch skips the popup.
            if (dcTypes != null) {
                String type = dcTypes.get("" + Integer.parseInt(detail.getType()));
                for (Map<String, String> item : dcSubTypes) {
                    if (detail.getInverterdevid().equals(item.get("deviceNo"))) {
                        type = item.get("dcSubName");
                    }
                }
                ((TextView) popupWindow.getContentView().findViewById(R.id.type)).setText(type);
            }
            ((TextView) popupWindow.getContentView().findViewById(R.id.row_col)).setText(detail.getYposition() / 2 + 1 + "," + (detail.getXposition() / 2 + 1));
            // An empty or missing entry for powerKey shows "0".
            if ("".equals(detail.getPowerInfo().get(powerKey)) || detail.getPowerInfo().get(powerKey) == null) {
                ((TextView) popupWindow.getContentView().findViewById(R.id.power)).setText("0");
            } else {
                ((TextView) popupWindow.getContentView().findViewById(R.id.power)).setText(detail.getPowerInfo().get(powerKey));
            }
            popupWindow.showAsDropDown(anchor);
        } catch (Exception e) {
            Logger.error(e, getClass().getCanonicalName());
        }
    }

    /**
     * Writes the detail's value for powerKey into the cell text and sets the value bar's layout
     * weight to 100 times its ratio to a reference. A missing entry, "nc" or any parse failure
     * leaves the weight at 0.
     */
    private void bindDetail(View rootView, ComponentDetail detail) {
        View valueView = rootView.findViewById(R.id.value);
        TextView powerTextView = rootView.findViewById(androidx.core.R.id.text);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) valueView.getLayoutParams();
        float weight = 0.0f;
        if (detail.getPowerInfo().get(powerKey) != null) {
            try {
                String stc;
                // stc comes from the panel, else from the signed-in user's stc_power, else "250".
                if (detail.getPanelInfo() != null) {
                    stc = detail.getPanelInfo().getStc();
                } else {
                    if (BaseApplication.getFullUser().getUser().getStc_power() != null) {
                        stc = BaseApplication.getFullUser().getUser().getStc_power();
                    } else {
                        stc = "250";
                    }
                }
                // dcMax stays empty when dcTypes is unset, and is null when dcTypeMax is unset or
                // lacks the type; TextUtils.isEmpty treats both as no cap.
                String dcMax = "";
                if (dcTypes != null) {
                    String type = dcTypes.get("" + Integer.parseInt(detail.getType()));
                    for (Map<String, String> item : dcSubTypes) {
                        if (detail.getInverterdevid().equals(item.get("deviceNo"))) {
                            type = item.get("dcSubName");
                        }
                    }
                    if (dcTypeMax != null) {
                        dcMax = dcTypeMax.get(type);
                    }
                }
                // Both stc and dcMax must be integer strings; otherwise the catch below shows 0
                // and the bar stays empty.
                if (!TextUtils.isEmpty(dcMax) && Integer.parseInt(stc) > Integer.parseInt(dcMax)) {
                    // Example: stc 300 with dcMax 250 weights against 250.
                    stc = dcMax;
                }
                // "nc" in any letter case is shown as is, and the bar stays empty.
                if ("nc".equalsIgnoreCase(detail.getPowerInfo().get(powerKey))) {
                    powerTextView.setText(detail.getPowerInfo().get(powerKey));
                } else {
                    String text = detail.getPowerInfo().get(powerKey);
                    // The cell shows the bare number, e.g. "125 W" becomes "125".
                    text = nonDigitPattern.matcher(text).replaceAll("").trim();
                    // Mode 0: 125 against stc 250 gives 0.5, weight 50. Mode 1 scales stc by
                    // 0.006: 0.75 against 250*0.006 = 1.5 also gives 0.5.
                    if (mode == 0 || mode == 1) {
                        weight = Float.parseFloat(text) / (Float.parseFloat(stc) * (mode == 0 ? 1 : 0.006f));
                        powerTextView.setText(text);
                    } else {
                        // Other modes use the value from setTotal: 30 out of 120 gives 0.25,
                        // weight 25.
                        weight = (float) (Float.parseFloat(text) / total);
                        powerTextView.setText(text);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                powerTextView.setText("0");
            }
        } else {
            powerTextView.setText("0");
        }
        // Applied even at weight 0, so a rebind empties a bar left from an earlier value.
        lp.weight = weight * 100;
        valueView.setLayoutParams(lp);
    }

    /**
     * Discards all cells and inflates one per detail from layoutResId in list order, so childViews
     * indices match componentDetails. With no details or no layout, the view is left empty. width
     * comes from the last onSizeChanged and is 0 before the first one. An exception stops the loop
     * and keeps the cells already added.
     */
    public void rebuildViews() {
        try {
            removeAllViews();
            childViews.clear();
            if (componentDetails == null || layoutResId == 0) {
                return;
            }
            computeCellSize(width);
            for (int i = 0; i < componentDetails.size(); i++) {
                ComponentDetail detail = componentDetails.get(i);
                View view = FrameLayout.inflate(getContext(), layoutResId, null);
                TextView powerTextView = view.findViewById(androidx.core.R.id.text);
                // Text height is a fifth of the cell: 20 px in a 100 px cell.
                powerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellHeight * 0.2f);
                View rightView = view.findViewById(R.id.right);
                View leftView = view.findViewById(R.id.left);
                View bottomView = view.findViewById(R.id.bottom);
                View topView = view.findViewById(R.id.top);
                // A 100 px cell gives 5x5 px top and bottom lines and 20x5 px left and right
                // lines.
                ViewGroup.LayoutParams viewLp = topView.getLayoutParams();
                viewLp.height = (int) (cellWidth * lineScale);
                viewLp.width = (int) (cellWidth * lineScale);
                topView.setLayoutParams(viewLp);
                viewLp = bottomView.getLayoutParams();
                viewLp.height = (int) (cellWidth * lineScale);
                viewLp.width = (int) (cellWidth * lineScale);
                bottomView.setLayoutParams(viewLp);
                viewLp = rightView.getLayoutParams();
                viewLp.width = (int) (cellWidth * lineScale * lineRatio);
                viewLp.height = (int) (cellWidth * lineScale);
                rightView.setLayoutParams(viewLp);
                viewLp = leftView.getLayoutParams();
                viewLp.width = (int) (cellWidth * lineScale * lineRatio);
                viewLp.height = (int) (cellWidth * lineScale);
                leftView.setLayoutParams(viewLp);

                // Bits of connectionLine: 1 right, 2 bottom, 4 left, 8 top; 5 shows right and
                // left. INVISIBLE keeps each hidden line's space in the cell layout.
                if ((detail.getConnectionLine() & 1) != 0) {
                    view.findViewById(R.id.right).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.right).setVisibility(INVISIBLE);
                }
                if ((detail.getConnectionLine() & 4) != 0) {
                    view.findViewById(R.id.left).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.left).setVisibility(INVISIBLE);
                }
                if ((detail.getConnectionLine() & 2) != 0) {
                    view.findViewById(R.id.bottom).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.bottom).setVisibility(INVISIBLE);
                }
                if ((detail.getConnectionLine() & 8) != 0) {
                    view.findViewById(R.id.top).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.top).setVisibility(INVISIBLE);
                }
                bindDetail(view, detail);
                // Margins step in half-cells: x 3 in a 100 px cell gives leftMargin 150.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cellWidth, cellHeight);
                lp.leftMargin = cellWidth * detail.getXposition() / gridScale;
                lp.topMargin = cellHeight * detail.getYposition() / gridScale;
                // Each listener keeps its own detail, so a tap opens the popup for that cell.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View anchor) {
                        showDetail(ComponentView.this, anchor, detail);
                    }
                });
                addView(view, lp);
                childViews.add(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the anonymous click listener reach the private popup method.
     */
    static void showDetail(ComponentView componentView, View anchor, ComponentDetail detail) {
        componentView.showDetailPopup(anchor, detail);
    }

    /**
     * Pairs cells and details by position. Between setChildViews and its posted rebuild the new
     * list may be shorter than the cells, so only the positions both have are bound.
     */
    public void refreshValues() {
        // Rebinds text and bars only; positions, lines and sizes stay as built.
        if (componentDetails == null) {
            return;
        }
        for (int i = 0; i < childViews.size() && i < componentDetails.size(); i++) {
            bindDetail(childViews.get(i), componentDetails.get(i));
        }
    }

    public HashMap<String, String> getDCTypes() {
        return dcTypes;
    }

    public Map<String, String> getDcTypeMax() {
        return dcTypeMax;
    }

    /**
     * Resizes and repositions the existing cells for width w without inflating or rebinding them,
     * reading positions from componentDetails by the same index as childViews.
     */
    public void relayout(final int w, final int h, int oldw, int oldh) {
        if (componentDetails == null || layoutResId == 0) {
            return;
        }
        computeCellSize(w);
        for (int i = 0; i < childViews.size(); i++) {
            View view = childViews.get(i);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cellWidth, cellHeight);
            lp.leftMargin = cellWidth * componentDetails.get(i).getXposition() / gridScale;
            lp.topMargin = cellHeight * componentDetails.get(i).getYposition() / gridScale;

            View rightView = view.findViewById(R.id.right);
            View leftView = view.findViewById(R.id.left);
            View bottomView = view.findViewById(R.id.bottom);
            View topView = view.findViewById(R.id.top);
            ViewGroup.LayoutParams viewLp = topView.getLayoutParams();
            viewLp.height = (int) (cellWidth * lineScale);
            viewLp.width = (int) (cellWidth * lineScale);
            topView.setLayoutParams(viewLp);
            viewLp = bottomView.getLayoutParams();
            viewLp.height = (int) (cellWidth * lineScale);
            viewLp.width = (int) (cellWidth * lineScale);
            bottomView.setLayoutParams(viewLp);
            viewLp = rightView.getLayoutParams();
            viewLp.width = (int) (cellWidth * lineScale * lineRatio);
            viewLp.height = (int) (cellWidth * lineScale);
            rightView.setLayoutParams(viewLp);
            viewLp = leftView.getLayoutParams();
            viewLp.width = (int) (cellWidth * lineScale * lineRatio);
            viewLp.height = (int) (cellWidth * lineScale);
            leftView.setLayoutParams(viewLp);
            //adaptive text size
            TextView powerTextView = view.findViewById(androidx.core.R.id.text);
            powerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellHeight * 0.2f);
            view.setLayoutParams(lp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the view keeps a measurement when there are no cells and the method
        // returns early.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = 0;// width measure value
        int measuredHeight = 0;// height measure value
        if (getChildCount() == 0) {
            return;
        }
        //获取宽度测量规则的mode和size
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width must be exact, as from a fixed size or match_parent under an exact parent;
        // otherwise measuring throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("尺寸模式不正确");
        }
        measuredWidth = widthSize;
        //获取高度测量规则的mode和size
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An exact height is only a minimum here; in other modes the height comes from the cells
        // alone.
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        }
        //根据子View计算高度
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
            // The height reaches the lowest cell's bottom edge: a 100 px cell at y 6 has topMargin
            // 300, so 400.
            measuredHeight = Math.max(lp.height + lp.topMargin + lp.bottomMargin, measuredHeight);
        }
        // The measured size is also written into this view's own layout params.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = widthSize;
        lp.height = measuredHeight;
        setLayoutParams(lp);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for rebuildViews, which sizes cells from width.
        this.width = w;
        this.height = h;
        // Posted so the cells' params change after the current layout pass, not during it.
        post(new Runnable() {
            @Override
            public void run() {
                relayout(w, h, oldw, oldh);
            }
        });
    }

    public void setChildViews(List<ComponentDetail> componentDetails) {
        // The list is stored now and the cells are rebuilt later from the message queue.
        this.componentDetails = componentDetails;
        post(new Runnable() {
            @Override
            public void run() {
                rebuildViews();
            }
        });
    }

    public void setDCSubTypes(List<HashMap<String, String>> dcSubTypes) {
        this.dcSubTypes = dcSubTypes;
    }

    /**
     * Read on the next bind or tap; nothing is refreshed here.
     */
    public void setDCTypes(HashMap<String, String> dcTypes) {
        this.dcTypes = dcTypes;
    }

    public void setDcTypeMax(Map<String, String> dcTypeMax) {
        this.dcTypeMax = dcTypeMax;
    }

    /**
     * Changes which power map entry is shown and rebinds the existing cells through the handler,
     * without rebuilding them.
     */
    public void setKey(String key) {
        this.powerKey = key;
        handler.sendEmptyMessage(0);
    }

    /**
     * While this is 0, rebuildViews and relayout do nothing.
     */
    public void setLayout(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
