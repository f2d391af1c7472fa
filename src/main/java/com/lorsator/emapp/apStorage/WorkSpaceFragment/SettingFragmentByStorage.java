/*
 * Builds the storage unit's settings tab: it inflates the settings layout and ties each of its
 * eight rows to the workspace screen that row opens. The tab keeps no state. Every tap starts its
 * screen with an empty Bundle, so the screens get no extras from here.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.apsystems.ema.R;

import com.lorsator.emapp.apStorage.WorkSpaceFragment.ATS.AtsActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridParameter.GridParameterActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridProfileStorage.GridProfileActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridType.GridTypeActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GroundingMode.GroundingModeActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.PCS.PcsActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta.WLANSTAActivityByStorage;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

/**
 * The storage unit's settings (workspace) tab: a row for each workspace screen, which opens it.
 */
public class SettingFragmentByStorage extends BaseFragmentByEcu {

    /** The callers pass the page's host and role ("MainStorage", "Setting"); the tab reads neither. */
    public static SettingFragmentByStorage newInstance(String host, String role) {
        return new SettingFragmentByStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.screens_setting_by_storage, container, false);
        addRow(view, R.id.screens_ats, AtsActivityByStorage.class);
        addRow(view, R.id.screens_grid_parameter, GridParameterActivityByStorage.class);
        addRow(view, R.id.screens_grid_profile, GridProfileActivityByStorage.class);
        addRow(view, R.id.screens_grid_type, GridTypeActivityByStorage.class);
        addRow(view, R.id.screens_grounding, GroundingModeActivityByStorage.class);
        // NetworkTableActivityByStorage has no import because it resolves in this same package,
        // com.lorsator.emapp.apStorage.WorkSpaceFragment.
        addRow(view, R.id.screens_network, NetworkTableActivityByStorage.class);
        addRow(view, R.id.screens_pcs, PcsActivityByStorage.class);
        addRow(view, R.id.screens_wlan, WLANSTAActivityByStorage.class);
        return view;
    }

    /**
     * Each row id must exist in screens_setting_by_storage, since a null from findViewById would
     * fail on setOnClickListener. A fresh Bundle is made on each tap.
     */
    private void addRow(View page, int rowId, Class<?> screen) {
        page.findViewById(rowId).setOnClickListener(v -> openActivity(screen, new Bundle()));
    }
}
