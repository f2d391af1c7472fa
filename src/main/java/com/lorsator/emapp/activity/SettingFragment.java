/*
 * Builds the settings tab from one layout and wires its two rows: the account row opens
 * SettingCountActivity with an empty bundle, and the language row opens
 * SettingLanguageActivityByEcu with MainActivity's full class name under "className".
 */
package com.lorsator.emapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.setting.SettingLanguageActivityByEcu;

/**
 * The settings tab of the cloud app: the account page and the language choice, which restarts
 * MainActivity.
 */
public class SettingFragment extends BaseFragmentByEcu {

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_setting, container, false);
        view.findViewById(R.id.screens_account)
                .setOnClickListener(v -> openActivity(SettingCountActivity.class, new Bundle()));
        view.findViewById(R.id.screens_language).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The name is taken from the class itself, so renaming or moving MainActivity keeps
            // this value correct.
            bundle.putString("className", MainActivity.class.getName());
            openActivity(SettingLanguageActivityByEcu.class, bundle);
        });
        return view;
    }
}
