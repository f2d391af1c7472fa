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
 * The system's PV (ECU) chart: energy and power, the summary (total, peak, CO2, generation time,
 * average, best year) and the points' energies as rows.
 */
public class EcuChartFragmentByStorage extends PeriodChartFragmentByStorage {
    private EcuChartFragmentByStorageViewModel viewModel;

    /** The host's name for the page is not needed by it. */
    public static EcuChartFragmentByStorage newInstance(String param) {
        return new EcuChartFragmentByStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this).get(EcuChartFragmentByStorageViewModel.class);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        viewModel.getListData().observe(getViewLifecycleOwner(), rows -> showTable(rows, "energy"));
        return view;
    }

    /** The hosts' refresh on entry: without the loading dialog. */
    public void refreshChart() {
        refreshChart(false);
    }

    @Override
    protected LiveData<Map<String, String>> chartData() {
        return viewModel.getViewData();
    }

    @Override
    protected DeviceResponse request(Map<String, String> params, String method) {
        return new CommunicationClient().getEcuEnergyStats(params, method);
    }

    /** The rows come grouped by point under "table". */
    @Override
    protected void parse(String method, List<Map<String, Object>> records) {
        viewModel.buildDataView(getContext(), method, records);
        viewModel.flattenValues(getContext(), ValueUtils.parseMapList(String.valueOf(records.get(0).get("table"))));
    }

    @Override
    protected String totals(Map<String, String> map) {
        String text = getString(R.string.chart_total, map.get("total")) + "\n" + getString(R.string.chart_peak, map.get("max"))
                + "\n" + getString(R.string.chart_co2, map.get("co2")) + "\n" + getString(R.string.chart_duration, map.get("duration"))
                + "\n" + getString(R.string.chart_average, map.get("average"));
        return "null".equals(map.get("maxYear")) ? text : text + "\n" + getString(R.string.chart_best_year, map.get("maxYear"));
    }
}
