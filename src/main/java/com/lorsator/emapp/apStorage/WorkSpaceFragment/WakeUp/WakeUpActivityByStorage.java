package com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp;

import android.os.Bundle;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

/**
 * The wake-up settings of the storage unit: its content is outside this code, so the page shows
 * its title and a back action.
 */
public class WakeUpActivityByStorage extends BaseActivityByEcu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_plain_page);
        ((ActionBarByEcu) findView(R.id.screens_action_bar)).setTitle(getString(R.string.label_wake_up));
    }
}
