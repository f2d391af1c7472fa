package com.lorsator.emapp.ecuModel.data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

/**
 * The storage data tab's PV page while the system is not online. The code holds no data source
 * for it: it shows its title and "no data".
 */
public class EcuChartFragmentByEcu extends BaseFragmentByEcu {

    /** The host's name for the page is not needed by it. */
    public static EcuChartFragmentByEcu newInstance(String name) {
        return new EcuChartFragmentByEcu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_chart_by_ecu, container, false);
        ((TextView) view.findViewById(R.id.tv_chart_title)).setText(R.string.ecu_history_data);
        return view;
    }

    /** Nothing to load: the page keeps showing "no data". */
    public void reloadChart() {
    }
}
