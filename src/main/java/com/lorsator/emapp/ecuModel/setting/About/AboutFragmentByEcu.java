/*
 * Builds the about tab from a layout. The language row opens SettingLanguageActivityByEcu and
 * passes it the name of MainActivityByEcu, and the version row shows the formatted version name of
 * the app.
 */
package com.lorsator.emapp.ecuModel.setting.About;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.setting.SettingLanguageActivityByEcu;
import com.lorsator.emapp.view.TwoInfoInSettingUnitView;

import common.AppUtil;

/**
 * The about tab of the local app: the language choice, which restarts MainActivityByEcu, and the
 * app version.
 */
public class AboutFragmentByEcu extends BaseFragmentByEcu {

    public static AboutFragmentByEcu newInstance() {
        return new AboutFragmentByEcu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.screens_about_by_ecu, container, false);
        view.findViewById(R.id.screens_language).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The language screen receives the class to act on as a plain class-name string under
            // the key "className".
            bundle.putString("className", MainActivityByEcu.class.getName());
            openActivity(SettingLanguageActivityByEcu.class, bundle);
        });
        ((TwoInfoInSettingUnitView) view.findViewById(R.id.screens_version))
                .setValue(AppUtil.formatVersion(AppUtil.getVersionName(inflater.getContext())));
        return view;
    }
}
