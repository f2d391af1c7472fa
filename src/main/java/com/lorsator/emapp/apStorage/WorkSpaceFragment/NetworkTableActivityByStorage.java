/*
 * A network settings menu with a LAN entry and a WLAN entry. When the BluFi flag is set, the LAN
 * entry and its view are hidden. Otherwise a LAN tap opens NetWorkActivityByStorage, except for
 * ECU type 7, which gets a tip instead. A WLAN tap opens EcuActivity with the Wi-Fi configuration
 * path.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.view.View;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import helper.EcuSegmentHelper;

public class NetworkTableActivityByStorage extends BaseActivityByEcu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_network_table_by_storage);

        ClickInSettingUnitViewByEcu btnNetWork = findView(R.id.btn_lan);
        ClickInSettingUnitViewByEcu btnWifi = findView(R.id.btn_wlan);
        View lanView=findView(R.id.view_lan);

        // A single visibility value is applied to both the LAN button and its view, so they are
        // always shown or hidden together.
        int status = (!BaseApplication.getInstance().isBluFiFlag()) ? View.VISIBLE : View.GONE;

        btnNetWork.setVisibility(status);
        lanView.setVisibility(status);

        btnNetWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is read on each tap rather than once at creation.
                if (7 == EcuSegmentHelper.getEcuType()) {
                    showTip(NetworkTableActivityByStorage.this, R.string.ecu_disable_lan_hint);
                } else {
                    openActivity(NetWorkActivityByStorage.class);
                }
            }
        });

        btnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EcuActivity receives the route "/ConfigWifi" and the flag isWorkSpace set to 1
                // in this bundle.
                Bundle bundle = new Bundle();
                bundle.putString("path", "/ConfigWifi");
                bundle.putInt("isWorkSpace", 1);
                openActivity(EcuActivity.class, bundle);
            }
        });

    }
}
