package com.lorsator.emapp.ecuModel.data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

/**
 * The storage data tab's meter page. The code holds no data source for it: it shows its title and
 * "no data".
 */
public class MeterChartFragmentByEcu extends BaseFragmentByEcu {

    /** The host's name for the page is not needed by it. */
    public static MeterChartFragmentByEcu newInstance(String name) {
        return new MeterChartFragmentByEcu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_chart_by_ecu, container, false);
        ((TextView) view.findViewById(R.id.tv_chart_title)).setText(R.string.meter_history_data);
        return view;
    }

    /** Nothing to load: the page keeps showing "no data". */
    public void refreshChart() {
    }

    /** Nothing to load: the page keeps showing "no data". */
    public void reloadChart() {
    }
}
