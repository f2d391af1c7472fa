package com.lorsator.emapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

/**
 * The home tab of the cloud app for an account with a meter: its content is outside this code, so
 * the tab shows its name.
 */
public class MeterHomeFragment extends BaseFragmentByEcu {

    public static MeterHomeFragment newInstance() {
        return new MeterHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.screens_plain_tab, container, false);
        view.setText(R.string.nav_home);
        return view;
    }
}
