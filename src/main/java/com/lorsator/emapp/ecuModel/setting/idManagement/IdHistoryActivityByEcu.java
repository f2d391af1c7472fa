package com.lorsator.emapp.ecuModel.setting.idManagement;

import android.os.Bundle;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

/**
 * The history of the ECU's UIDs: its content is outside this code, so the page shows its title and
 * a back action.
 */
public class IdHistoryActivityByEcu extends BaseActivityByEcu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_plain_page);
        ((ActionBarByEcu) findView(R.id.screens_action_bar)).setTitle(getString(R.string.screens_id_history));
    }
}
