package com.lorsator.emapp.activity;

import android.os.Bundle;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

/**
 * The installer's details: its content is outside this code, so the page shows its title and a
 * back action.
 */
public class SettingInstallerInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_plain_page);
        ((ActionBarByEcu) findViewById(R.id.screens_action_bar)).setTitle(getString(R.string.label_installer));
    }
}
