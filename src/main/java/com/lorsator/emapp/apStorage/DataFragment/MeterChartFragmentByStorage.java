package com.lorsator.emapp.apStorage.DataFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import cn.apsystems.ema.R;

import java.util.List;
import java.util.Map;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import util.ValueUtils;

/**
 * The system's meter chart: production, consumption and self-used energy (power on the day tab),
 * their totals and the points' energies as rows.
 */
public class MeterChartFragmentByStorage extends PeriodChartFragmentByStorage {
    private MeterChartFragmentByStorageViewModel viewModel;

    /** The host's name for the page is not needed by it. */
    public static MeterChartFragmentByStorage newInstance(String param) {
        return new MeterChartFragmentByStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this).get(MeterChartFragmentByStorageViewModel.class);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        viewModel.getListResult().observe(getViewLifecycleOwner(),
                rows -> showTable(rows, "productionEnergy", "consumptionEnergy", "usageEnergy"));
        return view;
    }

    /** The hosts' refresh on entry: without the loading dialog. */
    public void refreshChart() {
        refreshChart(false);
    }

    @Override
    protected LiveData<Map<String, String>> chartData() {
        return viewModel.getResult();
    }

    @Override
    protected DeviceResponse request(Map<String, String> params, String method) {
        return new CommunicationClient().getMeterEnergyStats(params, method);
    }

    /** The rows come grouped by point under "table". */
    @Override
    protected void parse(String method, List<Map<String, Object>> records) {
        viewModel.loadChartData(getContext(), method, records);
        viewModel.loadSeriesData(getContext(), ValueUtils.parseMapList(String.valueOf(records.get(0).get("table"))));
    }

    @Override
    protected String totals(Map<String, String> map) {
        return getString(R.string.chart_production, map.get("productionTotal")) + "\n" + getString(R.string.chart_consumption, map.get("consumptionTotal"))
                + "\n" + getString(R.string.chart_usage, map.get("usageTotal"));
    }
}
