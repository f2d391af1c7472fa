package com.lorsator.emapp.ecuModel.setting.DIY;

import android.os.Bundle;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

/**
 * The submission of a DIY system: its content is outside this code, so the page shows its title
 * and a back action.
 */
public class DiyUserSubmitActivityByEcu extends BaseActivityByEcu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_plain_page);
        ((ActionBarByEcu) findView(R.id.screens_action_bar)).setTitle(getString(R.string.screens_user_submit));
    }
}
