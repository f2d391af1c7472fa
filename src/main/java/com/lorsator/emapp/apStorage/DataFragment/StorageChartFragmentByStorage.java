/*
 * Charts one storage unit's charge and discharge statistics on the shared period chart page, and
 * adds a unit row above the chart. The ViewModel is made before the base page is built, because
 * the base's onCreateView observes chartData(), which reads it. Each request runs off the main
 * thread. While no unit ids are known, it first fetches the account's storage list, then sends the
 * chosen unit's id with the period params. The list reaches unitIds through the ViewModel's device
 * list observer, and picking a unit there sets storageId and reloads the chart.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import pickerbuilder.OptionsPickerBuilder;
import pickerview.OptionsPickerView;
import resources.ColorUtil;

/**
 * The storage data tab's chart of one storage unit: charged and discharged energy, the battery's
 * power and state of charge, with the charged and discharged totals. It charts the current unit
 * until another is chosen in the unit row from the account's units, which the first load fetches.
 */
public class StorageChartFragmentByStorage extends PeriodChartFragmentByStorage {
    private StorageChartFragmentByStorageViewModel viewModel;
    private TextView unitTextView;
    /** The unit chosen in the unit row; null: the current unit. */
    private String storageId;
    /**
     * Device ids in the order the picker shows them. Each device list update refills the list
     * whole, and it stays empty until a list fetch succeeds.
     */
    private final List<String> unitIds = new ArrayList<>();

    /** The host's name for the page is not needed by it. */
    public static StorageChartFragmentByStorage newInstance(String param) {
        return new StorageChartFragmentByStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this).get(StorageChartFragmentByStorageViewModel.class);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unitTextView = view.findViewById(R.id.tv_chart_unit);
        unitTextView.setVisibility(View.VISIBLE);
        // storageId is still null here, so the row first names the current device.
        unitTextView.setText(getString(R.string.chart_unit, unit()));
        unitTextView.setOnClickListener(v -> showUnitPicker());
        viewModel.getDeviceList().observe(getViewLifecycleOwner(), units -> {
            unitIds.clear();
            for (StorageDeviceInfo unit : units) {
                unitIds.add(unit.getEcuDevId());
            }
        });
        return view;
    }

    private String unit() {
        return storageId == null ? BaseApplication.getInstance().getCurrentDeviceId() : storageId;
    }

    private void showUnitPicker() {
        OptionsPickerView<String> picker = new OptionsPickerBuilder(getContext(), (option1, option2, option3, v) -> {
            // option1 indexes unitIds, because setPicker below is given that same list.
            storageId = unitIds.get(option1);
            unitTextView.setText(getString(R.string.chart_unit, storageId));
            loadChartData(true);
        }).setSubmitText(getString(R.string.ok)).setCancelText(getString(R.string.cancel))
                .setBgColor(ColorUtil.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(ColorUtil.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(ColorUtil.getColor(getContext(), R.color.dataText_ecu))
                .setTextColorOut(ColorUtil.getColor(getContext(), R.color.dataTag_ecu))
                .build();
        picker.setPicker(unitIds);
        picker.show();
        // indexOf gives -1 when the shown unit is not in the list, for example the current device
        // before the list arrives, and max turns that into the first row.
        picker.setSelectOptions(Math.max(unitIds.indexOf(unit()), 0));
    }

    @Override
    protected LiveData<Map<String, String>> chartData() {
        return viewModel.getResult();
    }

    @Override
    protected DeviceResponse request(Map<String, String> params, String method) {
        CommunicationClient client = new CommunicationClient();
        // While the list stays empty the fetch is repeated on every load. Only a reply code of "1"
        // is handed to the ViewModel; any other code leaves the list empty.
        if (unitIds.isEmpty()) {
            DeviceResponse units = client.getStorageList();
            if ("1".equals(units.getCode())) {
                viewModel.loadDeviceList(getContext(), units.getDataList());
            }
        }
        // This is added to the map the base built for this request, so the unit travels with the
        // date or start and end keys chosen there.
        params.put("storageId", unit());
        return client.getEnergyStats(params, method);
    }

    @Override
    protected void parse(String method, List<Map<String, Object>> records) {
        viewModel.loadChartData(getContext(), method, records);
    }

    @Override
    protected String totals(Map<String, String> map) {
        return getString(R.string.chart_charged, map.get("chargeTotal")) + "\n" + getString(R.string.chart_discharged, map.get("dischargeTotal"));
    }
}
