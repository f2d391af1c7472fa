/*
 * Builds the settings tab from a layout with two rows. One opens IdManagementActivityByEcu with an
 * empty bundle, and the other opens DiyIdManagementActivityByEcu with the current device id under
 * "ecuId".
 */
package com.lorsator.emapp.ecuModel.setting.settingButton;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyIdManagementActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;

/**
 * The PV ECU's settings tab: UID management, and DIY UID management for the current ECU.
 */
public class SettingFragmentByEcu extends BaseFragmentByEcu {

    public static SettingFragmentByEcu newInstance() {
        return new SettingFragmentByEcu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_setting_by_ecu, container, false);
        view.findViewById(R.id.screens_id_management)
                .setOnClickListener(v -> openActivity(IdManagementActivityByEcu.class, new Bundle()));
        view.findViewById(R.id.screens_diy_id_management).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The id is read when the row is tapped, not when the view is created, so it is the
            // device that is current at that moment.
            bundle.putString("ecuId", BaseApplication.getInstance().getCurrentDeviceId());
            openActivity(DiyIdManagementActivityByEcu.class, bundle);
        });
        return view;
    }
}
